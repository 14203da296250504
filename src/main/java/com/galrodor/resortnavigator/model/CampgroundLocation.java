/*
 * Settings of one campground location: ID, name, time zone, theme colors as strings for
 * Color.parseColor, icon set, header image and coordinates. FirebaseUtils saves it as Gson JSON in
 * preferences and BaseActivity reads it back, so renaming a field stops saved JSON from filling
 * it.
 */
package com.galrodor.resortnavigator.model;

public class CampgroundLocation extends GsonParcelable {
    public static final Creator<CampgroundLocation> CREATOR = creator(CampgroundLocation.class);

    /**
     * loadSelectedCampgroundParams parses colorAccent, colorBackground and colorPrimary
     * unconditionally; colorHighlightedText and colorIcon are parsed only when present.
     */
    private String ID, name, timeZone, colorAccent, colorPrimary, colorBackground, colorHighlightedText, colorIcon,
            iconSet, drawable, localDrawable, latitude, longitude;
    private boolean displayName, favorite;
    private HeaderInfo headerInfo;

    public CampgroundLocation() {}

    public String getID() { return ID; }
    /**
     * Used by BaseActivity to build a fallback location with only an ID.
     */
    public void setID(String ID) { this.ID = ID; }
    public String getName() { return name; }
    public String getTimeZone() { return timeZone; }
    public String getColorAccent() { return colorAccent; }
    public String getColorPrimary() { return colorPrimary; }
    public String getColorBackground() { return colorBackground; }
    public String getColorHighlightedText() { return colorHighlightedText; }
    public String getColorIcon() { return colorIcon; }
    public String getIconSet() { return iconSet; }
    public String getDrawable() { return drawable; }
    public String getLocalDrawable() { return localDrawable; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public boolean getDisplayName() { return displayName; }
    public boolean getFavorite() { return favorite; }
    /**
     * Set by loadSelectedCampgroundParams to keep the saved favorite flag when the same location
     * is saved again.
     */
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public HeaderInfo getHeaderInfo() { return headerInfo; }
}
