/*
 * Robolectric tests of the inspection screen against the stub server. Online scans are posted to
 * ScanManager and show either the result or a dialog. Expired keys are either renewed or send the
 * user back to sign-in. In offline mode scans are stored in the greenDAO table until batch upload
 * sends them. Before each test the server is given key-admin for admin and a fresh activity is
 * built; most tests then store the matching user row.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import cn.com.fenvolio.fms.activity.FireExtinguisherInspectActivity;
import cn.com.fenvolio.fms.activity.LoginActivity;

import com.greendao.gen.ExtinguisherDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FireExtinguisherInspectActivityTest {
    /**
     * The application is MyApplication, which is cast where the DAO session is needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FireExtinguisherInspectActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Storing this key in the user row gives a valid session without a sign-in.
        server.keys.put("key-admin", "admin");
        activity = Robolectric.buildActivity(FireExtinguisherInspectActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogMessage() throws Exception {
        // The dialog appears only after the asynchronous reply, so the helper waits for one to
        // exist.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void onlineScanIsSentAndShown() throws Exception {
        TestApp.storeUser("admin", "123456", "key-admin");
        TestApp.scan(activity, "MHQ001");
        // The wait is needed because the server's reply arrives asynchronously.
        TestApp.waitFor(() -> text(R.id.tv_serverresult).startsWith("扫描成功"));

        assertEquals("扫描成功 MHQ001一号楼一层东侧", text(R.id.tv_serverresult));
        String record = server.records.get(0);
        // A record is the request path followed by its parameters, and xcsj is the scan time as
        // yyyy-MM-dd HH:mm:ss.
        assertTrue(record, record.matches("/api/FMS/ScanManager \\{.*xcsj=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*}"));
        // xcr carries the stored user's name.
        assertTrue(record, record.contains("mhqbm=MHQ001") && record.contains("xcr=admin"));
    }

    @Test
    public void onlineScanErrorsShowDialog() throws Exception {
        TestApp.storeUser("admin", "123456", "key-admin");
        TestApp.scan(activity, "MHQ999");
        assertEquals("灭火器编码不存在：MHQ999", dialogMessage());
    }

    @Test
    public void staleKeyIsRenewedAndItsMessageShown() throws Exception {
        TestApp.storeUser("admin", "123456", "stale-key");
        TestApp.scan(activity, "MHQ001");
        // Renewing the key doesn't resend the scan; the dialog asks the user to send it again.
        assertEquals("登录过期并已自动重登录，请重新发送请求！", dialogMessage());
    }

    @Test
    public void failedReLoginOpensSignInAndCloses() throws Exception {
        TestApp.storeUser("admin", "wrong", "stale-key");
        TestApp.scan(activity, "MHQ001");
        // A failed re-login finishes this screen and starts LoginActivity.
        TestApp.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineScansAreStoredOnceThenUploadedTogether() throws Exception {
        TestApp.storeUser("admin", "123456", "key-admin");
        ExtinguisherDao dao = ((MyApplication) app).getDaoSession().getExtinguisherDao();
        // btn_offline toggles the mode, and the second click below switches back.
        TestApp.click(activity, R.id.btn_offline);
        assertEquals("模式：离线模式", text(R.id.tv_model));
        assertTrue(activity.findViewById(R.id.btn_batch_update).isEnabled());

        TestApp.scan(activity, "MHQ001");
        // Three scans leave two rows because scanning the same code again adds no row.
        TestApp.scan(activity, "MHQ001");
        TestApp.scan(activity, "MHQ002");
        assertEquals(2, dao.count());
        // Offline scans reach the server only through batch upload.
        assertTrue(server.records.isEmpty());

        TestApp.click(activity, R.id.btn_batch_update);
        TestApp.waitFor(() -> "更新完成".equals(text(R.id.tv_serverresult)));
        // Uploaded rows are deleted, so the table is empty and the server holds both records.
        assertEquals(0, dao.count());
        assertEquals(2, server.records.size());

        TestApp.click(activity, R.id.btn_offline);
        assertEquals("模式：网络模式", text(R.id.tv_model));
        // The batch button works only in offline mode.
        assertFalse(activity.findViewById(R.id.btn_batch_update).isEnabled());
    }

    @Test
    public void batchUploadKeepsRecordsTheServerRejects() throws Exception {
        TestApp.storeUser("admin", "123456", "key-admin");
        ExtinguisherDao dao = ((MyApplication) app).getDaoSession().getExtinguisherDao();
        TestApp.click(activity, R.id.btn_offline);
        TestApp.scan(activity, "MHQ001");
        TestApp.scan(activity, "MHQ999");

        TestApp.click(activity, R.id.btn_batch_update);
        // The server rejects MHQ999. Its row stays in the table while MHQ001 is sent and deleted,
        // and the completion text is never shown.
        assertEquals("灭火器编码不存在：MHQ999", dialogMessage());
        TestApp.waitFor(() -> dao.count() == 1 && server.records.size() == 1);
        assertEquals("MHQ999", dao.loadAll().get(0).getMhqbm());
        assertNotEquals("更新完成", text(R.id.tv_serverresult));
    }

    @Test
    public void batchUploadWithNothingStoredShowsPrompt() throws Exception {
        TestApp.click(activity, R.id.btn_offline);
        TestApp.click(activity, R.id.btn_batch_update);
        // With nothing stored, the upload only shows this prompt.
        assertEquals("没有巡查数据，请先选择离线模式并扫描灭火器编码", text(R.id.tv_prompt));
    }
}
