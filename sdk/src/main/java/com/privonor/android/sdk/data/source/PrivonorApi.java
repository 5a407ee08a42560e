/*
 * Declares the four requests for Retrofit, which builds the implementation and returns RxJava 1
 * Observables. Paths are relative and resolve against the repository's base URL. No request is
 * sent until an Observable is subscribed, and each subscription sends it again.
 */
package com.privonor.android.sdk.data.source;

import com.privonor.android.sdk.data.model.XOperation;
import com.privonor.android.sdk.data.model.directpayment.XDirectPayment;
import com.privonor.android.sdk.data.model.utils.XUtils;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The payment and history service's calls. Each takes the user's access token as a bearer token.
 */
interface PrivonorApi {

    @GET("utils")
    Observable<XUtils> getUtils(@Header("Authorization") String authorization);

    @GET("operations")
    Observable<List<XOperation>> getOperations(@Header("Authorization") String authorization,
                                               @Query("page") int page);

    @GET("directpayment")
    Observable<XDirectPayment> getDirectPayment(@Header("Authorization") String authorization);

    @POST("directpayment")
    Observable<XDirectPayment> nextDirectPayment(@Header("Authorization") String authorization,
                                                 @Body Map<String, Object> body);
}
