/*
 * Pairs a code with a text. Besides those in answers, the presenter makes one with the code
 * "error" when a request fails.
 */
package com.privonor.android.sdk.data.model.directpayment;

/**
 * An error in a step's answer, for example a required field left empty.
 */
public class XError {
    private String code;
    private String message;

    public XError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
