package cn.com.fenvolio.fms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cc.wco.autoupdate.AutoUpdateUtil;

import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the stand-in server once per test JVM, on a copy of stubs/server/data that a test may
 * change, and waits for the answers that xUtils hands to the main looper.
 */
public final class TestApp {
    public static Path dataDir;
    private static StubServer server;

    /**
     * Also clears what the app's singletons keep from an earlier test in this JVM: the stored
     * user, auto-login, the update check, and the server's records.
     */
    public static synchronized StubServer startServer() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("stub-data");
            for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
                Files.copy(file, dataDir.resolve(file.getFileName()));
            }
            server = new StubServer(dataDir);
            server.start();
        }
        LttcDbUtils.get().delete(User.class);
        SharedPreUtils.get().setAutoLogin(false);
        AutoUpdateUtil.getInstance(MyApplication.getInstance()).destroy();
        server.records.clear();
        return server;
    }

    /** Stores the user as the sign-in screen does, with the given key. */
    public static User storeUser(String name, String password, String userKey) throws Exception {
        User user = new User();
        user.setUserName(name);
        user.setLocalUserName(name);
        user.setLocalPassword(password);
        user.setUserKey(userKey);
        LttcDbUtils.get().saveOrUpdate(user);
        return user;
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    public static void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(310);
        activity.findViewById(id).performClick();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
