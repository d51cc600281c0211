/*
 * Carries a screenshot's thumbnail and full-image URLs between components as a Parcelable.
 * writeToParcel writes the two strings, and CREATOR reads them back in the same order into a fresh
 * instance through the setters.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screen shot entry carried between components through a Parcel.
 */
public class ScreenShotVo implements Parcelable {
    /** thumbnail url */
    private String thumbnail_url    = "";
    /** original image url */
    private String original_url     = "";

    /**
     * The thumbnail URL has a setter but no getter, so outside this class it is read only through
     * the Parcel.
     */
    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOriginal_url() {
        return original_url;
    }

    public void setOriginal_url(String original_url) {
        this.original_url = original_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel.
        dest.writeString(thumbnail_url);
        // The thumbnail is written first and the original second; createFromParcel reads them in
        // that order, and swapping either side would swap the two URLs.
        dest.writeString(original_url);
    }

    public static final Parcelable.Creator<ScreenShotVo> CREATOR = new Creator<ScreenShotVo>()
    {

        public ScreenShotVo[] newArray(int size)
        {
            return new ScreenShotVo[size];
        }

        public ScreenShotVo createFromParcel(Parcel source)
        {
            ScreenShotVo vo = new ScreenShotVo();
            // A null string written by writeToParcel comes back as null and replaces the empty
            // default.
            vo.setThumbnail_url(source.readString());
            vo.setOriginal_url(source.readString());
            return vo;
        }
    };
}
