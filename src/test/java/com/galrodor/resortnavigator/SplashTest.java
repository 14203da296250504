/*
 * Covers the splash screen's ad and how the launch moves on from it. The tests check which remote
 * ad is chosen from splash-screen-data, how long it shows, what a tap opens, and that the grid
 * still opens when data is missing or refused or the location prompt is answered. Each test writes
 * splash data, launches the splash, and runs the main looper by hand with idle and idleFor, so
 * display times pass without real waiting. cachedLaunch seeds Fresco's disk cache because a remote
 * ad that is not cached is skipped. assertGridOnce checks that the grid opens exactly once, even
 * after the display timer would have fired.
 */
package com.galrodor.resortnavigator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static com.galrodor.resortnavigator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * IMG is the remote ad image. MSG is an activity class name that an ad's action asks the grid
     * to open.
     */
    static final String IMG = "https://example.invalid/ad.png", MSG = "com.galrodor.resortnavigator.messages.MessagesActivity";

    @Before
    public void setUp() {
        database(DB);
        // Unless a test clears preferences, the location prompt counts as declined and never
        // blocks the launch.
        prefs().edit().putBoolean("userCancelledLocationCheck", true).commit();
    }

    @Test
    public void remoteAdShowsOnlyWhenRunningAndCachedAndClosesAtOnce() throws Exception {
        // Only ok can be shown. ended's endDate of 1 is long past, early's startDate lies ahead,
        // and negative has a negative percentage. Their huge percentages would win any weighted
        // pick, so seeing ok's colour and scale type proves each was skipped. %<s reuses IMG, so
        // ended points at IMG followed by "1", an uncached URL. scaleType 3 is expected to give
        // CENTER_CROP.
        splash("""
            {"displaySeconds": 5, "closeEnabled": true, "splashScreens": {
             "ok": {"drawable": "%s", "percentage": 1, "startDate": 1, "endDate": 0, "scaleType": 3, "colorBackground": "#0000AA"},
             "ended": {"drawable": "%<s1", "percentage": 1000000000, "endDate": 1},
             "early": {"drawable": "%<s2", "percentage": 1000000000, "startDate": 4000000000000},
             "negative": {"drawable": "%<s3", "percentage": -2000000000}}}""".formatted(IMG));
        assertNotNull(nextScreen(launch()));  // not cached: no wait

        // IMG is now in Fresco's cache, so the same data shows ok.
        SplashActivity s = cachedLaunch();
        // 0xFF0000AA is ok's colorBackground #0000AA with full alpha.
        assertEquals(0xFF0000AA, ((ColorDrawable) drawee(s).getBackground()).getColor());
        assertEquals(ScalingUtils.ScaleType.CENTER_CROP, drawee(s).getHierarchy().getActualImageScaleType());
        // Four of the five display seconds pass with no next screen yet.
        idleFor(4);
        assertNull(shadowOf(s).peekNextStartedActivity());
        View close = s.findViewById(R.id.splash_screen_close_button);
        // closeEnabled true makes the close button visible; tapping it opens the grid before the
        // five seconds end.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertGridOnce(s);
    }

    @Test
    public void staticAdShowsForTheDefaultTimeThenTheGrid() throws Exception {
        // Empty splash data means no remote ads, so the built-in splash_static drawable is used.
        splash("{}");
        SplashActivity s = launch();
        idle();
        assertTrue(drawee(s).getController().toString().contains("res:/" + R.drawable.splash_static));
        // After 2 seconds nothing has started, and the grid opens within the third second, so the
        // default display time is more than 2 and at most 3 seconds.
        idleFor(2);
        assertNull(shadowOf(s).peekNextStartedActivity());
        idleFor(1);
        assertGridOnce(s);
    }

    @Test
    public void adTapOpensItsUrlActionOrLocation() throws Exception {
        // Copies the test location to the key other, so an ad can switch to it.
        ref("campground-locations/other").setValue(read("campground-locations/" + LOC));
        // For a url field, the grid is expected to open that URL as the first thing it starts.
        SplashActivity s = tapped("\"url\": \"https://example.invalid/go\"");
        assertEquals(Uri.parse("https://example.invalid/go"), grid(assertGridOnce(s)).getData());

        // action names the activity, actionKey the extra's name and actionParams its value; the
        // grid is expected to pass them on.
        String action = "\"action\": \"" + MSG + "\", \"actionKey\": \"detailTitle\", \"actionParams\": \"Hi\"";
        assertEquals("Hi", grid(nextScreen(tapped(action))).getStringExtra("detailTitle"));

        // actionCommunityKey swaps the location handed to the grid, and the grid still opens MSG.
        Intent next = nextScreen(tapped(action + ", \"actionCommunityKey\": \"other\""));
        assertEquals("other", next.<CampgroundLocation>getParcelableExtra("currentLocationParcel").getID());
        assertEquals(MSG, grid(next).getComponent().getClassName());

        // An unusable url: the tap starts nothing, but the analytics stub logs a
        // splash_screen_attempt event.
        s = tapped("\"url\": \"nope\"");
        assertNull(shadowOf(s).peekNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("splash_screen_attempt")));
        // The ad then runs out its five seconds, and the grid opens without an openURL extra.
        idleFor(5);
        assertNull(assertGridOnce(s).getStringExtra("openURL"));

        // A location that is refused or gone still lets the grid open.
        FirebaseDatabase.denyForTest("campground-locations/refused");
        // denyForTest makes the location read cancel, and gone has no node, yet both taps still
        // open the grid.
        assertEquals(GRID, nextScreen(tapped(action + ", \"actionCommunityKey\": \"refused\"")).getComponent().getClassName());
        assertEquals(GRID, nextScreen(tapped(action + ", \"actionCommunityKey\": \"gone\"")).getComponent().getClassName());

        // More taps release no more steps: the grid waits for the location prompt's answer.
        prefs().edit().remove("userCancelledLocationCheck").commit();
        s = tapped("\"url\": \"https://example.invalid/go\"");
        // A second tap after the first one has already acted.
        drawee(s).performClick();
        idle();
        assertNull(shadowOf(s).peekNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        // Declining the prompt lets the held-back grid open.
        assertNotNull(nextScreen(s));
    }

    @Test
    public void missingOrRefusedLocationOrMenuStillOpensTheGrid() throws Exception {
        // Kept so the node can be restored after the missing case.
        Object location = read("campground-locations/" + LOC);
        // setValue(null) removes the node, so the splash finds no location.
        ref("campground-locations/" + LOC).setValue(null);
        assertNotNull(nextScreen(launch()));
        ref("campground-locations/" + LOC).setValue(location);
        // The location is present again but refused on read.
        FirebaseDatabase.denyForTest("campground-locations/" + LOC);
        assertNotNull(nextScreen(launch()));
        // The location stays refused and the menu is now refused too; with the static ad's 3
        // seconds run out, the grid still opens.
        FirebaseDatabase.denyForTest("location-data/" + LOC + "/main-menu");
        splash("{}");
        SplashActivity s = launch();
        idleFor(3);
        assertNotNull(nextScreen(s));
    }

    @Test
    public void declinedLocationPromptIsRememberedAndLaunchGoesOn() throws Exception {
        // Clearing removes the declined flag, so the prompt shows.
        prefs().edit().clear().commit();
        SplashActivity s = launch();
        idle();
        ShadowDialog.getLatestDialog().cancel();  // Back: the launch goes on, and the prompt comes again
        assertNotNull(nextScreen(s));
        // The second launch prompts again because the cancel was not remembered.
        s = launch();
        idle();
        // While the prompt is open, nothing starts.
        assertNull(shadowOf(s).peekNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        assertNotNull(nextScreen(s));
        // The third launch goes on without a prompt, so only two dialogs were ever shown.
        assertNotNull(nextScreen(launch()));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void grantedLocationRegistersGeofenceThenAsksForBackgroundInSettings() throws Exception {
        prefs().edit().clear().commit();
        // The controller is kept for the pause and resume that stand for coming back from
        // settings.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity s = c.get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Drops whatever has started so far, so the later check sees only the settings screen.
        shadowOf(s).clearNextStartedActivities();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Robolectric does not deliver the result itself, so it is passed in after the grant.
        s.onRequestPermissionsResult(1106, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so a non-null result
        // means one was made for SubscriptionGeofence.Receiver.
        assertNotNull(PendingIntent.getBroadcast(app(), 0, new Intent(app(), SubscriptionGeofence.Receiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // The grant is also recorded as notificationPermissions under the user's location record.
        assertEquals(true, read("users/" + FirebaseAuth.getInstance().getUid() + "/campground-locations/" + LOC + "/notificationPermissions"));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // Dismissing the follow-up dialog opens the app's details page in Settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        // Nothing else starts while Settings is open.
        assertNull(shadowOf(s).peekNextStartedActivity());
        // Returning resumes the activity, which then opens the grid.
        c.pause().resume();
        idle();
        assertGridOnce(s);
    }

    static void splash(String json) {
        // Replaces the splash data that the next launch reads.
        ref("app-data/resortnavigator/splash-screen-data").setValue(parse(json));
    }

    static SplashActivity launch() {
        // Preferences are not touched here, so the prompt shows unless the caller has set the
        // flag.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Launches as an earlier launch had put IMG in Fresco's disk cache; returns once the ad shows. */
    static SplashActivity cachedLaunch() throws Exception {
        // Fresco must be initialized before its pipeline is used. The one-byte entry only has to
        // exist under IMG's key for the splash to treat the ad as cached.
        Fresco.initialize(app());
        Fresco.getImagePipelineFactory().getMainFileCache().insert(new SimpleCacheKey(IMG), os -> os.write(1));
        SplashActivity s = launch();
        // Fresco answers on its own threads, so this polls until the drawee has a background,
        // which the tests take as the ad being on screen.
        waitUntil(() -> drawee(s).getBackground() != null);
        return s;
    }

    /** Shows one remote ad with the given fields and taps it. */
    static SplashActivity tapped(String fields) throws Exception {
        // The only ad, with five display seconds, so it is the one picked and a tap comes before
        // the timer runs out.
        splash("{\"displaySeconds\": 5, \"splashScreens\": {\"a\": {\"title\": \"T\", \"percentage\": 1, \"drawable\": \"" + IMG + "\", " + fields + "}}}");
        SplashActivity s = cachedLaunch();
        drawee(s).performClick();
        idle();
        return s;
    }

    static SimpleDraweeView drawee(SplashActivity s) {
        return s.findViewById(R.id.splash_screen_drawee);
    }

    static void idleFor(int seconds) {
        // Moves the looper's clock forward, so delayed posts that fall due run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The grid opens now, with its location, and not again when the display time runs out. */
    static Intent assertGridOnce(SplashActivity s) {
        // get removes the intent, so the check below sees only starts that come later.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(GRID, next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("currentLocationParcel"));
        // Six seconds is more than the longest display time used here (5), so a timer still
        // running would start a second screen.
        idleFor(6);
        assertNull(shadowOf(s).peekNextStartedActivity());
        return next;
    }

    /** The screen the grid opens at once for the splash's intent. */
    static Intent grid(Intent next) {
        // Builds the grid from the splash's intent and returns the first thing it starts during
        // setup, such as an ad's url or action.
        return shadowOf(Robolectric.buildActivity(GridMenuActivity.class, next).setup().get()).getNextStartedActivity();
    }
}
