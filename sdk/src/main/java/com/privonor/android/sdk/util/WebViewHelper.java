/*
 * Loads the payment page into a WebView inside a dialog and turns the final redirect into a status
 * map. The page URL is built from the repository's base URL, the checkout token and the return
 * URL. A matching redirect dismisses the dialog and calls onStatusRecieved. Cancelling the dialog
 * calls onDialogClose.
 */
package com.privonor.android.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privonor.android.sdk.data.source.PrivonorRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the service's payment page for a checkout in a dialog. The page ends by redirecting to the
 * return URL; that redirect's parameters are the step's status.
 */
public class WebViewHelper {

    private static final String DEFAULT_RETURN_URL = "privonor://status";

    public interface OnStatusListener {

        void onStatusRecieved(Map<String, Object> xpsMap);

        /**
         * The user closed the dialog before the page ended.
         */
        void onDialogClose();
    }

    /**
     * An empty returnUrl means the SDK's own. Returns false when the activity is finishing and
     * no dialog opens.
     */
    public static boolean tryOpenWebView(Activity activity, String checkoutToken, String returnUrl,
                                         final OnStatusListener listener) {
        if (activity.isFinishing()) {
            return false;
        }
        // returnUrl must be non-null; the same value is sent to the page and matched against
        // redirects.
        final String redirect = returnUrl.isEmpty() ? DEFAULT_RETURN_URL : returnUrl;
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(redirect)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                Map<String, Object> status = new HashMap<>();
                for (String name : uri.getQueryParameterNames()) {
                    status.put(name, uri.getQueryParameter(name));
                }
                // Dismissing, unlike cancelling, doesn't fire the cancel listener, so a finished
                // page never also reports onDialogClose.
                dialog.dismiss();
                listener.onStatusRecieved(status);
                return true;
            }
        });
        dialog.setContentView(webView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onDialogClose();
            }
        });
        // Gives the base URL plus "paystation?checkout_token=…&return_url=…", with the values
        // encoded.
        webView.loadUrl(Uri.parse(PrivonorRepository.getBaseUrl()).buildUpon()
                .appendPath("paystation")
                .appendQueryParameter("checkout_token", checkoutToken)
                .appendQueryParameter("return_url", redirect)
                .build().toString());
        dialog.show();
        return true;
    }
}
