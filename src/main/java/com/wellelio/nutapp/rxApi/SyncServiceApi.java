package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * What the phone saw at a position: found tags, its own location, its connected tags.
 */
public interface SyncServiceApi {
    @POST("api/v2/sync/messages")
    Call<String> uploadSyncMsg(@Body List<UploadSyncMsgReqBody> messages);
}
