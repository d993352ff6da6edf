package com.wellelio.nutapp.push;

import android.content.Context;

/**
 * A third-party push channel. This flavor has none (PushClientFactory gives null).
 */
public interface PushClient {
    void start(Context context);

    void stop(Context context);
}
