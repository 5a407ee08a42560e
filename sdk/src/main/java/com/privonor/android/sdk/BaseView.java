/*
 * Typed by its presenter, so each view receives its matching presenter.
 */
package com.privonor.android.sdk;

/**
 * A passive view that its presenter hands itself to.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
