package com.privonor.android.sdk.api.model.checkout.form;

/**
 * A form that a FormGenerator turns into a View.
 */
public class XForm {
}
