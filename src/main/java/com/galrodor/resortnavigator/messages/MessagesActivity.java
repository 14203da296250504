/*
 * Lists the current location's messages whose detailId matches the intent's "detailId", under the
 * "detailTitle" title. A database listener added in onCreate renders each message as a bold title
 * above its body through su, and shows a single no-messages line when nothing matches. The query
 * and listener are kept in fields so that onDestroy can remove that same listener.
 */
package com.galrodor.resortnavigator.messages;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Lists the location's messages whose detailId is the "detailId" extra, titled with "detailTitle".
 */
public class MessagesActivity extends BaseActivity {
    private LinearLayout mMessagesList;
    private Query mQuery;
    private ValueEventListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, since BaseActivity reads it in onPostCreate to show the Up
        // arrow that finishes the screen.
        drawerMenuEnabled = false;
        super.onCreate(savedInstanceState);
        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_messages, true, "messages");
        String title = getIntent().getStringExtra("detailTitle");
        setTitle(title);
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsing_toolbar);
        if (toolbarLayout != null) {
            toolbarLayout.setTitle(title);
        }
        mMessagesList = findViewById(R.id.messages_list);
        // The path is location-data/<current location ID>/messages, with the ID taken from
        // FirebaseUtils.updateLocationRef.
        mQuery = FirebaseUtils.getDatabaseLocationRef(this).child("messages")
                .orderByChild("detailId").equalTo(getIntent().getStringExtra("detailId"));
        // Fires again on every change, so the list is rebuilt from empty each time.
        mListener = mQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mMessagesList.removeAllViews();
                for (DataSnapshot message : dataSnapshot.getChildren()) {
                    // A missing field becomes "" through text: a message with no title renders as
                    // "<b></b><br>" followed by its body.
                    addMessage("<b>" + text(message, "title") + "</b><br>" + text(message, "message"));
                }
                // A count of zero after the loop means no message matched.
                if (mMessagesList.getChildCount() == 0) {
                    addMessage(getString(R.string.no_messages));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On error the list keeps whatever it last showed; the error is only logged.
                StyleUtils.debugText("messages", databaseError);
            }
        });
    }

    private void addMessage(String html) {
        TextView view = new TextView(this);
        // Converts 8 dp to pixels: at density 2.0 this gives 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        su.htmlToTextView(view, html);
        mMessagesList.addView(view);
    }

    /**
     * Uses toString so that numeric or boolean values display too.
     */
    private static String text(DataSnapshot message, String key) {
        Object value = message.child(key).getValue();
        return value == null ? "" : value.toString();
    }

    @Override
    protected void onDestroy() {
        // Stops updates once the screen is gone; mQuery is always set because onCreate assigns it
        // unconditionally.
        mQuery.removeEventListener(mListener);
        super.onDestroy();
    }
}
