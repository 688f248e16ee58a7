/*
 * Starts the app's first screen for any test: the activity the manifest marks as launcher is found
 * at run time, so no test names it.
 */
package mobi.melvanor.openinwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: the manifest's MAIN/LAUNCHER entry is resolved and that
 * activity is created, started and resumed as Android does it. Run alone with
 * {@code mvn test -Dtest=AppStart}; the test suite starts every MainActivity through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // With no MAIN/LAUNCHER activity this intent is null, and the next line throws
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before returning it, so an
        // exception thrown in onCreate reaches the caller.
        return Robolectric.buildActivity(activity, launch).setup().get();
    }

    @Test
    public void launch() throws Exception {
        start();
    }
}
