/*
 * Checks that ToastUtil.show keeps a duration it is given and that its one-argument form uses
 * LENGTH_SHORT.
 */
package cn.com.fenvolio.fms.utils;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the ShadowToast that records the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {
    @Test
    public void showKeepsTheCallersDuration() {
        ToastUtil.show("已保存", Toast.LENGTH_LONG);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ToastUtil.show("已保存");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
