/*
 * Filled from a step's form list. Because the presenter keys inputs by name, a repeated name keeps
 * only the later element.
 */
package com.privonor.android.sdk.data.model.directpayment;

/**
 * One input of a payment form. Its name is the key of the entered value.
 */
public class XFormElement {
    private String name;
    private String title;
    private String value;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The value the input starts with, or null.
     */
    public String getValue() {
        return value;
    }
}
