/*
 * Four advertising labels, with NONE for a plan shown without one.
 */
package com.privonor.android.sdk.data.model.sellable;

/**
 * How a subscription plan is advertised.
 */
public enum ADV_TYPE {
    SPECIAL_OFFER,
    RECOMMENDED,
    BEST_DEAL,
    NONE
}
