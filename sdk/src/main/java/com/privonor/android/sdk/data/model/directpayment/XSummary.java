/*
 * Holds the summary's items, and a total with its own currency.
 */
package com.privonor.android.sdk.data.model.directpayment;

import com.privonor.android.sdk.util.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkout summary: the purchased items and the total.
 */
public class XSummary {
    private List<XPurchaseItem> items;
    private float total;
    private String currency;

    public List<IPurchaseItem> getItems() {
        // Returns a fresh list typed by the interface, so callers can change it without touching
        // items.
        return new ArrayList<IPurchaseItem>(items);
    }

    public String getTotal() {
        return PriceFormatter.formatPrice(currency, total);
    }
}
