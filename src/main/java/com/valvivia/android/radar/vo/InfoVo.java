/*
 * Holds one info list entry: its type, outlink type, id, icon, title and url as text, plus an
 * update time and a total count. It has only getters and setters, with no parceling.
 */
package com.valvivia.android.radar.vo;

/**
 * Info list entry. Strings default to "" because the list compares them with equals.
 */
public class InfoVo {
    /** content type */
    private String type             = "";
    /** outlink type */
    private String outlink_type     = "";
    /** 항목 */
    private String idx              = "";
    /** icon */
    private String icon             = "";
    /** Title */
    private String title            = "";
    /** link url */
    private String url              = "";
    /** update time in milliseconds */
    private long updatetime         = 0;
    /** 토탈 카운트 */
    private int total_count         = 0;

    public String getType() {
        return type;
    }

    /**
     * The argument is stored as given; passing null replaces the "" default, so a caller calling
     * equals on the returned value would throw.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getOutlink_type() {
        return outlink_type;
    }

    public void setOutlink_type(String outlink_type) {
        this.outlink_type = outlink_type;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    /**
     * total_count is stored per entry; nothing here ties it to the size of any list.
     */
    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }
}
