package com.wellelio.nutapp.rxApi.model;

import androidx.annotation.NonNull;

/**
 * A failed server call: the HTTP status, or -1 when no answer came.
 */
public class ApiError {
    public int errorCode;
    public String errorMsg;

    public ApiError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @NonNull
    @Override
    public String toString() {
        return "ApiError{" + errorCode + ", " + errorMsg + "}";
    }
}
