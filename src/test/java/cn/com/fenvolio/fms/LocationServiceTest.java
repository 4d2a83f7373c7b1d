/*
 * Follows LocationService from start to stop in one test. Building WebViewActivity with these
 * permissions starts the service. A reasonable fix is posted to ReportLocation, while a jump that
 * is too fast is logged as skipped and never posted. Destroying the main screen stops the service.
 * The service is built from the captured intent because Robolectric only records the start.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import cn.com.fenvolio.fms.activity.WebViewActivity;
import cn.com.fenvolio.fms.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stub.StubServer;

/** AMap answers only the first location test in a JVM: one test in this class. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Test
    public void startedByMainScreenReportsReasonableFixesAndStopsWithIt() throws Exception {
        StubServer server = TestApp.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ActivityController<WebViewActivity> main = Robolectric.buildActivity(WebViewActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // startCommand runs the service as Android would after the recorded start.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // Requests made during startup are cleared so that the first record is the location
        // report.
        server.records.clear();

        assertTrue(TestApp.runLocation(36.6464, 117.9882, () -> !server.records.isEmpty()));
        String report = server.records.get(0);
        // jwd is longitude then latitude, sj is the fix time, and wz is empty here.
        assertTrue(report, report.matches("/api/FMS/ReportLocation \\{\"jwd\":\"117\\.99\\d*,36\\.64\\d*\",\"sj\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\",\"wz\":\"\"}"));

        // a tenth of a degree north (11 km) within seconds is far beyond the service's speed limit
        assertTrue(TestApp.runLocation(36.7464, 117.9882, () -> ShadowLog.getLogsForTag("fmsdev:LocationService").stream()
                .anyMatch(log -> log.msg.startsWith("skipped"))));
        // No record carries the new latitude 36.74.
        assertTrue(server.records.stream().noneMatch(record -> record.contains(",36.74")));

        main.pause().stop().destroy();
        // Destroying the main screen is what stops the service.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
