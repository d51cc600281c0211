/*
 * Holds one app entry from the server lists together with the state of its icon load. Every field
 * starts at "" or 0, so getters return non-null text unless a setter stored null. writeToParcel
 * and CREATOR carry every field across a Parcel, including the loaded bitmap and the loading flag,
 * and must list them in the same order.
 */
package com.valvivia.android.radar.vo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * App list entry. Parcelable so FriendAppVo can carry its app list through a Parcel.
 */
public class AppVo implements Parcelable {
    /** 앱 항목 */
    private String idx              = "";
    /** Title */
    private String title            = "";
    /** developer */
    private String developer        = "";
    /** icon */
    private String icon             = "";
    /** Price unit */
    private String price_unit       = "";
    /** Price type */
    private String price_type       = "";
    /** Price, kept as the server's text */
    private String price            = "";
    /** Item type */
    private String item_type        = "";
    /** like */
    private int like                = 0;
    /** install count */
    private int install             = 0;
    /** run count */
    private int run                 = 0;
    /** update time */
    private long updatetime         = 0;
    /** total count of the list */
    private int total_count         = 0;
    /** page this entry came from */
    private int current_page        = 0;
    /** loaded icon, null until loaded */
    private Bitmap iconBitmap       = null;
    /** true while the icon is being loaded */
    private boolean isLoadingIcon   = false;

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

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPrice_unit() {
        return price_unit;
    }

    public void setPrice_unit(String price_unit) {
        this.price_unit = price_unit;
    }

    public void setPrice_type(String price_type) {
        this.price_type = price_type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getItem_type() {
        return item_type;
    }

    public void setItem_type(String item_type) {
        this.item_type = item_type;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public void setInstall(int install) {
        this.install = install;
    }

    public void setRun(int run) {
        this.run = run;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public boolean getIsLoadingIcon() {
        return isLoadingIcon;
    }

    public void setIsLoadingIcon(boolean isLoadingIcon) {
        this.isLoadingIcon = isLoadingIcon;
    }

    @Override
    public int describeContents() {
        // No special content flags are reported for this object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel.
        dest.writeString(idx);
        dest.writeString(title);
        dest.writeString(developer);
        dest.writeString(icon);
        dest.writeString(price_unit);
        dest.writeString(price_type);
        dest.writeString(price);
        dest.writeString(item_type);
        dest.writeInt(like);
        dest.writeInt(install);
        dest.writeInt(run);
        dest.writeLong(updatetime);
        dest.writeInt(total_count);
        dest.writeInt(current_page);
        // writeParcelable writes a null marker when iconBitmap is still null, so an entry whose
        // icon has not loaded comes back with a null bitmap.
        dest.writeParcelable(iconBitmap, flags);
        // The boolean is stored as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(isLoadingIcon ? 1 : 0);
    }

    /**
     * Parcel machinery finds this through its public static field named CREATOR; FriendAppVo also
     * passes it directly to readTypedList to rebuild its app list.
     */
    public static final Parcelable.Creator<AppVo> CREATOR = new Creator<AppVo>()
    {

        public AppVo[] newArray(int size)
        {
            // Returns an array of nulls for the caller to fill.
            return new AppVo[size];
        }

        // Reads fields in writeToParcel's order.
        public AppVo createFromParcel(Parcel source)
        {
            // Starts from a fresh instance with default values; each setter below then overwrites
            // one field from the parcel.
            AppVo vo = new AppVo();
            vo.setIdx(source.readString());
            vo.setTitle(source.readString());
            vo.setDeveloper(source.readString());
            vo.setIcon(source.readString());
            vo.setPrice_unit(source.readString());
            vo.setPrice_type(source.readString());
            vo.setPrice(source.readString());
            vo.setItem_type(source.readString());
            vo.setLike(source.readInt());
            vo.setInstall(source.readInt());
            vo.setRun(source.readInt());
            vo.setUpdatetime(source.readLong());
            vo.setTotal_count(source.readInt());
            vo.setCurrent_page(source.readInt());
            // The Bitmap class loader resolves the class name that writeParcelable wrote before
            // the bitmap data.
            vo.setIconBitmap((Bitmap) source.readParcelable(Bitmap.class.getClassLoader()));
            // Reading must consume exactly what writeToParcel wrote, or a typed list of several
            // entries would misread every later entry.
            vo.setIsLoadingIcon(source.readInt() == 1);
            return vo;
        }
    };
}
