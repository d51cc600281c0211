package com.valvivia.android.radar.vo;

import android.graphics.Bitmap;

/**
 * Banner entry with its image once loaded.
 */
public class BannerVo {
    /** 배너 항목 */
    private String idx                  = "";
    /** content type the banner links to */
    private String type                 = "";
    /** image url */
    private String image                = "";
    /** link url */
    private String linkurl              = "";
    /** loaded image, null until loaded */
    private Bitmap imgBitmap            = null;
    /** true while the image is being loaded */
    private boolean isLoadingBanner     = false;

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public Bitmap getImgBitmap() {
        return imgBitmap;
    }

    public void setImgBitmap(Bitmap imgBitmap) {
        this.imgBitmap = imgBitmap;
    }

    public boolean getIsLoadingBanner() {
        return isLoadingBanner;
    }

    public void setIsLoadingBanner(boolean isLoadingBanner) {
        this.isLoadingBanner = isLoadingBanner;
    }
}
