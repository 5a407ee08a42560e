/*
 * Lets a checkout step read submitted values from either kind of form.
 */
package com.privonor.android.sdk.directpayment;

import java.util.Map;

/**
 * A shown form that gives the entered values by element name.
 */
interface IFormController {

    Map<String, Object> getInputs();
}
