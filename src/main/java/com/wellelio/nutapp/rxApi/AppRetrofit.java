package com.wellelio.nutapp.rxApi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.service.NutTrackerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import timber.log.Timber;

/**
 * The app's server: Retrofit on the address of the system property "nutapp.server.url". Answers come
 * as JSON text with "ret" (0 = success); request bodies are written by Gson. Every request carries
 * the user agent, the client type and, when logged in, the user's token.
 */
public class AppRetrofit {
    private static final String SERVER_URL_PROPERTY = "nutapp.server.url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";
    /** HTTP status or "ret" of an answer that no longer accepts the user's token. */
    static final int CODE_TOKEN_EXPIRED = 401;

    private static Retrofit sRetrofit;

    private static synchronized Retrofit getRetrofit() {
        if (sRetrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(AppRetrofit::addHeaders)
                    .build();
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL))
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(GsonHelper.getInstance()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return sRetrofit;
    }

    /**
     * A request that names its own Authorization (getUser) keeps it; others get the logged-in user's.
     */
    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder()
                .header("User-Agent", GeneralUtil.getUserAgent())
                .header("Client-Type", TargetUtils.headerAppClientType());
        User user = MyUserManager.getInstance().getUser();
        if (request.header("Authorization") == null && user != null && !TextUtils.isEmpty(user.accessToken)) {
            builder.header("Authorization", "Basic " + user.accessToken);
        }
        return chain.proceed(builder.build());
    }

    /**
     * Drops the client, so the next call reads the server address and the user anew (logout).
     */
    public static synchronized void resetRetrofit() {
        sRetrofit = null;
    }

    public static NutApi getNutApi() {
        return getRetrofit().create(NutApi.class);
    }

    public static UploadFileApi getUploadFileApi() {
        return getRetrofit().create(UploadFileApi.class);
    }

    public static AccountApi getAccountApi() {
        return getRetrofit().create(AccountApi.class);
    }

    public static AuthLoginApi getAuthLoginApi() {
        return getRetrofit().create(AuthLoginApi.class);
    }

    public static GroupMemberApi getGroupMemberApi() {
        return getRetrofit().create(GroupMemberApi.class);
    }

    public static SyncServiceApi getSyncServiceApi() {
        return getRetrofit().create(SyncServiceApi.class);
    }

    /**
     * The answer is a JSON object whose "ret" is 0.
     */
    public static boolean isApiReturnSuccess(String response) {
        JSONObject json = parseResponseToJson(response);
        return json != null && json.optInt("ret", -1) == 0;
    }

    /**
     * The whole answer as a JSON object, null when it is not one.
     */
    public static JSONObject parseResponseToJson(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            Timber.w("not a JSON answer: %s", response);
            return null;
        }
    }

    public static HashMap<String, String> createSingleRequestBody(String key, String value) {
        HashMap<String, String> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    /**
     * Logs a failed answer ("ret" and "msg"); when it says the token expired and
     * handleTokenExpired is set, the user is logged out.
     */
    public static void handleApiError(String response, boolean handleTokenExpired) {
        JSONObject json = parseResponseToJson(response);
        int ret = json == null ? -1 : json.optInt("ret", -1);
        Timber.w("server error %d: %s", ret, json == null ? response : json.optString("msg"));
        if (handleTokenExpired && ret == CODE_TOKEN_EXPIRED) {
            onTokenExpired();
        }
    }

    /**
     * The server no longer takes the token: NutTrackerService logs the user out.
     */
    static void onTokenExpired() {
        Context context = NutTrackerApplication.getInstance();
        Intent intent = new Intent(context, NutTrackerService.class).setAction("com.wellelio.action.logout");
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Timber.w(e, "logout after token expiry");
        }
    }
}
