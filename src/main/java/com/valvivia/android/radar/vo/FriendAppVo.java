/*
 * Holds one friend from the server with the list of AppVo entries that friend shares.
 * writeToParcel writes the four strings, the count and then the list; CREATOR reads them back in
 * that same order. Every AppVo in the list goes through AppVo's own parcel code, icon bitmap
 * included.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A friend with the apps the friend shares, carried through a Parcel.
 */
public class FriendAppVo implements Parcelable {
    /** SNS 사용자 아이디 */
    private String sns_id           = "";
    /** 이름 */
    private String name             = "";
    /** anonymous flag */
    private String anonymous        = "";
    /** share flag */
    private String share_yn         = "";
    /** 토탈 카운트 */
    private int totalCount          = 0;
    /** App List */
    private ArrayList<AppVo> app_list = new ArrayList<AppVo>();

    public String getSns_id() {
        return sns_id;
    }

    public void setSns_id(String sns_id) {
        this.sns_id = sns_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public String getShare_yn() {
        return share_yn;
    }

    public void setShare_yn(String share_yn) {
        this.share_yn = share_yn;
    }

    /**
     * totalCount is set apart from app_list, and nothing here ties it to the list's size.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the live list, not a copy; with no setter, entries are added through this reference,
     * and createFromParcel fills it the same way.
     */
    public ArrayList<AppVo> getApp_list() {
        return app_list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel.
        dest.writeString(sns_id);
        dest.writeString(name);
        dest.writeString(anonymous);
        dest.writeString(share_yn);
        dest.writeInt(totalCount);
        // writeTypedList writes the list size and then each AppVo through AppVo.writeToParcel
        // without class names, so the reader must be given AppVo.CREATOR; an empty list writes
        // just a size of 0.
        dest.writeTypedList(app_list);
    }

    public static final Parcelable.Creator<FriendAppVo> CREATOR = new Creator<FriendAppVo>()
    {

        public FriendAppVo[] newArray(int size)
        {
            // Returns an array of nulls for the caller to fill.
            return new FriendAppVo[size];
        }

        // Reads fields in writeToParcel's order; the apps go into the new instance's empty list.
        public FriendAppVo createFromParcel(Parcel source)
        {
            FriendAppVo vo = new FriendAppVo();
            vo.setSns_id(source.readString());
            vo.setName(source.readString());
            vo.setAnonymous(source.readString());
            vo.setShare_yn(source.readString());
            vo.setTotalCount(source.readInt());
            // AppVo.CREATOR rebuilds each entry in the order written.
            source.readTypedList(vo.getApp_list(), AppVo.CREATOR);
            return vo;
        }
    };
}
