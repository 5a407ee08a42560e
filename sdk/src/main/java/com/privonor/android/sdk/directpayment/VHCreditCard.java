/*
 * Fills the fixed card layout from the form's elements and reads the card fields back at submit.
 * NAMES, LABELS and INPUTS are parallel arrays: index i pairs an element name with its label and
 * input ids, so their orders must match. setupData hides each pair that has no element and records
 * the shown inputs in mInputs. getInputs reads their current text.
 */
package com.privonor.android.sdk.directpayment;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.directpayment.XFormElement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card form (privonor_form_cc). Each card input shows when the form has an element of its
 * name; its label is the translation of that name.
 */
class VHCreditCard implements IFormController {

    private static final String[] NAMES = {"card_number", "card_holder", "card_expiration", "card_cvv"};
    private static final int[] LABELS = {R.id.tvCardNumber, R.id.tvCardHolder, R.id.tvCardExpiration, R.id.tvCardCvv};
    private static final int[] INPUTS = {R.id.etCardNumber, R.id.etCardHolder, R.id.etCardExpiration, R.id.etCardCvv};

    private View mView;

    /**
     * Only the inputs shown by the last setupData, keyed by element name.
     */
    private Map<String, EditText> mInputs = new LinkedHashMap<>();

    VHCreditCard(View view) {
        mView = view;
    }

    void setupData(Context context, Map<String, XFormElement> elements, Map<String, String> translations) {
        mInputs.clear();
        for (int i = 0; i < NAMES.length; i++) {
            TextView label = mView.findViewById(LABELS[i]);
            EditText input = mView.findViewById(INPUTS[i]);
            XFormElement element = elements.get(NAMES[i]);
            if (element == null) {
                label.setVisibility(View.GONE);
                input.setVisibility(View.GONE);
                continue;
            }
            label.setText(translations.get(NAMES[i]));
            input.setText(element.getValue());
            mInputs.put(NAMES[i], input);
        }
    }

    @Override
    public Map<String, Object> getInputs() {
        Map<String, Object> inputs = new HashMap<>();
        // Reads the text at call time, and a hidden input is left out rather than sent empty. For
        // example, a form without card_expiration gives a map without that key.
        for (Map.Entry<String, EditText> entry : mInputs.entrySet()) {
            inputs.put(entry.getKey(), entry.getValue().getText().toString());
        }
        return inputs;
    }
}
