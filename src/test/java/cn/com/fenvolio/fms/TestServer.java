package cn.com.fenvolio.fms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the stand-in server once per test JVM, on a copy of stubs/server/data that a test may
 * change, and waits for the answers that xUtils hands to the main looper.
 */
public final class TestServer {
    public static Path dataDir;
    private static StubServer server;

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("stub-data");
            for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
                Files.copy(file, dataDir.resolve(file.getFileName()));
            }
            server = new StubServer(dataDir);
            server.start();
        }
        return server;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
