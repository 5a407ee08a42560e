/*
 * Inflates the checkout summary and fills it: SummaryItemsAdapter builds one view per item, each
 * added straight into the summaryItems LinearLayout, then the total label and amount are set.
 */
package com.privonor.android.sdk.directpayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.directpayment.XSummary;

import java.util.Map;

/**
 * Builds the checkout summary: a row per purchased item, then the total.
 */
class SummaryGenerator {

    static View drawSummary(Context context, XSummary summary, Map<String, String> translations,
                            String virtualCurrencyImage) {
        View view = LayoutInflater.from(context).inflate(R.layout.privonor_checkout_summary, null);
        LinearLayout items = view.findViewById(R.id.summaryItems);
        SummaryItemsAdapter adapter = new SummaryItemsAdapter(context, summary.getItems(), virtualCurrencyImage);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so every position gets a view of its own and all stay in
            // the layout.
            items.addView(adapter.getView(i, null, items));
        }
        ((TextView) view.findViewById(R.id.tvTotalLabel)).setText(translations.get("total"));
        ((TextView) view.findViewById(R.id.tvTotal)).setText(summary.getTotal());
        return view;
    }
}
