/*
 * Shows the detail screen for one business and fills the base detail screen's hooks from a single
 * Business model. getModel takes the model from the intent extras in one of three ways: a
 * CampgroundLocation parcel, which is wrapped in a Business and whose theme colors are saved to
 * shared preferences; a Business parcel; or a database path, loaded through a live listener that
 * rebuilds the content on each change. The overridden hooks read the business field to set the
 * screen fields, the description column and the buttons. Favorite state is held in isfavorite,
 * read once from the database and flipped by the favorite button. onDestroy removes the live
 * listener.
 */
package com.galrodor.resortnavigator.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.business.SpecialDialog;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BusinessDetailActivity extends BaseDetailActivity {
  /**
   * Each loading path assigns this just before calling buildContent, and every overridden hook
   * reads it from there.
   */
  private Business business;
  private Boolean isfavorite;
  /**
   * Set false in the constructor and true in onCreate; the database listener clears it after
   * logging, so the open event is logged at most once per screen even when the data changes many
   * times.
   */
  private Boolean analyticsOpenBusiness;
  // Kept so that onDestroy can remove the listener of a screen loaded by database path.
  private DatabaseReference detailRef;
  private ValueEventListener detailListener;

  public BusinessDetailActivity() {
    isfavorite = false;
    this.analyticsOpenBusiness = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.analyticsOpenBusiness = true;
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void getModel() {
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // A location parcel takes precedence over the other extras.
      CampgroundLocation currentLocation = bundle.getParcelable("currentLocationParcel");
      if (currentLocation != null) {
        business = new Business(currentLocation);
        setCommunityLocationColors(currentLocation);
        buildContent();
      } else if (bundle.containsKey("itemDetailParcelable")) {
        business = bundle.getParcelable("itemDetailParcelable");
        buildContent();
      } else {
        // Load by firebase reference
        String detailPath = null;
        if (bundle.containsKey("itemDetailPath")) {
          detailPath = bundle.getString("itemDetailPath");
        }
        // Get the GridMenu Item passed into the activity
        if (bundle.containsKey("gridMenuItem")) {
          GridMenuItem menuItem = bundle.getParcelable("gridMenuItem");
          detailPath = menuItem.getDbContext() + "/" + menuItem.getUniqueId();
        }
        // With no path there is nothing to load, so the screen closes.
        if (TextUtils.isEmpty(detailPath)) {
          finish();
          return;
        }
        detailRef = FirebaseUtils.getDatabaseLocationRef(this)
          .child(detailPath);
        // The listener fires once with the current data and again on every later change, so
        // buildContent can run many times; the returned listener is kept so onDestroy can remove
        // it.
        detailListener = detailRef.addValueEventListener(new ValueEventListener() {
          @Override
          public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            business = dataSnapshot.getValue(Business.class);
            if (business != null) {
              // Logs only when the caller asked for it in the extras and this screen has not
              // logged yet.
              if (bundle.getBoolean("analyticsOpenBusiness", false) && analyticsOpenBusiness) {
                StyleUtils.debugText("analyticsOpenBusiness");
                FirebaseUtils.logViewItemEvent("open_business", business.getTitle(), mContext);
                analyticsOpenBusiness = false;
              }
              buildContent();
            }
          }
          @Override
          public void onCancelled(@NonNull DatabaseError databaseError) {

          }
        });
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Else the listener keeps this closed screen and rebuilds it on every change.
    if (detailListener != null) {
      detailRef.removeEventListener(detailListener);
    }
    super.onDestroy();
  }

  @Override
  protected void createButtons() {
    LinearLayout buttonLayout = findViewById(R.id.button_bar);
    // Clearing first means a repeat call does not stack duplicate buttons.
    buttonLayout.removeAllViews();
    createCallButton(business.getPhone(), business.getTitle(), buttonLayout);
    createMapButton(business, buttonLayout);
    createWebsiteButton(business.getWebsite(), business.getTitle(), buttonLayout);
    createMenuButton(business.getMenu(), business.getTitle(), buttonLayout);
    createSpecialButton(business, buttonLayout);
    createReserveButton(business, buttonLayout);
    // The favorite and notification buttons go into their own bar, not buttonLayout.
    createFavoriteButton(business);

    addDetailButtons(detailButtons, buttonLayout);
    // Counted after the detail buttons are added, so the bar is hidden only when no button of any
    // kind was created.
    if (buttonLayout.getChildCount() == 0) {
      buttonLayout.setVisibility(View.GONE);
    }
    addSocialMediaButtons(business.getSocialMedia(), findViewById(R.id.end_social_media_bar));
}

  @Override
  protected void setDescriptionColumn() {
    if (business.getHours() != null) {
      setHours();
    }
    setAddress(business);
    TextView view = findViewById(R.id.description);
    su.htmlToTextView(view, description);
  }

  @Override
  public void setElementsFromModel() {
    title = business.getTitle();
    displayName = business.getDisplayName();
    this.drawable = business.getDrawable();
    // Both drawable fields take the same value from the model.
    this.localDrawable = business.getDrawable();
    always = business.getAlways();
    hours = business.getHours();
    description = business.getDescription();
    detailButtons = business.getDetailButtons();
    headerInfo = business.getHeaderInfo();
  }

  /* Set Colors from CurrentLocation bundle parcelable */
  private void setCommunityLocationColors(CampgroundLocation communityLocation) {
    // The colors are written to the "resort_navigator" preferences; su is then rebuilt and applied
    // to the collapsing toolbar after they are written.
    SharedPreferences sp = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    SharedPreferences.Editor spe = sp.edit();

    // All three colors must be present to be used; if any is missing, all three revert to the app
    // defaults, so a custom and a default color are never mixed.
    if (!TextUtils.isEmpty(communityLocation.getColorAccent()) && !TextUtils.isEmpty(communityLocation.getColorBackground()) && !TextUtils.isEmpty(communityLocation.getColorPrimary())) {
      spe.putInt("colorAccent", Color.parseColor(communityLocation.getColorAccent()));
      spe.putInt("colorBackground", Color.parseColor(communityLocation.getColorBackground()));
      spe.putInt("colorPrimary", Color.parseColor(communityLocation.getColorPrimary()));
    } else {
      // revert to defaults
      spe.putInt("colorAccent", ContextCompat.getColor(this, R.color.app_colorAccent));
      spe.putInt("colorBackground", ContextCompat.getColor(this, R.color.app_background));
      spe.putInt("colorPrimary", ContextCompat.getColor(this, R.color.app_colorPrimary));
    }

    // special highlight text and icon colors
    if (!TextUtils.isEmpty(communityLocation.getColorHighlightedText())) {
      spe.putInt("colorHighlightedText", Color.parseColor(communityLocation.getColorHighlightedText()));
    } else if (!TextUtils.isEmpty(communityLocation.getColorAccent())) {
      spe.putInt("colorHighlightedText", Color.parseColor(communityLocation.getColorAccent()));
    } else {
      spe.putInt("colorHighlightedText", ContextCompat.getColor(this, R.color.app_colorAccent));
    }
    // With no icon color given, nothing is written, so any value stored earlier stays in place.
    if (!TextUtils.isEmpty(communityLocation.getColorIcon())) {
      spe.putInt("colorIcon", Color.parseColor(communityLocation.getColorIcon()));
    }

    // apply updates the in-memory preferences at once and writes to disk in the background.
    spe.apply();
    su = new StyleUtils(this);
    CollapsingToolbarLayout toolbarLayout = mContext.findViewById(R.id.collapsing_toolbar);
    su.setCollapsableToolbarAndBackground(toolbarLayout);
  }

  /*
   * button creation
   */
  private void createMapButton(Business business, LinearLayout buttonLayout) {
    // The button appears when there is an address or a city, or when both coordinates are set.
    if (business != null && ((!TextUtils.isEmpty(business.getAddress()) || !TextUtils.isEmpty(business.getCity())) || (!TextUtils.isEmpty(business.getLatitude()) && !TextUtils.isEmpty(business.getLongitude())))) {
      View button = su.createButton(getString(R.string.map), getString(R.string.map_svg), buttonLayout, this);
      button.setOnClickListener(v -> {
        FirebaseUtils.logViewItemEvent("map_click", business.getTitle(), mContext);
        String encodedAddress = null;
        try {
          StringBuilder string = new StringBuilder();
          // Coordinates win whenever both are non-null, giving a query such as "12.3, -45.6".
          if (business.getLatitude() != null && business.getLongitude() != null) {
            string.append(business.getLatitude());
            string.append(", ");
            string.append(business.getLongitude());
          } else {
            // Otherwise the query is built as "address city, state zip", for example "1 Main St
            // Springfield, IL 62701"; each part is skipped when it is missing.
            if (!TextUtils.isEmpty(business.getAddress())) {
              string.append(business.getAddress());
              string.append(" ");
            }
            if (!TextUtils.isEmpty(business.getCity())) {
              string.append(business.getCity());
              string.append(", ");
            }
            if (business.getState() != null) {
              string.append(business.getState());
              string.append(" ");
            }
            if (business.getZip() != null) {
              string.append(business.getZip());
            }
          }
          // The query is URL-encoded into a maps search link, so spaces become "+" and commas
          // become "%2C".
          encodedAddress = String.format(Locale.ENGLISH, "https://www.google.com/maps/search/?api=1&query=%s", URLEncoder.encode(string.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedAddress));
        mContext.startActivity(intent);
      });
    }
  }

  private void openSpecialAlert(Business business) {
    FragmentManager fm = getSupportFragmentManager();
    // Skips the dialog once the fragment manager is destroyed, for example when the screen is
    // closing.
    if (!fm.isDestroyed()) {
      Bundle args = new Bundle();
      args.putParcelable("business-type", business);

      SpecialDialog specialDialog = new SpecialDialog();
      specialDialog.setArguments(args);
      specialDialog.show(fm, "Special Dialog");
    }
  }

  private void createSpecialButton(final Business business, LinearLayout buttonLayout) {
    // setup special button callback
    if (business.getHasSpecial()) {
      View button = su.createButton(getString(R.string.special), R.drawable.ic_new_releases_white_36dp, buttonLayout, this);
      // Popup behavior 0 never opens the dialog by itself; 1 opens it once per special text; 2
      // opens it on every view. The key joins the business id with the hash of the special
      // description, so a changed description gives a new key and the dialog shows again.
      if (business.getSpecialPopupBehavior() != 0) {
        SharedPreferences sp = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String hash = business.getId() + "_" + business.getSpecialDescription().hashCode();
        if (!sp.contains(hash) || business.getSpecialPopupBehavior() == 2) {
          // open on first detail view
          FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
          openSpecialAlert(business);
          // Only behavior 1 stores the key; behavior 2 opens the dialog whatever is stored.
          if (business.getSpecialPopupBehavior() == 1) {
            // hash has been registered, do not display again
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(hash, true);
            spe.apply();
          }
        }
      }
      button.setOnClickListener(v -> {
        FirebaseUtils.logViewItemEvent("special_click", business.getTitle(), mContext);
        // A click logs both a click and a display event, matching the display event logged on an
        // automatic popup.
        FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
        openSpecialAlert(business);
      });
    }
  }

  private void createMenuButton(String URL, String title, LinearLayout buttonLayout) {
    if (!TextUtils.isEmpty(URL)) {
      TextView view = su.createButton(getString(R.string.menu), getString(R.string.restaurant_menu_svg), buttonLayout, this);
      // The link is handled by the shared createLinkButton, which is given "menu_click" as its
      // event name.
      createLinkButton(URL, title, "menu_click", view);
    }
  }

  private void createFavoriteButton(final Business business) {
    // Nothing is built unless the business allows favorites and a user is signed in.
    if (business.getAllowFavorite()) {

    // Set up for logged favorites
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if(user == null) {
      return;
    }
    final String uid = user.getUid();

    LinearLayout buttonLayout = findViewById(R.id.favorite_bar);
    buttonLayout.removeAllViews();
    buttonLayout.setVisibility(View.VISIBLE);

      // The notifications button opens MessagesActivity for this business, passing its id and
      // title.
      View messageButton = su.createButton(getString(R.string.drawer_item_notifications), R.drawable.baseline_notifications_white_36, buttonLayout, this);
      messageButton.setOnClickListener(view -> {
        Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
        intent.putExtra("detailId", business.getId());
        intent.putExtra("detailTitle", business.getTitle());
        mContext.startActivity(intent);
      });

    // The favorite button is created before the database checks, so if either check returns early
    // it stays without a click handler or a loaded state.
    final TextView favoriteButton = su.createButton(getString(R.string.action_favorite), R.drawable.baseline_star_white_36, buttonLayout, this);

    if (FirebaseUtils.getUserRef(mContext) == null) {
      return;
    }
    if (FirebaseUtils.getCampgroundLocation(mContext) == null) {
      return;
    }
    // Favorites are stored in two places: under the user's own node keyed by business id, and in a
    // shared node keyed by business id and then uid. Both references go to updateDetailFavorites.
    final DatabaseReference favoriteRef = FirebaseUtils.getUserRef(mContext).child("detail-pages").child("favorites").child(business.getId());
    final DatabaseReference userFavoriteRef = FirebaseUtils.getDatabaseRef(mContext)
      .child("user-written")
      .child("detail-pages")
      .child("favorites")
      .child(business.getId())
      .child(uid);
    favoriteRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // A missing value counts as not a favorite.
        isfavorite = (dataSnapshot.getValue() != null) && (boolean) dataSnapshot.getValue();
        favoriteButton.setText(getFavoriteText(isfavorite));
      }
      @Override
      public void onCancelled(@NonNull DatabaseError databaseError) {
        Log.e("EventDetailActivity", databaseError.toString());
      }
    });

    favoriteButton.setOnClickListener(v -> {
      // The local state is flipped first, then the new value is written and the label updated to
      // match it.
      isfavorite = !isfavorite;
      FirebaseUtils.updateDetailFavorites(userFavoriteRef, favoriteRef, business, mContext, isfavorite);
      favoriteButton.setText(getFavoriteText(isfavorite));
    });
    }
  }

  private int getFavoriteText(Boolean favorite) {
    // A current favorite shows the remove label, otherwise the add label.
    if (favorite) {
      return R.string.remove_favorite;
    } else {
      return R.string.add_favorite;
    }
  }

  private void createReserveButton(Business business, LinearLayout buttonLayout) {
    // Only a non-null, non-empty reservation URL creates the button, whose link uses
    // "reservation_click" as its event name.
    if (business.getReservationURL() != null
        && !business.getReservationURL().equals("")) {
      TextView reserve = su.createButton(getString(R.string.reserve),
        getString(R.string.calendar_day_svg), buttonLayout, this);
      createLinkButton(business.getReservationURL(), business.getTitle(), "reservation_click", reserve);
      reserve.setVisibility(View.VISIBLE);
    }
  }
}
