/*
 * Turns JSON text into the app's models, and models into JSON, through one shared Gson instance
 * that Converters also uses for database columns. The public parsers catch any parse failure, log
 * it with Timber and return null, so callers test for null instead of handling exceptions. Each
 * list parser passes its element type as a TypeToken to one private helper.
 */
package com.wellelio.nutapp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.entity.Product;

import java.lang.reflect.Type;
import java.util.List;

import timber.log.Timber;

/**
 * JSON to and from the app's models.
 */
public class GsonHelper {
    /**
     * Created once and reused for every parse; Gson instances may be shared across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * Converters calls Gson through this directly, so a malformed stored column throws instead of
     * becoming null.
     */
    public static Gson getInstance() {
        return GSON;
    }

    /**
     * Null when the text is empty or not of that shape.
     */
    public static <T> T getClassFromJsonString(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            // The class's simple name in the log tells which model failed to parse.
            Timber.w(e, "parse %s", clazz.getSimpleName());
            return null;
        }
    }

    /**
     * A JSON array as a list; null when the text is empty or not of that shape.
     */
    private static <T> List<T> getListFromJsonString(String json, Type listType) {
        try {
            return GSON.fromJson(json, listType);
        } catch (Exception e) {
            Timber.w(e, "parse list %s", listType);
            return null;
        }
    }

    public static List<Nut> getNutListFromJsonString(String json) {
        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
        // builds Nut objects and not plain maps.
        return getListFromJsonString(json, new TypeToken<List<Nut>>() { }.getType());
    }

    public static List<Product> getProductListFromJsonString(String json) {
        return getListFromJsonString(json, new TypeToken<List<Product>>() { }.getType());
    }

    public static List<Group> getGroupListFromJsonString(String json) {
        return getListFromJsonString(json, new TypeToken<List<Group>>() { }.getType());
    }

    public static List<Member> getMemberListFromJsonString(String json) {
        return getListFromJsonString(json, new TypeToken<List<Member>>() { }.getType());
    }

    public static List<LocationRecord> getLocationRecordsFromJsonString(String json) {
        return getListFromJsonString(json, new TypeToken<List<LocationRecord>>() { }.getType());
    }

    public static List<ShareUserInfo> getSharedUsersListFromJsonString(String json) {
        return getListFromJsonString(json, new TypeToken<List<ShareUserInfo>>() { }.getType());
    }

    /**
     * Same as getClassFromJsonString, fixed to CommonPushMsg.
     */
    public static CommonPushMsg getCommonPushMsg4JsonString(String json) {
        return getClassFromJsonString(json, CommonPushMsg.class);
    }
}
