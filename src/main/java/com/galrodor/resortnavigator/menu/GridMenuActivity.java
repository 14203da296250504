/*
 * Shows a three-column grid menu for the current campground location. The items come from the
 * Firebase database and are filtered by the user's access. onCreate picks the database node from
 * intent extras or from the saved default. It then attaches listeners for the menu items, the
 * campground record and the user's message-topic groups, plus auth and preference listeners. Each
 * callback rebuilds the adapter through updateGridAdapter, which reads the shared gridMenuItems
 * and userGroups. onDestroy detaches the listeners, and the scroll position is carried from
 * onPause to onResume in a static Bundle.
 */
package com.galrodor.resortnavigator.menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridMenuActivity extends BaseActivity {
    /**
     * Request code for the permission request made from the Snackbar action, matched again in
     * onRequestPermissionsResult.
     */
    static final private int REQUEST_LOCATION = 1106;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so it outlives the instance: onPause stores the grid's scroll state here, and
     * onResume of this or a later instance restores it.
     */
    private static Bundle mActivityState;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private Boolean mFirstRun = true;
    private RecyclerView mRecyclerView;
    private DatabaseReference mLocationDatabase;
    /**
     * Child node under the location reference that the menu items are read from; setGridDBContext
     * may replace it before any listener attaches.
     */
    private String gridDbContext = "main-menu";
    /**
     * Set when the activity is opened with a gridMenuItem extra; it skips the header setup and the
     * favorite Snackbar.
     */
    private boolean isSubMenu = false;
    /**
     * Keys of message topics whose users node holds the current uid; an item whose auth list names
     * one of these keys is shown.
     */
    private final Set<String> userGroups = new HashSet<>();
    /**
     * Unfiltered items from the latest menu snapshot; updateGridAdapter skips null entries and
     * filters by access.
     */
    private final ArrayList<GridMenuItem> gridMenuItems = new ArrayList<>();
    private SharedPreferences mSharedPref = null;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    // Kept so that onDestroy, and getUserGroups for the previous call, can remove them.
    private FirebaseAuth.AuthStateListener authListener;
    private DatabaseReference mCampgroundRef;
    private ValueEventListener mCampgroundListener, mMenuListener, mUserGroupsListener;
    private static final String TAG = "GridMenuActivity";
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private boolean headerInitialized = false;
    private BaseActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        mSharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Must run after mSharedPref is set, because it reads and writes defaultGridView, and
        // before the header setup, which receives gridDbContext.
        setGridDBContext();
        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_grid, false, gridDbContext);
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        mLocationDatabase.keepSynced(true);

        // Only shows the rationale Snackbar, and only when permission is missing and a rationale
        // is due; the actual request happens when the user taps OK.
        if (getResources().getBoolean(R.bool.request_location)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                Snackbar.make(findViewById(R.id.coordinator_layout), R.string.fine_location_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(mContext,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION)).show();
            }
        }

        // A signed-in, non-anonymous user gets AuthUIActivity started on top; with no user or an
        // anonymous user, the grid stays in front.
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user != null && !user.isAnonymous()) {
            Intent intent = new Intent(mContext, AuthUIActivity.class);
            startActivity(intent);
        }

        ResortNavigatorUtils.followSplashScreenClick(this);

        mRecyclerView = findViewById(R.id.gridview);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));

        // Items passed in the intent are shown at once, before the database read returns; an empty
        // list leaves the grid without an adapter until then.
        if(getIntent().getExtras() != null && getIntent().hasExtra("menuItems")) {
            ArrayList<GridMenuItem> menuItems = getIntent().getParcelableArrayListExtra("menuItems");
            if(!menuItems.isEmpty()) {
                mRecyclerView.setAdapter(new GridMenuAdapter(menuItems, mLocation, mContext));
            }
        }

        // Both reads are asynchronous and each callback rebuilds the adapter, so their order of
        // completion does not matter.
        getGridMenuItems();
        getUserGroups();

        // Take care of the context dependent features
        listener = (prefs, key) -> {
            // Any other key rebuilds the grid. For example, the color keys written by the favorite
            // action cause a rebuild, but currentLocationJson alone does not.
            if(!key.equals("currentLocationJson")) {
                updateGridAdapter();
            }
        };

        mSharedPref.registerOnSharedPreferenceChangeListener(listener);

        // Each sign-in or sign-out reloads the groups, which clears the previous user's groups
        // before the grid is rebuilt.
        authListener = auth -> {
            getUserGroups();
        };
        mAuth.addAuthStateListener(authListener);

        // mLocation must already hold a location here, since its ID selects the campground node to
        // watch.
        mCampgroundRef = FirebaseUtils.getDatabaseRef(mContext).child("campground-locations").child(mLocation.getID());
        mCampgroundListener = mCampgroundRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each snapshot replaces mLocation; the ID is taken from the node key and set on
                // the object.
                mLocation = dataSnapshot.getValue(CampgroundLocation.class);
                if(mLocation != null) {
                    mLocation.setID(dataSnapshot.getKey());
                    // Order matters: parameters load first, then colors reload, then the theme
                    // (which also redraws the header), and finally the grid is rebuilt with the
                    // new location.
                    FirebaseUtils.loadSelectedCampgroundParams(mLocation, mContext);
                    su.reloadColors(mContext);
                    setActivityTheme();
                    updateGridAdapter();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });

    }

    /**
     * Change the color theme of the activity, after the mLocation is set
     */
    @Override
    protected void setActivityTheme() {
        super.setActivityTheme();
        // Runs after the base theme, so the header is drawn for the current mLocation.
        setHeader();
    }

    private void getGridMenuItems() {
        // The listener is kept so onDestroy can detach it from the same node, which holds only
        // while gridDbContext stays unchanged.
        mMenuListener = mLocationDatabase.child(gridDbContext).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so each snapshot fully replaces the list, and removed items
                // disappear from the grid.
                gridMenuItems.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    gridMenuItems.add(snapshot.getValue(GridMenuItem.class));
                }

                updateGridAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * userGroups is emptied here, before the async read. The callback below only adds to it, so a
     * group stays until this method runs again. The listener of the previous call is removed first,
     * so it can't add the groups of an earlier user.
     */
    private void getUserGroups() {
        // uid is null when nobody is signed in; then no topic listener is attached and the grid is
        // rebuilt with only the items that pass the shared access check.
        String uid = mAuth.getUid();
        userGroups.clear();
        if (mUserGroupsListener != null) {
            mLocationDatabase.child("messages-config").child("topics").removeEventListener(mUserGroupsListener);
        }
        if(uid != null) {
            mUserGroupsListener = mLocationDatabase.child("messages-config").child("topics").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // For example, a topic "staff" whose users node has a child named after the
                    // current uid adds "staff" to userGroups.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        DataSnapshot snapshotUsers = snapshot.child("users");
                        if (snapshotUsers.hasChild(uid)) {
                            userGroups.add(snapshot.getKey());
                        }
                    }

                    updateGridAdapter();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            updateGridAdapter();
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one, passing the current
     * mLocation as well.
     */
    private void updateGridAdapter() {
        List<GridMenuItem> gridMenuItemList = new ArrayList<>();
        for(GridMenuItem gridMenuItem: gridMenuItems) {
            if(gridMenuItem != null && isAuthorized(gridMenuItem.getAuth())) {
                gridMenuItemList.add(gridMenuItem);
            }
        }

        mRecyclerView.setAdapter(new GridMenuAdapter(gridMenuItemList, mLocation, mContext));
    }

    /**
     * Asks ResortNavigatorUtils first, then falls back to group membership. For example, auth
     * ["staff"] with userGroups {"staff"} returns true.
     */
    private boolean isAuthorized(List<String> authList) {
        if(ResortNavigatorUtils.isAuthorized(authList, mContext)) {
            return true;
        } else {
            for (int i = 0; i < authList.size(); i++) {
                if (userGroups.contains(authList.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setGridDBContext() {

        Bundle extras = getIntent().getExtras();
        // An explicit extra wins. Only main-menu and staff-menu are stored as the default, so a
        // later launch without the extra reopens that one.
        if(extras != null && getIntent().hasExtra("gridDbContext")) {
            gridDbContext = getIntent().getStringExtra("gridDbContext");
            if(gridDbContext.equals("main-menu") || gridDbContext.equals("staff-menu")) {
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("defaultGridView", gridDbContext);
                editor.apply();
            }
        } else {
            gridDbContext = mSharedPref.getString("defaultGridView", gridDbContext);
        }

        // drawerMenuEnabled defaults to true when extras exist without that key. A gridMenuItem
        // extra then disables the drawer and overrides the context with the item's own.
        if(extras != null) {
            drawerMenuEnabled = extras.getBoolean("drawerMenuEnabled", true);
            if (getIntent().hasExtra("gridMenuItem")) {
                drawerMenuEnabled = false;
                GridMenuItem menuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                gridDbContext = menuItem.getDbContext();
                setTitle(menuItem.getName());
                isSubMenu = true;
            }
        }
    }

    private void setHeaderTitle(HeaderInfo headerInfo) {
        // The location name becomes the title. It is removed when there is no header info and the
        // location's display-name flag is false, or when the header info asks to hide it.
        if(mContext.getSupportActionBar() != null) {
            mContext.getSupportActionBar().setTitle(mLocation.getName());
            if ((headerInfo == null && !mLocation.getDisplayName()) ||
                    (headerInfo != null && headerInfo.isHideTitle())) {
                ResortNavigatorUtils.removeTitleFromToolbar(mContext);
            }
        }
    }


    private void setHeader() {
        if(!isSubMenu) {
            HeaderInfo headerInfo = null;
            // Cached header JSON is used only when its community key equals the current location
            // ID, so a header saved for another location is ignored.
            String headerJson = mSharedPref.getString("currentLocationHeaderInfo", null);
            if (headerJson != null) {
                HeaderInfo cachedHeaderInfo = new Gson().fromJson(headerJson, HeaderInfo.class);
                if(mLocation.getID() != null && cachedHeaderInfo != null &&
                        mLocation.getID().equals(cachedHeaderInfo.getCommunityKey())) {
                    headerInfo = cachedHeaderInfo;
                }
            }

            if (headerInfo != null) {
                ResortNavigatorUtils.setHeaderWithHeaderInfo(mContext, headerInfo);
            } else if (mLocation.getLocalDrawable() != null && mContext.findViewById(R.id.header_slider).getVisibility() == View.GONE
                    && mContext.findViewById(R.id.youtube_player).getVisibility() == View.GONE) {
                ResortNavigatorUtils.setLocalOrRemoteDrawable(mContext.findViewById(R.id.expandedImage), this,
                        mLocation.getLocalDrawable(), mLocation.getDrawable());
            }

            // Looked up and styled once; later header updates reuse it.
            if (mCollapsingToolbarLayout == null) {
                mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
                su.setCollapsableToolbarAndBackground(mCollapsingToolbarLayout);
            }

            setHeaderTitle(headerInfo);
        }

        // Runs for submenus too; displayFavoriteSnackbar checks isSubMenu itself.
        checkIsFavorite();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused so preference writes do not rebuild a hidden grid; onResume
        // registers it again.
        mSharedPref.unregisterOnSharedPreferenceChangeListener(listener);
        // A fresh Bundle on each pause, so only the latest scroll state is kept.
        mActivityState = new Bundle();
        if(mRecyclerView.getLayoutManager() != null) {
            Parcelable mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mActivityState.putParcelable(KEY_RECYCLER_STATE, mListState);
        }
    }

    @Override
    protected void onDestroy() {
        // The auth and database listeners would otherwise keep this destroyed grid and rebuild it.
        mAuth.removeAuthStateListener(authListener);
        mCampgroundRef.removeEventListener(mCampgroundListener);
        // Detaches from the node chosen by gridDbContext, the same node getGridMenuItems attached
        // to.
        mLocationDatabase.child(gridDbContext).removeEventListener(mMenuListener);
        if (mUserGroupsListener != null) {
            mLocationDatabase.child("messages-config").child("topics").removeEventListener(mUserGroupsListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSharedPref.registerOnSharedPreferenceChangeListener(listener);
        // Rebuilding on resume shows preference changes made while the listener was unregistered.
        updateGridAdapter();
        mAuth = FirebaseAuth.getInstance();
        // mFirstRun is true only on the first resume of this instance.
        ResortNavigatorUtils.displayAd(findViewById(R.id.nested_scroll_view), gridDbContext, mLocationDatabase, this, mFirstRun);
        mFirstRun = false;
        // Restored after the new adapter is set, so the scroll position applies to the rebuilt
        // grid.
        if(mActivityState != null && !mActivityState.isEmpty() && mRecyclerView.getLayoutManager() != null) {
            Parcelable mListState = mActivityState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(mListState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        /*
         * Check if the only required permission has been granted
         */
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty result arrays, which this check ignores.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0) {
            DatabaseReference userRef = FirebaseUtils.getUserRef(mContext);
            boolean grantedPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (grantedPermission) {
                // Finish initializing notification services if location permission granted
                new SubscriptionGeofence("currentGuest").buildSubscriptionGeofence("", mContext);
                if (userRef != null) {
                    userRef.child("notificationPermissions").setValue(true);
                }
            } else {
                // false is stored only when the user denied and no rationale is due any more (the
                // "Don't ask again" case); an ordinary denial stores nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(mContext, getString(R.string.fine_location_denied,
                            getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                    if (userRef != null) {
                        userRef.child("notificationPermissions").setValue(false);
                    }
                }
            }
        }
    }

    private void checkIsFavorite() {

        // The string resource is parsed as a boolean, so any text other than "true", ignoring
        // case, counts as false.
        boolean selectorEnabled = Boolean.parseBoolean(getString(R.string.campground_selector_enable));
        // The favorite prompt is offered only for a location that is not yet a favorite, and only
        // when the campground selector is enabled.
        if(!mLocation.getFavorite() && selectorEnabled) {
            displayFavoriteSnackbar();
        }
    }

    private void displayFavoriteSnackbar() {
        if (getResources().getBoolean(R.bool.allow_location_favorite) && !isSubMenu) {

            final SharedPreferences sharedPref = mContext.getSharedPreferences("resort_navigator",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (!mLocation.getFavorite()) {
                // Shown for 10000 ms; the action tap does the work.
                Snackbar.make(findViewById(R.id.coordinator_layout), R.string.location_favorite,
                        10000).setActionTextColor(su.getColorAccent()).setAction(R.string.add_favorite, view -> {
                        // Tapping does nothing when there is no signed-in user.
                        if (mAuth.getCurrentUser() != null) {
                            // Mark this location as a favorite
                            FirebaseUtils.setCommunityFavorite(mContext, mLocation.getID(),
                                    true, mLocation);
                            mLocation.setFavorite(true);
                            // The location and its colors are cached as preferences; each changed
                            // key other than currentLocationJson makes the registered listener
                            // rebuild the grid.
                            editor.putString("currentLocationJson", new Gson().toJson(mLocation));
                            editor.putString("campgroundTimeZone", mLocation.getTimeZone());
                            editor.putString("currentLocationID", mLocation.getID());
                            // Color.parseColor needs a color string such as #RRGGBB and throws
                            // IllegalArgumentException on text it cannot parse.
                            editor.putInt("colorAccent", Color.parseColor(mLocation.getColorAccent()));
                            editor.putInt("colorBackground", Color.parseColor(mLocation.getColorBackground()));
                            editor.putInt("colorPrimary", Color.parseColor(mLocation.getColorPrimary()));
                            // Optional colors are written only when non-empty; otherwise any
                            // earlier stored value stays.
                            if (!TextUtils.isEmpty(mLocation.getColorHighlightedText())) {
                                editor.putInt("colorHighlightedText",
                                        Color.parseColor(mLocation.getColorHighlightedText()));
                            }
                            if (!TextUtils.isEmpty(mLocation.getColorIcon())) {
                                editor.putInt("colorIcon", Color.parseColor(mLocation.getColorIcon()));
                            }
                            editor.putString("iconSet", mLocation.getIconSet());
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background.
                            editor.apply();
                        }
                    }).show();
            }
        }
    }
}
