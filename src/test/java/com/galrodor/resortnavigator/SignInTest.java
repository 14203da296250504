/*
 * Follows the user's sign-in state through the splash and the grid. A first launch signs in
 * anonymously. Each launch writes login times and topic memberships under users and
 * messages-config. The auth screen copies the user's groups into preferences. A geofence's enter
 * and leave broadcasts add the user to the currentGuest topic and take them out again. Throughout,
 * the tests expect an item with an auth list to appear in the grid only once the user holds a
 * matching topic or group. Alerts captures the proximity alert so the test can fire it by hand.
 */
package com.galrodor.resortnavigator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.KEY_PROXIMITY_ENTERING;
import static com.galrodor.resortnavigator.GridMenuTest.*;
import static com.galrodor.resortnavigator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * T is the location's topics node. U is user u's record for the location, used by the tests
     * that sign in as u.
     */
    static final String T = "location-data/sample-resort/messages-config/topics/", U = "users/u/campground-locations/sample-resort/";

    // Records the proximity alert.
    @Implements(LocationManager.class)
    public static class Alerts extends ShadowLocationManager {
        /**
         * Static so the test can read them after the activity has set the alert; only the last
         * call is kept.
         */
        static double[] at;
        static PendingIntent alert;

        @Implementation
        protected void addProximityAlert(double lat, double lng, float radius, long expiration, PendingIntent intent) {
            // The call is recorded instead of registered, so no real alert exists, and the radius
            // and expiration are dropped.
            at = new double[]{lat, lng};
            alert = intent;
        }
    }

    @Before
    public void setUp() { database(DB); }

    static Intent splash() throws Exception {
        // Declines the location prompt first, so the returned intent is whatever the splash starts
        // once its own steps finish.
        prefs().edit().putBoolean("userCancelledLocationCheck", true).commit();
        return nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    static void item(String auth) {
        // Adds a Desk item whose auth list holds only the given group, so Desk appearing in the
        // grid shows that the user has that group.
        ref(M + "main-menu/d").setValue(parse("{\"name\":\"Desk\",\"auth\":[\"" + auth + "\"]}"));
    }

    @Test
    public void firstLaunchSignsInAnonymouslyRecordsTheUserAndJoinsAutoSubscribeTopics() throws Exception {
        // A group list left from an earlier session; the first launch is expected to clear it.
        prefs().edit().putString("authorization", "[\"staff\"]").commit();
        // guests is autoSubscribe in DB, so the new anonymous user should join it and see Desk.
        item("guests");
        Intent next = splash();
        String uid = FirebaseAuth.getInstance().getUid();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // With a uid of x, loc is users/x/campground-locations/sample-resort/, where the
        // per-location login time and topics go.
        String user = "users/" + uid, loc = user + "/campground-locations/sample-resort/";
        assertTrue(read(user + "/lastLogin") instanceof Long);
        assertTrue(read(loc + "lastLogin") instanceof Long);
        assertNull(prefs().getString("authorization", null));
        assertEquals(true, read(T + "guests/users/" + uid));
        assertEquals(true, read(loc + "topics/guests"));
        // staff is not autoSubscribe, so the user must not join it, even though the old group list
        // named staff.
        assertNull(read(T + "staff/users/" + uid));
        assertEquals(List.of("Pool", "Grill", "Desk"), names(grid(next)));
    }

    @Test
    public void laterLaunchUpdatesTheRecordsAndJoinsTopicsThatBecameAutoSubscribe() throws Exception {
        // An existing anonymous user u whose stored login times are 1; the launch should raise
        // both.
        FirebaseAuth.getInstance().signInForTest("u", true);
        ref("users/u").setValue(parse("{\"lastLogin\":1,\"campground-locations\":{\"sample-resort\":{\"lastLogin\":1}}}"));
        // staff becomes autoSubscribe only after u's records exist, so u joining it shows that a
        // later launch checks the topics again.
        ref(T + "staff/autoSubscribe").setValue(true);
        splash();
        assertTrue((Long) read("users/u/lastLogin") > 1);
        assertTrue((Long) read(U + "lastLogin") > 1);
        assertEquals(true, read(T + "staff/users/u"));
        assertEquals(true, read(U + "topics/staff"));
    }

    @Test
    public void authUiStoresTheUsersGroupsSoTheGridShowsTheirItems() throws Exception {
        // A user who is not anonymous; for this user the grid is expected to start the auth screen
        // next.
        FirebaseAuth.getInstance().signInForTest("u", false);
        // Stored as list element 0, which the in-memory database keeps as a map keyed "0".
        ref("users/u/authorization/0").setValue("staff");
        GridMenuActivity g = grid(splash());
        Intent auth = shadowOf(g).getNextStartedActivity();
        assertEquals(AuthUIActivity.class.getName(), auth.getComponent().getClassName());
        // The auth screen is expected to finish at once during setup, after copying the groups.
        assertTrue(Robolectric.buildActivity(AuthUIActivity.class, auth).setup().get().isFinishing());
        idle();
        // The group list reaches preferences as a JSON array string.
        assertEquals("[\"staff\"]", prefs().getString("authorization", null));
        assertEquals(List.of("Pool", "Grill", "Staff Room"), names(g));
    }

    @Test
    @Config(shadows = Alerts.class)
    public void locationGrantSetsAGeofenceWhoseBroadcastAddsAndRemovesTheGuest() throws Exception {
        // Desk needs currentGuest, which only the geofence's enter broadcast should grant.
        item("currentGuest");
        // userCancelledLocationCheck is not set in this test, so the splash shows the location
        // prompt.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String[] fine = {ACCESS_FINE_LOCATION};
        // 1106 is the request code the splash asks with, and the same code is passed back below.
        assertEquals(1106, shadowOf(s).getLastRequestedPermission().requestCode);
        // The user grants it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        // Robolectric only records permission requests, so the result is delivered by hand; 0 is
        // PackageManager.PERMISSION_GRANTED.
        s.onRequestPermissionsResult(1106, fine, new int[]{0});
        idle();
        // The alert sits at DB's latitude and longitude, which are stored as the strings "40.5"
        // and "-105.1".
        assertArrayEquals(new double[]{40.5, -105.1}, Alerts.at, 0);
        GridMenuActivity g = grid(start());
        assertEquals(List.of("Pool", "Grill"), names(g));

        String users = T + "currentGuest/users/" + FirebaseAuth.getInstance().getUid();
        // Fires the captured PendingIntent as the system would on entry; a KEY_PROXIMITY_ENTERING
        // extra of true means entering.
        Alerts.alert.send(app(), 0, new Intent().putExtra(KEY_PROXIMITY_ENTERING, true));
        idle();
        assertEquals(true, read(users));
        // The grid g, already open, picks up the new topic without being rebuilt.
        assertEquals(List.of("Pool", "Grill", "Desk"), names(g));
        // A KEY_PROXIMITY_ENTERING of false means leaving, which should take the user out of the
        // topic.
        Alerts.alert.send(app(), 0, new Intent().putExtra(KEY_PROXIMITY_ENTERING, false));
        idle();
        assertNull(read(users));
        // A freshly built grid no longer shows Desk.
        assertEquals(List.of("Pool", "Grill"), names(grid(start())));
    }
}
