/*
 * Holds one key/pref/value entry of a payment status and renders its value for display,
 * reformatting dates and amounts by key. Elements sort by the position of their key in a fixed
 * display order, so a sorted list comes out in that order.
 */
package com.privonor.android.sdk.data.model.directpayment.status;

import android.support.annotation.NonNull;

import com.privonor.android.sdk.util.DateTimeFormatter;
import com.privonor.android.sdk.util.PriceFormatter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

class InfoElem implements Comparable<InfoElem> {
    private String key;
    private String pref;
    private String value;

    String getKey() {
        return key;
    }

    String getPref() {
        return pref;
    }

    /**
     * Two keys are handled as dates: time is parsed and re-rendered through the "US" variant, and
     * recurrentDateNextCharge as MM/dd/yyyy. The three amount keys expect "amount currency"
     * separated by one space, e.g. "9.99 USD" splits into ["9.99", "USD"] and goes to
     * formatPrice("USD", "9.99"). Any other key returns the raw value unchanged.
     */
    String getValue() {
        switch (key) {
            case "time": {
                Date dateTime = DateTimeFormatter.stringToDate(value);
                return DateTimeFormatter.dateToString("US", dateTime);
            }
            case "recurrentDateNextCharge": {
                Date date = DateTimeFormatter.stringToDate(value);
                return DateTimeFormatter.dateToString(date, "MM/dd/yyyy");
            }
            case "salesTaxCommission":
            case "sum":
            case "userWallet": {
                String[] arr = value.split(" ");
                return PriceFormatter.formatPrice(arr[1], arr[0]);
            }
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return "InfoElem{" +
                "key='" + key + '\'' +
                ", pref='" + pref + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Display order used by compareTo; a key's index in this array is its rank.
     */
    private static String[] order = {
            "project",
            "invoice",
            "details",
            "time",
            "out",
            "projectAmount",
            "digital_goods",
            "bonusOut",
            "merchant",
            "recurrentName",
            "recurrentDescription",
            "recurrentPeriod",
            "recurrentPeriodType",
            "recurrentDateNextCharge",
            "salesTaxCommission",
            "your_serial_number",
            "purchaseDescription",
            "bonus_digital_goods",
            "userWallet",
            "sum"
    };

    private static List<String> orderList;

    /**
     * Builds the list view of the order array on first use and reuses it afterwards, so indexOf
     * can be called on it.
     */
    private static List<String> getOrderList() {
        if (orderList == null) {
            orderList = Arrays.asList(order);
        }
        return orderList;
    }

    /**
     * Keys absent from the order get index -1 from indexOf and so sort before every listed key;
     * e.g. "foo" against "invoice" (index 1) compares -1 < 1 and returns -1. Two unlisted keys
     * compare equal.
     */
    @Override
    public int compareTo(@NonNull InfoElem elem) {
        int currentIndex = getOrderList().indexOf(getKey());
        int incomeIndex = getOrderList().indexOf(elem.getKey());
        if (currentIndex > incomeIndex) {
            return 1;
        }
        if (currentIndex < incomeIndex) {
            return -1;
        }
        return 0;
    }
}
