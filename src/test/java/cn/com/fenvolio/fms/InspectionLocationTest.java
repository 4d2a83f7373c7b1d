/*
 * Checks in one run how the inspection screen shows location. A failed fix writes a 定位失败 message
 * and leaves the coordinates empty. A fix fills the coordinates as longitude,latitude and shows
 * the address text, here the geocoding error. The next scan posts both as xcjwd and xcwz.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import cn.com.fenvolio.fms.activity.FireExtinguisherInspectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** AMap answers only the first location test in a JVM: one test in this class. */
@RunWith(RobolectricTestRunner.class)
public class InspectionLocationTest {
    @Test
    public void failureAndFixAreShownAndScanCarriesTheFix() throws Exception {
        StubServer server = TestApp.startServer();
        server.keys.put("key-admin", "admin");
        TestApp.storeUser("admin", "123456", "key-admin");
        // The permission is granted before the activity is built so that it can start locating.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FireExtinguisherInspectActivity activity = Robolectric.buildActivity(FireExtinguisherInspectActivity.class).setup().get();
        TextView jwd = activity.findViewById(R.id.tv_jwd);
        TextView location = activity.findViewById(R.id.tv_location);

        // A NaN latitude makes runLocation deliver a failed fix instead of a position.
        assertTrue(TestApp.runLocation(Double.NaN, 0, () -> location.getText().length() > 0));
        assertTrue(location.getText().toString(), location.getText().toString().matches("定位失败，\\d+\\S+.*"));
        assertEquals("", jwd.getText().toString());

        assertTrue(TestApp.runLocation(36.6464, 117.9882, () -> location.getText().toString().equals("坐标转地址出错[1804]")));
        String[] lngLat = jwd.getText().toString().split(",");
        // A tolerance of 0.01 degrees allows for the coordinates the screen shows differing
        // slightly from those given.
        assertEquals(117.9882, Double.parseDouble(lngLat[0]), 0.01);
        assertEquals(36.6464, Double.parseDouble(lngLat[1]), 0.01);

        TestApp.scan(activity, "MHQ001");
        TestApp.waitFor(() -> !server.records.isEmpty());
        // xcjwd begins with the coordinates exactly as shown, followed by a comma.
        assertTrue(server.records.get(0).contains("xcjwd=" + jwd.getText() + ","));
        assertTrue(server.records.get(0).contains("xcwz=坐标转地址出错[1804]"));
    }
}
