package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

/**
 * A member of one of the user's groups, the user included. Parcelled as its JSON.
 */
@Entity(tableName = "member")
public class Member implements Parcelable {
    @PrimaryKey
    @NonNull
    public String memberCode = "";
    /** The member's user uuid. */
    public String userCode;
    /** Numeric text; members are listed by it, ascending. */
    public String type;
    /** Local note on the member; the server list does not carry it. */
    public String remark;
    public MemberDevice deviceStatus;
    public MemberLocation deviceLocation;

    public String getDeviceCode() {
        return deviceStatus != null ? deviceStatus.deviceCode : null;
    }

    /**
     * This entry is the logged-in user.
     */
    public boolean isMyself() {
        User user = MyUserManager.getInstance().getUser();
        return user != null && user.uuid != null && user.uuid.equals(userCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(GsonHelper.getInstance().toJson(this));
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return GsonHelper.getInstance().fromJson(in.readString(), Member.class);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
