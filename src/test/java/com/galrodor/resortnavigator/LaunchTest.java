/*
 * Checks one cold launch from splash to grid. The splash reads the in-memory database, stores the
 * location's primary and accent colours in preferences, and hands the location to GridMenuActivity
 * as a parcel extra. The grid then lists only the main-menu items that have no auth list.
 */
package com.galrodor.resortnavigator;

import static com.galrodor.resortnavigator.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;

import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        database(DB);
        // Marks the location prompt as already declined, so the splash goes on without waiting for
        // a dialog.
        prefs().edit().putBoolean("userCancelledLocationCheck", true).commit();
    }

    @Test
    public void launchOpensTheLocationsGridWithItsColours() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);

        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOC, next.<CampgroundLocation>getParcelableExtra("currentLocationParcel").getID());
        assertEquals(Color.parseColor("#445566"), prefs().getInt("colorPrimary", 0));
        assertEquals(Color.parseColor("#112233"), prefs().getInt("colorAccent", 0));

        GridMenuActivity grid = Robolectric.buildActivity(GridMenuActivity.class, next).setup().get();
        idle();
        // Staff Room is missing because its auth list names staff, and no groups are stored for
        // this user.
        assertEquals(List.of("Pool", "Grill"), GridMenuTest.names(grid));
    }
}
