package com.wellelio.nutapp.rxApi;

/**
 * Told the address of a file once it is stored on the object storage.
 */
public interface OSSPutCallback {
    void onResult(String url);
}
