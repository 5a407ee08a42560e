/*
 * Turns each payment step into view calls. subscribe loads the current step, next posts the inputs
 * and loads the answer, and unsubscribe drops whatever is in flight. Every request goes through
 * load, which runs it off the main thread and delivers the answer on it. show then decides which
 * page and parts appear. mSubscriptions only ever holds the latest load.
 */
package com.privonor.android.sdk.directpayment;

import com.privonor.android.sdk.data.model.directpayment.XDirectPayment;
import com.privonor.android.sdk.data.model.directpayment.XError;
import com.privonor.android.sdk.data.model.directpayment.XFormElement;
import com.privonor.android.sdk.data.model.directpayment.status.XStatus;
import com.privonor.android.sdk.data.source.PrivonorRepository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads the current step of the direct payment on subscribe and the next one on next, and shows
 * each step's answer on the view.
 */
public class DirectPaymentPresenter implements DirectPaymentContract.Presenter {

    /**
     * The status page's button opens the user's profile.
     */
    private static final int ACTION_OPEN_PROFILE = 0;

    private final PrivonorRepository mRepository;

    private final DirectPaymentContract.View mView;

    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    public DirectPaymentPresenter(PrivonorRepository repository, DirectPaymentContract.View view) {
        mRepository = repository;
        mView = view;
        // Done in the constructor, so building the presenter is enough to connect it, as the
        // activity does.
        mView.setPresenter(this);
    }

    @Override
    public void subscribe() {
        load(mRepository.getDirectPayment());
    }

    @Override
    public void unsubscribe() {
        // Unlike unsubscribe, clear leaves the composite usable, so a view that pauses and resumes
        // can load again.
        mSubscriptions.clear();
    }

    @Override
    public void next(String checkoutToken, Map<String, Object> xpsMap) {
        load(mRepository.nextDirectPayment(checkoutToken, xpsMap));
    }

    private void load(Observable<XDirectPayment> step) {
        mView.setLoadingIndicator(true);
        // At most one step loads at a time.
        mSubscriptions.clear();
        // The request runs on an I/O thread, and its answer comes back on the main thread, where
        // view calls are made.
        mSubscriptions.add(step
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<XDirectPayment>() {
                    // Nothing is needed on completion, because the answer was already shown in
                    // onNext.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.setLoadingIndicator(false);
                        // A failure is shown like a step's errors, as one error with code "error"
                        // and the exception's message.
                        mView.showErrors(Collections.singletonList(new XError("error", e.getMessage())));
                    }

                    @Override
                    public void onNext(XDirectPayment step) {
                        mView.setLoadingIndicator(false);
                        show(step);
                    }
                }));
    }

    private void show(XDirectPayment step) {
        // Order matters here. close ends the flow and web hands off to the web page, and both skip
        // everything after them, so a step with both set only closes.
        if (step.getClose() != null) {
            mView.openSavedMethodsUI(step.getClose());
            return;
        }
        if (step.isWeb()) {
            mView.showWebPaymentUI(step.getCheckoutToken(), step.getXps());
            return;
        }
        Map<String, String> translations = step.getTranslations();
        mView.showTranslations(translations);
        // Errors and infos are settled before the status check, so they also appear on the status
        // page.
        if (isEmpty(step.getErrors())) {
            mView.hideErrors();
        } else {
            mView.showErrors(step.getErrors());
        }
        if (isEmpty(step.getInfos())) {
            mView.hideInfo();
        } else {
            mView.showInfo(step.getInfos());
        }
        // With a status, the form parts below are neither shown nor hidden.
        if (step.getStatus() != null) {
            showStatus(step.getStatus());
            return;
        }
        // Switches to the form page first; each part below is then shown when present and hidden
        // when null or empty.
        mView.showPaymentForm();
        if (isEmpty(step.getForm())) {
            mView.hidePaymentForm();
        } else {
            // LinkedHashMap keeps form order. A repeated name replaces the value but keeps the
            // first position, so inputs a, b and a second a give the second a first, then b.
            Map<String, XFormElement> elements = new LinkedHashMap<>();
            for (XFormElement element : step.getForm()) {
                elements.put(element.getName(), element);
            }
            mView.showPaymentForm(translations, elements, step.isCcForm());
        }
        if (step.getSummary() == null) {
            mView.hideSummary();
        } else {
            mView.showSummary(translations, step.getSummary());
        }
        if (step.getCheckout() == null) {
            mView.hideCheckout();
        } else {
            mView.showCheckout(step.getCheckout());
        }
        if (step.getInstructions() == null) {
            mView.hideInstruction();
        } else {
            mView.showInstructions(step.getInstructions());
        }
        if (step.getActionText() == null) {
            mView.hideActionButton();
        } else {
            mView.showActionButton(step.getActionText(), step.getCheckoutToken());
        }
    }

    private void showStatus(XStatus status) {
        mView.showPaymentStatus();
        mView.showStatusHeader(status.getGroup(), status.getTitle(), status.getSubtitle());
        // Product and button are shown only when present, and the button always carries the
        // profile action code.
        if (status.getProduct() != null) {
            mView.showStatusProduct(status.getProduct());
        }
        if (status.getSuccessText() == null) {
            mView.hideStatusSuccess();
        } else {
            mView.showStatusSuccess(status.getSuccessText());
        }
        mView.showStatusDetails(status.getDetails());
        if (status.getButtonText() != null) {
            mView.showStatusButton(ACTION_OPEN_PROFILE, status.getButtonText());
        }
    }

    private static boolean isEmpty(List<?> list) {
        // Null and empty lists count the same, as absent parts of the answer.
        return list == null || list.isEmpty();
    }
}
