/*
 * Declares a contract for building an Android View from an XForm and extra string fields, with a
 * separate validate call returning a String.
 */
package com.privonor.android.sdk.view.generator;

import android.content.Context;
import android.view.View;

import com.privonor.android.sdk.api.model.checkout.form.XForm;

import java.util.HashMap;

public interface FormGenerator {

    View generate(Context context, XForm form, HashMap<String, String> additionalFields);

    String validate();
}
