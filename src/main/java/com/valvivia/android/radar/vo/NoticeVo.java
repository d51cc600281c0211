/*
 * Holds one notice: its id, title and content as strings starting empty, its update time as a long
 * in milliseconds, and a total count as an int. Both numbers start at zero, and each of the five
 * fields has one getter and one setter.
 */
package com.valvivia.android.radar.vo;

/**
 * 공지사항 DTO
 *
 */
public class NoticeVo {
    /** 공지 항목 */
    private String idx          = "";
    /** Title */
    private String title        = "";
    /** Content */
    private String content      = "";
    /** update time in milliseconds */
    private long updatetime     = 0;
    /** 토탈 카운트 */
    private int total_cnt       = 0;

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    /**
     * The total count is stored on each notice, separate from the notice's own fields; it stays 0
     * until a setter stores one.
     */
    public int getTotal_cnt() {
        return total_cnt;
    }

    public void setTotal_cnt(int total_cnt) {
        this.total_cnt = total_cnt;
    }
}
