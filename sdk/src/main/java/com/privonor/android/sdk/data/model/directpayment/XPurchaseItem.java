/*
 * Gson fills this from one item of a step's summary. Amount and currency stay raw and are combined
 * only when the price is asked for.
 */
package com.privonor.android.sdk.data.model.directpayment;

import com.privonor.android.sdk.util.PriceFormatter;

/**
 * A purchased item of the checkout summary. Field names match the payload keys.
 */
public class XPurchaseItem implements IPurchaseItem {
    private String img_url;
    private String title;
    private String description;
    private boolean is_bonus;
    private float amount;
    private String currency;

    @Override
    public String getImgUrl() {
        return img_url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isBonus() {
        return is_bonus;
    }

    @Override
    public String getPrice() {
        // Uses the item's own currency, not the one the summary holds for its total.
        return PriceFormatter.formatPrice(currency, amount);
    }
}
