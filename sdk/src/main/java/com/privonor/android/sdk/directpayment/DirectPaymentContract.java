/*
 * Names the calls between the payment form fragment and its presenter. For each step the presenter
 * sets the loading flag, settles errors and infos, then shows or hides either the form page's
 * parts or the status page's parts. next takes a checkout token and the values to send.
 */
package com.privonor.android.sdk.directpayment;

import com.privonor.android.sdk.BasePresenter;
import com.privonor.android.sdk.BaseView;
import com.privonor.android.sdk.data.model.directpayment.XError;
import com.privonor.android.sdk.data.model.directpayment.XFormElement;
import com.privonor.android.sdk.data.model.directpayment.XInfo;
import com.privonor.android.sdk.data.model.directpayment.XSummary;
import com.privonor.android.sdk.data.model.directpayment.status.STATUS_CLASS;
import com.privonor.android.sdk.data.model.directpayment.status.STATUS_GROUP;

import java.util.List;
import java.util.Map;

/**
 * Contract for the direct payment flow. The view renders each step; the presenter loads the steps
 * and sends the user's inputs.
 */
interface DirectPaymentContract {

    interface View extends BaseView<Presenter> {

        void setLoadingIndicator(boolean active);

        void showTranslations(Map<String, String> translations);

        void showErrors(List<XError> errors);

        void hideErrors();

        void showInfo(List<XInfo> infos);

        void hideInfo();

        /**
         * This overload only switches to the form page; the three-argument one below fills in the
         * inputs.
         */
        void showPaymentForm();

        /**
         * Switches to the status page, which the showStatus calls then fill.
         */
        void showPaymentStatus();

        void showCheckout(String checkout);

        void hideCheckout();

        void showTitle(String title);

        void hideTitle();

        /**
         * The elements are keyed by input name in form order, and isCcForm is the step's flag
         * passed through.
         */
        void showPaymentForm(Map<String, String> translations, Map<String, XFormElement> elements,
                             boolean isCcForm);

        void hidePaymentForm();

        void showSummary(Map<String, String> translations, XSummary summary);

        void hideSummary();

        void showPaymentActions();

        void showInstructions(String instructions);

        void hideInstruction();

        void showActionButton(String actionText, String checkoutToken);

        void hideActionButton();

        void showWebPaymentUI(String checkoutToken, Map<String, Object> xpsMap);

        void showDirectPaymentUi(Map<String, Object> xpsMap);

        void showStatusHeader(STATUS_GROUP statusGroup, String status, String subTitle);

        void showStatusProduct(String product);

        void showStatusSuccess(String successText);

        void hideStatusSuccess();

        void showStatusDetails(List<String[]> infos);

        /**
         * actionCode says what the button does; the presenter passes only its profile code.
         */
        void showStatusButton(int actionCode, String textForBtn);

        /**
         * Receives how the payment ended when a step closes the flow.
         */
        void openSavedMethodsUI(STATUS_CLASS statusClass);
    }

    interface Presenter extends BasePresenter {

        /**
         * Sends the values for checkoutToken and shows the answer as the next step.
         */
        void next(String checkoutToken, Map<String, Object> xpsMap);
    }
}
