/*
 * Checks how XSubscription reads plan JSON by field name and how getAdvType ranks offers.
 */
package com.privonor.android.sdk.data.model.sellable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XSubscriptionTest {

    /**
     * Builds a base plan with no discount (the charge equals the pre-discount amount) and no bonus
     * items. fields is appended inside the object, so it must be empty or begin with a comma.
     */
    private static XSubscription plan(String fields) {
        return new Gson().fromJson("{\"charge_amount\":4.99,\"charge_currency\":\"USD\","
                + "\"charge_amount_without_discount\":4.99,\"bonus_virtual_items\":[]" + fields + "}", XSubscription.class);
    }

    @Test
    public void plansParseByFieldName() {
        // The second plan lacks is_active and advertisement_type. 39 against 49 is a discount, so
        // it is a SPECIAL_OFFER and inactive.
        XSubscription[] plans = new Gson().fromJson("["
                + "{\"id\":\"m1\",\"name\":\"Monthly\",\"description\":\"All levels\",\"charge_amount\":4.99,"
                + "\"charge_currency\":\"USD\",\"charge_amount_without_discount\":4.99,\"period\":1,"
                + "\"period_unit\":\"month\",\"is_active\":true,\"offer_label\":\"Popular\","
                + "\"bonus_virtual_items\":[],\"advertisement_type\":\"recommended\"},"
                + "{\"id\":\"y1\",\"name\":\"Yearly\",\"charge_amount\":39,\"charge_currency\":\"EUR\","
                + "\"charge_amount_without_discount\":49,\"period\":1,\"period_unit\":\"year\","
                + "\"bonus_virtual_items\":[]}]", XSubscription[].class);

        assertEquals("Monthly", plans[0].getTitle());
        assertEquals("All levels", plans[0].getDescription());
        // The expected strings assume a locale that formats USD as "$4.99".
        assertEquals("$4.99", plans[0].getPrice());
        assertEquals("1 month", plans[0].getPeriodText());
        assertTrue(plans[0].isActive());
        assertEquals("Popular", plans[0].getOfferLabel());
        assertEquals(ADV_TYPE.RECOMMENDED, plans[0].getAdvType());
        assertEquals("Yearly", plans[1].getTitle());
        assertEquals("€39.00", plans[1].getPrice());
        assertEquals("1 year", plans[1].getPeriodText());
        assertFalse(plans[1].isActive());
        assertEquals(ADV_TYPE.SPECIAL_OFFER, plans[1].getAdvType());
    }

    @Test
    public void anyDiscountOrBonusMakesASpecialOfferElseTheTypeDecides() {
        // The appended charge_amount_without_discount comes after the base one, so the plan reads
        // 5.99 against 4.99, and that discount outranks best_deal.
        assertEquals(ADV_TYPE.SPECIAL_OFFER, plan(",\"charge_amount_without_discount\":5.99,\"advertisement_type\":\"best_deal\"").getAdvType());
        // A bonus currency alone is enough, even with recommended.
        assertEquals(ADV_TYPE.SPECIAL_OFFER, plan(",\"bonus_virtual_currency\":\"100 Gold\",\"advertisement_type\":\"recommended\"").getAdvType());
        assertEquals(ADV_TYPE.SPECIAL_OFFER, plan(",\"bonus_virtual_items\":[\"sword\"]").getAdvType());
        assertEquals(ADV_TYPE.RECOMMENDED, plan(",\"advertisement_type\":\"recommended\"").getAdvType());
        assertEquals(ADV_TYPE.BEST_DEAL, plan(",\"advertisement_type\":\"best_deal\"").getAdvType());
        // An unknown type and a missing one both give NONE.
        assertEquals(ADV_TYPE.NONE, plan(",\"advertisement_type\":\"top\"").getAdvType());
        assertEquals(ADV_TYPE.NONE, plan("").getAdvType());
    }
}
