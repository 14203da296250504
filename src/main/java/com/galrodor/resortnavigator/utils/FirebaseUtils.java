/*
 * Static helpers for the Firebase database, auth and analytics that share the "resort_navigator"
 * preferences file with the screens. updateLocationRef chooses the current location ID, which
 * anchors the location-data path, the per-user path and the location_id analytics parameter.
 * loadSelectedCampgroundParams has to run when a location is chosen: it stores the ID, JSON,
 * colors and icon set that getCampgroundLocation, BaseActivity and GridMenuAdapter read later.
 * Topic subscription reads a location's topic config once and marks membership on both the topic
 * side and the user side.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

public class FirebaseUtils {
    /**
     * The same file name that GridMenuAdapter and AuthUIActivity open directly.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    }

    public static DatabaseReference getDatabaseRef(Context ctx) {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The current location ID: the built-in one unless the campground selector is enabled. */
    public static String updateLocationRef(Context ctx) {
        String id = ctx.getString(R.string.app_db_location);
        // parseBoolean treats only "true", in any letter case, as enabled; any other value means
        // the built-in ID is always used, and otherwise the saved ID is used, falling back to the
        // built-in one.
        return Boolean.parseBoolean(ctx.getString(R.string.campground_selector_enable))
                ? prefs(ctx).getString("currentLocationID", id) : id;
    }

    public static DatabaseReference getDatabaseLocationRef(Context ctx) {
        // Path location-data/<current location ID>.
        return getDatabaseRef(ctx).child("location-data").child(updateLocationRef(ctx));
    }

    public static DatabaseReference getUserRef(Context ctx) {
        // Returns null when nobody is signed in, so callers have to check for it.
        return userLocationRef(ctx, updateLocationRef(ctx));
    }

    /** users/<uid>/campground-locations/<locationId>, or null when nobody is signed in. */
    private static DatabaseReference userLocationRef(Context ctx, String locationId) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : getDatabaseRef(ctx).child("users").child(user.getUid())
                .child("campground-locations").child(locationId);
    }

    public static CampgroundLocation getCampgroundLocation(Context ctx) {
        String json = prefs(ctx).getString("currentLocationJson", null);
        // null when no location has been saved yet.
        return json == null ? null : new Gson().fromJson(json, CampgroundLocation.class);
    }

    public static void loadSelectedCampgroundParams(CampgroundLocation location, Context ctx) {
        Gson gson = new Gson();
        String id = location.getID();
        CampgroundLocation saved = getCampgroundLocation(ctx);
        // Keeps the saved favorite flag only when the same location is saved again; switching to
        // another location does not carry it over.
        if (saved != null && saved.getFavorite() && id != null && id.equals(saved.getID())) {
            location.setFavorite(true);
        }
        SharedPreferences.Editor e = prefs(ctx).edit()
                .putString("currentLocationID", id)
                .putString("currentLocationJson", gson.toJson(location))
                .putString("campgroundTimeZone", location.getTimeZone())
                .putInt("colorAccent", Color.parseColor(location.getColorAccent()))
                .putInt("colorBackground", Color.parseColor(location.getColorBackground()))
                .putInt("colorPrimary", Color.parseColor(location.getColorPrimary()));
        if (!TextUtils.isEmpty(location.getColorHighlightedText()))
            e.putInt("colorHighlightedText", Color.parseColor(location.getColorHighlightedText()));
        if (!TextUtils.isEmpty(location.getColorIcon()))
            e.putInt("colorIcon", Color.parseColor(location.getColorIcon()));
        // A drawable named "<set>_camper" is taken as proof that the set exists: a null set probes
        // "null_camper", finds nothing, and falls back to the default set.
        boolean hasIconSet = ctx.getResources().getIdentifier(location.getIconSet() + "_camper", "drawable", ctx.getPackageName()) != 0;
        e.putString("iconSet", hasIconSet ? location.getIconSet() : ctx.getString(R.string.default_icon_set));
        HeaderInfo headerInfo = location.getHeaderInfo();
        if (headerInfo != null) {
            // Changes the caller's HeaderInfo object; the location JSON above was built before
            // this line, so only currentLocationHeaderInfo is sure to carry the key.
            headerInfo.setCommunityKey(id);
            e.putString("currentLocationHeaderInfo", gson.toJson(headerInfo));
        } else {
            // Clears the previous location's header so that it is not reused.
            e.remove("currentLocationHeaderInfo");
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        e.apply();
    }

    public static void setCommunityFavorite(Context ctx, String id, boolean favorite, CampgroundLocation location) {
        DatabaseReference ref = userLocationRef(ctx, id);
        // When signed out, nothing is written and only the analytics event is logged.
        if (ref != null) ref.child("favorite").setValue(favorite);
        logViewItemEvent(favorite ? "favorite_add" : "favorite_remove", location.getName(), ctx, id);
    }

    public static void updateDetailFavorites(DatabaseReference userFavoriteRef, DatabaseReference favoriteRef,
                                             Business business, Context ctx, boolean isFavorite) {
        favoriteRef.setValue(isFavorite);
        // Writing null deletes the user's entry, so the user side keeps only true marks while
        // favoriteRef stores an explicit false.
        userFavoriteRef.setValue(isFavorite ? Boolean.TRUE : null);
        logViewItemEvent(isFavorite ? "favorite_add" : "favorite_remove", business.getTitle(), ctx);
    }

    public static void logViewItemEvent(String event, String item, Context ctx) {
        logViewItemEvent(event, item, ctx, updateLocationRef(ctx));
    }

    public static void logViewItemEvent(String event, String item, Context ctx, String locationId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        // A null locationId leaves the parameter out, which is how logViewItemEventNoLocation
        // works.
        if (locationId != null) bundle.putString("location_id", locationId);
        FirebaseAnalytics.getInstance(ctx).logEvent(event, bundle);
    }

    public static void logViewItemEventNoLocation(String event, String item, Context ctx) {
        logViewItemEvent(event, item, ctx, null);
    }

    /** Joins every topic marked autoSubscribe: membership under the topic and a mark under the user's location. */
    public static void subscribeToTopics(DatabaseReference userLocationRef, DatabaseReference locationDataRef,
                                         String locationId, Context ctx) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Without a signed-in user, nothing is read or written.
        if (uid == null) return;
        DatabaseReference topics = locationDataRef.child("messages-config").child("topics");
        topics.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot topic : snapshot.getChildren()) {
                    // Boolean.TRUE.equals skips topics where the flag is missing or not a boolean.
                    if (Boolean.TRUE.equals(topic.child("autoSubscribe").getValue())) {
                        topics.child(topic.getKey()).child("users").child(uid).setValue(true);
                        // Marks are only ever added here; topics that are no longer autoSubscribe
                        // keep their old marks.
                        userLocationRef.child("topics").child(topic.getKey()).setValue(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                StyleUtils.debugText("subscribeToTopics " + locationId, error);
            }
        });
    }

    public static void checkSubscriptionUpdates(Activity activity, String locationId) {
        // An empty ID or a signed-out user makes this a no-op.
        if (TextUtils.isEmpty(locationId)) return;
        DatabaseReference userRef = userLocationRef(activity, locationId);
        if (userRef != null) subscribeToTopics(userRef, getDatabaseRef(activity).child("location-data").child(locationId), locationId, activity);
    }
}
