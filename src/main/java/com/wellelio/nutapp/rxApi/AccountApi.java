package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;

import java.util.HashMap;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * The user's profile, the product list and the users a tag is shared with.
 */
public interface AccountApi {
    /** Body {"lastVersion"}: products changed since that version under "data.items", the current one as "lastVersion". */
    @POST("api/v2/products/list")
    Observable<String> getDevices(@Body HashMap<String, String> body);

    @PUT("api/v2/user")
    Call<String> modifyUser(@Body ModifyUserRequestBody body);

    /** Body {"articleUUID"}: the users under "shareRecords". */
    @POST("api/v2/shares/list")
    Call<String> getSharedUsers(@Body HashMap<String, String> body);
}
