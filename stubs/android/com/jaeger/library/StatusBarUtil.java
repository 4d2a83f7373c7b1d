package com.jaeger.library;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Stand-in for com.jaeger.library's StatusBarUtil (not served): colours the status bar with the
 * colour darkened by statusBarAlpha (0 keeps it, 255 gives black).
 */
public class StatusBarUtil {
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        float keep = 1 - statusBarAlpha / 255f;
        int red = (int) (((color >> 16) & 0xff) * keep + 0.5);
        int green = (int) (((color >> 8) & 0xff) * keep + 0.5);
        int blue = (int) ((color & 0xff) * keep + 0.5);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(0xff000000 | red << 16 | green << 8 | blue);
    }
}
