/*
 * Wraps the service calls, adding the bearer header and building the step body. Two static fields
 * are shared by all instances: the base URL, read when an instance is built, and the last token
 * given, which getInstance falls back on. Every getInstance call builds a new instance with its
 * own Retrofit client.
 */
package com.privonor.android.sdk.data.source;

import android.support.annotation.Nullable;

import com.privonor.android.sdk.data.model.XOperation;
import com.privonor.android.sdk.data.model.directpayment.XDirectPayment;
import com.privonor.android.sdk.data.model.utils.XUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;

/**
 * The SDK's access to the payment and history service. The access token that an app hands to the
 * first screen it opens is kept for the SDK's later screens.
 */
public class PrivonorRepository {

    private static String sBaseUrl = "https://api.privonor.com/";

    private static String sAccessToken;

    private final PrivonorApi mApi;

    private final String mAuthorization;

    private PrivonorRepository(String accessToken) {
        // The header is fixed for each instance, so a token given later reaches only the
        // repositories made after it.
        mAuthorization = "Bearer " + accessToken;
        // Retrofit rejects a base URL that does not end in "/", so building throws for such a
        // value.
        mApi = new Retrofit.Builder()
                .baseUrl(sBaseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivonorApi.class);
    }

    /**
     * The service's address, ending with "/". Repositories made afterwards use it.
     */
    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    /**
     * A null token keeps the one given before.
     */
    public static PrivonorRepository getInstance(@Nullable String accessToken) {
        // If one screen passes a token and a later one passes null, the later repository still
        // sends the first token.
        if (accessToken != null) {
            sAccessToken = accessToken;
        }
        return new PrivonorRepository(sAccessToken);
    }

    public Observable<XUtils> getUtils() {
        return mApi.getUtils(mAuthorization);
    }

    public Observable<List<XOperation>> getOperations(int page) {
        return mApi.getOperations(mAuthorization, page);
    }

    /**
     * The current step of the direct payment.
     */
    public Observable<XDirectPayment> getDirectPayment() {
        return mApi.getDirectPayment(mAuthorization);
    }

    /**
     * Sends a step's inputs; the answer is the next step.
     */
    public Observable<XDirectPayment> nextDirectPayment(String checkoutToken, Map<String, Object> xpsMap) {
        // The body sent is {"checkout_token": token, "xps": xpsMap}, with xpsMap nested as it is.
        Map<String, Object> body = new HashMap<>();
        body.put("checkout_token", checkoutToken);
        body.put("xps", xpsMap);
        return mApi.nextDirectPayment(mAuthorization, body);
    }
}
