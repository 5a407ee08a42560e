/*
 * Swaps the content shown in a container.
 */
package com.privonor.android.sdk.view;

import android.view.View;
import android.view.ViewGroup;

public class PrivonorUIHelper {

    /**
     * Makes view the only child of container.
     */
    public static void replaceSingleView(ViewGroup container, View view) {
        // Clearing first lets view be added again when it was already a child here.
        container.removeAllViews();
        container.addView(view);
    }
}
