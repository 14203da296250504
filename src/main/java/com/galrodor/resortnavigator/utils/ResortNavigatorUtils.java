/*
 * Static helpers shared by the screens: they install the common header layout and toolbar, act on
 * extras handed over by the splash screen, check stored authorization groups, fill the header
 * image and title, and show one weighted-random ad read once from the Firebase database. Image
 * views are Fresco SimpleDraweeViews filled by URI, so local drawables are turned into resource
 * URIs before use. Analytics go through FirebaseUtils.logViewItemEvent and failures through
 * StyleUtils.debugText. setupActvityWithHeader must run before the other header helpers, because
 * they look up views and the support action bar that it installs.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.model.LocationAd;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ResortNavigatorUtils {
    /** Header layout as content view, contentLayout inside its scroll view, toolbar as action bar. */
    public static void setupActvityWithHeader(AppCompatActivity activity, int contentLayout, boolean showUp, String gridDbContext) {
        // setContentView must come first, because the inflate below and every findViewById here
        // resolve against this layout.
        activity.setContentView(R.layout.activity_header);
        // attachToRoot is true, so the content layout is added under header_content and the return
        // value is not needed.
        activity.getLayoutInflater().inflate(contentLayout, activity.findViewById(R.id.header_content), true);
        // The toolbar is installed first so that the next line's getSupportActionBar refers to it.
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
        // Each screen set up this way logs one view_screen event with gridDbContext as the item.
        FirebaseUtils.logViewItemEvent("view_screen", gridDbContext, activity);
    }

    /** Acts once on the splash screen's openURL or splashScreenAction extra. */
    public static void followSplashScreenClick(Activity activity) {
        // getIntent returns the activity's own intent, so removing extras below means a second
        // call on the same activity finds nothing to do.
        Intent intent = activity.getIntent();
        String url = intent.getStringExtra("openURL");
        String action = intent.getStringExtra("splashScreenAction");
        // A URL wins over an action when both are present, and the action extra is then left in
        // place.
        if (!TextUtils.isEmpty(url)) {
            intent.removeExtra("openURL");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (!TextUtils.isEmpty(action)) {
            intent.removeExtra("splashScreenAction");
            try {
                // The action extra is a fully qualified class name that is resolved by reflection.
                Intent next = new Intent(activity, Class.forName(action));
                String key = intent.getStringExtra("splashScreenActionKey");
                // The parameter is passed only when a key is given, as one string extra under that
                // key, and it is null if no params extra was sent.
                if (!TextUtils.isEmpty(key)) next.putExtra(key, intent.getStringExtra("splashScreenActionParams"));
                activity.startActivity(next);
            } catch (ClassNotFoundException e) {
                // An unknown class name is only logged; the extra has already been removed, so it
                // is not tried again.
                StyleUtils.debugText("splashScreenAction", e);
            }
        }
    }

    /** True for no restriction, else when the stored authorization holds one of the groups. */
    public static boolean isAuthorized(List<String> authList, Context ctx) {
        if (authList == null || authList.isEmpty()) return true;
        // With nothing stored, the default "[]" parses to an empty array, so every restricted item
        // is refused. For example, auth [vip, guests] against stored ["x","staff"] is disjoint and
        // gives false.
        String json = ctx.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getString("authorization", "[]");
        return !Collections.disjoint(authList, Arrays.asList(new Gson().fromJson(json, String[].class)));
    }

    /**
     * Hides the title in both places it can be drawn: the action bar, and the collapsing toolbar,
     * which draws its own title. Screens without a collapsing toolbar only get the first.
     */
    public static void removeTitleFromToolbar(AppCompatActivity activity) {
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        CollapsingToolbarLayout layout = activity.findViewById(R.id.collapsing_toolbar);
        if (layout != null) layout.setTitleEnabled(false);
    }

    /**
     * headerInfo must not be null. An empty drawable leaves the current header image as it is, and
     * the title is only ever hidden here, never shown again.
     */
    public static void setHeaderWithHeaderInfo(AppCompatActivity activity, HeaderInfo headerInfo) {
        if (!TextUtils.isEmpty(headerInfo.getDrawable())) {
            ((SimpleDraweeView) activity.findViewById(R.id.expandedImage)).setImageURI(headerInfo.getDrawable());
        }
        if (headerInfo.isHideTitle()) removeTitleFromToolbar(activity);
    }

    /** The drawable named localName when it exists, else the URL. */
    public static void setLocalOrRemoteDrawable(SimpleDraweeView view, Context ctx, String localName, String url) {
        // getIdentifier returns 0 when no drawable has that name, so an unknown or empty localName
        // falls through to the URL.
        int id = TextUtils.isEmpty(localName) ? 0 : ctx.getResources().getIdentifier(localName, "drawable", ctx.getPackageName());
        // The resource id is turned into a res: URI because the view is filled by URI. With
        // neither a local name nor a URL, the view keeps its current image.
        if (id != 0) view.setImageURI(ImageRequestBuilder.newBuilderWithResourceId(id).build().getSourceUri());
        else if (!TextUtils.isEmpty(url)) view.setImageURI(url);
    }

    /** On the first run only: one running ad of ads/<gridDbContext>, chosen by percentage, in the banner. */
    public static void displayAd(View container, String gridDbContext, DatabaseReference locationDb, Activity activity, boolean firstRun) {
        // Later resumes pass firstRun false, so the banner keeps the ad picked the first time.
        if (!firstRun) return;
        // This is a single read, so changes to the ads made after it never reach the banner.
        locationDb.child("ads").child(gridDbContext).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long now = System.currentTimeMillis();
                List<LocationAd> ads = new ArrayList<>();
                int total = 0;
                for (DataSnapshot child : snapshot.getChildren()) {
                    LocationAd ad = child.getValue(LocationAd.class);
                    // An ad runs when its end date is unset, zero or still ahead, its start date
                    // is unset or already past, and its percentage is positive. Dates are epoch
                    // milliseconds compared with now.
                    if (ad != null && (ad.getEndDate() == null || ad.getEndDate() == 0 || ad.getEndDate() > now)
                            && (ad.getStartDate() == null || ad.getStartDate() < now) && ad.getPercentage() > 0) {
                        ads.add(ad);
                        // The percentages act as weights, not shares of 100, and their sum is the
                        // range of the draw.
                        total += ad.getPercentage();
                    }
                }
                // With no running ad, the banner keeps whatever visibility it had.
                if (total == 0) return;
                // Weighted pick: each weight is subtracted until pick goes negative. With weights
                // 3 and 1 the total is 4. A pick of 0 to 2 gives -3 to -1 after the first
                // subtraction, so index 0. A pick of 3 gives 0, then -1, so index 1.
                int pick = new Random().nextInt(total), i = 0;
                while ((pick -= ads.get(i).getPercentage()) >= 0) i++;
                final LocationAd ad = ads.get(i);
                SimpleDraweeView banner = container.findViewById(R.id.ad_banner);
                banner.setVisibility(View.VISIBLE);
                banner.setImageURI(ad.getDrawable());
                FirebaseUtils.logViewItemEvent("ad_display", ad.getTitle(), activity);
                // Every click logs ad_click, and an ad without a url does nothing more than log.
                banner.setOnClickListener(v -> {
                    FirebaseUtils.logViewItemEvent("ad_click", ad.getTitle(), activity);
                    if (!TextUtils.isEmpty(ad.getUrl())) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read is only logged, so no ad is shown.
                StyleUtils.debugText("displayAd", error);
            }
        });
    }
}
