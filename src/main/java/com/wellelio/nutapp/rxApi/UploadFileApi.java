package com.wellelio.nutapp.rxApi;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Files of the user: a temporary object-storage token, or an upload through the server.
 */
public interface UploadFileApi {
    /** Under "data": token, accessKeyId, accessKeySecret, expireTime, bucket, endPoint, bucketAccessDomain. */
    @GET("api/v2/oss/token")
    Call<String> getSecurityToken(@Query("app") String app, @Query("fileType") String fileType);

    @Multipart
    @POST("api/v2/files/{userId}/{fileType}")
    Observable<String> uploadFile(@Path("userId") String userId, @Path("fileType") String fileType,
                                  @Part MultipartBody.Part file);
}
