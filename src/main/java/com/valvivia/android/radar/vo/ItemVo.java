/*
 * Holds one picks item as strings plus a double price and carries it between components as a
 * Parcelable. writeToParcel writes seven strings and then the price, and CREATOR reads them back
 * in that same order through the setters into a fresh instance. Only type, title, icon, linkurl
 * and likeCount have getters; developer, priceunit and price can be set but are read back only
 * through the Parcel.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picks item carried between components through a Parcel.
 */
public class ItemVo implements Parcelable {
    /** content type */
    private String type         = "";
    /** Title */
    private String title        = "";
    /** icon */
    private String icon         = "";
    /** link url */
    private String linkurl      = "";
    /** like count, as the server's text */
    private String likeCount    = "";
    /** developer */
    private String developer    = "";
    /** Price unit */
    private String priceunit    = "";
    /** Price */
    private double price        = 0.0d;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public void setPriceunit(String priceunit) {
        this.priceunit = priceunit;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel.
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(icon);
        dest.writeString(linkurl);
        dest.writeString(likeCount);
        dest.writeString(developer);
        dest.writeString(priceunit);
        // The price goes last as a double, so the reader must call readDouble last as well;
        // swapping it with a string shifts every later read.
        dest.writeDouble(price);
    }

    /**
     * Android finds the creator through this public static field named CREATOR, so the name and
     * modifiers must stay as they are.
     */
    public static final Parcelable.Creator<ItemVo> CREATOR = new Creator<ItemVo>()
    {

        public ItemVo[] newArray(int size)
        {
            // The returned array holds only nulls; the platform fills it with createFromParcel.
            return new ItemVo[size];
        }

        public ItemVo createFromParcel(Parcel source)
        {
            // The fresh instance starts with empty strings, but each setter below replaces them
            // with whatever readString returns, which is null when a null string was written.
            ItemVo vo = new ItemVo();
            vo.setType(source.readString());
            vo.setTitle(source.readString());
            vo.setIcon(source.readString());
            vo.setLinkurl(source.readString());
            vo.setLikeCount(source.readString());
            vo.setDeveloper(source.readString());
            vo.setPriceunit(source.readString());
            // Read order mirrors writeToParcel exactly: type, title, icon, linkurl, likeCount,
            // developer, priceunit, then price.
            vo.setPrice(source.readDouble());
            return vo;
        }
    };
}
