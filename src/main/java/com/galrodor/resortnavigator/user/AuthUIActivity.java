/*
 * A screen with no UI that syncs the signed-in user's authorization once and then closes. It
 * finishes right away when nobody, or only an anonymous user, is signed in. It removes the
 * "authorization" preference when the database node is not a list. On a read error it finishes and
 * leaves the preference unchanged.
 */
package com.galrodor.resortnavigator.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.List;

/**
 * For a signed-in (not anonymous) user: stores users/<uid>/authorization as Gson JSON in the
 * "authorization" preference, then finishes. No layout: sign-in screens are the service's.
 */
public class AuthUIActivity extends AppCompatActivity {

    public static void updateUser(Context context, DatabaseReference ref) {
        // Stores the device's current epoch milliseconds, so its accuracy depends on the device
        // clock.
        ref.child("lastLogin").setValue(System.currentTimeMillis());
    }

    public static void removeUserAuthorization(String uid, SharedPreferences prefs) {
        // The uid is used only for the debug output; the removal applies in memory at once and is
        // written to disk asynchronously.
        StyleUtils.debugText("removeUserAuthorization", uid);
        prefs.edit().remove("authorization").apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) {
            // Returning here keeps the database read below from starting.
            finish();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        FirebaseUtils.getDatabaseRef(this).child("users").child(user.getUid()).child("authorization")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Object groups = dataSnapshot.getValue();
                        // The database returns a JSON array as a List; a missing node gives null
                        // and a keyed object gives a Map, and in both cases the stored value is
                        // dropped.
                        if (!(groups instanceof List)) {
                            removeUserAuthorization(user.getUid(), prefs);
                        } else {
                            // For example, the list [admin, staff] is stored as the string
                            // ["admin","staff"].
                            prefs.edit().putString("authorization", new Gson().toJson(groups)).apply();
                        }
                        finish();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        StyleUtils.debugText("authorization", databaseError);
                        // Finishes without touching the preference, so any earlier authorization
                        // stays.
                        finish();
                    }
                });
    }
}
