/*
 * Defines how the history view and its presenter talk: the presenter loads utility data and pages
 * of operations, and the view shows them, reports an empty or failed load, and tracks a loading
 * state.
 */
package com.privonor.android.sdk.profile.history;

import com.privonor.android.sdk.BasePresenter;
import com.privonor.android.sdk.BaseView;
import com.privonor.android.sdk.data.model.XOperation;
import com.privonor.android.sdk.data.model.utils.XUtils;

import java.util.List;

interface HistoryContract {

    interface View extends BaseView<Presenter> {

        void showUtils(XUtils utils);

        void showOperations(List<XOperation> operations);

        /**
         * Unlike showOperations, which replaces the list, this adds a further page after the items
         * already shown.
         */
        void showMoreOperations(List<XOperation> operations);

        void showNoOperations();

        void setLoadingIndicator(boolean active);
    }

    interface Presenter extends BasePresenter {

        void loadUtils();

        void loadOperations();

        void setCurrentPage(int page);

        int getCurrentPage();
    }
}
