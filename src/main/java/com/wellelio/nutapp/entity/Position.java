/*
 * Holds one position fix of the phone (coordinates, the two accuracies, altitude, creation time in
 * seconds and a source code) and passes it between components as a Parcelable. A fix is built from
 * an Android Location, or rebuilt from a Parcel by CREATOR; writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.wellelio.nutapp.entity;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A fix of the phone; createTime in seconds.
 */
public class Position implements Parcelable {
    public double latitude;
    public double longitude;
    public float horizontalAccuracy;
    public double altitude;
    public float verticalAccuracy;
    public long createTime;
    /** Where the fix came from: 1 = the device location callback. */
    public int source;

    public Position() {
    }

    public Position(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        horizontalAccuracy = location.getAccuracy();
        altitude = location.getAltitude();
        // A Location without vertical accuracy stores 0 here instead.
        verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0;
        // Location time is in milliseconds and is cut to whole seconds, e.g. 5,500 ms gives 5; a
        // time of 0 or less falls back to the phone clock. source is not set here and stays 0.
        createTime = location.getTime() > 0 ? location.getTime() / 1000 : System.currentTimeMillis() / 1000;
    }

    /**
     * Reads in exactly the order writeToParcel writes: latitude, longitude, horizontal accuracy,
     * altitude, vertical accuracy, time, source.
     */
    protected Position(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        horizontalAccuracy = in.readFloat();
        altitude = in.readDouble();
        verticalAccuracy = in.readFloat();
        createTime = in.readLong();
        source = in.readInt();
    }

    /**
     * Inside the coordinate ranges and not the 0/0 of an empty fix.
     */
    public boolean isValid() {
        // Latitude 91 or longitude -181 fails, 0/0 fails, 0/10 passes; NaN also fails because
        // every comparison with NaN is false.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && !(latitude == 0 && longitude == 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeLong(createTime);
        dest.writeInt(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "Position{" + latitude + "," + longitude + " acc=" + horizontalAccuracy + " time=" + createTime
                + " source=" + source + "}";
    }
}
