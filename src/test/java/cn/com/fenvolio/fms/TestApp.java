/*
 * Shared helpers for the app's Robolectric tests. startServer brings up one StubServer per JVM
 * over a temporary copy of the server's data files and resets the app's stored state on every
 * call, so each test calls it first. storeUser, click and scan then act as the user would.
 * runLocation and waitFor turn the paused main looper so that posted callbacks, network answers
 * and GPS positions are delivered before a test asserts.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cc.wco.autoupdate.AutoUpdateUtil;
import cc.wco.zxing.activity.CaptureActivity;

import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;

import org.robolectric.shadows.ShadowSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Test support: the stand-in server, started once per test JVM on a copy of stubs/server/data that
 * a test may change; a stored user; clicks and scans; and the main looper run until xUtils's
 * answers or AMap's fixes arrive.
 */
public final class TestApp {
    /**
     * Set only on the first startServer call. Tests rewrite files here, such as the offered
     * version, and the running server reads them from this copy, so the checked-in data is not
     * touched.
     */
    public static Path dataDir;
    private static StubServer server;

    /**
     * Also clears what the app's singletons keep from an earlier test in this JVM: the stored
     * user, auto-login, the update check, and the server's records.
     */
    public static synchronized StubServer startServer() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("stub-data");
            // The source path is relative, so tests must run with the project root as working
            // directory; only the folder's direct entries are copied.
            for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
                Files.copy(file, dataDir.resolve(file.getFileName()));
            }
            server = new StubServer(dataDir);
            server.start();
        }
        // These resets run on every call, not only the first, because the database, the
        // preferences and the update singleton outlive a single test in the same JVM. Clearing
        // records means a test sees only the requests it caused.
        LttcDbUtils.get().delete(User.class);
        SharedPreUtils.get().setAutoLogin(false);
        AutoUpdateUtil.getInstance(MyApplication.getInstance()).destroy();
        server.records.clear();
        return server;
    }

    /** Stores the user as the sign-in screen does, with the given key. */
    public static void storeUser(String name, String password, String userKey) throws Exception {
        // The key is stored as given without asking the server, so a test can start from a key of
        // its own choosing.
        User user = new User();
        user.setUserName(name);
        user.setLocalUserName(name);
        user.setLocalPassword(password);
        user.setUserKey(userKey);
        LttcDbUtils.get().saveOrUpdate(user);
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    public static void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(310);
        activity.findViewById(id).performClick();
    }

    /** Scans the code on the inspection screen: its scan button, then the scanner's answer. */
    public static void scan(Activity activity, String code) throws InterruptedException {
        // The activity must be the inspection screen; if the click starts nothing,
        // getNextStartedActivityForResult gives null and the next line fails.
        click(activity, R.id.btn_scanQrCode);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The code goes back under extra "result" with RESULT_OK, the same form CaptureActivity
        // returns.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    /**
     * Runs a second of the main looper's clock at a time, after feeding a GPS fix at lat,lng
     * (none when lat is NaN), until done or a minute has passed; AMap answers on that clock.
     */
    public static boolean runLocation(double lat, double lng, BooleanSupplier done) throws InterruptedException {
        LocationManager manager = MyApplication.getInstance().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // done is checked before each round, so a condition that is already true costs no looper
        // time. There are at most 60 rounds, which is 60 s of looper clock and about 3 s of real
        // sleep.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            if (!Double.isNaN(lat)) {
                // A new position each round, stamped with the current shadow clock, so after three
                // rounds it is three seconds newer than the first.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(lat);
                fix.setLongitude(lng);
                fix.setAccuracy(5);
                fix.setTime(ShadowSystem.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(manager).simulateLocation(fix);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // Returns the result instead of asserting, so a caller may also expect false.
        return done.getAsBoolean();
    }

    /**
     * Polls up to 400 times with 25 ms real sleeps, about 10 s in all. Each round runs only the
     * main-looper tasks already due, since idle() does not move the clock. It fails the test
     * through assertTrue if the condition is still false.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
