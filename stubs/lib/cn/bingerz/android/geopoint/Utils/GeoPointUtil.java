/*
 * Stand-in for the geopoint library's GeoPointUtil, which no registry serves: the great-circle
 * distance the app calls.
 */
package cn.bingerz.android.geopoint.Utils;

public class GeoPointUtil {
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Distance in metres between two points (degrees), with the height difference of the two
     * elevations (metres) taken in.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2, double el1, double el2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double flat = 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = el1 - el2;
        return Math.sqrt(flat * flat + height * height);
    }
}
