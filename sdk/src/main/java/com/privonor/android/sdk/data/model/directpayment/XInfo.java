/*
 * Carries one text that the presenter passes, in a list, to the view.
 */
package com.privonor.android.sdk.data.model.directpayment;

/**
 * An information message in a step's answer.
 */
public class XInfo {
    private String message;

    public String getMessage() {
        return message;
    }
}
