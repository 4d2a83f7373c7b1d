/*
 * Robolectric tests of the sign-in screen against the stub server. A listed user reaches
 * WebViewActivity with a server key stored and auto-login on. An empty field shows an error and
 * sends nothing. A wrong password shows the server's message in a toast and stays. Stored
 * credentials with auto-login set sign in without a tap.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import cn.com.fenvolio.fms.activity.LoginActivity;
import cn.com.fenvolio.fms.activity.WebViewActivity;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    /**
     * Each call builds a fresh activity and taps login. The result arrives asynchronously, so
     * callers wait.
     */
    private LoginActivity signIn(String name, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        TestApp.click(activity, R.id.btn_login);
        return activity;
    }

    private static void assertOpensMainScreen(LoginActivity activity) throws Exception {
        // Finishing is the success signal, after which the next started activity is checked.
        TestApp.waitFor(activity::isFinishing);
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listedUserOpensMainScreenWithServerKey() throws Exception {
        assertOpensMainScreen(signIn("admin", "123456"));

        User user = LttcDbUtils.get().findFirst(User.class);
        assertEquals("admin", user.getUserName());
        // The stored key is one the server maps to admin.
        assertEquals("admin", server.keys.get(user.getUserKey()));
        assertTrue(SharedPreUtils.get().getAutoLogin());
    }

    @Test
    public void emptyFieldShowsErrorAndSendsNothing() throws Exception {
        // A name of a single space counts as empty because the name is trimmed.
        LoginActivity activity = signIn(" ", "123456");
        assertEquals("请输入用户名", ((EditText) activity.findViewById(R.id.et_username)).getError().toString());

        activity = signIn("admin", "");
        assertEquals("请输入密码", ((EditText) activity.findViewById(R.id.et_password)).getError().toString());

        // The pause gives any stray request time to arrive. The row check shows that validation
        // returns before anything is saved.
        Thread.sleep(300);
        assertTrue(server.records.isEmpty());
        assertNull(LttcDbUtils.get().findFirst(User.class));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        LoginActivity activity = signIn("admin", "wrong");
        // The toast appears only after the server's reply.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户名或密码错误"));
        assertFalse(activity.isFinishing());
        // A refusal leaves auto-login off.
        assertFalse(SharedPreUtils.get().getAutoLogin());
    }

    @Test
    public void autoLoginSignsInByItself() throws Exception {
        // The user is stored without a key, so auto-login has to sign in from the stored name and
        // password.
        TestApp.storeUser("inspector", "fms2019", null);
        SharedPreUtils.get().setAutoLogin(true);

        assertOpensMainScreen(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals("inspector", server.keys.get(LttcDbUtils.get().findFirst(User.class).getUserKey()));
    }
}
