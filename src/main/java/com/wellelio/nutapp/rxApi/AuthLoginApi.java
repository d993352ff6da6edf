package com.wellelio.nutapp.rxApi;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * The logged-in user, asked with "Basic " + token.
 */
public interface AuthLoginApi {
    /** The user under "user". */
    @GET("api/v2/user")
    Observable<String> getUser(@Header("Authorization") String authorization);
}
