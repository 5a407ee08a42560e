/*
 * Renders the direct payment flow for a presenter: a form page with errors, info, checkout intro,
 * summary, input fields and an action button, and a status page with a colored header, detail rows
 * and a button. The presenter drives it by calling the show and hide methods, and the fragment
 * sends user input back through next(). Views are looked up once in onCreateView, so the display
 * methods must run only after it. mGenerator is whichever form was built last, and the action
 * button reads its inputs when clicked.
 */
package com.privonor.android.sdk.directpayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.directpayment.XError;
import com.privonor.android.sdk.data.model.directpayment.XFormElement;
import com.privonor.android.sdk.data.model.directpayment.XInfo;
import com.privonor.android.sdk.data.model.directpayment.XSummary;
import com.privonor.android.sdk.data.model.directpayment.status.STATUS_CLASS;
import com.privonor.android.sdk.data.model.directpayment.status.STATUS_GROUP;
import com.privonor.android.sdk.profile.ProfileActivity;
import com.privonor.android.sdk.util.IntentHelper;
import com.privonor.android.sdk.util.WebViewHelper;
import com.privonor.android.sdk.view.PrivonorUIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FormFragment extends Fragment implements DirectPaymentContract.View {
    private static final String TAG = FormFragment.class.getSimpleName();

    /**
     * Set only by setPresenter, which must happen before onResume because onResume calls subscribe
     * on it.
     */
    private DirectPaymentContract.Presenter mPresenter;
    /**
     * Created in onCreate so it already exists when onCreateView attaches it to the RecyclerView
     * and when data arrives.
     */
    private FormElementsAdapter mAdapter;

    // Form elements
    private FrameLayout mFormContainer;
    private FrameLayout mSummaryContainer;
    private Button mActionButton;
    private TextView mTvError;
    private TextView mTvInfo;
    private TextView mTvCheckoutIntro;
    private TextView mTvInstructions;
    private View mForm;

    // Status page elements
    private View mStatus;
    private View mStatusHeader;
    private ImageView mStatusIcon;
    private TextView mTvStatusTitle;
    private TextView mTvStatusSubtitle;
    private TextView mTvStatusProduct;
    private TextView mTvStatusSuccess;
    private LinearLayout mStatusLinearLayout;
    private Button mStatusButton;

    /**
     * Source of the input map sent on an action click; while it is null, an empty map is sent
     * instead.
     */
    private IFormController mGenerator;

    public static FormFragment newInstance() {
        return new FormFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new FormElementsAdapter(getActivity(), new ArrayList<XFormElement>());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription is tied to the resumed state and undone in onPause, so the presenter
        // updates the view only while it is in the foreground.
        mPresenter.subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();

        mPresenter.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the returned root to the
        // container itself.
        View rootView = inflater.inflate(R.layout.privonor_fragment_form, container, false);

        // Form layout elements
        mForm = rootView.findViewById(R.id.form);

        // Elements adapter
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        mTvError = rootView.findViewById(R.id.tvError);
        mTvInfo = rootView.findViewById(R.id.tvInfo);
        mTvCheckoutIntro = rootView.findViewById(R.id.tvCheckoutIntro);
        mTvInstructions = rootView.findViewById(R.id.tvInstruction);
        // Summary container layout
        mSummaryContainer = rootView.findViewById(R.id.summaryContainer);
        // Item adapter container
        mFormContainer = rootView.findViewById(R.id.formContainer);
        // Action button
        mActionButton = rootView.findViewById(R.id.btnAction);

        // Status body (status icon and title)
        mStatus = rootView.findViewById(R.id.status);
        // Status details layout
        mStatusLinearLayout = mStatus.findViewById(R.id.linearLayout);
        // Status header
        mStatusHeader = mStatus.findViewById(R.id.statusHeader);
        // Status icon
        mStatusIcon = mStatus.findViewById(R.id.ivStatus);
        // Status title
        mTvStatusTitle = mStatus.findViewById(R.id.text1);
        // Status subtitle
        mTvStatusSubtitle = mStatus.findViewById(R.id.text2);
        // Status product (optional)
        mTvStatusProduct = mStatus.findViewById(R.id.text3);
        // Status info (optional)
        mTvStatusSuccess = mStatus.findViewById(R.id.text4);
        // Status button
        mStatusButton = mStatus.findViewById(R.id.button1);

        return rootView;
    }

    @Override
    public void setLoadingIndicator(boolean active) {
        // There may be no view yet, or it may already be destroyed, when the presenter calls this.
        if (getView() == null) {
            return;
        }

        ProgressBar progressBar = getView().findViewById(R.id.progressBar);
        if (active) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showTranslations(Map<String, String> translations) {
        Log.d(TAG, "showTranslations");

        // Only clears the action button label; the translations map is not applied to any view
        // here.
        mActionButton.setText("");
    }

    @Override
    public void showErrors(List<XError> errors) {
        // Expects a non-empty list, because deleteCharAt removes the final newline, which exists
        // only after at least one error has been appended. Each line reads "code : message".
        StringBuilder sb = new StringBuilder("");
        for (XError error : errors) {
            sb.append(error.getCode())
                    .append(" : ")
                    .append(error.getMessage())
                    .append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);

        mTvError.setText(sb.toString());
        mTvError.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideErrors() {
        Log.d(TAG, "hideErrors");

        mTvError.setVisibility(View.GONE);
    }

    @Override
    public void showInfo(List<XInfo> infos) {
        Log.d(TAG, "showInfo");

        // Joins the messages the same way as showErrors, one per line with the trailing newline
        // removed, so infos must not be empty.
        StringBuilder sb = new StringBuilder("");
        for (XInfo info : infos) {
            sb.append(info.getMessage()).append("\n");
        }
        sb.deleteCharAt(sb.length() - 1);
        mTvInfo.setText(sb.toString());

        mTvInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInfo() {
        Log.d(TAG, "hideInfo");

        mTvInfo.setVisibility(View.GONE);
    }

    @Override
    public void showPaymentForm() {
        // setup form
        mForm.setVisibility(View.VISIBLE);
        // hide status page
        mStatus.setVisibility(View.GONE);
    }

    @Override
    public void showPaymentStatus() {
        // hide form
        mForm.setVisibility(View.GONE);
        // show status page
        mStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCheckout(String checkout) {
        Log.d(TAG, "showCheckout");

        mTvCheckoutIntro.setVisibility(View.VISIBLE);
        mTvCheckoutIntro.setText(checkout);
    }

    @Override
    public void hideCheckout() {
        Log.d(TAG, "hideCheckout");

        mTvCheckoutIntro.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String title) {
        Log.d(TAG, "showTitle");
    }

    @Override
    public void hideTitle() {
        Log.d(TAG, "hideTitle");
    }

    /**
     * Builds the input form inside mFormContainer. The flag chooses between the generic element
     * list and the credit card layout, and mGenerator is pointed at whichever one will supply the
     * inputs.
     */
    @SuppressWarnings("unused")
    @Override
    public void showPaymentForm(Map<String, String> translations,
                                Map<String, XFormElement> elements,
                                boolean isCcForm){
        Log.d(TAG, "showPaymentForm");

        mFormContainer.setVisibility(View.VISIBLE);

        if (!isCcForm) {
            mGenerator = mAdapter;
            // The map's values are collected into a list off the main thread and handed to the
            // adapter on the main thread, because the adapter update touches views.
            Observable.from(elements.values()).toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<XFormElement>>() {
                        @Override
                        public void call(List<XFormElement> xFormElements) {
                            mAdapter.replaceData(xFormElements);
                        }
                    });
        } else {
            // Credit card form
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (inflater != null) {
                // Inflated against the fragment root for its layout params but not attached;
                // replaceSingleView then puts it into the form container in place of any earlier
                // form view.
                view = inflater.inflate(R.layout.privonor_form_cc, (ViewGroup) getView(), false);
            }
            VHCreditCard vh = new VHCreditCard(view);
            vh.setupData(getContext(), elements, translations);
            mGenerator = vh;
            PrivonorUIHelper.replaceSingleView(mFormContainer, view);
        }
    }

    @Override
    public void hidePaymentForm() {
        Log.d(TAG, "hidePaymentForm");

        // Empties the adapter so that stale fields do not reappear if the form is shown again.
        mAdapter.replaceData(new ArrayList<XFormElement>());
        mFormContainer.setVisibility(View.GONE);
    }

    @Override
    public void showSummary(Map<String, String> translations, XSummary summary) {
        Log.d(TAG, "showSummary");

        // Each call draws a fresh summary view, which replaces the previous one in the container.
        mSummaryContainer.setVisibility(View.VISIBLE);

        // init summary
        View summaryView = SummaryGenerator.drawSummary(getActivity(), summary, translations, "");
        PrivonorUIHelper.replaceSingleView(mSummaryContainer, summaryView);
    }

    @Override
    public void hideSummary() {
        Log.d(TAG, "hideSummary");

        mSummaryContainer.setVisibility(View.GONE);
    }

    @Override
    public void showPaymentActions() {
        Log.d(TAG, "showPaymentActions");
    }

    @Override
    public void showInstructions(String instructions) {
        Log.d(TAG, "showInstructions");
        mTvInstructions.setVisibility(View.VISIBLE);
        // The instructions are HTML; LinkMovementMethod makes any links in them clickable.
        mTvInstructions.setText(Html.fromHtml(instructions));
        mTvInstructions.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void hideInstruction() {
        Log.d(TAG, "hideInstruction");
    }

    @Override
    public void showActionButton(final String actionText, final String checkoutToken) {
        Log.d(TAG, "showActionButton");

        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setText(actionText);
        // The listener reads the inputs at click time, not when the button is shown, so values
        // entered afterwards are included along with the checkout token captured here.
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> xpsMap = new HashMap<>();
                if (mGenerator != null) {
                    xpsMap = mGenerator.getInputs();
                }
                mPresenter.next(checkoutToken, xpsMap);
            }
        });
    }

    @Override
    public void hideActionButton() {
        Log.d(TAG, "hideActionButton");
    }

    @Override
    public void showWebPaymentUI(String checkoutToken, final Map<String, Object> xpsMap) {
        Log.d(TAG, "showWebPaymentUI");

        // A status returned by the web view goes back to the presenter with an empty token, while
        // closing the dialog is reported as a cancel by the user.
        WebViewHelper.tryOpenWebView(
                getActivity(), checkoutToken, "", new WebViewHelper.OnStatusListener() {
                    @Override
                    public void onStatusRecieved(Map<String, Object> newXpsMap) {
                        mPresenter.next("", newXpsMap);
                    }

                    @Override
                    public void onDialogClose() {
                        IntentHelper.accountCanceledByUser(getContext());
                    }
                });
    }

    @Override
    public void showDirectPaymentUi(Map<String, Object> xpsMap) {
        Log.d(TAG, "showDirectPaymentUi");
    }

    @Override
    public void showStatusHeader(STATUS_GROUP statusGroup, String status, String subTitle) {
        Log.d(TAG, "showStatusHeader");
        assert getView() != null;
        // The status text is shown twice: briefly in a snackbar and then as the status page title.
        Snackbar.make(getView(),
                status,
                Snackbar.LENGTH_SHORT)
                .show();

        int res;
        int color;
        Animation animation;
        // DONE and TROUBLED get a fixed success or error icon and color, and every other group
        // gets the waiting icon with a rotation animation.
        switch (statusGroup) {
            case DONE:
                res = R.drawable.privonor_ic_success;
                color = R.color.privonor_correct;
                animation = null;
                break;
            case TROUBLED:
                res = R.drawable.privonor_ic_error;
                color = R.color.privonor_error;
                animation = null;
                break;
            default:
                res = R.drawable.privonor_ic_waiting;
                color = R.color.privonor_progress;
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.privonor_rotation);
                break;
        }

        mStatusHeader.setBackgroundColor(
                ContextCompat.getColor(getActivity(), color));
        mStatusIcon.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), res));

        // Clearing is needed because the same icon view may still be rotating from an earlier
        // waiting status.
        if (animation != null) {
            mStatusIcon.startAnimation(animation);
        } else {
            mStatusIcon.clearAnimation();
        }

        mTvStatusTitle.setText(status);
        mTvStatusSubtitle.setText(subTitle);
    }

    @Override
    public void showStatusProduct(String product) {
        mTvStatusProduct.setVisibility(View.VISIBLE);
        mTvStatusProduct.setText(product);
    }

    @Override
    public void showStatusSuccess(String successText) {
        mTvStatusSuccess.setVisibility(View.VISIBLE);
        mTvStatusSuccess.setText(successText);

    }

    @Override
    public void hideStatusSuccess() {
        mTvStatusSuccess.setVisibility(View.GONE);
    }

    @Override
    public void showStatusDetails(List<String[]> infos) {
        // Rows from an earlier call are removed first, so repeated calls replace the list instead
        // of appending to it. Each entry is read as [label, value], so each array needs at least
        // two elements.
        mStatusLinearLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (String[] elem : infos) {
            View v = layoutInflater.inflate(
                    R.layout.privonor_item_status_simple, null);
            TextView tv1 = v.findViewById(R.id.text1);
            TextView tv2 = v.findViewById(R.id.text2);
            tv1.setText(elem[0]);
            tv2.setText(elem[1]);
            mStatusLinearLayout.addView(v);
        }
    }


    @Override
    public void showStatusButton(int actionCode, String textForBtn) {
        mStatusButton.setVisibility(View.VISIBLE);
        mStatusButton.setText(textForBtn);
        mStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // CLEAR_TOP returns to an existing profile screen by finishing the activities
                // above it, instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void openSavedMethodsUI(STATUS_CLASS statusClass) {
        Log.d(TAG, "openSavedMethodsUI");

        // Maps the final status class to the matching account result; any other class does
        // nothing.
        switch (statusClass) {
            case DONE:
                IntentHelper.accountDone(getContext());
                break;
            case CANCEL:
                IntentHelper.accountCanceled(getContext());
                break;
            case CANCEL_USER:
                IntentHelper.accountCanceledByUser(getContext());
                break;
            default:
                break;
        }
    }

    @Override
    public void setPresenter(DirectPaymentContract.Presenter presenter) {
        Log.d(TAG, "setPresenter");

        mPresenter = presenter;
    }
}
