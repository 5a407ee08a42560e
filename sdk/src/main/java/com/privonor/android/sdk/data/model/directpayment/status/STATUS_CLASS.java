/*
 * The presenter hands a step's close value to openSavedMethodsUI and skips the rest of the step.
 */
package com.privonor.android.sdk.data.model.directpayment.status;

/**
 * How a payment ended, or IN_PROGRESS while it goes on.
 */
public enum STATUS_CLASS {
    DONE,
    CANCEL,
    CANCEL_USER,
    IN_PROGRESS
}
