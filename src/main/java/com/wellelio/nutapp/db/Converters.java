/*
 * Room type converters that store model objects and lists in single columns as JSON text and read
 * them back, using GsonHelper's shared Gson. Each model type has a matching pair, and Room picks
 * the pair by the field's type. A null value is stored as null and reads back as null.
 */
package com.wellelio.nutapp.db;

import androidx.room.TypeConverter;

import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.NutConfig;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Nested objects and lists are kept as their JSON text.
 */
public class Converters {
    /**
     * The list type is built once; a TypeToken keeps the generic element type, which a plain
     * List.class would lose.
     */
    private static final Type SHARE_USERS = new TypeToken<List<ShareUserInfo>>() {
    }.getType();

    private static String toJson(Object value) {
        // A null object stays a null column rather than the JSON text "null".
        return value == null ? null : GsonHelper.getInstance().toJson(value);
    }

    private static <T> T fromJson(String json, Type type) {
        // Gson exceptions are not caught here, so a malformed stored value fails the query that
        // reads it.
        return json == null ? null : GsonHelper.getInstance().fromJson(json, type);
    }

    @TypeConverter
    public static String fromPositionRecord(PositionRecord value) {
        return toJson(value);
    }

    @TypeConverter
    public static PositionRecord toPositionRecord(String json) {
        // The class is enough for non-generic types; only the list needs a TypeToken.
        return fromJson(json, PositionRecord.class);
    }

    @TypeConverter
    public static String fromShareUsers(List<ShareUserInfo> value) {
        return toJson(value);
    }

    @TypeConverter
    public static List<ShareUserInfo> toShareUsers(String json) {
        // Uses SHARE_USERS, so the elements come back as ShareUserInfo objects.
        return fromJson(json, SHARE_USERS);
    }

    @TypeConverter
    public static String fromNutConfig(NutConfig value) {
        return toJson(value);
    }

    @TypeConverter
    public static NutConfig toNutConfig(String json) {
        return fromJson(json, NutConfig.class);
    }

    @TypeConverter
    public static String fromMemberDevice(MemberDevice value) {
        return toJson(value);
    }

    @TypeConverter
    public static MemberDevice toMemberDevice(String json) {
        return fromJson(json, MemberDevice.class);
    }

    @TypeConverter
    public static String fromMemberLocation(MemberLocation value) {
        return toJson(value);
    }

    @TypeConverter
    public static MemberLocation toMemberLocation(String json) {
        return fromJson(json, MemberLocation.class);
    }

    @TypeConverter
    public static String fromSilentGPSRegion(SilentGPSRegion value) {
        return toJson(value);
    }

    @TypeConverter
    public static SilentGPSRegion toSilentGPSRegion(String json) {
        return fromJson(json, SilentGPSRegion.class);
    }
}
