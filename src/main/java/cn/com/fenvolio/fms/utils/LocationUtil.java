/*
 * Geometry helpers for map fixes: a speed check that rejects a fix implying movement faster than a
 * limit, and point-in-polygon tests. The speed check divides straight-line distance by whole
 * seconds from secondBetween. isInPoly feeds a fixed five-vertex ring to IsPtInPoly's ray-crossing
 * count, while isInRegion asks a map Polygon instead.
 */
package cn.com.fenvolio.fms.utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationUtil {

    /**
     * Returns true when there is no earlier point, or when speed in metres per second stays within
     * maxSpeed. Example: 300 m over 10 s is 30 m/s, rejected when maxSpeed is 20.
     */
    public static boolean isReasonableLocation(LatLng lastLatLng, LatLng latLng, Date lastTime, Date time,float maxSpeed) {
        if(lastLatLng==null){
            return true;
        }
        float lineDistance = AMapUtils.calculateLineDistance(lastLatLng, latLng);
        int secondTime = 0;
        // If parsing fails the interval stays 0 and counts as one second; a negative interval
        // gives a negative speed, which passes.
        try {
            secondTime = LocationUtil.secondBetween(lastTime, time);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        // Fixes within the same whole second count as one second apart.
        if (lineDistance / (secondTime == 0 ? 1 : secondTime) > maxSpeed) {
            return false;
        }
        return true;
    }


    /**
     * Both dates are cut to whole seconds by formatting and reparsing. The result is end minus
     * start, negative when end is earlier.
     */
    private static int secondBetween(Date start, Date end) throws ParseException {
        // Format and parse share the default time zone, so the round trip only drops milliseconds:
        // 12:00:00.900 and 12:00:01.100 come out one second apart.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startSecond = format.parse(format.format(start));
        Date endSecond = format.parse(format.format(end));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startSecond);
        long startMillis = calendar.getTimeInMillis();
        calendar.setTime(endSecond);
        long endMillis = calendar.getTimeInMillis();
        // The quotient goes through a string into int, so an interval beyond int range throws
        // NumberFormatException, which isReasonableLocation does not catch.
        return Integer.parseInt(String.valueOf((endMillis - startMillis) / 1000));
    }


    private boolean isInRegion(AMapLocation amapLocation) {
        List<LatLng> latLngs = new ArrayList<LatLng>();

        latLngs.add(new LatLng(35.0, 116));
        latLngs.add(new LatLng(35.0, 118));
        latLngs.add(new LatLng(37, 118));
        latLngs.add(new LatLng(37, 116));
        latLngs.add(new LatLng(36, 116));

        Polygon polygon = new Polygon(null);
        polygon.setPoints(latLngs);
        LatLng mpoint = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
        return polygon.contains(mpoint);

    }

    public boolean isInPoly(AMapLocation amapLocation) {
        List<Poi> pois = new ArrayList<Poi>();
        // Poi takes latitude first, then longitude.
        pois.add(new Poi(36.645398, 117.985459));
        pois.add(new Poi(36.648144, 117.987004));
        pois.add(new Poi(36.647481, 117.990931));
        pois.add(new Poi(36.645880, 117.991457));
        pois.add(new Poi(36.644812, 117.988517));
        return IsPtInPoly(amapLocation.getLatitude(), amapLocation.getLongitude(), pois);
    }

    /**
     * Casts a line of constant latitude through the point and counts edge crossings left and
     * right; inside only when both counts are odd. Needs three or more vertices, and the last
     * links back to the first. Example: ring (0,0),(0,2),(2,2),(2,0), point (1,1): the
     * constant-latitude edges are skipped, (0,2)-(2,2) crosses at longitude 2 (right), (2,0)-(0,0)
     * at 0 (left), so 1 and 1 give true.
     */
    public static boolean IsPtInPoly(double aLat, double aLon, List<Poi> pointList) {
        int iSumLeft = 0, iSumRight = 0, iCount;
        double dLon1 = 0, dLon2 = 0, dLat1 = 0, dLat2 = 0, dLon;
        if (pointList.size() < 3) {
            return false;
        }
        iCount = pointList.size();

        for (int i = 0; i < iCount; i++) {
            if (i == iCount - 1) {
                dLon1 = pointList.get(i).lng;
                dLat1 = pointList.get(i).lat;
                dLon2 = pointList.get(0).lng;
                dLat2 = pointList.get(0).lat;
            } else {
                dLon1 = pointList.get(i).lng;
                dLat1 = pointList.get(i).lat;
                dLon2 = pointList.get(i + 1).lng;
                dLat2 = pointList.get(i + 1).lat;
            }
            //以下语句判断A点是否在边的两端点的水平平行线之间，在则可能有交点，开始判断交点是否在左射线上
            if (((aLat >= dLat1) && (aLat < dLat2))
                    || ((aLat >= dLat2) && (aLat < dLat1))) {
                // Constant-latitude edges cannot cross the line and would divide by zero.
                if (Math.abs(dLat1 - dLat2) > 0) {
                    //得到 A点向左射线与边的交点的x坐标：
                    dLon = dLon1 -
                            ((dLon1 - dLon2) * (dLat1 - aLat)) / (dLat1 - dLat2);
                    // A crossing exactly at the point's longitude counts on neither side.
                    if (dLon < aLon)
                        iSumLeft++;
                    if (dLon > aLon)
                        iSumRight++;
                }
            }
        }
        return ((iSumLeft % 2) != 0 && (iSumRight % 2) != 0);
    }

    private static class Poi {
        private Double lng;
        private Double lat;

        public Poi(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

    }

}
