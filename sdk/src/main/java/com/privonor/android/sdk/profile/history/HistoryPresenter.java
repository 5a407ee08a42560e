/*
 * Loads utility data and pages of operations from the repository on the IO scheduler and passes
 * results to the view on the main thread. subscribe runs a combined first load that replaces the
 * list, and each later loadOperations call appends one page. mCurrentPage is the page to request
 * next and moves forward only when a load completes. mSubscriptions holds the active request and
 * is cleared before each new one and on unsubscribe.
 */
package com.privonor.android.sdk.profile.history;

import com.privonor.android.sdk.data.model.XOperation;
import com.privonor.android.sdk.data.model.utils.XUtils;
import com.privonor.android.sdk.data.source.PrivonorRepository;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HistoryPresenter implements HistoryContract.Presenter {
    
    private final PrivonorRepository mRepository;
    
    private final HistoryContract.View mHistoryView;
    
    private CompositeSubscription mSubscriptions;
    
    /**
     * Stays true until a combined load completes or fails. Until then loadOperations does nothing,
     * so paging cannot start while the first load is pending.
     */
    private boolean mIsFirstLoad = true;
    
    private int mCurrentPage = 0;


    public HistoryPresenter(PrivonorRepository repository,
                            HistoryContract.View historyView) {

        mRepository = repository;
        mHistoryView = historyView;
        mHistoryView.setPresenter(this);
        mSubscriptions = new CompositeSubscription();
    }

    /**
     * combineLatest waits until both the utils and the current page have emitted once, then emits
     * a pair each time either source emits again.
     */
    private void loadData() {
        mHistoryView.setLoadingIndicator(true);

        // Clearing cancels any request still pending, so only one load runs at a time. A cancelled
        // load never reaches onCompleted, so its page is not counted.
        mSubscriptions.clear();
        Subscription subscription = Observable
                .combineLatest(mRepository.getUtils(), mRepository.getOperations(getCurrentPage()), new Func2<XUtils, List<XOperation>, Object[]>() {
                    @Override
                    public Object[] call(XUtils xUtils, List<XOperation> xOperations) {
                        return new Object[]{ xUtils, xOperations };
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object[]>() {
                    @Override
                    public void onCompleted() {
                        // The page advances only on completion, so a failed request asks for the
                        // same page next time. For example, after page 0 loads, the next
                        // loadOperations asks for page 1.
                        incrementPage();
                        mHistoryView.setLoadingIndicator(false);
                        mIsFirstLoad = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mHistoryView.showNoOperations();
                        mHistoryView.setLoadingIndicator(false);
                        mIsFirstLoad = false;
                    }

                    @Override
                    public void onNext(Object[] objects) {
                        // The indexes match the array built by the combiner above: 0 holds the
                        // utils and 1 holds the operations.
                        XUtils utils = (XUtils) objects[0];
                        List<XOperation> operations = (List<XOperation>) objects[1];

                        mHistoryView.showUtils(utils);
                        mHistoryView.showOperations(operations);
                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void loadUtils() {
        // Only emitted utils reach the view, and completion and errors produce nothing. The
        // subscription is added without clearing, so it runs alongside other requests until the
        // next clear.
        mSubscriptions.add(mRepository.getUtils()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<XUtils>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(XUtils xUtils) {
                mHistoryView.showUtils(xUtils);
            }
        }));
    }

    @Override
    public void loadOperations() {
        // Unlike loadData, the result is appended through showMoreOperations and mIsFirstLoad is
        // left unchanged.
        if (!mIsFirstLoad) {
            mHistoryView.setLoadingIndicator(true);

            mSubscriptions.clear();
            Subscription subscription = mRepository.getOperations(getCurrentPage())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<XOperation>>() {
                        @Override
                        public void onCompleted() {
                            incrementPage();
                            mHistoryView.setLoadingIndicator(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            mHistoryView.showNoOperations();
                            mHistoryView.setLoadingIndicator(false);
                        }

                        @Override
                        public void onNext(List<XOperation> xOperations) {
                            mHistoryView.showMoreOperations(xOperations);
                        }
                    });
            mSubscriptions.add(subscription);
        }
    }

    @Override
    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    @Override
    public int getCurrentPage() {
        return mCurrentPage;
    }
    
    private void incrementPage() {
        mCurrentPage++;
    }

    @Override
    public void subscribe() {
        loadData();
    }

    @Override
    public void unsubscribe() {
        // Cancels pending requests without resetting mCurrentPage or mIsFirstLoad, so the next
        // subscribe loads whatever page was reached so far.
        mSubscriptions.clear();
    }
}
