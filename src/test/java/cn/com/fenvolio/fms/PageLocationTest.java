/*
 * Calls the web page's getLocation bridge handler twice in one test. With no fix the page gets a
 * 定位失败 answer. With a fix it gets latitude,longitude, then '#', then the address text, here the
 * geocoding error. The page gets latitude first, while the inspection screen shows longitude
 * first.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cc.wco.jsbridge.BridgeWebView;

import cn.com.fenvolio.fms.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** AMap answers only the first location test in a JVM: one test in this class. */
@RunWith(RobolectricTestRunner.class)
public class PageLocationTest {
    /**
     * The shadow of the page's web view, used to read the JavaScript sent back to the page.
     */
    private ShadowWebView page;

    /** The page's getLocation call, with GPS fixes at lat,lng (none when NaN); returns the page's answer. */
    private String getLocation(String callbackId, double lat, double lng) throws Exception {
        ((BridgeWebView) page.getJavascriptInterface(BridgeWebView.JS_INTERFACE)).callHandler("getLocation", "", callbackId);
        // The wait ends only when the evaluated script names this call's callbackId, so the
        // earlier answer is not mistaken for this one.
        assertTrue(TestApp.runLocation(lat, lng, () -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains(callbackId)));
        String js = page.getLastEvaluatedJavascript();
        // The JSON object lies between the first '{' and the last '}' of the script, and
        // responseData is the page's answer.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getString("responseData");
    }

    @Test
    public void pageGetsFailureThenCoordinatesWithAddressError() throws Exception {
        TestApp.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        page = shadowOf((BridgeWebView) activity.findViewById(R.id.webView));

        assertTrue(getLocation("l1", Double.NaN, 0).startsWith("定位失败："));

        // answer[0] holds the coordinates and answer[1] the address text.
        String[] answer = getLocation("l2", 36.6464, 117.9882).split("#");
        assertEquals("坐标转地址出错[1804]", answer[1]);
        assertEquals(36.6464, Double.parseDouble(answer[0].split(",")[0]), 0.01);
        assertEquals(117.9882, Double.parseDouble(answer[0].split(",")[1]), 0.01);
    }
}
