/*
 * Converts coordinates between the WGS-84 datum and the GCJ-02 offset grid. toGcj02 adds an offset
 * built from polynomial and sine terms of the point's distance from 105°E, 35°N, then turns it
 * from metres into degrees at the point's latitude. toWgs84 reverses this approximately by
 * subtracting the offset computed at the given point. Points outside the isOutOfChina box come
 * back unchanged in both directions.
 */
package app.files;

import com.solledex.rForm.beans.Geo;

public class CoordinateConverter {
    /**
     * The input is taken as GCJ-02. transform applies the forward offset f once more, and 2p −
     * f(p) equals p minus that offset, which assumes the offset barely changes between the two
     * points.
     */
    public static Geo toWgs84(double lat, double lng) {
        if (isOutOfChina(lat, lng)) {
            return new Geo(lat, lng);
        }
        Geo geo = transform(lat, lng);
        lng = (lng * 2) - geo.getLongitude();
        lat = (lat * 2) - geo.getLatitude();
        return new Geo(lat, lng);
    }

    public static Geo toGcj02(double lat, double lng) {
        if (isOutOfChina(lat, lng)) {
            return new Geo(lat, lng);
        } else {
            // Offsets are measured from 105°E, 35°N, so lat 39.9 and lng 116.4 give x 11.4 and y
            // 4.9.
            double x = lng - 105.0;
            double y = lat - 35.0;
            double dLat = transformLat(x, y);
            double dLng = transformLng(x, y);
            double radLat = lat / 180.0 * Math.PI;
            double magic = Math.sin(radLat);
            double a = 6378245.0;
            double ee = 0.00669342162296594323;
            magic = 1 - ee * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            // The latitude offset is divided by the meridian radius of curvature,
            // a(1−ee)/(1−ee·sin²φ)^1.5, to get degrees. The longitude offset is divided by the
            // parallel radius, a·cosφ/√(1−ee·sin²φ).
            dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
            dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
            double gcjLatitude = lat + dLat;
            double gcjLongitude = lng + dLng;
            return new Geo(gcjLatitude, gcjLongitude);
        }
    }

    /**
     * Repeats the toGcj02 computation, and toWgs84 uses it to get the forward-shifted point.
     */
    private static Geo transform(double lat, double lng) {
        if (isOutOfChina(lat, lng)) {
            return new Geo(lat, lng);
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = transformLat(x, y);
        double dLng = transformLng(x, y);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        double mgLatitude = lat + dLat;
        double mgLongitude = lng + dLng;
        return new Geo(mgLatitude, mgLongitude);
    }

    /**
     * At x = 0, y = 0 every sine term vanishes and the result is −100, while transformLng gives
     * 300 at the same point.
     */
    private static double transformLat(double x, double y) {
        double ret = (-100.0 + 2.0 * x) + (3.0 * y) + (0.2 * y * y) + (0.1 * x * y) + (0.2 * Math.sqrt(Math.abs(x)));
        ret += ((20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0) / 3.0;
        ret += ((20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin((y / 3.0) * Math.PI)) * 2.0) / 3.0;
        ret += ((160.0 * Math.sin((y / 12.0) * Math.PI) + 320 * Math.sin((y * Math.PI) / 30.0)) * 2.0) / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = (300.0 + x) + (2.0 * y) + (0.1 * x * x) + (0.1 * x * y) + (0.1 * Math.sqrt(Math.abs(x)));
        ret += ((20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0) / 3.0;
        ret += ((20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin((x / 3.0) * Math.PI)) * 2.0) / 3.0;
        ret += ((150.0 * Math.sin((x / 12.0) * Math.PI) + 300.0 * Math.sin((x / 30.0) * Math.PI)) * 2.0) / 3.0;
        return ret;
    }

    public static boolean isOutOfChina(double lat, double lng) {
        // Coarse bounding box; coordinates outside it are left unconverted
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
