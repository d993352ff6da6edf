package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.rxApi.model.FoundLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;

import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The user's tags (nuts) and where others found them.
 */
public interface NutApi {
    /** Own tags under "nutsOwn", tags shared with the user under "nutsSub". */
    @GET("api/v2/nuts")
    Observable<String> getNuts();

    /** version/action: "v2"/"bind" for a new tag, "v3"/"update" for a known one; answers the tag as "nut". */
    @POST("api/{version}/nuts/{action}")
    Observable<String> bindNut(@Path("version") String version, @Path("action") String action,
                               @Body UpdateNutRequestBody body);

    /** Body {"tagId"}. */
    @POST("api/v2/nuts/delete")
    Call<String> deleteNut(@Body HashMap<String, String> body);

    /** The newest found records of a tag under "data.payload". */
    @POST("api/v2/found/list")
    Call<String> fetchFoundNut(@Body FoundLocationRequestBody body);

    @POST("api/v2/found")
    Call<String> uploadFoundNut(@Body List<LocationRecord> records);
}
