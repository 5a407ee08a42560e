/*
 * Lets the summary hand out its items through one type, each with its price already formatted as
 * text.
 */
package com.privonor.android.sdk.data.model.directpayment;

/**
 * A row of the checkout summary.
 */
public interface IPurchaseItem {

    /**
     * "vcImage" stands for the project's virtual currency image.
     */
    String getImgUrl();

    String getTitle();

    String getDescription();

    boolean isBonus();

    String getPrice();
}
