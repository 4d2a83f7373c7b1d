/*
 * Builds the AMap location options: high-accuracy mode, a fix every 10000 ms (ten seconds), and a
 * street address with each fix.
 */
package cn.com.fenvolio.fms.config;

import com.amap.api.location.AMapLocationClientOption;

/**
 * The location settings shared by the inspection screen and LocationService.
 */
public class LocationConfig {
    /**
     * A new option on each call, so a caller may change its copy (the interval, say).
     */
    public static AMapLocationClientOption getLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(10000);
        // With this on, fixes carry the address that LocationService reports as wz.
        option.setNeedAddress(true);
        return option;
    }
}
