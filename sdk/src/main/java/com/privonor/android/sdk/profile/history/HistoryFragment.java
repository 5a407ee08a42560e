/*
 * Shows a scrollable list of operations fed by a presenter that is injected through setPresenter
 * before the fragment resumes. onResume subscribes the presenter, which runs the combined first
 * load, and onPause unsubscribes it, cancelling pending work. Scrolling to the last item or
 * pulling to refresh asks the presenter for the next page. The presenter answers through the view
 * methods, which forward data to the adapter. The isLoadingComplete flag, driven by
 * setLoadingIndicator, stops the scroll listener from starting a second request while one is
 * running.
 */
package com.privonor.android.sdk.profile.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.data.model.XOperation;
import com.privonor.android.sdk.data.model.utils.XUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryFragment extends Fragment implements HistoryContract.View {

    private LinearLayoutManager mLayoutManager;
    private OperationsAdapter mAdapter;
    private HistoryContract.Presenter mPresenter;


    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before any view exists, with an empty list and an empty
        // translation map. It can therefore be attached in onCreateView and reused if the view is
        // recreated.
        mAdapter = new OperationsAdapter(getContext(), new ArrayList<XOperation>(), new HashMap<String, String>());
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPresenter must already be set, which the HistoryPresenter constructor does through
        // setPresenter; if it is null this call throws.
        mPresenter.subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //*****setting up the main view*****//
        View rootView = inflater.inflate(R.layout.privonor_fragment_history, container, false);

        mLayoutManager = new LinearLayoutManager(getActivity());

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(mOnScrollListener);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        //*****initializing the refresh layout*****//
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        //*****styling the refresh layout*****//
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.privonor_purple_m));

        //*****initializing the listener for when refreshing the list*****//
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes through loadOperations, which requests the current page and
                // appends it. It does nothing until the first combined load has ended.
                mPresenter.loadOperations();
            }
        });

        return rootView;
    }

    /**
     * True while no load is running. The scroll listener clears it before requesting a page, and
     * setLoadingIndicator(false) sets it again.
     */
    private boolean isLoadingComplete = true;
    RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        int visibleItemCount;
        int totalItemCount;
        int pastVisiblesItems;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only downward scrolls can reach the end of the list, so upward or purely horizontal
            // scrolls are ignored.
            if (dy > 0) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // Fires once the last item is on screen: for example, 5 visible children starting
                // at position 15 give 20, which meets a total of 20. If the presenter skips the
                // request because the first load is pending, the flag stays false until that load
                // resets it.
                if (isLoadingComplete && visibleItemCount + pastVisiblesItems >= totalItemCount) {
                    isLoadingComplete = false;
                    mPresenter.loadOperations();
                }
            }
        }
    };

    /*VIEW INTERFACE METHODS*/

    @Override
    public void showUtils(XUtils utils) {
        mAdapter.setVirtualCurrencyName(utils.getProjectCurrency());
        mAdapter.replaceTranslations(utils.getTranslations());
    }

    @Override
    public void showOperations(List<XOperation> operations) {
        mAdapter.replaceData(operations);
    }

    @Override
    public void showMoreOperations(List<XOperation> operations) {
        mAdapter.appendData(operations);
    }

    @Override
    public void showNoOperations() {}

    @Override
    public void setLoadingIndicator(final boolean active) {
        // The flag is updated before the view check, so the scroll listener is unblocked even when
        // no view is attached.
        isLoadingComplete = !active;

        if (getView() == null) {
            return;
        }
        final SwipeRefreshLayout srl = getView().findViewById(R.id.swipeRefreshLayout);

        // Make sure setRefreshing() is called after the layout is done with everything else.
        srl.post(new Runnable() {
            @Override
            public void run() {
                srl.setRefreshing(active);
            }
        });
    }

    @Override
    public void setPresenter(HistoryContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
