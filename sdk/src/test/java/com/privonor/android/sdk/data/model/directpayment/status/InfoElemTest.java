/*
 * Checks that XStatus.getDetails turns parsed info entries into [label, value] pairs in a fixed
 * order, with dates and money formatted for display.
 */
package com.privonor.android.sdk.data.model.directpayment.status;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoElemTest {

    @Test
    public void detailsComeInDisplayOrderWithFormattedValues() {
        TimeZone timeZone = TimeZone.getDefault();
        // UTC keeps the formatted times fixed, and the finally block restores the default for
        // other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            XStatus status = new Gson().fromJson("{\"info\":["
                    + "{\"key\":\"sum\",\"pref\":\"Total\",\"value\":\"9.99 USD\"},"
                    + "{\"key\":\"userWallet\",\"pref\":\"Wallet\",\"value\":\"150 EUR\"},"
                    + "{\"key\":\"recurrentDateNextCharge\",\"pref\":\"Next charge\",\"value\":\"2027-01-01T00:00:00Z\"},"
                    + "{\"key\":\"time\",\"pref\":\"Date\",\"value\":\"2026-12-01T10:30:00+00:00\"},"
                    + "{\"key\":\"project\",\"pref\":\"Project\",\"value\":\"Demo\"},"
                    + "{\"key\":\"coupon\",\"pref\":\"Coupon\",\"value\":\"X1\"}]}", XStatus.class);

            List<String[]> details = status.getDetails();

            // The order is the reverse of the JSON's, so keeping the input order would fail. "9.99
            // USD" becomes "$9.99" and "150 EUR" becomes "€150.00", while the next-charge date
            // shows the day only.
            String[][] expected = {
                    {"Coupon", "X1"},
                    {"Project", "Demo"},
                    {"Date", "Dec 1, 2026, 10:30 AM"},
                    {"Next charge", "01/01/2027"},
                    {"Wallet", "€150.00"},
                    {"Total", "$9.99"}};
            assertEquals(expected.length, details.size());
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i][0], details.get(i)[0]);
                // Some locale data puts U+202F before AM/PM; mapping it to a space lets one
                // expected string fit both.
                assertEquals(expected[i][1], details.get(i)[1].replace('\u202f', ' '));
            }
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }
}
