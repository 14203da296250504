/*
 * Shared helpers for the Robolectric tests. database resets the in-memory database and auth and
 * loads a JSON tree, ref and read write and read it, and idle, waitUntil and nextScreen drive the
 * main looper by hand. Both stubs deliver every callback through the main looper, so read and
 * nextScreen must idle before their results exist. DB holds one location with three main-menu
 * items, one of them limited to staff, plus the dining, messages and topics data that the other
 * tests rely on.
 */
package com.galrodor.resortnavigator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared test set-up: fresh stand-in database and auth, the main looper driven by hand. */
public final class TestSupport {
    /** The app's fixed location (R.string.app_db_location). */
    public static final String LOC = "sample-resort";
    /**
     * Formatted into DB's activity fields: %1$s is GRID, so Pool and Staff Room open a submenu
     * grid, and %2$s is DETAIL.
     */
    public static final String GRID = "com.galrodor.resortnavigator.menu.GridMenuActivity";
    public static final String DETAIL = "com.galrodor.resortnavigator.detail.BusinessDetailActivity";
    /** A small database in the app's layout; its splash shows no ad (displaySeconds 0). */
    public static final String DB = """
        {"app-data": {"resortnavigator": {"splash-screen-data": {"displaySeconds": 0}}},
         "campground-locations": {"sample-resort": {"name": "Test Resort", "displayName": true, "timeZone": "UTC",
          "colorAccent": "#112233", "colorPrimary": "#445566", "colorBackground": "#FFFFFF", "colorIcon": "#010203",
          "iconSet": "basic", "latitude": "40.5", "longitude": "-105.1"}},
         "location-data": {"sample-resort": {
          "main-menu": {
            "a": {"name": "Pool", "icon": "pool", "activity": "%1$s", "dbContext": "pool-menu", "grid": true},
            "b": {"name": "Grill", "icon": "dining", "activity": "%2$s", "dbContext": "dining", "uniqueId": "b1", "grid": true},
            "c": {"name": "Staff Room", "icon": "staff", "activity": "%1$s", "dbContext": "staff-menu", "auth": ["staff"], "grid": true}},
          "pool-menu": {"p": {"name": "Lap Pool", "icon": "pool", "activity": "%2$s", "dbContext": "dining", "uniqueId": "b1"}},
          "staff-menu": {"s": {"name": "Schedules", "icon": "staff", "activity": "%2$s", "dbContext": "dining", "uniqueId": "b1"}},
          "dining": {"b1": {"id": "b1", "title": "Grill", "displayName": true, "description": "<b>Burgers</b>",
            "hours": "9-5", "phone": "555-0100", "website": "https://grill.example.invalid/", "allowFavorite": true}},
          "messages-config": {"topics": {"guests": {"autoSubscribe": true}, "staff": {"users": {"someone": true}}}},
          "messages": {"m1": {"detailId": "b1", "title": "Happy hour", "message": "Half price"},
                       "m2": {"detailId": "other", "title": "Elsewhere", "message": "Not here"}}}}}
        """.formatted(GRID, DETAIL);

    private TestSupport() {}

    /** Empties the stand-ins and puts the given JSON as the whole database. */
    public static void database(String json) {
        // Resetting first drops every listener from an earlier test and signs auth out before the
        // new tree is written.
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        // An empty path writes the root, replacing the whole tree.
        ref("").setValue(parse(json));
    }

    public static Map<?, ?> parse(String json) {
        // LONG_OR_DOUBLE keeps whole numbers as Long rather than Gson's default Double, so 5 stays
        // 5 and not 5.0.
        return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(json, Map.class);
    }

    public static DatabaseReference ref(String path) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // An empty path means the root itself.
        return path.isEmpty() ? root : root.child(path);
    }

    /** The value at a path, read through the stand-in as the app reads it. */
    public static Object read(String path) {
        // A one-slot array, because the anonymous listener can only write through an effectively
        // final variable.
        Object[] out = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            // onCancelled leaves the slot null, so a refused read and an absent node both give
            // null.
            @Override public void onCancelled(DatabaseError e) {}
        });
        // The database posts the snapshot to the main looper, so out stays empty until this idle
        // runs it.
        idle();
        return out[0];
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The app's preferences file; tests edit and check it directly.
        return app().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    }

    public static void idle() {
        // Runs every task already due; delayed posts wait until the clock is moved.
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (Fresco answers on its own threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries with a 20 ms sleep between them, about four seconds of real time.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits for the activity to start its next screen and returns that intent. */
    public static Intent nextScreen(Activity activity) throws InterruptedException {
        // peek leaves the intent in place, and get then removes it, so a later call sees only
        // newer starts.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
