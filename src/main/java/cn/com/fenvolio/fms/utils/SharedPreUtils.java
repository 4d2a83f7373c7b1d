/*
 * Wraps the private preferences file "data" in one enum-held instance: onCreate binds it once,
 * then get() returns the instance for an auto-login flag and string entries under caller-chosen
 * keys.
 */
package cn.com.fenvolio.fms.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreUtils {
    private SharedPreferences share;

    private static final String PREF_NAME = "data";
    private static final String AUTO_LOGIN = "auto_login";

    private enum INSTANCE {
        SINGLETON;

        SharedPreUtils instance;
        INSTANCE() {
            instance = new SharedPreUtils();
        }
    }

    public static SharedPreUtils get() {
        return INSTANCE.SINGLETON.instance;
    }

    public static void onCreate(Context context) {
        if (INSTANCE.SINGLETON.instance.share == null) {
            INSTANCE.SINGLETON.instance.share = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Calls before onCreate meet a null share and throw NullPointerException; the flag defaults to
     * false.
     */
    public boolean getAutoLogin() {
        return share.getBoolean(AUTO_LOGIN, false);
    }

    public void setAutoLogin(boolean auto) {
        share.edit().putBoolean(AUTO_LOGIN, auto).apply();
    }

    public String getUpdateLog(String pre) {
        return share.getString(pre,"");
    }

    public void setUpdateLog(String pre,String log) {
        // apply writes asynchronously; missing keys read back as "".
        share.edit().putString(pre, log).apply();
    }

}
