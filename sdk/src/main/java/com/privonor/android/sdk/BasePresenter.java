/*
 * Two lifecycle hooks that every presenter in the SDK implements.
 */
package com.privonor.android.sdk;

/**
 * A presenter starts its loads on subscribe, when its view resumes, and cancels them on
 * unsubscribe, when the view pauses.
 */
public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
