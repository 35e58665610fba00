/*
 * Plain data holder for one app in the market, with getters and no setters or constructor, so its
 * fields can only be filled by reflection, as Gson does.
 */
package com.ralviren.market;

public class MarketAppInfo {
    private String id;
    private String packageName;
    private String title;
    private String shortDescription;
    private String fullDescription;
    /**
     * Kept as a String, not a number, so callers show or parse it as text.
     */
    private String downloaded;
    /**
     * Image address that MarketPagerAdapter hands to ImageLoader for each tile.
     */
    private String logo1024x500;
    private String googleLink;
    private String directLink;

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public String getLogo1024x500() {
        return logo1024x500;
    }

    public String getGoogleLink() {
        return googleLink;
    }

    public String getDirectLink() {
        return directLink;
    }
}
