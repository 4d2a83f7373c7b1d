/*
 * Runs an AMap location client for the service's lifetime, starting it in onCreate and stopping it
 * in onDestroy. LocationUtil checks each successful fix against the last accepted one. An accepted
 * fix becomes the new reference and is posted to ReportLocation. A rejected fix leaves the
 * reference unchanged, so the next fix is compared with the last good point rather than with the
 * jump.
 */
package cn.com.fenvolio.fms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.com.fenvolio.fms.api;
import cn.com.fenvolio.fms.config.LocationConfig;
import cn.com.fenvolio.fms.utils.LocationUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

/**
 * Background location, started by the main screen: each fix that LocationUtil finds reasonable
 * against the last reported one is reported to the server.
 */
public class LocationService extends Service implements AMapLocationListener {
    private static final String TAG = "fmsdev:LocationService";
    /**
     * Fastest believable movement between two reported fixes, in metres per second.
     */
    private static final float MAX_SPEED = 50;

    private AMapLocationClient mLocationClient;
    /**
     * mLastLatLng and mLastTime stay null until the first accepted fix, and LocationServiceTest
     * sees that first fix reported.
     */
    private LatLng mLastLatLng;
    private Date mLastTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationOption(LocationConfig.getLocationOption());
        mLocationClient.setLocationListener(this);
        mLocationClient.startLocation();
    }

    @Override
    public void onDestroy() {
        // Location is stopped before the client is destroyed.
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Failed fixes are dropped without touching the last accepted point.
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The fix's own timestamp is used, so speed is measured over the gap between fixes rather
        // than between callbacks.
        Date time = new Date(location.getTime());
        // Example: a tenth of a degree north is about 11 km. At 50 m/s that distance needs about
        // 220 s, so a jump that size within seconds is skipped.
        if (!LocationUtil.isReasonableLocation(mLastLatLng, latLng, mLastTime, time, MAX_SPEED)) {
            Log.d(TAG, "skipped " + latLng);
            return;
        }
        mLastLatLng = latLng;
        mLastTime = time;

        RequestParams params = new RequestParams();
        // Longitude comes first, for example "117.9882,36.6464".
        params.addBodyParameter("jwd", location.getLongitude() + "," + location.getLatitude());
        params.addBodyParameter("sj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
        // The address may be empty, and LocationServiceTest sees it as "".
        params.addBodyParameter("wz", location.getAddress());
        api.post("https://app.example/api/FMS/ReportLocation", params, new api.JsonCallback() {
            @Override
            public void onSuccess(String result) {
                // Both outcomes are only logged, and a report that fails is not sent again.
                Log.d(TAG, "ReportLocation onSuccess: " + result);
            }

            @Override
            public void onError(String code, String msg) {
                Log.d(TAG, "ReportLocation onError: " + code + " " + msg);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
