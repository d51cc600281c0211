/*
 * Holds one friend shown on an app's detail: id, name, picture, two flags as text and a count.
 * writeToParcel and CREATOR copy all six fields in the same order, the five strings first and the
 * int last.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Friend entry of an app's detail. Parcelable because AppDetailVo parcels its friend list.
 */
public class FriendVo implements Parcelable {
    /** 친구 아이디 */
    private String friend_id        = "";
    /** 친구 이름 */
    private String friend_name      = "";
    /** 친구 사진 */
    private String friend_pic       = "";
    /** anonymous flag */
    private String anonymous        = "";
    /** share flag */
    private String share_yn         = "";
    /** 토탈 카운트 */
    private int totalCount          = 0;

    public String getFriend_id() {
        return friend_id;
    }

    public void setFriend_id(String friend_id) {
        this.friend_id = friend_id;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    public void setFriend_pic(String friend_pic) {
        this.friend_pic = friend_pic;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public void setShare_yn(String share_yn) {
        this.share_yn = share_yn;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int describeContents() {
        // No special content flags are reported for this object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel.
        dest.writeString(friend_id);
        dest.writeString(friend_name);
        dest.writeString(friend_pic);
        dest.writeString(anonymous);
        dest.writeString(share_yn);
        // The int comes last, so the reader reads it after all five strings; swapping any two
        // writes here without changing createFromParcel would put values into the wrong fields.
        dest.writeInt(totalCount);
    }

    /**
     * Parcel machinery finds this through its public static field named CREATOR when a typed list
     * of friends is read back.
     */
    public static final Parcelable.Creator<FriendVo> CREATOR = new Creator<FriendVo>()
    {

        public FriendVo[] newArray(int size)
        {
            // Returns an array of nulls for the caller to fill.
            return new FriendVo[size];
        }

        public FriendVo createFromParcel(Parcel source)
        {
            // Starts from a fresh instance with "" and 0 defaults.
            FriendVo vo = new FriendVo();
            // A string written as null reads back as null and replaces the "" default, so a round
            // trip keeps null values as they were.
            vo.setFriend_id(source.readString());
            vo.setFriend_name(source.readString());
            vo.setFriend_pic(source.readString());
            vo.setAnonymous(source.readString());
            vo.setShare_yn(source.readString());
            vo.setTotalCount(source.readInt());
            return vo;
        }
    };
}
