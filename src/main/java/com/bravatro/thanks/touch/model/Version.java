/*
 * Describes one app version record: id, market name, version string, force flag, contents text and
 * URL. Each field has a plain getter and setter. Nothing here compares versions or checks the
 * market against the two constants.
 */
package com.bravatro.thanks.touch.model;

public class Version {
    /**
     * Known values for mMarket. setMarket accepts any string, so compare with equals against these
     * constants.
     */
    public final static String MARKET_PLAY_TOUCH = "play_touch";
    public final static String MARKET_TSTORE_TOUCH = "tstore_touch";

    private int mId;
    private String mMarket;
    /**
     * Kept as the raw string; no ordering or parsing of version numbers happens here.
     */
    private String mVersion;
    /**
     * An int rather than a boolean; this class gives no meaning to particular values.
     */
    private int mIsForce;
    private String mContents;
    private String mUrl;

    public int getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
    }
    public String getMarket() {
        return mMarket;
    }
    public void setMarket(String market) {
        this.mMarket = market;
    }
    public String getVersion() {
        return mVersion;
    }
    public void setVersion(String version) {
        this.mVersion = version;
    }
    public int getIsForce() {
        return mIsForce;
    }
    public void setIsForce(int isForce) {
        this.mIsForce = isForce;
    }
    public String getContents() {
        return mContents;
    }
    public void setContents(String contents) {
        this.mContents = contents;
    }
    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String url) {
        this.mUrl = url;
    }

}
