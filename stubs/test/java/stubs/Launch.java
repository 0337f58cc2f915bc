/*
 * The start: does the host's part of starting the app as Android does, under Robolectric, and prints
 * the screen that the app reaches. With the stand-ins of stubs/ running (the server, a BDI unit
 * paired over Bluetooth, Play services with a location), it resolves the launcher activity from the
 * manifest's MAIN/LAUNCHER intent, starts it, lets the main looper run, and prints the resumed
 * activity, its title and the texts of the views shown (then a dialog's, if one is open). A JUnit
 * class that surefire runs only by name (README, "Start"):
 *     mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.start();
        BdiUnit unit = BdiUnit.pair(new BdiUnit("BDI-0001", "00:11:22:AA:BB:CC"));
        unit.fwVersion = "2.4.1.0";
        unit.fwType = "2";
        ShadowLocationServices.setLocation(53.4808, -2.2426, 10f, System.currentTimeMillis());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder();
        screen.append("Activity: ").append(activity.getClass().getName()).append('\n');
        screen.append("Title: ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.print(screen);
    }

    /** The texts of the shown TextViews and Buttons under view, in the tree's order, one a line. */
    private static void texts(View view, StringBuilder screen) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), screen);
    }
}
