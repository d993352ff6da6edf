/*
 * Tells whether a recognition create or remove call succeeded.
 */
package com.wellelio.nutapp.location.recognition;

public interface OnResultListener {
    void onResult(boolean success);
}
