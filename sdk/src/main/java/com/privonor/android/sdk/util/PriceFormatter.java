/*
 * Formats an amount in the given currency using the default locale's currency format.
 */
package com.privonor.android.sdk.util;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats money in the user's locale, for example ("USD", 9.99) as "$9.99".
 */
public class PriceFormatter {

    /**
     * currency is an ISO 4217 code.
     */
    public static String formatPrice(String currency, float amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        return format.format(amount);
    }

    /**
     * Text such as "9.99" is parsed as a float; non-numeric text throws NumberFormatException.
     */
    public static String formatPrice(String currency, String amount) {
        return formatPrice(currency, Float.parseFloat(amount));
    }
}
