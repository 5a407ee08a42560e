/*
 * Holds one history operation as received and turns its raw fields into display text on demand:
 * the date reformatted, the description translated, the balance suffixed with a currency name, and
 * the price formatted.
 */
package com.privonor.android.sdk.data.model;

import com.privonor.android.sdk.util.DateTimeFormatter;
import com.privonor.android.sdk.util.PriceFormatter;

import java.util.Locale;
import java.util.Map;

/**
 * One operation of the user's history. Field names match the payload keys.
 */
public class XOperation {
    private String transaction_id;
    private String date;
    private String description;
    private String items;
    private String balance;
    private float amount;
    private String currency;

    public String getTransactionId() {
        return transaction_id;
    }

    public String getDate() {
        // Parses the stored date string and reformats it for the default locale's country code, on
        // every call.
        return DateTimeFormatter.dateToString(Locale.getDefault().getCountry(),
                DateTimeFormatter.stringToDate(date));
    }

    /**
     * The description is a translation key; an untranslated one is shown as it is.
     */
    public String getDescription(Map<String, String> translations) {
        // When op_purchase maps to Purchase, the description op_purchase returns Purchase; a key
        // with no entry comes back unchanged.
        String translated = translations.get(description);
        return translated != null ? translated : description;
    }

    public String getItems() {
        return items;
    }

    /**
     * The user's virtual currency balance after this operation, for example "150 Gold".
     */
    public String getBalance(String virtualCurrencyName) {
        return String.format("%s %s", balance, virtualCurrencyName);
    }

    public String getPrice() {
        return PriceFormatter.formatPrice(currency, amount);
    }
}
