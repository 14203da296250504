/*
 * Shows a randomly weighted splash image at launch while the user is signed in, location
 * permission is requested and the starting location is loaded, then opens the next screen once all
 * of that work has ended. Each asynchronous step takes a slot in the shared asyncsPending counter
 * before it starts and releases it through decrementAndTestAsyncs when it ends, and whichever
 * release brings the count to zero starts mIntent and finishes this activity. onCreate picks
 * cacheQuery and starts the splash lookup, and onResume then runs the login and location logic,
 * which also chooses the screen mIntent opens and fills in its extras. Splash taps, the close
 * button and the permission dialogs also take or release slots, so they can shorten or lengthen
 * the wait.
 */
package com.galrodor.resortnavigator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.LocationAd;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Counts steps still pending. Each step adds one when it starts, and decrementAndTestAsyncs
     * subtracts one when it ends. The next screen opens when the count reaches zero.
     */
    private int asyncsPending = 0;
    /**
     * Set just before the app details settings screen opens from the background location
     * disclosure; onResume clears it and releases the slot that dialog took.
     */
    private boolean leftForLocationSettings = false;
    /**
     * Assigned the fixed database location only when the campground selector is disabled;
     * otherwise it keeps its initial value, which setLocationServicesEnabled and
     * checkSubscriptionUpdates then receive.
     */
    private String locationId = "";
    private SharedPreferences sharedPref;
    /**
     * Shared editor for sharedPref: theme values, the cleared saved location and the
     * declined-prompt flag all go through it and take effect on apply().
     */
    private SharedPreferences.Editor editor;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1106;
    /**
     * Splash display time in milliseconds, taken from displaySeconds in the database or from the
     * string resource and multiplied by 1000. Zero or less means no splash is shown, and
     * setDrawableFromCache can also set it to zero.
     */
    private int splashTime = 0;
    /**
     * Read from closeEnabled in the splash data. The close button appears only when this is true
     * and splashTime is above zero.
     */
    private boolean closeEnabled = false;
    /**
     * Chosen in onCreate by location mode and read once after the splash delay. The splash's slot
     * is released when that read succeeds or fails.
     */
    private Query cacheQuery;
    /**
     * Intent for the screen that opens when the pending count reaches zero. runUserLoginLogic and
     * openSpecificLocation replace it, and splash taps add extras to whichever instance is current
     * when they happen.
     */
    private Intent mIntent;
    private DatabaseReference dbRef;
    private Activity mContext;
    /**
     * Limits the open_location analytics events to one per activity instance, because onResume and
     * openSpecificLocation can load a location more than once.
     */
    boolean notLogged = true;
    /**
     * Location restored from the saved JSON, or an empty CampgroundLocation when none is saved.
     * Its ID drives the favourite-location query and openSpecificLocation.
     */
    private CampgroundLocation tempLocation;
    /**
     * Taken from the saved location's favorite flag, and false when nothing is saved. It decides
     * both cacheQuery and the screen runUserLoginLogic opens.
     */
    private Boolean isFavoriteLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the layout holds a SimpleDraweeView and later
        // calls use Fresco's image pipeline.
        Fresco.initialize(this);

        setContentView(R.layout.activity_splash);
        mContext = this;

        dbRef = FirebaseUtils.getDatabaseRef(this);
        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

        // The saved location in JSON form; null means none is saved.
        String currentLocationJson = sharedPref.getString("currentLocationJson", null);
        tempLocation = new CampgroundLocation();
        if (currentLocationJson == null) {
            isFavoriteLocation = false;
        }  else {
            tempLocation = new Gson().fromJson(currentLocationJson, CampgroundLocation.class);
            isFavoriteLocation = tempLocation.getFavorite();
        }

        editor = sharedPref.edit();
        // In fixed-location mode the splash waits on that location's grid menu items. In selector
        // mode it waits on the location set, or on the favourite location's grid menu when one is
        // saved.
        if (!Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
            String locationID = getString(R.string.app_db_location);
            // Keeps the fixed location's record synced locally, so later reads of it can be
            // answered from local data.
            dbRef.child("campground-locations").child(locationID).keepSynced(true);
            cacheQuery = dbRef.child("location-data").child(locationID).child("main-menu").orderByChild("grid").equalTo(true);
        }
        else {
            if (!isFavoriteLocation) {
                cacheQuery = dbRef.child(getString(R.string.location_set));
            }
            else {
                cacheQuery = dbRef.child("location-data").child(tempLocation.getID()).child("main-menu").orderByChild("grid").equalTo(true);
            }
        }

        // Started here so that its slot is taken before onResume runs runUserLoginLogic. Without
        // it, a step there that takes and releases a slot at once could find the count at zero and
        // leave before the splash has loaded.
        getAMCSplashScreen();
    }

    /**
     * Checks each ad that has not ended against Fresco's caches, fetches any missing image to disk
     * for later launches, and shows the chosen ad only if its image is already on disk. Each disk
     * check takes a slot and every outcome releases it, except when the chosen image is found. In
     * that case the slot passes to completeSplashScreen, which releases it after the delay, on a
     * valid tap or from the close button.
     */
    public void setDrawableFromCache(LocationAd chosenSplashScreen, ArrayList<LocationAd> cacheList, final SimpleDraweeView imageView) {
        for (LocationAd loopAd : cacheList) {
            final Uri uri = Uri.parse(loopAd.getDrawable());
            final ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // The first ad already in the bitmap memory cache ends the whole loop, so the ads
            // after it are neither checked nor fetched.
            if (imagePipeline.isInBitmapMemoryCache(uri)) {
                return;
            }
            else {
                asyncsPending++;
                // The disk check finishes asynchronously, and its result is delivered on the UI
                // thread through UiThreadImmediateExecutorService.
                imagePipeline.isInDiskCache(uri).subscribe(new BaseDataSubscriber<Boolean>(){
                    @Override
                    protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                        // An unfinished, intermediate result releases the slot and is otherwise
                        // ignored.
                        if (!dataSource.isFinished()) {
                            decrementAndTestAsyncs();
                            return;
                        }

                        boolean isInDiskCache = false;
                        // A null result counts as not on disk.
                        if (dataSource.getResult() != null) {
                            isInDiskCache = dataSource.getResult();
                        }

                        if (!isInDiskCache) {
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .build();
                            // Downloads the encoded image into the disk cache without decoding it,
                            // so a later launch finds it there.
                            imagePipeline.fetchEncodedImage(imageRequest, mContext);

                            // When the missing image is the chosen one, nothing is shown on this
                            // launch: splashTime is set to zero and the slot is simply released.
                            if (loopAd.getDrawable().equals(chosenSplashScreen.getDrawable())) {
                                splashTime = 0;
                            }

                            decrementAndTestAsyncs();
                        }
                        else {
                            // Ads are compared by drawable string, so two ads that share one image
                            // both count as the chosen one.
                            if (loopAd.getDrawable().equals(chosenSplashScreen.getDrawable())) {
                                imageView.setImageURI(uri);
                                // The slot taken above is not released here. completeSplashScreen
                                // holds it until the timed query, a valid tap or the close button.
                                completeSplashScreen(imageView, loopAd);
                            }
                            else {
                                decrementAndTestAsyncs();
                            }
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<Boolean> dataSource) {
                        StyleUtils.debugText("onFailureImpl");
                        // A failed disk check still releases its slot, so the count can reach
                        // zero.
                        decrementAndTestAsyncs();
                    }

                }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    }
    /**
     * Reads this app's splash-screen-data once, filters the ads, picks one and starts showing it.
     * Its own slot is released at the end of either callback, after any slots the display path
     * takes, so the count can't reach zero in between.
     */
    private void getAMCSplashScreen() {
        // AMC Splash Screen
        asyncsPending++;
        String appName = getApplicationContext().getPackageName().toLowerCase(Locale.ROOT);
        // Derives the app-data key from the package name, e.g. "com.galrodor.foo.bar" becomes
        // "foo.bar" and then "foobar".
        appName = appName.replace("com.galrodor.","");
        appName = appName.replace(".", "");
        Query query = FirebaseUtils.getDatabaseRef(this).child("app-data").child(appName).child("splash-screen-data");
        // Keeps this node synced, so later launches can answer the read from local data.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            // Cleared when the ads come from resources, which are loaded directly instead of
            // through the cache checks.
            boolean useCache = true;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing closeEnabled child keeps the close button hidden.
                closeEnabled = dataSnapshot.hasChild("closeEnabled") && (Boolean) dataSnapshot.child("closeEnabled").getValue();

                // Converts seconds to milliseconds; for example, displaySeconds 4 gives 4000. The
                // resource value is used only when the child is absent.
                splashTime = (dataSnapshot.hasChild("displaySeconds") ? dataSnapshot.child("displaySeconds").getValue(Integer.class) : Integer.parseInt(getString(R.string.splash_string_display_time_in_seconds)) )* 1000;
                ArrayList<LocationAd> splashScreenAdList = new ArrayList<>();
                ArrayList<LocationAd> cacheList = new ArrayList<>();
                if (splashTime > 0) {
                    // Start and end dates are compared as millisecond timestamps against the
                    // current time.
                    double currentDate = System.currentTimeMillis();
                    if (dataSnapshot.hasChild("splashScreens")) {
                        for (DataSnapshot ads : dataSnapshot.child("splashScreens").getChildren()) {
                            LocationAd locAd = ads.getValue(LocationAd.class);
                            // An ad is shown only if it has not ended (no end date, 0, or an end
                            // after now), has started (no start date, or one before now) and has a
                            // positive percentage. For example, an ad that starts tomorrow with no
                            // end and 20 percent is left out here but is still prefetched below.
                            if (((locAd.getEndDate() == null || locAd.getEndDate() == 0) || locAd.getEndDate() > currentDate)
                                    && ((locAd.getStartDate() == null || locAd.getStartDate() < currentDate))
                                    && locAd.getPercentage() > 0) {
                                splashScreenAdList.add(locAd);
                            }

                            // The cache list keeps every ad that has not ended, including future
                            // and zero-percentage ones, so their images are on disk before they go
                            // live.
                            if (locAd.getEndDate() == null || locAd.getEndDate() == 0 || locAd.getEndDate() > currentDate) {
                                cacheList.add(locAd);
                            }
                        }
                    }
                    else {
                        // Without database ads, the resource arrays supply the list. Their
                        // drawable values are resource names, not URIs.
                        splashScreenAdList = getStaticSplashScreens();
                        useCache = false;
                    }

                    LocationAd splashScreenImage = selectSplashScreen(splashScreenAdList);
                    if (splashScreenImage == null) {
                        // With nothing to choose from, no image is shown and the timed query never
                        // starts, so only the other steps hold the count.
                        FirebaseUtils.logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);
                    }
                    else {
                        SimpleDraweeView draweeView = mContext.findViewById(R.id.splash_screen_drawee);
                        if (useCache) {
                            setDrawableFromCache(splashScreenImage, cacheList, draweeView);
                        } else {
                            // Turns the drawable name into a resource ID and builds Fresco's
                            // resource URI from it.
                            final Uri uri = ImageRequestBuilder.newBuilderWithResourceId(getResources().getIdentifier(splashScreenImage.getDrawable(), "drawable", mContext.getPackageName())).build().getSourceUri();
                            draweeView.setImageURI(uri);
                            // Takes the slot that completeSplashScreen releases later, matching
                            // the disk-cache path, where the check's slot is handed over.
                            asyncsPending++;
                            completeSplashScreen(draweeView, splashScreenImage);
                        }
                    }
                }
                else {
                    FirebaseUtils.logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);
                }
                // Released last, after any slots the display path took, so the count can't hit
                // zero during setup.
                decrementAndTestAsyncs();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                StyleUtils.debugText("error - new", databaseError);
                // A cancelled read shows no splash but still releases its slot.
                FirebaseUtils.logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);

                decrementAndTestAsyncs();
            }
        });
    }

    /**
     * Builds ads from three parallel resource arrays, indexed by the image array. The percentage
     * and URL arrays need at least as many entries as the image array, and each percentage must
     * parse as an int. The image name is passed as both of the first two constructor arguments.
     */
    private ArrayList<LocationAd> getStaticSplashScreens() {
        ArrayList<LocationAd> staticSplashScreenAdList = new ArrayList<>();
        String [] freqList = getResources().getStringArray(R.array.splash_screen_percentages);
        String [] imgList = getResources().getStringArray(R.array.splash_screen_image);
        String [] urlList = getResources().getStringArray(R.array.splash_screen_urls);

        for(int c = 0; c < imgList.length; c++) {
            LocationAd ad = new LocationAd(imgList[c], imgList[c], urlList[c], Integer.parseInt(freqList[c]));
            staticSplashScreenAdList.add(ad);
        }

        return staticSplashScreenAdList;
    }

    /**
     * Picks one ad at random, weighted by percentage. It draws a number in [0, total) and walks a
     * running sum until the number falls below it. For example, weights 50, 30 and 20 give a total
     * of 100; a draw of 65 passes 50 and stops at 80, which picks the second ad. Returns null for
     * an empty list or a total of zero.
     */
    private LocationAd selectSplashScreen(ArrayList<LocationAd> splashScreenData) {
        int totalFreq = 0;
        for (LocationAd ad : splashScreenData) {
            totalFreq += (ad.getPercentage());
        }

        // Also guards nextInt, which throws for a bound of zero.
        if (totalFreq == 0) {
            return null;
        }

        int nextNum = new Random().nextInt(totalFreq);
        int incrementingFreq = 0;
        // A fallback only: the final running sum equals the total, which is above the draw, so the
        // loop always picks an ad first.
        LocationAd chosenSplashScreen = splashScreenData.get(0);
        for(LocationAd loc : splashScreenData) {
            incrementingFreq += loc.getPercentage();
            if (nextNum < incrementingFreq) {
                chosenSplashScreen = loc;
                break;
            }
        }

        return chosenSplashScreen;
    }

    /**
     * Styles and wires up the shown splash image on the UI thread. It then holds the slot it was
     * given until one of three releases: the timed query, a valid tap or the close button.
     */
    private void completeSplashScreen(SimpleDraweeView draweeView, LocationAd splashScreenImage) {
        runOnUiThread(() -> {
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_XY;
            // Scale type codes: 2 means FIT_CENTER, 3 means CENTER_CROP, and any other value means
            // FIT_XY.
            if (splashScreenImage.getScaleType() == 2)
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            else if (splashScreenImage.getScaleType() == 3)
                scaleType = ScalingUtils.ScaleType.CENTER_CROP;

            draweeView.getHierarchy()
                    .setActualImageScaleType(scaleType);
            // Uses the ad's background colour, or black when it is empty. Color.parseColor throws
            // on a string it can't parse.
            draweeView.setBackgroundColor(Color.parseColor(!TextUtils.isEmpty(splashScreenImage.getColorBackground()) ? splashScreenImage.getColorBackground() : "#000000"));

            FirebaseUtils.logViewItemEventNoLocation("splash_screen", splashScreenImage.getTitle(), mContext);

            // Add Link
            draweeView.setOnClickListener(view -> {
                // A URL takes precedence over an action. An ad with neither only logs an attempt
                // and stays tappable.
                if (!TextUtils.isEmpty(splashScreenImage.getUrl())) {
                    try {
                        // Building a URL only checks its form. A malformed link is logged, and the
                        // listener stays so the user can tap again.
                        new URL(splashScreenImage.getUrl());
                        FirebaseUtils.logViewItemEventNoLocation("splash_screen_click", splashScreenImage.getTitle(), mContext);
                        mIntent.putExtra("openURL", splashScreenImage.getUrl());
                        // A valid link releases a slot so the next screen can open with "openURL"
                        // sooner. Only the first tap does so.
                        draweeView.setOnClickListener(null);
                        decrementAndTestAsyncs();
                    } catch (MalformedURLException e) {
                        FirebaseUtils.logViewItemEventNoLocation("splash_screen_attempt", splashScreenImage.getTitle(), mContext);
                        System.out.println("No valid URL for " + splashScreenImage.getTitle());
                    }
                }
                else if (!TextUtils.isEmpty(splashScreenImage.getAction())) {
                    FirebaseUtils.logViewItemEventNoLocation("splash_screen_click", splashScreenImage.getTitle(), mContext);

                    // With a community key, the action extras wait for that location to load.
                    // openSpecificLocation takes its slot before the release below, so the count
                    // stays above zero until the location arrives.
                    if (!TextUtils.isEmpty(splashScreenImage.getActionCommunityKey())) {
                        openSpecificLocation(splashScreenImage.getActionCommunityKey(), splashScreenImage);
                    }
                    else {
                        // Without a key, the extras go straight onto the current intent.
                        addSplashScreenActionExtras(splashScreenImage);
                    }

                    // Cleared so that repeated taps can't release more slots.
                    draweeView.setOnClickListener(null);
                    decrementAndTestAsyncs();
                }
                else {
                    FirebaseUtils.logViewItemEventNoLocation("splash_screen_attempt", splashScreenImage.getTitle(), mContext);
                }
            });

            // The button appears only when closing is allowed and a display time remains.
            if (closeEnabled && splashTime > 0) {
                ImageButton closeButton = mContext.findViewById(R.id.splash_screen_close_button);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(view -> {
                    // Both listeners are removed, so neither a later tap nor another press of the
                    // button releases a slot again.
                    draweeView.setOnClickListener(null);
                    view.setOnClickListener(null);
                    FirebaseUtils.logViewItemEventNoLocation("splash_screen_close", splashScreenImage.getTitle(), mContext);
                    decrementAndTestAsyncs();
                });
            }

            // After splashTime milliseconds, cacheQuery is read once and the slot is released
            // whether the read succeeds or fails. Without a tap or a close, the next screen waits
            // for both the display time and that data.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                cacheQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        decrementAndTestAsyncs();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        decrementAndTestAsyncs();
                    }
                });
            }, splashTime);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the app settings screen, so the login
        // and location steps can run more than once.
        runUserLoginLogic();

        // Releases the slot that onRequestPermissionsResult took for the background location
        // disclosure, once the user comes back from settings.
        if (leftForLocationSettings) {
            leftForLocationSettings = false;
            decrementAndTestAsyncs();
        }
    }

    /**
     * Signs the user in, anonymously if needed, keeps their records synced, requests location
     * permission and sets mIntent to the screen that follows. Each asynchronous part runs under
     * its own slot.
     */
    private void runUserLoginLogic() {
        FirebaseUser currentUser = null;
        DatabaseReference userRef = FirebaseUtils.getDatabaseRef(this).child("users");
        // Turns off syncing for the whole users node; only the current user's node is synced again
        // below.
        userRef.keepSynced(false);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // A user counts as signed in only with a non-empty UID.
        if (mAuth.getCurrentUser() != null && mAuth.getCurrentUser().getUid().length() > 0) {
            userRef.child(mAuth.getCurrentUser().getUid()).keepSynced(true);
            currentUser = mAuth.getCurrentUser();
        }

        if (currentUser == null) {
            // Released after sign-in completes, whether it succeeded or not.
            asyncsPending++;
            // Create an anonymous user
            mAuth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    FirebaseUser user = mAuth.getCurrentUser();
                    if (user != null) {
                        // Runs only after a successful anonymous sign-in, so the permission prompt
                        // follows the creation of the user.
                        requestLocationPermissions();

                        userRef.child(mAuth.getCurrentUser().getUid()).keepSynced(true);

                        AuthUIActivity.updateUser(mContext, userRef.child(user.getUid()));
                        AuthUIActivity.removeUserAuthorization(user.getUid(), sharedPref);

                        // Fixed-location mode subscribes to that location's topics; selector mode
                        // subscribes to the system-data topics.
                        if (!Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
                            locationId = getString(R.string.app_db_location);
                            DatabaseReference locationRef = userRef.child(user.getUid()).child("campground-locations").child(locationId);
                            DatabaseReference locationDataRef = FirebaseUtils.getDatabaseRef(mContext)
                                    .child("location-data")
                                    .child(locationId);

                            AuthUIActivity.updateUser(mContext, locationRef);
                            FirebaseUtils.subscribeToTopics(locationRef, locationDataRef, locationId, mContext);
                        }
                        else {
                            DatabaseReference locationRef = userRef.child(user.getUid()).child("campground-locations").child("system-data");
                            DatabaseReference locationDataRef = FirebaseUtils.getDatabaseRef(mContext)
                                    .child("location-data")
                                    .child("system-data");
                            FirebaseUtils.subscribeToTopics(locationRef, locationDataRef, "system-data", mContext);
                        }
                    }
                }

                decrementAndTestAsyncs();
            });
        }
        else {
            // An existing user skips sign-in and goes straight to permissions and profile updates.
            requestLocationPermissions();
            AuthUIActivity.updateUser(mContext, userRef.child(currentUser.getUid()));
            if (!Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
                locationId = getString(R.string.app_db_location);
                AuthUIActivity.updateUser(mContext, userRef.child(currentUser.getUid()).child("campground-locations").child(locationId));
            }
            else {
                AuthUIActivity.updateUser(mContext, userRef);
                FirebaseUtils.checkSubscriptionUpdates(this, "system-data");
            }
            // Runs in both modes, but locationId has been set only in fixed-location mode.
            FirebaseUtils.checkSubscriptionUpdates(this, locationId);
        }

        // Test for saved location in shared Prefs
        if (!Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
            String locationID = getString(R.string.app_db_location);
            dbRef.child("campground-locations").child(locationID).keepSynced(true);
            // Both the location record and its data are kept synced locally.
            dbRef.child("location-data").child(locationID).keepSynced(true);
            Query query = dbRef.child("campground-locations").child(locationID);
            
            mIntent = new Intent(this, GridMenuActivity.class);
            // Released once the fixed location has loaded and its theme values are stored, or when it
            // is missing or can't be read.
            asyncsPending++;
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final CampgroundLocation orgLocation = dataSnapshot.getValue(CampgroundLocation.class);
                    // A location missing from the database reads as null; the next screen then
                    // opens without it.
                    if (orgLocation == null) {
                        decrementAndTestAsyncs();
                        return;
                    }
                    orgLocation.setID(dataSnapshot.getKey());

                    editor.putString("campgroundTimeZone", orgLocation.getTimeZone());
                    // Color.parseColor throws if the accent, background or primary colour is
                    // missing or malformed. The highlight and icon colours are optional and are
                    // stored only when present.
                    editor.putInt("colorAccent", Color.parseColor(orgLocation.getColorAccent()));
                    if (!TextUtils.isEmpty(orgLocation.getColorHighlightedText()))
                        editor.putInt("colorHighlightedText", Color.parseColor(orgLocation.getColorHighlightedText()));

                    if (!TextUtils.isEmpty(orgLocation.getColorIcon()))
                        editor.putInt("colorIcon", Color.parseColor(orgLocation.getColorIcon()));

                    editor.putInt("colorBackground", Color.parseColor(orgLocation.getColorBackground()));
                    editor.putInt("colorPrimary", Color.parseColor(orgLocation.getColorPrimary()));

                    // getIdentifier returns 0 when no drawable named with the icon set plus
                    // "_camper" exists, and in that case the default icon set is stored instead.
                    if (getResources().getIdentifier(orgLocation.getIconSet() + "_camper", "drawable", getPackageName()) == 0) {
                        editor.putString("iconSet", getString(R.string.default_icon_set));
                    }
                    else {
                        editor.putString("iconSet", orgLocation.getIconSet());
                    }
                    // apply() writes to disk asynchronously, but the new values are readable from
                    // the preferences at once.
                    editor.apply();

                    if (notLogged) {
                        FirebaseUtils.logViewItemEvent("open_location", orgLocation.getID(), mContext, orgLocation.getID());
                        notLogged = false;
                    }

                    FirebaseUtils.updateLocationRef(mContext);
                    mIntent.putExtra("currentLocationParcel", orgLocation);
                    decrementAndTestAsyncs();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    decrementAndTestAsyncs();
                }
            });
        }
        else if (!isFavoriteLocation) {
            // In selector mode without a favourite, the saved location is cleared and the next
            // screen is the location selector, whose class is named by a string resource.
            editor.putString("currentLocationJson", null);
            editor.putString("currentLocationID", null);
            String locSelAct = getString(R.string.activity_location_selector);
            try {
                mIntent = new Intent(mContext, Class.forName(locSelAct));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            editor.apply();

            // Taking and releasing a slot at once opens the selector as soon as no other step is
            // pending; if others are pending, the last of them opens it.
            asyncsPending++;
            decrementAndTestAsyncs();
        }
        else {
            // A saved favourite is reloaded from the database instead of being used from the saved
            // JSON.
            openSpecificLocation(tempLocation.getID());
        }
        FirebaseUtils.updateLocationRef(mContext);
    }

    /**
     * Loads a location without any splash action extras.
     */
    private void openSpecificLocation(String locationID) {
        openSpecificLocation(locationID, null);
    }

    /**
     * Loads the location by ID, marks it as a favourite, stores its theme values and sets it as
     * the parcel on a new GridMenuActivity intent. When an ad is given, its action extras are
     * added after the location arrives. mIntent is replaced before the read starts, so extras put
     * on the previous intent are not carried over.
     */
    private void openSpecificLocation(String locationID, LocationAd splashScreenAd) {
        asyncsPending++;
        Query query = dbRef.child("campground-locations").child(locationID);
        mIntent = new Intent(mContext, GridMenuActivity.class);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final CampgroundLocation orgLocation = dataSnapshot.getValue(CampgroundLocation.class);
                // A location deleted from the database reads as null; the next screen then opens
                // without it.
                if (orgLocation == null) {
                    decrementAndTestAsyncs();
                    return;
                }
                orgLocation.setID(dataSnapshot.getKey());
                orgLocation.setFavorite(true);

                editor.putString("campgroundTimeZone", orgLocation.getTimeZone());
                editor.putInt("colorAccent", Color.parseColor(orgLocation.getColorAccent()));
                if (!TextUtils.isEmpty(orgLocation.getColorHighlightedText()))
                    editor.putInt("colorHighlightedText", Color.parseColor(orgLocation.getColorHighlightedText()));

                if (!TextUtils.isEmpty(orgLocation.getColorIcon()))
                    editor.putInt("colorIcon", Color.parseColor(orgLocation.getColorIcon()));

                editor.putInt("colorBackground", Color.parseColor(orgLocation.getColorBackground()));
                editor.putInt("colorPrimary", Color.parseColor(orgLocation.getColorPrimary()));

                editor.putString("iconSet", orgLocation.getIconSet());
                editor.apply();

                // A favourite logs both the general and the favourite open event, once per
                // activity instance.
                if (notLogged) {
                    FirebaseUtils.logViewItemEvent("open_location", orgLocation.getID(), mContext, orgLocation.getID());
                    FirebaseUtils.logViewItemEvent("open_location_favorite", orgLocation.getID(), mContext, orgLocation.getID());
                    notLogged = false;
                }

                FirebaseUtils.updateLocationRef(mContext);
                mIntent.putExtra("currentLocationParcel", orgLocation);

                // Added only now, on the intent that already carries the location parcel.
                if (splashScreenAd != null) {
                    addSplashScreenActionExtras(splashScreenAd);
                }

                decrementAndTestAsyncs();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                decrementAndTestAsyncs();
            }
        });
    }

    /**
     * Called only from decrementAndTestAsyncs. finish removes the splash from the back stack.
     */
    private void startActivityAfterLogin() {
        startActivity(mIntent);
        finish();
    }

    /**
     * Writes to the current mIntent, so it must run after that intent has been created.
     */
    private void addSplashScreenActionExtras(LocationAd splashScreenImage) {
        mIntent.putExtra("splashScreenAction", splashScreenImage.getAction());
        mIntent.putExtra("splashScreenActionKey", splashScreenImage.getActionKey());
        mIntent.putExtra("splashScreenActionParams", splashScreenImage.getActionParams());
    }

    /**
     * Shows the app's own prompt before the system request only when the user hasn't declined it
     * before, the request_location resource is on and fine location is not granted. When that
     * condition fails and background location is already granted, location services are set up
     * directly.
     */
    private void requestLocationPermissions() {
        if (!sharedPref.getBoolean("userCancelledLocationCheck", false) && getResources().getBoolean(R.bool.request_location) &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When shouldShowRequestPermissionRationale returns true, no prompt is shown and no
            // slot is taken.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Released by the negative button, by a cancel (Back or an outside tap), or by
                // onRequestPermissionsResult after the positive button.
                asyncsPending++;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.enable_background_location))
                        .setMessage(getString(R.string.background_location_prompt))
                        .setOnCancelListener(dialog -> decrementAndTestAsyncs());
                // The positive button doesn't release the slot itself; onRequestPermissionsResult
                // does so once the system dialog answers. dismiss() doesn't fire the cancel
                // listener, so neither button causes a second release.
                builder.setPositiveButton("Enable", (dialog, id) -> {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                    REQUEST_LOCATION);
                            dialog.dismiss();
                        })
                        .setNegativeButton("Disable Important Notifications", (dialog, id) -> {
                            // Stores the refusal, so this prompt is skipped on every later launch.
                            editor.putBoolean("userCancelledLocationCheck", true).apply();
                            decrementAndTestAsyncs();
                            dialog.dismiss();
                        });
                builder.create().show();
            }
        }
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationServicesEnabled();
        }
    }

    /**
     * Builds the currentGuest subscription geofence for locationId and records
     * notificationPermissions as true on the user's node. The write is skipped when there is no
     * user reference.
     */
    private void setLocationServicesEnabled() {
        new SubscriptionGeofence("currentGuest").buildSubscriptionGeofence(locationId, mContext);
        DatabaseReference userRef = FirebaseUtils.getUserRef(mContext);
        if (userRef != null) {
            userRef.child("notificationPermissions")
                    .setValue(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0) {
                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLocationServicesEnabled();
                }
            }

            // On Android 11 and later, a disclosure dialog follows and sends the user to the app
            // settings when it is dismissed. It takes a new slot, released in onResume on the
            // return, before the prompt's slot is released below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                asyncsPending++;
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.enable_background_location));
                // The system's label for the background location option, shown twice in the
                // disclosure text.
                CharSequence backgroundPermissionOptionLabel =
                        getPackageManager().getBackgroundPermissionOptionLabel();
                builder.setMessage(getString(R.string.background_location_disclosure,
                        getString(R.string.app_name), backgroundPermissionOptionLabel,
                        backgroundPermissionOptionLabel));
                builder.setPositiveButton(android.R.string.ok, null);
                // Any dismissal, including the OK button, opens the settings screen.
                builder.setOnDismissListener(dialogInterface -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    leftForLocationSettings = true;
                    startActivity(intent);
                });
                builder.show();
            }
            // Releases the slot taken when the app's own prompt was shown.
            decrementAndTestAsyncs();
        }
    }

    /**
     * Only a release that lands exactly on zero opens the next screen; a count that is above or
     * below zero starts nothing.
     */
    private void decrementAndTestAsyncs() {
        asyncsPending--;
        if (asyncsPending == 0) {
            startActivityAfterLogin();
        }
    }
}
