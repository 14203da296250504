/*
 * Data for one location ad: title, image, link, colors, action fields, a percentage, a scale type
 * and optional start and end times.
 */
package com.galrodor.resortnavigator.model;

public class LocationAd {
    private String title, drawable, url, colorBackground, action, actionKey, actionParams, actionCommunityKey;
    private int percentage, scaleType;
    /**
     * Long rather than long, so a missing time stays null instead of 0.
     */
    private Long startDate, endDate;

    public LocationAd() {}

    /**
     * Leaves the color, action and scale fields unset and both times null.
     */
    public LocationAd(String title, String drawable, String url, int percentage) {
        this.title = title;
        this.drawable = drawable;
        this.url = url;
        this.percentage = percentage;
    }

    public String getTitle() { return title; }
    public String getDrawable() { return drawable; }
    public String getUrl() { return url; }
    public int getPercentage() { return percentage; }
    public Long getStartDate() { return startDate; }
    public Long getEndDate() { return endDate; }
    public int getScaleType() { return scaleType; }
    public String getColorBackground() { return colorBackground; }
    public String getAction() { return action; }
    public String getActionKey() { return actionKey; }
    public String getActionParams() { return actionParams; }
    public String getActionCommunityKey() { return actionCommunityKey; }
}
