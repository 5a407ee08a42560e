/*
 * Holds the status page's texts as received and builds its detail rows on request. The presenter
 * always shows the header, shows the product and button only when they are present, and shows or
 * hides the success text.
 */
package com.privonor.android.sdk.data.model.directpayment.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The payment status page. Field names match the payload keys.
 */
public class XStatus {
    private STATUS_GROUP group;
    private String title;
    private String subtitle;
    private String product;
    private String success_text;
    private String button_text;
    private List<InfoElem> info;

    public STATUS_GROUP getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Null when there is none to show.
     */
    public String getProduct() {
        return product;
    }

    /**
     * Null when there is none to show.
     */
    public String getSuccessText() {
        return success_text;
    }

    public String getButtonText() {
        return button_text;
    }

    /**
     * The detail lines as [label, formatted value], in InfoElem's display order.
     */
    public List<String[]> getDetails() {
        // Sorts a copy, so info keeps its payload order while InfoElem's own comparison decides
        // the display order.
        List<InfoElem> sorted = new ArrayList<>(info);
        Collections.sort(sorted);
        List<String[]> details = new ArrayList<>();
        for (InfoElem elem : sorted) {
            // Each row is a two-element array, with getPref at index 0 and getValue at index 1.
            details.add(new String[]{elem.getPref(), elem.getValue()});
        }
        return details;
    }
}
