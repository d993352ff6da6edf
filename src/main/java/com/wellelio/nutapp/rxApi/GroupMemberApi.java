package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Groups of users who see each other's phone locations.
 */
public interface GroupMemberApi {
    /** Answers like getGroupList. */
    @POST("api/v2/groups")
    Observable<String> createGroup(@Body GroupCreateRequestBody body);

    /** The user's groups under "data", or "" when there is none. */
    @GET("api/v2/groups")
    Observable<String> getGroupList();

    /** The members under "data". */
    @GET("api/v2/groups/{groupCode}/members")
    Observable<String> getMemberList(@Path("groupCode") String groupCode);

    /** Binds this phone as the user's member device. */
    @POST("api/v2/members/device")
    Call<String> bindAndUpdateDevice(@Body MemberDeviceRequestBody body);

    @POST("api/v2/members/locations")
    Call<String> uploadLocation(@Body List<MemberLocationRequestBody> locations);

    /** A page of a member's locations, newest first, under "data.records". */
    @GET("api/v2/members/locations")
    Call<String> fetchLocation(@Query("deviceCode") String deviceCode, @Query("userCode") String userCode,
                               @Query("page") int page, @Query("size") int size);
}
