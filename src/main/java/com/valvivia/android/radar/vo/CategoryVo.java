/*
 * Holds one category from the server: its id, title and icon as text and its app count. Fields
 * default to "" or 0, so reads return non-null text unless a setter stored null.
 */
package com.valvivia.android.radar.vo;

/**
 * 카테고리 정보
 *
 */
public class CategoryVo {
    /** 카테고리 아이디 */
    private String category_id      = "";
    /** 카테고리 타이틀 */
    private String category_title   = "";
    /** 카테고리 아이콘 */
    private String category_icon    = "";
    /** number of apps in the category */
    private int count               = 0;

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_title() {
        return category_title;
    }

    public void setCategory_title(String category_title) {
        this.category_title = category_title;
    }

    public void setCategory_icon(String category_icon) {
        this.category_icon = category_icon;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
