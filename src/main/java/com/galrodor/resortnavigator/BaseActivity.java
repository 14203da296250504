/*
 * Base for the app's screens: onCreate settles on a CampgroundLocation and builds the StyleUtils,
 * and onPostCreate colors the toolbar and content and sets up the Up arrow. The location comes
 * from the "currentLocationParcel" extra first, then from the location JSON saved in preferences,
 * then from a bare location with the built-in ID. Subclasses set their content view during
 * onCreate, because onPostCreate looks those views up and skips any it cannot find.
 */
package com.galrodor.resortnavigator;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Common base of the header screens. It sets no content view: ResortNavigatorUtils.setupActvityWithHeader does.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Never null once onCreate has run, thanks to the three-step fallback below.
     */
    protected CampgroundLocation mLocation;
    protected StyleUtils su;
    /** This code has no drawer: when false the toolbar shows the Up arrow, which finishes. */
    protected boolean drawerMenuEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked first so that a second screen does not initialize Fresco again.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        mLocation = getIntent().getParcelableExtra("currentLocationParcel");
        if (mLocation == null) {
            mLocation = FirebaseUtils.getCampgroundLocation(this);
        }
        // Neither source had a location, so only the ID is set and every other field stays null or
        // false.
        if (mLocation == null) {
            mLocation = new CampgroundLocation();
            mLocation.setID(getString(R.string.app_db_location));
        }
        su = new StyleUtils(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content view exists by now.
        setActivityTheme();
        // Subclasses clear drawerMenuEnabled before calling super.onCreate, as MessagesActivity
        // does, so the flag is already set by the time this runs.
        if (!drawerMenuEnabled && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Applies su's colors to the toolbar and the content background. */
    protected void setActivityTheme() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(su.getColorPrimary());
        }
        // Screens without the scroll view fall back to the coordinator layout; if both are
        // missing, no background is set.
        View content = findViewById(R.id.nested_scroll_view);
        if (content == null) {
            content = findViewById(R.id.coordinator_layout);
        }
        if (content != null) {
            content.setBackgroundColor(su.getColorBackground());
        }
    }
}
