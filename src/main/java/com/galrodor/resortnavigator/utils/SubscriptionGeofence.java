/*
 * Registers a LocationManager proximity alert around a campground location that is read once from
 * the database. The nested Receiver handles the alert by adding the signed-in user to, or removing
 * them from, the location's topic in the messages config. The topic given to the constructor and
 * the location id reach the receiver as extras of the broadcast PendingIntent. Every alert uses
 * request code 0 with FLAG_UPDATE_CURRENT, so a later registration replaces the extras of the
 * earlier PendingIntent.
 */
package com.galrodor.resortnavigator.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/** A proximity alert around a location; entering joins the topic, leaving drops it. */
public class SubscriptionGeofence {
    /**
     * The topic name written into every alert's intent.
     */
    private final String mTopic;

    public SubscriptionGeofence(String topic) {
        mTopic = topic;
    }

    public void buildSubscriptionGeofence(String locationId, Context ctx) {
        // An empty id is replaced by the value FirebaseUtils.updateLocationRef returns. The
        // variable is final so the callback can capture it.
        final String id = TextUtils.isEmpty(locationId) ? FirebaseUtils.updateLocationRef(ctx) : locationId;
        FirebaseUtils.getDatabaseRef(ctx).child("campground-locations").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                CampgroundLocation location = snapshot.getValue(CampgroundLocation.class);
                // Gives up silently when the location is missing, has no coordinates, or fine
                // location permission is not granted. Without that permission, addProximityAlert
                // would throw a SecurityException.
                if (location == null || TextUtils.isEmpty(location.getLatitude()) || TextUtils.isEmpty(location.getLongitude())
                        || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Intent intent = new Intent(ctx, Receiver.class).putExtra("topic", mTopic).putExtra("locationId", id);
                // FLAG_MUTABLE lets the system add the entering/leaving extra when it fires the
                // intent.
                PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).addProximityAlert(
                        Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude()),
                        500 /* m */, -1, pending);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                StyleUtils.debugText("buildSubscriptionGeofence", error);
            }
        });
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // With no signed-in user there is no user node to write, so the broadcast is ignored.
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid == null) return;
            // A missing extra counts as leaving.
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            // Entering writes true under users/<uid>; leaving writes null, which removes that
            // node.
            FirebaseUtils.getDatabaseRef(ctx).child("location-data").child(intent.getStringExtra("locationId"))
                    .child("messages-config").child("topics").child(intent.getStringExtra("topic"))
                    .child("users").child(uid).setValue(entering ? Boolean.TRUE : null);
        }
    }
}
