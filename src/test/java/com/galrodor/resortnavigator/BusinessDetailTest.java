/*
 * Robolectric tests for the business detail screen, run against a test database loaded before each
 * test. They cover reaching the screen from the grid and which intent extra supplies the business,
 * and which one wins. They also cover the buttons and map query built from the business fields,
 * how often the special popup shows, and the favorite and notification buttons for a signed-in
 * user. Helpers open a screen and idle so queued callbacks have run, then read a button bar's
 * labels or click a button by label and return the intent it started.
 */
package com.galrodor.resortnavigator;

import static com.galrodor.resortnavigator.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.detail.BusinessDetailActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.*;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BusinessDetailTest {
    /**
     * Business JSON with a special; the description fills %s and the popup behaviour fills %d.
     */
    static final String SP = "{id:s,hasSpecial:true,specialDescription:'%s',specialPopupBehavior:%d}";
    static final int BAR = R.id.button_bar, FAV = R.id.favorite_bar;

    @Before
    public void setUp() {
        database(DB);
    }

    @Test
    public void gridTapShowsTheBusiness() throws Exception {
        prefs().edit().putBoolean("userCancelledLocationCheck", true).commit();
        // The grid is built from the intent the splash started, so it receives the splash's
        // extras.
        var splash = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        var g = Robolectric.buildActivity(GridMenuActivity.class, splash).setup().get();
        idle();
        ((RecyclerView) g.findViewById(R.id.gridview)).getChildAt(1).performClick();
        // The second grid cell (index 1) leads to the Grill business, and the intent it starts
        // opens the detail screen.
        var a = open(nextScreen(g));
        // Expects the header title enabled, no address so the address view is gone, and only the
        // Call and Website buttons.
        assertEquals(List.of("Grill", true, "Burgers", "9-5", View.GONE, List.of("Call", "Website")), List.of(a.getTitle(),
                header(a).startsWith("true"), text(a, R.id.description), text(a, R.id.hours),
                a.findViewById(R.id.address).getVisibility(), labels(a, BAR)));
        var call = click(a, BAR, "Call");
        // Call opens the dialer with the number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL + " tel:555-0100", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void sourcesInPrecedence() {
        // With a path as the source, the screen keeps listening, so the title change below shows
        // up after idle.
        var i = intent().putExtra("itemDetailPath", "dining/b1").putExtra("analyticsOpenBusiness", true);
        var a = open(i);
        ref("location-data/" + LOC + "/dining/b1/title").setValue("Grill Bar");
        idle();
        assertEquals("Grill Bar[Call, Website]", a.getTitle() + "" + labels(a, BAR));
        // analyticsOpenBusiness logs exactly one open_business event.
        assertEquals(1, logs("open_business"));
        // The path now has no data, and the gridMenuItem pointing at dining/b1 supplies the
        // business instead.
        i.putExtra("itemDetailPath", "dining/none").putExtra("gridMenuItem", gson("{dbContext:dining,uniqueId:b1}", GridMenuItem.class));
        assertEquals("Grill Bar", open(i).getTitle());
        // A parceled business wins over both database sources.
        i.putExtra("itemDetailParcelable", gson("{title:P}", Business.class));
        assertEquals("P", open(i).getTitle());
        // With a location parcel, its name becomes the title and its colors are stored;
        // colorHighlightedText gets the accent color.
        i.putExtra("currentLocationParcel", gson("{name:L,colorAccent:'#112233',colorPrimary:'#445566',"
                + "colorBackground:'#FFFFFF'}", CampgroundLocation.class));
        assertEquals("L", open(i).getTitle());
        assertEquals(List.of(0xFF445566, 0xFF112233), colors());
        // A location without colorPrimary leads to 0xFF1B5E20 being stored as primary, replacing
        // the previous value.
        open(i.putExtra("currentLocationParcel", gson("{name:L,colorAccent:'#223344'}", CampgroundLocation.class)));
        assertEquals(List.of(0xFF1B5E20, 0xFF223344), colors());
        // With no source at all, the screen finishes.
        assertTrue(open(intent().putExtra("analyticsOpenBusiness", true)).isFinishing());

        // A destroyed screen must stop following its path, so a rename afterwards leaves the old
        // title.
        var closed = Robolectric.buildActivity(BusinessDetailActivity.class, intent().putExtra("itemDetailPath", "dining/b1")).setup();
        idle();
        closed.pause().stop().destroy();
        ref("location-data/" + LOC + "/dining/b1/title").setValue("Renamed");
        idle();
        assertEquals("Grill Bar", closed.get().getTitle());
    }

    @Test
    public void buttonsAndMapQuery() {
        // always:true gives "Open 24 hours" even with empty hours. detailButtons adds one button
        // to the main bar, and socialMedia adds one to its own bar.
        var a = open(biz("{always:true,hours:'',menu:'https://m.example.invalid',"
                + "reservationURL:'https://r.example.invalid',address:'1 Main',city:Bend,state:OR,zip:97701,drawable:"
                + "'https://d.example.invalid',detailButtons:{Events:'https://e.example.invalid'},socialMedia:{fb:'https://f.example.invalid'}}"));
        assertTrue(header(a).matches("false .*d.example.*"));
        assertEquals(List.of("Open 24 hours", "1 Main\nBend\nOR 97701"), List.of(text(a, R.id.hours), text(a, R.id.address)));
        assertEquals(List.of("Map", "Menu", "Reserve", "Events"), labels(a, BAR));
        // The map query is the address lines joined, with a comma before the state, then
        // URL-encoded: "1 Main Bend, OR 97701" becomes 1+Main+Bend%2C+OR+97701.
        assertEquals("https://www.google.com/maps/search/?api=1&query=1+Main+Bend%2C+OR+97701", url(a, BAR, "Map"));
        assertEquals(List.of("https://m.example.invalid", "https://r.example.invalid", "https://f.example.invalid"),
                List.of(url(a, BAR, "Menu"), url(a, BAR, "Reserve"), url(a, R.id.end_social_media_bar, "fb")));
        // Menu and Reserve clicks each log their event once.
        assertEquals(List.of(1L, 1L), List.of(logs("menu_click"), logs("reservation_click")));
        // Coordinates replace the address in the map query, and headerInfo's drawable and
        // hideTitle take over the header.
        a = open(biz("{displayName:true,address:'1 Main',latitude:45.1,longitude:-122.3,"
                + "headerInfo:{hideTitle:true,drawable:'https://h.example.invalid'}}"));
        assertTrue(header(a).matches("false .*h.example.*"));
        assertTrue(url(a, BAR, "Map").endsWith("=45.1%2C+-122.3"));
        // A business with no fields hides the whole button bar.
        assertEquals(View.GONE, open(biz("{}")).findViewById(BAR).getVisibility());
    }

    @Test
    public void specialPopupBehaviours() {
        // Behaviour 1 shows once per description, rendered from HTML, so the second open gives
        // null. Behaviour 2 shows on every open.
        assertEquals(Arrays.asList("Tacos", null, "Every", "Every"), Arrays.asList(popup("<b>Tacos</b>", 1),
                popup("<b>Tacos</b>", 1), popup("Every", 2), popup("Every", 2)));
        // Behaviour 0 never opens the popup by itself, but the Special button does.
        var a = open(biz(String.format(SP, "Never", 0)));
        assertNull(special(a));
        // Only behaviour 1 leaves a record: one s_ key built from the description's hashCode.
        assertEquals(List.of("s_" + "<b>Tacos</b>".hashCode()),
                prefs().getAll().keySet().stream().filter(k -> k.startsWith("s_")).toList());
        click(a, BAR, "Special");
        assertEquals("Never", special(a));
    }

    @Test
    public void favoriteAndMessages() {
        var i = intent().putExtra("itemDetailPath", "dining/b1");
        // While signed out, the favorite bar is hidden.
        assertEquals(View.GONE, open(i).findViewById(FAV).getVisibility());
        FirebaseAuth.getInstance().signInForTest("u1", false);
        // The favorite path uses the location id from this stored JSON.
        prefs().edit().putString("currentLocationJson", "{ID:" + LOC + "}").commit();
        String fav = "users/u1/campground-locations/" + LOC + "/detail-pages/favorites/b1", all = "user-written/detail-pages/favorites/b1/u1";
        ref(fav).setValue(true);
        var a = open(i);
        assertEquals(List.of("Notifications", "Remove Favorite"), labels(a, FAV));
        click(a, FAV, "Remove Favorite");
        // Removing writes false to the user's favorite and deletes the aggregate entry, while
        // adding writes true to both.
        assertEquals(Arrays.asList("Add Favorite", false, null), Arrays.asList(labels(a, FAV).get(1), read(fav), read(all)));
        click(a, FAV, "Add Favorite");
        assertEquals(List.of("Remove Favorite", true, true), List.of(labels(a, FAV).get(1), read(fav), read(all)));
        // The intent the Notifications button starts is handed to MessagesActivity, whose list
        // shows the seeded message's title and body on two lines.
        var m = Robolectric.buildActivity(MessagesActivity.class, click(a, FAV, "Notifications")).setup().get();
        idle();
        assertEquals(List.of("Happy hour\nHalf price"), labels(m, R.id.messages_list));
    }

    static Intent intent() {
        return new Intent(app(), BusinessDetailActivity.class);
    }

    /**
     * Idling after setup lets queued database callbacks fill the views before any assertion.
     */
    static BusinessDetailActivity open(Intent i) {
        var a = Robolectric.buildActivity(BusinessDetailActivity.class, i).setup().get();
        idle();
        return a;
    }

    static Intent biz(String json) {
        return intent().putExtra("itemDetailParcelable", gson(json, Business.class));
    }

    static <T> T gson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * The collapsing-title flag, then the image controller's text, which includes the image URI.
     */
    static String header(Activity a) {
        return ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).isTitleEnabled() + " "
                + ((SimpleDraweeView) a.findViewById(R.id.expandedImage)).getController();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> labels(Activity a, int bar) {
        LinearLayout l = a.findViewById(bar);
        var r = new ArrayList<String>();
        // Every child of the bar must be a TextView.
        for (int i = 0; i < l.getChildCount(); i++) r.add(((TextView) l.getChildAt(i)).getText().toString());
        return r;
    }

    /**
     * The label must be present, because indexOf gives -1 otherwise and getChildAt then returns
     * null. Returns the next started intent, or null when the click started nothing.
     */
    static Intent click(Activity a, int bar, String label) {
        ((LinearLayout) a.findViewById(bar)).getChildAt(labels(a, bar).indexOf(label)).performClick();
        idle();
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    static String url(Activity a, int bar, String label) {
        return click(a, bar, label).getDataString();
    }

    static List<Integer> colors() {
        // 0 marks a color that was never stored.
        return List.of(prefs().getInt("colorPrimary", 0), prefs().getInt("colorHighlightedText", 0));
    }

    static String popup(String text, int behaviour) {
        return special(open(biz(String.format(SP, text, behaviour))));
    }

    static String special(BusinessDetailActivity a) {
        // Null when no special dialog is showing.
        var d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Special Dialog");
        return d == null ? null : ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static long logs(String event) {
        // Counts analytics log lines whose message starts with the event name followed by a space,
        // so longer event names that share the prefix are not counted.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith(event + " ")).count();
    }
}
