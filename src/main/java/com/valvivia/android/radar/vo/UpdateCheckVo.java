package com.valvivia.android.radar.vo;

/**
 * Result of an update check.
 */
public class UpdateCheckVo {
    /** version the server offers */
    private String version = "";

    public void setVersion(String version) {
        this.version = version;
    }
}
