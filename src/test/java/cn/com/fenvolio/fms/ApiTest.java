/*
 * Robolectric tests of api's callback rules against the stub server. A success code hands the
 * Result to onSuccess, and other codes reach onError with the server's message. A body not in
 * api's form or a transport error gives -1. An expired key makes api sign in again and answer 031
 * or 030. The answer field carries each outcome from the callback to the waiting test.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String SCAN = "https://app.inspection.example/api/FMS/ScanManager";
    private StubServer server;

    /** What api handed to its callback: "ok:" + Result, or code + ":" + message. */
    private String answer;

    @Before
    public void setUp() throws Exception {
        // Each test starts the stub server and inspects its keys and records afterwards.
        server = TestApp.startServer();
    }

    /**
     * answer must be null on entry; otherwise waitFor returns at once with the previous outcome.
     */
    private String get(String uri, String code) throws Exception {
        RequestParams params = new RequestParams();
        params.addParameter("mhqbm", code);
        api.get(uri, params, new api.JsonCallback() {
            @Override
            public void onSuccess(String result) {
                answer = "ok:" + result;
            }

            @Override
            public void onError(String code, String msg) {
                answer = code + ":" + msg;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
        TestApp.waitFor(() -> answer != null);
        return answer;
    }

    private void signIn() throws Exception {
        // The stored user has no key, so api.login has to obtain one from the server.
        TestApp.storeUser("admin", "123456", null);
        api.login(new api.JsonCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String code, String msg) {
                answer = code;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
        TestApp.waitFor(() -> answer != null);
        // Sign-in counts as done only when the callback receives 031.
        assertEquals("031", answer);
        // answer is reset here so the next get waits for its own outcome.
        answer = null;
    }

    @Test
    public void successHandsResultWithUserKeySent() throws Exception {
        signIn();
        // This passes only if the key obtained at sign-in reaches the server with the scan.
        assertEquals("ok:[{\"bm\":\"MHQ001\",\"wz\":\"一号楼一层东侧\"}]", get(SCAN, "MHQ001"));
    }

    @Test
    public void otherCodeGoesToErrorWithMessage() throws Exception {
        signIn();
        assertEquals("002:灭火器编码不存在：MHQ999", get(SCAN, "MHQ999"));
    }

    @Test
    public void bodyNotOfApiFormAndTransportErrorsGiveMinusOne() throws Exception {
        // The first address returns JSON that is not in api's form. The second returns HTTP 404.
        // Both are answered with -1.
        assertTrue(get("https://app.fleet-service.example/AutoUpdate-FMS.json", null).startsWith("-1:请求成功但解析结果出错"));
        // answer is reset so the second get doesn't return the first outcome.
        answer = null;
        assertTrue(get("https://app.example/api/none", null).startsWith("-1:网络错误404"));
    }

    @Test
    public void staleKeyIsRenewedAnd031Answered() throws Exception {
        TestApp.storeUser("admin", "123456", "stale-key");

        // The stale key makes api sign in again from the stored name and password and answer 031
        // instead of the scan result. The stored key is replaced by one the server maps to admin.
        assertTrue(get(SCAN, "MHQ001").startsWith("031:"));
        assertEquals("admin", server.keys.get(LttcDbUtils.get().findFirst(User.class).getUserKey()));
    }

    @Test
    public void staleKeyWithRefusedReLoginAnswers030() throws Exception {
        TestApp.storeUser("admin", "wrong", "stale-key");
        // A refused re-login answers 030, with the server's sign-in message appended to the expiry
        // text.
        assertEquals("030:登录过期，请重新登录！用户名或密码错误", get(SCAN, "MHQ001"));
    }
}
