package com.valvivia.android.radar.vo;

/**
 * Exclusive tab settings. The urls default to "" because Exclusive compares them with equals.
 */
public class ExclusiveVo {
    /** whether the exclusive tab is shown */
    private boolean display     = false;
    /** tab title */
    private String title        = "";
    /** phone url */
    private String phone_url    = "";
    /** tablet url */
    private String tablet_url   = "";

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhone_url() {
        return phone_url;
    }

    public void setPhone_url(String phone_url) {
        this.phone_url = phone_url;
    }

    public String getTablet_url() {
        return tablet_url;
    }

    public void setTablet_url(String tablet_url) {
        this.tablet_url = tablet_url;
    }
}
