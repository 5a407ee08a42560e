/*
 * Runs DirectPaymentActivity against a StandInServer and checks each checkout step end to end.
 * open gives the server a purchase, starts the activity with the test token and waits for the
 * action button. The helpers then find views, submit and wait for the status page. The tests cover
 * the first form with its summary, validation errors, the card form, the status page before and
 * after payment with its link to the profile, and the three ways the web step ends.
 */
package com.privonor.android.sdk.directpayment;

import static com.privonor.android.sdk.SdkTestSupport.layout;
import static com.privonor.android.sdk.SdkTestSupport.list;
import static com.privonor.android.sdk.SdkTestSupport.map;
import static com.privonor.android.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.SdkTestSupport;
import com.privonor.android.sdk.profile.ProfileActivity;
import com.privonor.stubs.StandInServer;

import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectPaymentActivityTest {

    private StandInServer server;
    private TimeZone timeZone;
    private ActivityController<DirectPaymentActivity> controller;
    private DirectPaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Dates on the status page are formatted in the default zone, so it is fixed at UTC and
        // restored in tearDown.
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Each test gets a fresh server, and tearDown closes it.
        server = SdkTestSupport.startServer(10, 0);
    }

    @After
    public void tearDown() {
        server.close();
        TimeZone.setDefault(timeZone);
    }

    /**
     * Builds the purchase response: a paid Sword and a bonus Gold item, the given form, and flags
     * that choose the card form (is_cc_form) or the web step (web). The summary assertions rely on
     * these items. The instruction text is HTML that should display as "Pay by card".
     */
    private static Map<String, Object> purchase(boolean ccForm, boolean web, Object form) {
        return map("currency", "USD",
                "items", list(
                        map("title", "Sword", "description", "Sharp", "img_url", "http://localhost:1/sword.png",
                                "is_bonus", false, "amount", 4.99),
                        map("title", "Gold", "description", "NaN", "img_url", "vcImage",
                                "is_bonus", true, "amount", 5)),
                "form", form, "is_cc_form", ccForm, "web", web,
                "checkout", "You are buying 2 items",
                "instructions", "<b>Pay</b> by <a href=\"https://example.org\">card</a>",
                "action_text", "Pay now");
    }

    /**
     * email is required and has no value, so its input starts empty; nickname starts at "ann".
     */
    private static Object genericForm() {
        return list(map("name", "email", "title", "E-mail", "required", true),
                map("name", "nickname", "title", "Nickname", "required", false, "value", "ann"));
    }

    private void open(Map<String, Object> purchase) throws Exception {
        // Set before the activity starts, so its first request already gets this purchase.
        server.setPurchase(purchase);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectPaymentActivity.class)
                .putExtra(ProfileActivity.EXTRA_ACCESS_TOKEN, SdkTestSupport.TOKEN);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(DirectPaymentActivity.class, intent).setup();
        activity = controller.get();
        // The action button shows once the first step has loaded.
        waitUntil(() -> view(R.id.btnAction).getVisibility() == View.VISIBLE);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Waits for the two genericForm rows, then lays out the window so the RecyclerView creates
     * child views; getChildAt finds no rows before layout. It only suits forms with two elements.
     */
    private RecyclerView formList() throws Exception {
        final RecyclerView list = view(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        layout(activity.getWindow().getDecorView(), 2000);
        return list;
    }

    private void submit() {
        view(R.id.btnAction).performClick();
    }

    private void waitForStatus(final String title) throws Exception {
        // text1 holds the status title, for example "Waiting for payment".
        waitUntil(() -> view(R.id.status).getVisibility() == View.VISIBLE && title.equals(text(R.id.text1)));
    }

    @Test
    public void firstStepShowsFormSummaryIntroInstructionsAndAction() throws Exception {
        open(purchase(false, false, genericForm()));
        RecyclerView form = formList();

        assertEquals("E-mail", ((TextView) form.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("ann", ((TextView) form.getChildAt(1).findViewById(R.id.etValue)).getText().toString());
        ViewGroup rows = view(R.id.summaryItems);
        assertEquals(2, rows.getChildCount());
        View sword = rows.getChildAt(0);
        View gold = rows.getChildAt(1);
        assertEquals("Sword", ((TextView) sword.findViewById(R.id.privonor_tv_title)).getText().toString());
        assertEquals("Sharp", ((TextView) sword.findViewById(R.id.privonor_tv_description)).getText().toString());
        assertEquals("$4.99", ((TextView) sword.findViewById(R.id.privonor_tv_price)).getText().toString());
        assertEquals(View.GONE, sword.findViewById(R.id.privonor_tv_bonus).getVisibility());
        // The check is on the image's parent, not on the image itself.
        assertEquals(View.VISIBLE, ((View) sword.findViewById(R.id.privonor_iv).getParent()).getVisibility());
        assertEquals(View.VISIBLE, gold.findViewById(R.id.privonor_tv_bonus).getVisibility());
        assertEquals(View.GONE, gold.findViewById(R.id.privonor_tv_description).getVisibility());
        assertEquals(View.GONE, ((View) gold.findViewById(R.id.privonor_iv).getParent()).getVisibility());
        assertEquals("Total", text(R.id.tvTotalLabel));
        assertEquals("$9.99", text(R.id.tvTotal));
        assertEquals("You are buying 2 items", text(R.id.tvCheckoutIntro));
        assertEquals("Pay by card", text(R.id.tvInstruction));
        assertEquals("Pay now", text(R.id.btnAction));
        // Loading is over, so the progress bar is hidden.
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void submitShowsTheErrorsThenTheStatusPage() throws Exception {
        open(purchase(false, false, genericForm()));
        formList();

        submit();
        // The empty required email is rejected, and the error reads "email : is required".
        waitUntil(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals("email : is required", text(R.id.tvError));

        // formList lays out the window again before the row is read. setText fires the row's
        // TextWatcher, so the next submit carries the address.
        EditText email = formList().getChildAt(0).findViewById(R.id.etValue);
        email.setText("ann@example.org");
        submit();
        waitForStatus("Waiting for payment");
        // On the status page the form and the old error are hidden.
        assertEquals(View.GONE, view(R.id.form).getVisibility());
        assertEquals(View.GONE, view(R.id.tvError).getVisibility());
    }

    @Test
    public void cardFormTakesItsLabelsFromTranslationsAndSubmitsItsInputs() throws Exception {
        // There is no card_expiration element, so that input must be hidden. The titles differ
        // from the translations to show which of the two labels the inputs.
        open(purchase(true, false, list(map("name", "card_number", "title", "Number", "required", true),
                map("name", "card_holder", "title", "Holder", "required", false),
                map("name", "card_cvv", "title", "CVV", "required", true))));

        // Comes from startServer's translations, not from the element title "Number".
        assertEquals("Card number", text(R.id.tvCardNumber));
        assertEquals("Cardholder", text(R.id.tvCardHolder));
        assertEquals(View.GONE, view(R.id.etCardExpiration).getVisibility());
        ((EditText) view(R.id.etCardNumber)).setText("4111111111111111");
        ((EditText) view(R.id.etCardCvv)).setText("123");
        // card_holder stays empty; it isn't required, so the submit goes through.
        submit();
        waitForStatus("Waiting for payment");
    }

    @Test
    public void statusPageShowsWaitingThenPaidDetailsAndOpensTheProfile() throws Exception {
        // Adds one past operation, so the profile's history later has exactly one row.
        server.addOperation(map("transaction_id", "T1", "date", "2026-12-01T10:30:00Z", "description", "op_purchase",
                "items", "Sword", "balance", 5, "amount", 9.99, "currency", "USD"));
        // The only field is optional, so submitting it empty succeeds.
        open(purchase(false, false, list(map("name", "nickname", "title", "Nickname", "required", false))));
        submit();
        waitForStatus("Waiting for payment");
        View header = view(R.id.statusHeader);
        // While waiting, the header uses the progress color and the status icon animates.
        assertEquals(ContextCompat.getColor(activity, R.color.privonor_progress),
                ((ColorDrawable) header.getBackground()).getColor());
        assertNotNull(view(R.id.ivStatus).getAnimation());
        assertEquals("The payment has not arrived yet.", text(R.id.tvInfo));
        assertEquals(View.GONE, view(R.id.text4).getVisibility());

        server.markPaid();
        // The test relies on the resume to fetch the status again, which is now paid.
        controller.pause().resume();
        waitForStatus("Payment received");
        assertEquals(ContextCompat.getColor(activity, R.color.privonor_correct),
                ((ColorDrawable) header.getBackground()).getColor());
        // The animation is cleared once the payment arrives.
        assertNull(view(R.id.ivStatus).getAnimation());
        assertEquals(View.GONE, view(R.id.tvInfo).getVisibility());
        assertEquals("Invoice 1", text(R.id.text2));
        // The item titles, joined in purchase order.
        assertEquals("Sword, Gold", text(R.id.text3));
        assertEquals("Thank you for your purchase.", text(R.id.text4));
        ViewGroup details = view(R.id.linearLayout);
        // Three detail rows: invoice, date and amount.
        assertEquals(3, details.getChildCount());
        assertEquals("Invoice", ((TextView) details.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("Date", ((TextView) details.getChildAt(1).findViewById(R.id.text1)).getText().toString());
        // Only the shape "Dec 1, 2026, 10:30 AM" is checked, not the exact value.
        assertTrue(((TextView) details.getChildAt(1).findViewById(R.id.text2)).getText().toString()
                .matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4}, \\d{1,2}:\\d{2}\\s[AP]M"));
        assertEquals("$9.99", ((TextView) details.getChildAt(2).findViewById(R.id.text2)).getText().toString());

        view(R.id.button1).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Going to the profile clears the activities above it in the task.
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Opened with no token, the profile uses the one the SDK keeps.
        final RecyclerView history = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get()
                .findViewById(R.id.recyclerView);
        // The one operation added at the start.
        waitUntil(() -> history.getAdapter().getItemCount() == 1);
    }

    /**
     * Opens a web-step purchase and returns the WebView of the dialog shown on submit.
     */
    private WebView openWebStep() throws Exception {
        open(purchase(false, true, list()));
        // Forgets the dialogs from earlier runs, so the wait below sees only this submit's dialog.
        ShadowDialog.reset();
        submit();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return findWebView(dialog.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth-first and returns null when no WebView is found.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void returnFromWebPage(WebView webView) throws Exception {
        // The page URL is the server's base URL plus paystation and the checkout token.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.getBaseUrl() + "paystation?checkout_token="));
        // Calls the client directly with the default return URL, as the page's final redirect
        // would. The URL must be handled, which dismisses the dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privonor://status?state=ok"));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        // The activity then finishes with a result that depends on the payment state.
        waitUntil(() -> activity.isFinishing());
    }

    @Test
    public void webStepEndsDoneCancelledOrCancelledByTheUser() throws Exception {
        openWebStep();
        // Cancelling the dialog counts as the user closing it.
        ShadowDialog.getLatestDialog().cancel();
        waitUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());

        WebView webView = openWebStep();
        // The purchase is paid before the redirect, so this run ends with RESULT_OK.
        server.markPaid();
        returnFromWebPage(webView);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // No markPaid comes before this redirect, and the run is expected to end with
        // RESULT_CANCELED.
        returnFromWebPage(openWebStep());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
