package com.privonor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.source.PrivonorRepository;
import com.privonor.android.sdk.directpayment.DirectPaymentActivity;
import com.privonor.android.sdk.profile.ProfileActivity;
import com.privonor.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: starts the stand-in service, points the SDK at it, opens the history and the
 * payment screens with the user's access token, and prints what they show. Robolectric is the
 * Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String ACCESS_TOKEN = "example-user-token";

    public static void main(String[] args) {
        // The process exits with 0 only when the test passed, after each failure's stack trace is
        // printed to standard error.
        List<Failure> failures = JUnitCore.runClasses(ExampleApp.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the server even when a wait times out or an assertion throws.
        try (StandInServer server = new StandInServer(ACCESS_TOKEN, 10, 0)) {
            // The operation descriptions below are keys of this map, the kind
            // XOperation.getDescription looks up, for example op_bonus to Bonus.
            server.setUtils("Gold", map("op_purchase", "Purchase", "op_bonus", "Bonus", "total", "Total",
                    "card_number", "Card number", "card_holder", "Cardholder", "card_cvv", "CVV"));
            server.addOperation(map("transaction_id", "1001", "date", "2026-12-01T10:30:00Z", "description",
                    "op_purchase", "items", "Sword", "balance", 150, "amount", 4.99, "currency", "USD"));
            server.addOperation(map("transaction_id", "1002", "date", "2026-12-03T18:05:00Z", "description",
                    "op_bonus", "items", "Shield", "balance", 250, "amount", 0, "currency", "USD"));
            server.addOperation(map("transaction_id", "1003", "date", "2026-12-09T08:00:00Z", "description",
                    "op_purchase", "items", "100 Gold", "balance", 350, "amount", 9.99, "currency", "USD"));
            // With web false and is_cc_form true, the presenter shows the answer as an in-app form
            // rather than handing off to the web page.
            server.setPurchase(map("currency", "USD",
                    "items", Arrays.asList(
                            map("title", "Sword", "description", "A sharp sword", "img_url", "", "is_bonus", false, "amount", 4.99),
                            map("title", "Gold", "description", "100 Gold", "img_url", "vcImage", "is_bonus", true, "amount", 0)),
                    "form", Arrays.asList(map("name", "card_number", "title", "Card number", "required", true),
                            map("name", "card_holder", "title", "Cardholder", "required", true),
                            map("name", "card_cvv", "title", "CVV", "required", true)),
                    "is_cc_form", true, "web", false,
                    "checkout", "Checkout for Example Game",
                    "instructions", "By paying you accept the <a href=\"https://example.org/terms\">terms</a>.",
                    "action_text", "Pay $4.99"));
            // This must come before any screen opens, because each repository reads the base URL
            // when it is built.
            PrivonorRepository.setBaseUrl(server.getBaseUrl());

            // Three rows are awaited because three operations were added above.
            final Activity profile = open(ProfileActivity.class);
            waitUntil(profile, () -> profile.<ViewGroup>findViewById(R.id.recyclerView).getChildCount() == 3);
            System.out.println("History:");
            ViewGroup rows = profile.findViewById(R.id.recyclerView);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + String.join(" | ", texts(rows.getChildAt(i))));
            }

            final Activity payment = open(DirectPaymentActivity.class);
            // A visible action button is the sign used here that the first step has been shown.
            waitUntil(payment, () -> payment.findViewById(R.id.btnAction).getVisibility() == View.VISIBLE);
            System.out.println("Payment form:");
            for (String text : texts(payment.findViewById(R.id.form))) {
                System.out.println("  " + text);
            }
            // Inputs are filled in tree order, so these values must follow the form's order:
            // number, holder, CVV.
            List<String> card = Arrays.asList("4111111111111111", "Ann Lee", "123");
            List<EditText> inputs = editTexts(payment.findViewById(R.id.form), new ArrayList<EditText>());
            for (int i = 0; i < inputs.size(); i++) {
                inputs.get(i).setText(card.get(i));
            }
            // performClick runs the listener at once, but any answer arrives later, so the wait
            // below pumps the looper until the status view shows.
            payment.findViewById(R.id.btnAction).performClick();
            waitUntil(payment, () -> payment.findViewById(R.id.status).getVisibility() == View.VISIBLE);
            System.out.println("Payment status:");
            for (String text : texts(payment.findViewById(R.id.status))) {
                System.out.println("  " + text);
            }
        }
    }

    private static Activity open(Class<? extends Activity> screen) throws Exception {
        // Both screens read the token from the same extra. setup() takes the activity through
        // create, start and resume and makes it visible, so its views exist on return.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ProfileActivity.EXTRA_ACCESS_TOKEN, ACCESS_TOKEN);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Drives the main looper, with the screen laid out, until the condition holds.
     */
    private static void waitUntil(Activity screen, Callable<Boolean> condition) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The condition is checked before each pass, so one that already holds returns at once;
        // otherwise the wait gives up after ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the screen did not load");
            }
            // Runs callbacks posted to the main looper, where the presenter delivers each answer.
            shadowOf(Looper.getMainLooper()).idle();
            // An exact 480 by 1600 measure and layout is needed because lists such as the recycler
            // only add row views during layout.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 1600);
            Thread.sleep(10);
        }
    }

    /**
     * The texts that a view shows, in order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // EditText is a TextView, so it is excluded to keep typed input out of the labels.
        if (view instanceof TextView && !(view instanceof EditText)) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        // Unlike texts, this descends into every group whatever its visibility and checks only the
        // input itself. It fills found in place, so callers pass an empty list.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keysAndValues) {
        // Arguments alternate a String key and a value, so map("a", 1, "b", 2) gives a to 1 and b
        // to 2. V is inferred from where the result goes, and each value is cast unchecked. The
        // HashMap keeps no order, so ordered data goes in lists such as items and form.
        Map<String, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
