/*
 * Launches the app's launcher activity with ApiServer running on port 8089 and prints what the
 * first screen leaves behind. It prints any dialog's title, message and visible buttons, the
 * latest toast, the next started activity and whether the activity is finishing. It makes no
 * assertions, so it only reports.
 */
package com.sm3.utba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import stubs.server.ApiServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone's launcher would, with the stand-in server running, and prints what the
 * screen shows (not run by the test suite).
 * Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server uses the same port and data folder as the sync tests.
        ApiServer server = ApiServer.start(8089, Path.of("stubs/server/data"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String name = launch.getComponent().getClassName();
            // setup runs the activity through create, start and resume, and the looper idle that
            // follows runs any posted work.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Started " + name);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing is printed.
            if (dialog != null && dialog.isShowing()) {
                CharSequence title = shadowOf(dialog).getTitle();
                // The title is printed only when it is not empty; the message is always printed.
                if (title != null && title.length() > 0) System.out.println("Dialog title: " + title);
                System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
                // Each of the three standard dialog buttons is checked, and only visible ones are
                // printed.
                int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
                for (int w : which) {
                    Button button = dialog.getButton(w);
                    if (button != null && button.getVisibility() == Button.VISIBLE) System.out.println("Button: " + button.getText());
                }
            }
            // The output is null when no toast was shown.
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Next activity: " + (next == null ? null : next.getComponent().getClassName()));
            System.out.println("Finishing: " + activity.isFinishing());
        } finally {
            // The server is stopped in finally, so it is stopped even when the launch throws.
            server.stop();
        }
    }
}
