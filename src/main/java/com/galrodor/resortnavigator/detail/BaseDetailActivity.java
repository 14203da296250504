/*
 * Template for the detail screens. onCreate inflates the header layout with content_detail and
 * calls getModel, and the subclass calls buildContent once its model is ready. buildContent then
 * runs setElementsFromModel to fill the protected fields and uses them for the title, header
 * image, buttons and description column. The helper methods build buttons through su, and each
 * button logs an analytics event before it starts a dial or view intent.
 */
package com.galrodor.resortnavigator.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Header layout with content_detail; subclasses load the model in getModel, then call buildContent. */
public abstract class BaseDetailActivity extends BaseActivity {
  /**
   * The same object as this, set in onCreate.
   */
  protected Activity mContext;
  /**
   * Filled by setElementsFromModel: buildContent reads title, drawable and localDrawable, and
   * setHours reads hours and always.
   */
  protected String title, drawable, localDrawable, hours, description;
  protected boolean displayName, always;
  protected Map<String, String> detailButtons;
  protected HeaderInfo headerInfo;

  /**
   * Runs at the end of onCreate, after the layout exists; the page stays empty until the subclass
   * calls buildContent.
   */
  abstract protected void getModel();

  abstract protected void createButtons();

  abstract protected void setDescriptionColumn();

  abstract public void setElementsFromModel();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    // Has to come before getModel so that views exist for whatever the subclass touches there.
    ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_detail, true, "detail");
    getModel();
  }

  protected void buildContent() {
    // Runs first because every later step reads the fields it sets.
    setElementsFromModel();
    CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsing_toolbar);
    if (toolbarLayout != null) {
      toolbarLayout.setTitle(title);
    }
    setTitle(title);
    // The title is removed when the model hides its name, or when the header info asks for it to
    // be hidden even though the name is shown.
    if (!displayName || (headerInfo != null && headerInfo.isHideTitle())) {
      ResortNavigatorUtils.removeTitleFromToolbar(this);
    }
    // Header info with its own drawable takes over from the drawable and localDrawable fields.
    if (headerInfo != null && !TextUtils.isEmpty(headerInfo.getDrawable())) {
      ResortNavigatorUtils.setHeaderWithHeaderInfo(this, headerInfo);
    } else {
      ResortNavigatorUtils.setLocalOrRemoteDrawable(findViewById(R.id.expandedImage), this,
        localDrawable, drawable);
    }
    createButtons();
    setDescriptionColumn();
  }

  protected void createCallButton(String phone, String title, LinearLayout bar) {
    // No phone means no Call button at all, not a disabled one.
    if (TextUtils.isEmpty(phone)) {
      return;
    }
    su.createButton(getString(R.string.call), getString(R.string.phone_svg), bar, this).setOnClickListener(v -> {
      FirebaseUtils.logViewItemEvent("call_click", title, this);
      // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
      startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    });
  }

  protected void createWebsiteButton(String url, String title, LinearLayout bar) {
    if (!TextUtils.isEmpty(url)) {
      createLinkButton(url, title, "website_click",
        su.createButton(getString(R.string.website), getString(R.string.web_svg), bar, this));
    }
  }

  protected void createLinkButton(String url, String title, String event, View view) {
    view.setOnClickListener(v -> {
      FirebaseUtils.logViewItemEvent(event, title, this);
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    });
  }

  protected void addDetailButtons(Map<String, String> buttons, LinearLayout bar) {
    addLinkButtons(buttons, bar, "detail_button_click");
  }

  protected void addSocialMediaButtons(Map<String, String> socialMedia, LinearLayout bar) {
    // The bar holds only these buttons, so a rebuild starts from empty.
    bar.removeAllViews();
    addLinkButtons(socialMedia, bar, "social_media_click");
  }

  /** One button per entry: the key is the label (and the logged item), the value the URL. */
  private void addLinkButtons(Map<String, String> links, LinearLayout bar, String event) {
    if (links == null) {
      return;
    }
    for (Map.Entry<String, String> link : links.entrySet()) {
      // Entries with an empty URL are skipped, and the map's iteration order decides the button
      // order.
      if (!TextUtils.isEmpty(link.getValue())) {
        createLinkButton(link.getValue(), link.getKey(), event,
          su.createButton(link.getKey(), getString(R.string.web_svg), bar, this));
      }
    }
  }

  protected void setHours() {
    // The view is shown when always is set, even with empty hours, and then it shows the
    // open_always text; otherwise the view keeps its layout visibility.
    if (!always && TextUtils.isEmpty(hours)) {
      return;
    }
    TextView view = findViewById(R.id.hours);
    view.setText(always ? getString(R.string.open_always) : hours);
    view.setVisibility(View.VISIBLE);
  }

  /** Address, city and "state zip", one per line; the view is gone when all are empty. */
  protected void setAddress(Business business) {
    TextView view = findViewById(R.id.address);
    List<String> lines = new ArrayList<>();
    // State and zip are joined and trimmed: state "CA" with a null zip gives "CA ", which is
    // trimmed to "CA"; if both are null the result is " ", which is trimmed to "" and dropped
    // below.
    String stateZip = ((business.getState() == null ? "" : business.getState()) + " "
      + (business.getZip() == null ? "" : business.getZip())).trim();
    for (String line : new String[]{business.getAddress(), business.getCity(), stateZip}) {
      if (!TextUtils.isEmpty(line)) {
        lines.add(line);
      }
    }
    if (lines.isEmpty()) {
      view.setVisibility(View.GONE);
    } else {
      view.setText(TextUtils.join("\n", lines));
      view.setVisibility(View.VISIBLE);
    }
  }
}
