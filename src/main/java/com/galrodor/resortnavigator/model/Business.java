/*
 * Data for a business shown on the detail screens, sent between screens as Gson JSON through
 * GsonParcelable. Gson maps JSON keys to these field names, so renaming a field changes what
 * survives the parcel. The second constructor builds a Business from a CampgroundLocation so that
 * the same detail code can show a location.
 */
package com.galrodor.resortnavigator.model;

import java.util.Map;

public class Business extends GsonParcelable {
    /**
     * Android finds this static CREATOR field by name when it unparcels.
     */
    public static final Creator<Business> CREATOR = creator(Business.class);

    private String id, title, drawable, description, hours, phone, website, menu, reservationURL, address, city, state,
            zip, latitude, longitude, specialDescription;
    private boolean displayName, always, hasSpecial, allowFavorite;
    private int specialPopupBehavior;
    /**
     * Key is the button label and value is the URL, as BaseDetailActivity.addLinkButtons reads
     * them.
     */
    private Map<String, String> detailButtons, socialMedia;
    private HeaderInfo headerInfo;

    /**
     * Empty constructor for reflective deserialization.
     */
    public Business() {}

    /**
     * Copies only identity, name, image, header and coordinates; phone, website, hours and the
     * rest stay null or false, so no buttons are built from them.
     */
    public Business(CampgroundLocation location) {
        id = location.getID();
        title = location.getName();
        displayName = location.getDisplayName();
        drawable = location.getDrawable();
        headerInfo = location.getHeaderInfo();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public boolean getDisplayName() { return displayName; }
    public String getDrawable() { return drawable; }
    public String getDescription() { return description; }
    public String getHours() { return hours; }
    public boolean getAlways() { return always; }
    public String getPhone() { return phone; }
    public String getWebsite() { return website; }
    public String getMenu() { return menu; }
    public String getReservationURL() { return reservationURL; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZip() { return zip; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public boolean getHasSpecial() { return hasSpecial; }
    public String getSpecialDescription() { return specialDescription; }
    public int getSpecialPopupBehavior() { return specialPopupBehavior; }
    public boolean getAllowFavorite() { return allowFavorite; }
    public Map<String, String> getDetailButtons() { return detailButtons; }
    public Map<String, String> getSocialMedia() { return socialMedia; }
    public HeaderInfo getHeaderInfo() { return headerInfo; }
}
