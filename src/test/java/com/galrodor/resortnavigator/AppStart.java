/*
 * Drives the real app start under Robolectric. It polls the splash until the splash starts another
 * activity, declining any alert dialog along the way, then builds that activity from the handed
 * intent and prints its title and grid labels.
 */
package com.galrodor.resortnavigator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command (see README): launches SplashActivity under Robolectric on the database
 * file named by -Dfirebase.database.file, answers the first-launch location dialog as a user
 * would, runs until the splash hands over and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Up to 400 rounds with a 25 ms sleep each, so at least about 10 s, for the splash's
        // asynchronous work to finish.
        for (int i = 0; i < 400 && next == null; i++) {
            // Runs the pending main-looper tasks so that posted work, such as showing a dialog,
            // happens before the checks below.
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // Prints the dialog's title together with the answer given, which is the negative
                // button.
                System.out.println("Splash asks: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " -> Disable Important Notifications");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // getNextStartedActivity removes the intent it returns, so it is read once per round.
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(25);
        }
        if (next == null) {
            throw new AssertionError("The splash did not hand over");
        }
        System.out.println("Next screen: " + next.getComponent().getClassName());
        // Building from the handed intent keeps the extras the splash set.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView grid = screen.findViewById(R.id.gridview);
        // A screen without a grid prints only its title, and only the cells the RecyclerView has
        // laid out are printed.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println("Grid item: " + ((TextView) cell.findViewById(R.id.grid_name)).getText());
        }
    }
}
