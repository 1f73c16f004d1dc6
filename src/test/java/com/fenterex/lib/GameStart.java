/*
 * Prints rather than asserts, so a run shows the order of the Unity callbacks and HMS calls.
 */
package com.fenterex.lib;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part. It launches the app's launcher activity as Android would, calls
 * login() as Unity's "Scripts" object would, pauses and resumes the activity, and prints what Unity
 * and HMS logged. Run it with: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's captured log lines to the console as they are written.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher is whatever activity the manifest marks as launcher; asSubclass throws
        // ClassCastException if it is not a GameActivity.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends GameActivity> game =
                Robolectric.buildActivity(launcher.asSubclass(GameActivity.class), launch).setup();
        game.get().login();
        game.pause().resume();
    }
}
