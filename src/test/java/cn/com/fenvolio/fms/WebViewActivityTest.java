/*
 * Robolectric tests of the main web screen, driven through the bridge the way its page drives it.
 * setUp resets server and app state, offers version 16 without force and stores user admin with
 * key "stale-key". open grants permissions, builds the activity and waits for its version report,
 * so each test starts after the start-up network work. call posts a handler call with a fresh
 * callback id and reads the answer out of the last JavaScript the web view evaluated. The other
 * tests read started intents, dialogs and toasts from Robolectric's shadows.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import cc.wco.jsbridge.BridgeWebView;
import cc.wco.permission.PermissionActivity;
import cc.wco.zxing.activity.CaptureActivity;

import cn.com.fenvolio.fms.activity.FireExtinguisherInspectActivity;
import cn.com.fenvolio.fms.activity.LoginActivity;
import cn.com.fenvolio.fms.activity.WebViewActivity;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.service.LocationService;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * With all four granted the screen starts without asking; granting only location sends it to
     * PermissionActivity (see the first two tests).
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private WebViewActivity activity;
    private ShadowWebView page;
    /**
     * Counts call() invocations so each one has its own callback id (cb1, cb2, ...) by which its
     * answer is found.
     */
    private int callbackId;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Version 16 brings no dialog at start and the already-latest toast on a manual check,
        // while 17 brings the dialog, so the installed version code compares as 16.
        offerVersion(16, false);
        // The login handler must hand this key back as stored, and reLogin must replace it.
        TestApp.storeUser("admin", "123456", "stale-key");
    }

    private void offerVersion(int versionCode, boolean force) throws Exception {
        // Rewrites the version file in the server's data copy, which later checks read. For
        // example, offerVersion(17, true) writes versionCode 17, versionName "v17" and forceUpdate
        // true.
        Files.write(TestApp.dataDir.resolve("AutoUpdate-FMS.json"), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"v"
                + versionCode + "\",\"forceUpdate\":" + force + ",\"apkUrl\":\"https://app.fleet-service.example/FMS.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void open(String... granted) throws Exception {
        // Granted before the activity is built, because its start-up checks them.
        shadowOf(app).grantPermissions(granted);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        page = shadowOf((BridgeWebView) activity.findViewById(R.id.webView));
        // Start-up ends with the version report, so waiting for that request keeps later
        // assertions from racing start-up network calls.
        TestApp.waitFor(() -> server.records.stream().anyMatch(r -> r.startsWith("/api/FMS/ReportAppVersion")));
    }

    /** The bridge object that the page calls. */
    private BridgeWebView bridge() {
        // The web view registers itself under JS_INTERFACE in its constructor, so this is the same
        // view the activity holds.
        return (BridgeWebView) page.getJavascriptInterface(BridgeWebView.JS_INTERFACE);
    }

    /** Calls the handler the way the page does and returns the answer the page gets. */
    private String call(String handlerName) throws Exception {
        String id = "cb" + ++callbackId;
        bridge().callHandler(handlerName, "", id);
        // waitFor idles the main looper, which also runs the handler call that callHandler posted.
        // The wait ends when evaluated JS carries this id.
        TestApp.waitFor(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().contains(id));
        String js = page.getLastEvaluatedJavascript();
        // For "..._handleMessageFromNative({"responseId":"cb1","responseData":"x"});" the text
        // from the first '{' to the last '}' is the message, and "x" is returned. login's JSON
        // answer therefore arrives as text that the caller parses again.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getString("responseData");
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenLoadsPageReportsVersionAndStartsLocation() throws Exception {
        open(PERMISSIONS);

        assertEquals("https://app.example/h5/fms/", page.getLastLoadedUrl());
        assertEquals(0xFF4AAC52, activity.getWindow().getStatusBarColor());
        // The report carries the version name as its only parameter.
        assertTrue(server.records.contains("/api/FMS/ReportAppVersion {version=1.16.20190527}"));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No activity was started, so with all permissions granted the permission screen is not
        // shown.
        assertNull(nextStarted());
    }

    @Test
    public void missingPermissionAsksAndCancelClosesMainScreen() throws Exception {
        open(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

        // PermissionActivity answers canceled when any permission is refused, and the main screen
        // must then finish.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginAndReLoginHandTheUserToThePage() throws Exception {
        open(PERMISSIONS);
        assertEquals("{\"UserName\":\"admin\",\"UserKey\":\"stale-key\"}", call("login"));

        JSONObject renewed = new JSONObject(call("reLogin"));
        // server.keys maps the keys the server handed out to user names. This shows that reLogin
        // signed in again with the stored name and password and got a new key.
        assertEquals("admin", server.keys.get(renewed.getString("UserKey")));

        User user = LttcDbUtils.get().findFirst(User.class);
        user.setLocalPassword("wrong");
        LttcDbUtils.get().saveOrUpdate(user);
        // With a wrong stored password, reLogin answers with errMsg carrying the server's
        // credentials error instead of a key.
        assertTrue(new JSONObject(call("reLogin")).getString("errMsg").contains("用户名或密码错误"));
    }

    @Test
    public void logoutAfterConfirmClearsUserAndOpensSignIn() throws Exception {
        // Set true first, so the assertion below shows that logout turns auto-login off.
        SharedPreUtils.get().setAutoLogin(true);
        open(PERMISSIONS);
        bridge().callHandler("logout", "", "cb");
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-in screen is watched for on the application's list of started activities, not
        // the activity's.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The user row stays, with its key and password cleared.
        User user = LttcDbUtils.get().findFirst(User.class);
        assertNull(user.getUserKey());
        assertNull(user.getLocalPassword());
        assertFalse(SharedPreUtils.get().getAutoLogin());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageOpensScreensAndGetsScanResultAndVersion() throws Exception {
        open(PERMISSIONS);
        bridge().callHandler("scanQRCode", "", "scan");
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "MHQ002"));
        assertTrue(page.getLastEvaluatedJavascript().contains("\"responseData\":\"MHQ002\""));
        // The same request is answered again, now canceled, and the page gets the no-code message
        // instead of a value.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(page.getLastEvaluatedJavascript().contains("未扫描到二维码！"));

        // Earlier starts, the scanner among them, are dropped so the peeks below see only the
        // screens these handlers open.
        shadowOf(app).clearNextStartedActivities();
        bridge().callHandler("openFireExtinguisher", "", "a");
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(FireExtinguisherInspectActivity.class.getName(), nextStarted().getComponent().getClassName());
        bridge().callHandler("openLoginActivity", "", "b");
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Matches the name sent in the version report at start.
        assertEquals("1.16.20190527", call("getVersionName"));
    }

    @Test
    public void checkUpdateShowsNewerVersionOrLatestMessage() throws Exception {
        open(PERMISSIONS);
        bridge().callHandler("checkUpdate", "", "u1");
        TestApp.waitFor(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

        // The file is read again on each check, so 17 offered after start brings the update
        // dialog.
        offerVersion(17, false);
        bridge().callHandler("checkUpdate", "", "u2");
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void declinedForcedUpdateAtStartClosesMainScreen() throws Exception {
        offerVersion(17, true);
        open(PERMISSIONS);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On a forced offer the negative button is the exit choice, and pressing it must finish
        // the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor(activity::isFinishing);
    }

    @Test
    public void fileChooserHandsPickedUriOrNullToPage() throws Exception {
        open(PERMISSIONS);
        Uri[][] received = new Uri[1][];
        page.getWebChromeClient().onShowFileChooser(null, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        page.getWebChromeClient().onShowFileChooser(null, value -> received[0] = value, null);
        // Canceling must still deliver null, since WebView expects every file request to be
        // answered before it can open another.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // below API 21 a photo taken with the camera comes back without data
        Uri[] photo = new Uri[1];
        page.getWebChromeClient().openFileChooser(value -> photo[0] = value, "image/*", "camera");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 19 so onActivityResult takes its below-21 branch under request
        // code 2, then restored so the rest of the JVM sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // With no data, the Uri handed back names a file under Temp matching IMG_<digits>.jpg; the
        // assertion message shows the value when it does not match.
        assertTrue(String.valueOf(photo[0]), photo[0].getPath().matches(".*/Temp/IMG_\\d+\\.jpg"));
    }

    @Test
    public void backGoesBackInHistoryElsePressTwiceToLeave() throws Exception {
        open(PERMISSIONS);
        // Keys other than back are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        page.setCanGoBack(true);
        pressBack();
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        // The presses come without the clock moving, so the second falls inside the window the
        // first one opens.
        pressBack();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both down and up are sent, so back is seen whichever half the activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
