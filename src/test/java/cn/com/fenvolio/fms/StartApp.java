/*
 * Starts the launcher activity the package manager names. When fms.user is set, it also fills the
 * sign-in fields, taps login and prints whether the app opened the next screen or stayed on
 * sign-in with a toast.
 */
package cn.com.fenvolio.fms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, not a test (the README's start command): the launcher as
 * Android starts it, against the stand-in server started by its own command. With -Dfms.user and
 * -Dfms.password it signs in and prints where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so this follows whatever the manifest names as
        // launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("[app] started " + launcher.getSimpleName());

        String user = System.getProperty("fms.user");
        if (user != null) {
            ((EditText) activity.findViewById(R.id.et_username)).setText(user);
            ((EditText) activity.findViewById(R.id.et_password)).setText(System.getProperty("fms.password", ""));
            activity.findViewById(R.id.btn_login).performClick();
            // Success finishes the activity, while a refusal shows a toast; the wait ends on
            // either.
            TestApp.waitFor(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // With no started activity, the latest toast tells why sign-in stayed.
            System.out.println("[app] " + (next != null ? "opened " + next.getComponent().getShortClassName()
                    : "stays on sign-in: " + ShadowToast.getTextOfLatestToast()));
        }
    }
}
