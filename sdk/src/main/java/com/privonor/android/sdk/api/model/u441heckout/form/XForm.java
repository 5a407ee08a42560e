package com.privonor.android.sdk.api.model.u441heckout.form;

/**
 * A form that a FormGenerator turns into a View.
 */
public class XForm {
}
