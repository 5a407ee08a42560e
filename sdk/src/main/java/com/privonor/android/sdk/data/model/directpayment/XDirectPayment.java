/*
 * Gson fills this from each step's answer, and the presenter reads it. The presenter checks close
 * first, then web, then status, before it draws the form parts. Absent keys leave object fields
 * null and booleans false, because nothing else sets them.
 */
package com.privonor.android.sdk.data.model.directpayment;

import com.privonor.android.sdk.data.model.directpayment.status.STATUS_CLASS;
import com.privonor.android.sdk.data.model.directpayment.status.XStatus;

import java.util.List;
import java.util.Map;

/**
 * One step of the direct payment as the service answers it. Field names match the payload keys;
 * a part that is absent is not shown.
 */
public class XDirectPayment {
    /**
     * Sent back with the next step's inputs, and handed to the view with the action button and the
     * web step.
     */
    private String checkout_token;
    private Map<String, String> translations;
    private List<XFormElement> form;
    /**
     * Handed as it is to the view with the form, and it never changes which parts are shown.
     */
    private boolean is_cc_form;
    private XSummary summary;
    private String checkout;
    private String instructions;
    private String action_text;
    /**
     * Errors and infos are shown with either the form or the status page, and a null list counts
     * as empty.
     */
    private List<XError> errors;
    private List<XInfo> infos;
    private XStatus status;
    private boolean web;
    private Map<String, Object> xps;
    /**
     * Outranks every other field: when it is set, the presenter shows nothing else of the step.
     */
    private STATUS_CLASS close;

    public String getCheckoutToken() {
        return checkout_token;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    public List<XFormElement> getForm() {
        return form;
    }

    public boolean isCcForm() {
        return is_cc_form;
    }

    public XSummary getSummary() {
        return summary;
    }

    /**
     * The checkout intro text.
     */
    public String getCheckout() {
        return checkout;
    }

    /**
     * HTML.
     */
    public String getInstructions() {
        return instructions;
    }

    public String getActionText() {
        return action_text;
    }

    public List<XError> getErrors() {
        return errors;
    }

    public List<XInfo> getInfos() {
        return infos;
    }

    public XStatus getStatus() {
        return status;
    }

    /**
     * True when the step must finish on the payment web page.
     */
    public boolean isWeb() {
        return web;
    }

    /**
     * The values that go on with a web step.
     */
    public Map<String, Object> getXps() {
        return xps;
    }

    /**
     * Set when the flow ends here.
     */
    public STATUS_CLASS getClose() {
        return close;
    }
}
