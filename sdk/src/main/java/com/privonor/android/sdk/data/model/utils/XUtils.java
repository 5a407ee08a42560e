/*
 * Gson fills this from the utils call. The currency name is the kind XOperation.getBalance
 * appends, and the translations map keys of the kind getDescription looks up.
 */
package com.privonor.android.sdk.data.model.utils;

import java.util.Map;

/**
 * Project settings shared by the SDK's screens. Field names match the payload keys.
 */
public class XUtils {
    private String project_currency;
    private Map<String, String> translations;

    /**
     * The name of the project's virtual currency.
     */
    public String getProjectCurrency() {
        return project_currency;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }
}
