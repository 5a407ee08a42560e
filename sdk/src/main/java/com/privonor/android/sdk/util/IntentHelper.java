/*
 * Sets a result code on the activity and finishes it, with one method per outcome.
 */
package com.privonor.android.sdk.util;

import android.app.Activity;
import android.content.Context;

/**
 * Ends the payment activity that context is. The app that opened it for a result reads
 * RESULT_OK when paid, RESULT_CANCELED when cancelled, and RESULT_FIRST_USER when the user
 * cancelled.
 */
public class IntentHelper {

    public static void accountDone(Context context) {
        finish(context, Activity.RESULT_OK);
    }

    public static void accountCanceled(Context context) {
        finish(context, Activity.RESULT_CANCELED);
    }

    public static void accountCanceledByUser(Context context) {
        finish(context, Activity.RESULT_FIRST_USER);
    }

    private static void finish(Context context, int resultCode) {
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        Activity activity = (Activity) context;
        // The result is set before finish so the caller receives it.
        activity.setResult(resultCode);
        activity.finish();
    }
}
