/*
 * Checks the app's start. The launch intent names LoginActivity, and building it leaves
 * MyApplication's instance set and both databases empty: the xUtils user table has no row and the
 * greenDAO extinguisher table counts zero.
 */
package cn.com.fenvolio.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import cn.com.fenvolio.fms.activity.LoginActivity;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSignInWithBothDatabases() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertSame(app, MyApplication.getInstance());
        // findFirst gives null for the empty table.
        assertEquals(null, LttcDbUtils.get().findFirst(User.class));
        assertEquals(0, app.getDaoSession().getExtinguisherDao().count());
        // A non-null field shows the sign-in layout was inflated.
        assertNotNull(activity.findViewById(R.id.et_username));
    }
}
