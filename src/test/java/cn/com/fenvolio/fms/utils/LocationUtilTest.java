/*
 * Plain JUnit tests of LocationUtil's speed check between two timed points and of its
 * point-in-polygon test; at() wraps coordinates in an AMapLocation with provider "gps".
 */
package cn.com.fenvolio.fms.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class LocationUtilTest {
    private static AMapLocation at(double lat, double lng) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void isReasonableLocationLimitsSpeedAgainstEarlierPoint() {
        LatLng start = new LatLng(36.6464, 117.9882);
        Date t0 = new Date(1_000_000);
        Date t10 = new Date(1_010_000);

        // With no earlier point or time, any point is accepted.
        assertTrue(LocationUtil.isReasonableLocation(null, start, null, t10, 20));
        // about 100 m and 300 m north in 10 s: 10 m/s and 30 m/s against a limit of 20 m/s
        assertTrue(LocationUtil.isReasonableLocation(start, new LatLng(36.6473, 117.9882), t0, t10, 20));
        // 0.0027° of latitude at about 111 km per degree is about 300 m; over 10 s that is 30 m/s,
        // above the 20 m/s limit.
        assertFalse(LocationUtil.isReasonableLocation(start, new LatLng(36.6491, 117.9882), t0, t10, 20));
    }

    @Test
    public void pointInPolygonInsideOutsideAndTooFewVertices() {
        // The no-argument LocationUtil checks against its own polygon, which holds the start point
        // but not points 0.0036° north or 0.0082° west of it.
        assertTrue(new LocationUtil().isInPoly(at(36.6464, 117.9882)));
        assertFalse(new LocationUtil().isInPoly(at(36.6500, 117.9882)));
        assertFalse(new LocationUtil().isInPoly(at(36.6464, 117.9800)));
        // An empty vertex list gives false rather than throwing.
        assertFalse(LocationUtil.IsPtInPoly(36.6464, 117.9882, new ArrayList<>()));
    }
}
