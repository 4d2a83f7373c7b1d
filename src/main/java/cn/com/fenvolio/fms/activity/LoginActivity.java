/*
 * Sign-in screen. It takes a name and password and writes them into the single user row of the
 * xUtils database, then asks api.login to sign in from that row. The outcome arrives through the
 * callback's onError: code 031 turns auto-login on and opens WebViewActivity, and any other code
 * shows the server's message. When auto-login is already set, onCreate refills the fields from the
 * stored row and runs the same login path without a tap.
 */
package cn.com.fenvolio.fms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.fenvolio.fms.R;
import cn.com.fenvolio.fms.api;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.HintUtils;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;
import cn.com.fenvolio.fms.utils.StringUtils;
import cn.com.fenvolio.fms.utils.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * 启动本页面
     */
    static public void show(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.et_username)
    private EditText et_username;
    @ViewInject(R.id.et_password)
    private EditText et_password;
    @ViewInject(R.id.btn_login)
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //自动登录
        if (SharedPreUtils.get().getAutoLogin()) {
            // A database failure here is only printed, and the screen stays open for manual entry.
            try {
                // This is null until someone has signed in once, in which case nothing is filled
                // and nothing is sent.
                User user = LttcDbUtils.get().findFirst(User.class);
                if (user != null) {
                    et_username.setText(user.getLocalUserName());
                    et_password.setText(user.getLocalPassword());
                    // The click handler is called directly, so the stored values go through the
                    // same checks and the same save as a real tap.
                    login(btn_login);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    @Event(value = R.id.btn_login)
    private void login(View view) {
        // Only the name is trimmed, so a name of spaces counts as empty, while the password is
        // kept exactly as typed.
        String userName = et_username.getText().toString().trim();
        String password = et_password.getText().toString();
        // The name is checked first, so when both fields are empty only the name shows an error.
        if (StringUtils.isNoneOrBlank(userName)) {
            HintUtils.setEditTextError(this, et_username, R.string.login_username_empty);
            return;
        }
        if (StringUtils.isNoneOrBlank(password)) {
            HintUtils.setEditTextError(this, et_password, R.string.login_password_empty);
            return;
        }

        //保存到唯一的用户记录，api以此登录
        try {
            // The first row is reused, so the table never holds more than one user.
            User user = LttcDbUtils.get().findFirst(User.class);
            if (user == null) {
                user = new User();
            }
            // userKey is left as it was, and api.login replaces it on success.
            user.setUserName(userName);
            user.setLocalUserName(userName);
            user.setLocalPassword(password);
            // This must finish before api.login is called, because api.login takes no credentials
            // and reads them from this row.
            LttcDbUtils.get().saveOrUpdate(user);
        } catch (DbException e) {
            // If the save fails, the method returns before any request is sent.
            ToastUtil.show(e.getMessage());
            return;
        }

        api.login(new api.JsonCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String code, String msg) {
                // api.login reports a successful sign-in as 031.
                if ("031".equals(code)) {
                    // Auto-login is set only on code 031, so a refused password leaves it off.
                    SharedPreUtils.get().setAutoLogin(true);
                    WebViewActivity.show(LoginActivity.this);
                    // The screen is finished so that Back from the main screen doesn't return to
                    // sign-in.
                    finish();
                } else {
                    ToastUtil.show(msg);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
