/*
 * Shows one toast at a time with MyApplication.getInstance() as context; each new message first
 * cancels the previous toast, so it replaces it at once.
 */
package cn.com.fenvolio.fms.utils;

import android.annotation.SuppressLint;
import android.widget.Toast;

import cn.com.fenvolio.fms.MyApplication;

public class ToastUtil {
    private static Toast mToast;

    public static void show(String str) {
        show(str, Toast.LENGTH_SHORT);
    }

    @SuppressLint("ShowToast")
    public static void show(String str, int duration) {
        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(MyApplication.getInstance(), str, duration);
        mToast.show();
    }
}
