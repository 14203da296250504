/*
 * Robolectric tests for the grid menu screen, each starting from the location intent the splash
 * would give. They check which items show through stored authorization or topic membership, and
 * that the grid rebuilds on database, topic and sign-in changes but not after destroy. They also
 * check navigation into sub-menus and business details, the header image and title, the one-time
 * ad, the location permission flow, and which menu becomes the default. Helpers read the laid-out
 * cell names, tap the first cell, and read image controllers and action bar options.
 */
package com.galrodor.resortnavigator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static androidx.appcompat.app.ActionBar.*;
import static com.galrodor.resortnavigator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridMenuTest {
    /**
     * M is the location's data root and C its location node.
     */
    static final String M = "location-data/sample-resort/", C = "campground-locations/sample-resort";

    @Before
    public void setUp() { database(DB); }

    // The intent the splash gives.
    static Intent start() {
        Gson g = new Gson();
        // Builds the parcel by round-tripping the stored node through Gson, then sets the ID
        // separately from LOC.
        CampgroundLocation l = g.fromJson(g.toJson(read(C)), CampgroundLocation.class);
        l.setID(LOC);
        return new Intent(app(), GridMenuActivity.class).putExtra("currentLocationParcel", l);
    }

    static GridMenuActivity grid(Intent i) {
        GridMenuActivity g = Robolectric.buildActivity(GridMenuActivity.class, i).setup().get();
        idle();
        return g;
    }

    static RecyclerView rv(GridMenuActivity g) { return g.findViewById(R.id.gridview); }

    static List<String> names(GridMenuActivity g) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < rv(g).getChildCount(); i++)
            n.add(((TextView) rv(g).getChildAt(i).findViewById(R.id.grid_name)).getText().toString());
        return n;
    }

    // Taps the first cell.
    static Intent tap(GridMenuActivity g) {
        rv(g).getChildAt(0).performClick();
        // Returns the next started activity's intent, or null if nothing was started.
        return shadowOf(g).getNextStartedActivity();
    }

    static String image(GridMenuActivity g, int id) {
        // The controller text includes the image URI, which the tests match by substring.
        return ((SimpleDraweeView) g.findViewById(id)).getController().toString();
    }

    /**
     * True when the option's bit is set in the action bar's display options.
     */
    static boolean shows(GridMenuActivity g, int option) { return (g.getSupportActionBar().getDisplayOptions() & option) != 0; }

    @Test
    public void itemsShowByAuthorizationOrTopicGroupInThreeColumnsAndRebuildOnChange() {
        // The stored groups are x and staff; item e needs vip or guests, and f needs vip.
        prefs().edit().putString("authorization", "[\"x\",\"staff\"]").commit();
        ref(M + "main-menu/e").setValue(parse("{\"name\":\"Guests\",\"auth\":[\"vip\",\"guests\"]}"));
        ref(M + "main-menu/f").setValue(parse("{\"name\":\"VIP\",\"auth\":[\"vip\"]}"));
        FirebaseAuth.getInstance().signInForTest("u", true);
        // u joins the guests topic, so e shows through topic membership, while v's vip membership
        // does not count for u.
        ref(M + "messages-config/topics/guests/users/u").setValue(true);
        ref(M + "messages-config/topics/vip/users/v").setValue(true);
        GridMenuActivity g = grid(start());
        assertEquals(List.of("Pool", "Grill", "Staff Room", "Guests"), names(g));
        assertEquals(3, ((GridLayoutManager) rv(g).getLayoutManager()).getSpanCount());
        ImageView icon = rv(g).getChildAt(0).findViewById(R.id.grid_icon);
        // The first icon comes from a local drawable resource.
        assertEquals(R.drawable.basic_pool, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ref(M + "main-menu/a/name").setValue("Lap Pool");
        // Both the rename and u joining vip rebuild the grid after idle.
        ref(M + "messages-config/topics/vip/users/u").setValue(true);
        idle();
        assertEquals(List.of("Lap Pool", "Grill", "Staff Room", "Guests", "VIP"), names(g));

        // Another user: the earlier user's groups no longer count, also after a topic change.
        FirebaseAuth.getInstance().signInForTest("w", true);
        // For w only the stored groups count, so Guests and VIP drop out once the next topic
        // change rebuilds the grid.
        ref(M + "messages-config/topics/vip/users/v2").setValue(true);
        idle();
        assertEquals(List.of("Lap Pool", "Grill", "Staff Room"), names(g));
    }

    @Test
    public void destroyedGridNoLongerFollowsLocationMenuTopicsOrSignIn() {
        FirebaseAuth.getInstance().signInForTest("u", true);
        var c = Robolectric.buildActivity(GridMenuActivity.class, start()).setup();
        idle();
        RecyclerView.Adapter<?> shown = rv(c.get()).getAdapter();
        // After destroy, none of the later changes replaces the shown adapter.
        c.pause().stop().destroy();
        ref(C + "/name").setValue("Renamed");
        ref(M + "main-menu/a/name").setValue("Lap Pool");
        ref(M + "messages-config/topics/guests/users/u").setValue(true);
        FirebaseAuth.getInstance().signInForTest("w", true);
        idle();
        assertSame(shown, rv(c.get()).getAdapter());
    }

    @Test
    public void tapOpensSubMenuWithTitleAndUpArrowOrBusinessDetail() {
        // Tapping Pool in the main menu opens another grid with Pool as title and an up arrow;
        // tapping its only item opens the business detail carrying item b1.
        Intent sub = tap(grid(start()));
        assertEquals(GRID, sub.getComponent().getClassName());
        GridMenuActivity s = grid(sub);
        assertEquals(List.of("Lap Pool"), names(s));
        assertEquals("Pool", s.getSupportActionBar().getTitle());
        assertTrue(shows(s, DISPLAY_HOME_AS_UP));
        Intent detail = tap(s);
        assertEquals(DETAIL, detail.getComponent().getClassName());
        assertEquals("b1", detail.<GridMenuItem>getParcelableExtra("gridMenuItem").getUniqueId());
    }

    @Test
    public void headerShowsTheLocationsDrawableOrItsSavedHeaderInfo() {
        // displayName false hides the title, and localDrawable is shown as a res: URI.
        ref(C + "/displayName").setValue(false);
        ref(C + "/localDrawable").setValue("basic_camper");
        GridMenuActivity g = grid(start());
        assertTrue(image(g, R.id.expandedImage).contains("uri=res:"));
        assertFalse(shows(g, DISPLAY_SHOW_TITLE));

        ref(C + "/displayName").setValue(true);
        // Saved headerInfo replaces the location drawable and hides the title even with
        // displayName true.
        ref(C + "/headerInfo").setValue(parse("{\"drawable\":\"https://h.example.invalid/h.png\",\"hideTitle\":true}"));
        g = grid(start());
        assertTrue(image(g, R.id.expandedImage).contains("uri=https://h.example.invalid/h.png"));
        assertFalse(shows(g, DISPLAY_SHOW_TITLE));
    }

    @Test
    public void headerInfoSavedForAnotherLocationIsIgnored() {
        // The communityKey "other" does not match this location, so its hideTitle is ignored.
        prefs().edit().putString("currentLocationHeaderInfo", "{\"communityKey\":\"other\",\"hideTitle\":true}").commit();
        assertTrue(shows(grid(start()), DISPLAY_SHOW_TITLE));
    }

    @Test
    public void firstResumeShowsOneRunningAdThatOpensItsUrl() {
        // a ended at epoch ms 1 and b starts at 9e12 ms, far ahead, so only c runs. The total is
        // 1, the pick is 0, and c is chosen despite the larger weights of the others.
        ref(M + "ads/main-menu").setValue(parse("""
            {"a": {"drawable": "a", "percentage": 1000, "endDate": 1},
             "b": {"drawable": "b", "percentage": 1000, "startDate": 9e12},
             "c": {"drawable": "https://ad.example.invalid/c.png", "url": "https://ad.example.invalid/", "percentage": 1}}"""));
        var c = Robolectric.buildActivity(GridMenuActivity.class, start()).setup();
        GridMenuActivity g = c.get();
        idle();
        View banner = g.findViewById(R.id.ad_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(image(g, R.id.ad_banner).contains("uri=https://ad.example.invalid/c.png"));
        banner.performClick();
        assertEquals("https://ad.example.invalid/", shadowOf(g).getNextStartedActivity().getDataString());
        // A later resume picks no new ad.
        ref(M + "ads/main-menu/c/drawable").setValue("https://ad.example.invalid/d.png");
        // The second resume reads no ads, so the changed drawable never shows.
        c.pause().resume();
        idle();
        assertTrue(image(g, R.id.ad_banner).contains("c.png"));
    }

    @Test
    public void locationPermissionRationaleGrantAndFinalDenial() {
        FirebaseAuth.getInstance().signInForTest("u", true);
        var pm = shadowOf(app().getPackageManager());
        // With a rationale, the screen shows a snackbar whose action requests the permission with
        // code 1106.
        pm.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        GridMenuActivity g = grid(start());
        g.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1106, shadowOf(g).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        String[] fine = {ACCESS_FINE_LOCATION};
        // Result 0 is PERMISSION_GRANTED, so the flag becomes true and the geofence broadcast
        // PendingIntent exists; with FLAG_NO_CREATE the lookup would return null otherwise.
        g.onRequestPermissionsResult(1106, fine, new int[]{0});
        String flag = "users/u/campground-locations/sample-resort/notificationPermissions";
        assertEquals(true, read(flag));
        assertNotNull(PendingIntent.getBroadcast(app(), 0, new Intent(app(), SubscriptionGeofence.Receiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        pm.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        // -1 is PERMISSION_DENIED, and without a rationale this gives a toast and a false flag.
        g.onRequestPermissionsResult(1106, fine, new int[]{-1});
        assertEquals("Resort Navigator will not send location notifications.", ShadowToast.getTextOfLatestToast());
        assertEquals(false, read(flag));
    }

    @Test
    public void onlyMainAndStaffMenusBecomeTheDefaultGridView() {
        // Opening staff-menu makes it the default for later starts without gridDbContext. Opening
        // pool-menu does not, and opening main-menu restores the main menu.
        assertEquals(List.of("Schedules"), names(grid(start().putExtra("gridDbContext", "staff-menu"))));
        assertEquals(List.of("Lap Pool"), names(grid(start().putExtra("gridDbContext", "pool-menu"))));
        assertEquals(List.of("Schedules"), names(grid(start())));
        grid(start().putExtra("gridDbContext", "main-menu"));
        assertEquals(List.of("Pool", "Grill"), names(grid(start())));
    }
}
