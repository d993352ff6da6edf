package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of a server call answered as text: a 2xx answer goes to onResult, any other HTTP status
 * to onError with that status, a failed connection to onError with -1.
 */
public abstract class ResultCallback implements Callback<String> {
    public abstract void onResult(String response);

    public abstract void onError(ApiError error);

    /**
     * Whether a refused token (HTTP 401) logs the user out; calls outside the user's session say no.
     */
    public boolean handleTokenExpired() {
        return true;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        if (response.isSuccessful()) {
            onResult(response.body());
            return;
        }
        if (response.code() == AppRetrofit.CODE_TOKEN_EXPIRED && handleTokenExpired()) {
            AppRetrofit.onTokenExpired();
        }
        onError(new ApiError(response.code(), response.message()));
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        onError(new ApiError(-1, String.valueOf(t.getMessage())));
    }
}
