/*
 * Describes one subscription plan and derives display text from its raw fields: a price from the
 * base amount and currency, a period text, and an advertising badge type chosen from offer data
 * and the advertisement type.
 */
package com.privonor.android.sdk.data.model.sellable;

import com.privonor.android.sdk.util.PriceFormatter;

import java.util.List;

public class XSubscription {
    private String id;
    private String name;
    private String description;

    private float charge_amount;
    private String charge_currency;
    private float charge_amount_local;
    private String charge_currency_local;

    private int period;
    private String period_unit;

    private int period_trial;
    private boolean is_trial;

    private boolean is_active;
    private boolean is_possible_renew;

    private String offer_label;

    @SuppressWarnings("unused")
    private float charge_amount_without_discount;
    @SuppressWarnings("unused")
    private float charge_amount_without_discount_local;
    @SuppressWarnings("unused")
    private String bonus_virtual_currency;
    @SuppressWarnings("unused")
    private List<String> bonus_virtual_items;
    @SuppressWarnings("unused")
    private int promotion_charges_count;
    @SuppressWarnings("unused")
    private String advertisement_type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses charge_currency and charge_amount, not the local currency pair.
     */
    public String getPrice() {
        return PriceFormatter.formatPrice(charge_currency, charge_amount);
    }

    public int getPeriod() {
        return period;
    }

    public String getPeriodUnit() {
        return period_unit;
    }

    /**
     * Joins number and unit with one space, e.g. period 3 and unit "month" give "3 month".
     */
    public String getPeriodText() {
        return String.format("%s %s", period, period_unit);
    }

    public boolean isActive() {
        return is_active;
    }

    public String getOfferLabel() {
        return offer_label;
    }

    /**
     * True when the pre-discount amount differs exactly from the charged amount, when a bonus
     * currency is set, or when the bonus item list is non-empty.
     */
    private boolean isOffer() {
        return (charge_amount_without_discount != charge_amount
                || bonus_virtual_currency != null
                || !bonus_virtual_items.isEmpty());
    }

    /**
     * A special offer takes precedence over advertisement_type; otherwise "recommended" and
     * "best_deal" map to their badges, and null or any other value gives NONE.
     */
    public ADV_TYPE getAdvType() {
        if (isOffer()) {
            return ADV_TYPE.SPECIAL_OFFER;
        }
        if (advertisement_type != null) {
            switch (advertisement_type) {
                case "recommended":
                    return ADV_TYPE.RECOMMENDED;
                case "best_deal":
                    return ADV_TYPE.BEST_DEAL;
                default:
                    return ADV_TYPE.NONE;
            }
        } else {
            return ADV_TYPE.NONE;
        }
    }
}
