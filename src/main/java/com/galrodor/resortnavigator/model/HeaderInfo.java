/*
 * Header settings of a location or business: image, whether to hide the title, and a community key
 * that loadSelectedCampgroundParams sets to the location ID before saving.
 */
package com.galrodor.resortnavigator.model;

public class HeaderInfo {
    private String communityKey, drawable;
    private boolean hideTitle;

    public HeaderInfo() {}

    public String getCommunityKey() { return communityKey; }
    public void setCommunityKey(String communityKey) { this.communityKey = communityKey; }
    public boolean isHideTitle() { return hideTitle; }
    public String getDrawable() { return drawable; }
}
