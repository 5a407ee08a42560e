/*
 * The presenter passes this unchanged to the view, with the title and subtitle.
 */
package com.privonor.android.sdk.data.model.directpayment.status;

/**
 * The status page's header: paid, failed, or still waiting.
 */
public enum STATUS_GROUP {
    DONE,
    TROUBLED,
    IN_PROGRESS
}
