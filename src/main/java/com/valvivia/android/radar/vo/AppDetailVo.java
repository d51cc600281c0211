/*
 * Holds the detail record for one app (identity, pricing, share and market fields, plus
 * screenshot, comment and friend lists) and lets it cross an Android Parcel. writeToParcel emits
 * the fourteen scalar fields in a fixed order, followed by the three lists as Parcelable arrays.
 * CREATOR.createFromParcel reads them back in exactly that order into a new instance and appends
 * list elements through the live getters. Any field added, removed or reordered must change both
 * methods together, or every later read is shifted onto the wrong field.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * App 상세정보를 담고 있는 DTO
 *
 */
public class AppDetailVo implements Parcelable
{
    /** 앱 항목 */
    private String idx                          = "";
    /** Package Name */
    private String package_name                 = "";
    /** Title */
    private String title                        = "";
    /** developer */
    private String developer                    = "";
    /** icon */
    private String icon                         = "";
    /** Price unit */
    private String price_unit                   = "";
    /** Price */
    private Double price                        = 0.00d;
    /** like */
    private int like                            = 0;
    /** share url */
    private String share_url                    = "";
    /** share title */
    private String share_title                  = "";
    /** share content */
    private String share_content                = "";
    /** description */
    private String description                  = "";
    /** market url */
    private String market_url                    = "";
    /** market download url */
    private String market_download_url                    = "";
        
    /** Screen Shot List */
    private ArrayList<ScreenShotVo> screen_shot_list  = new ArrayList<ScreenShotVo>();
    /** Comment List */
    private ArrayList<CommentVo> comment_list   = new ArrayList<CommentVo>();

    /** Friend List */
    private ArrayList<FriendVo> friend_list     = new ArrayList<FriendVo>();
    
    
    public String getIdx() {
        return idx;
    }
    public void setIdx(String idx) {
        this.idx = idx;
    }
    public String getPackage_name() {
        return package_name;
    }
    public void setPackage_name(String package_name) {
        this.package_name = package_name;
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
    public Double getPrice() {
        return price;
    }
    /**
     * Accepts null, but writeToParcel unboxes price for writeDouble, so a null price makes
     * parceling throw a NullPointerException.
     */
    public void setPrice(Double price) {
        this.price = price;
    }
    public int getLike() {
        return like;
    }
    public void setLike(int like) {
        this.like = like;
    }
    public String getShare_url() {
        return share_url;
    }
    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }
    public String getShare_title() {
        return share_title;
    }
    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }
    public String getShare_content() {
        return share_content;
    }
    public void setShare_content(String share_content) {
        this.share_content = share_content;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Returns the live list, not a copy; createFromParcel fills a new instance by adding to the
     * list returned here.
     */
    public ArrayList<ScreenShotVo> getScreen_shot_list() {
        return screen_shot_list;
    }
    /**
     * Stores the reference as given. A null list is tolerated by writeToParcel, which then writes
     * an empty array, so the instance read back holds an empty list rather than null.
     */
    public void setScreen_shot_list(ArrayList<ScreenShotVo> screen_shot_list) {
        this.screen_shot_list = screen_shot_list;
    }
    public ArrayList<CommentVo> getComment_list() {
        return comment_list;
    }
    public void setComment_list(ArrayList<CommentVo> comment_list) {
        this.comment_list = comment_list;
    }
    public ArrayList<FriendVo> getFriend_list() {
        return friend_list;
    }
    public void setFriend_list(ArrayList<FriendVo> friend_list) {
        this.friend_list = friend_list;
    }

    public String getMarket_url() {
        return market_url;
    }
    
    public void setMarket_url(String market_url) {
        this.market_url = market_url;
    }
    
    public String getMarket_download_url() {
        return market_download_url;
    }
    
    public void setMarket_download_url(String market_download_url) {
        this.market_download_url = market_download_url;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format: createFromParcel reads idx first and
        // market_download_url last, then the double and int at the same positions, so the two
        // sequences must stay identical.
        dest.writeString(idx);
        dest.writeString(package_name);
        dest.writeString(title);
        dest.writeString(developer);
        dest.writeString(icon);
        dest.writeString(price_unit);
        dest.writeDouble(price);
        dest.writeInt(like);
        dest.writeString(share_url);
        dest.writeString(share_title);
        dest.writeString(share_content);
        dest.writeString(description);
        dest.writeString(market_url);
        dest.writeString(market_download_url);
                    
        // Scratch array reused for all three lists; each branch that has a list replaces it with a
        // fresh array sized to that list.
        Parcelable[] pItemList = null; 
        
        // Each list is always written (empty if missing) so createFromParcel stays aligned
        //ScreenShotVo list;
        if(screen_shot_list != null)
        {
            // writeParcelableArray takes an array, so the list is copied slot by slot in list
            // order; for example, 3 screenshots become a 3-slot array and are read back in the
            // same order.
            pItemList = new Parcelable[screen_shot_list.size()];
            
            for (int i = 0; i < screen_shot_list.size(); i++)
            {
                pItemList[i] = screen_shot_list.get(i);
            }
            
            dest.writeParcelableArray(pItemList, 1);
        }
        else
        {
            dest.writeParcelableArray(new Parcelable[0], 1);
        }
        //CommentVo list;
        if(comment_list != null)
        {
            // Same copy as for screenshots; comments are written second, so they must be read
            // second.
            pItemList = new Parcelable[comment_list.size()];
            
            for (int i = 0; i < comment_list.size(); i++)
            {
                pItemList[i] = comment_list.get(i);
            }
            
            dest.writeParcelableArray(pItemList, 1);
        }
        else
        {
            dest.writeParcelableArray(new Parcelable[0], 1);
        }
        
        //FriendVo list;
        if(friend_list != null)
        {
            // Friends are written last, matching the last array read in createFromParcel.
            pItemList = new Parcelable[friend_list.size()];
            
            for (int i = 0; i < friend_list.size(); i++)
            {
                pItemList[i] = friend_list.get(i);
            }
            
            dest.writeParcelableArray(pItemList, 1);
        }
        else
        {
            dest.writeParcelableArray(new Parcelable[0], 1);
        }
        
        
    }    
    
    /**
     * Rebuilds an instance from a Parcel laid out by writeToParcel; it reads every value in the
     * written order and never skips one.
     */
    public static final Parcelable.Creator<AppDetailVo> CREATOR = new Creator<AppDetailVo>()
    {

        public AppDetailVo[] newArray(int size)
        {
            return null;
        }

        public AppDetailVo createFromParcel(Parcel source)
        {
            // Starts from a fresh instance whose three lists are empty from their initializers, so
            // the loops below only append. A string written as null comes back as null and
            // replaces the "" default.
            AppDetailVo vo = new AppDetailVo();
            vo.setIdx(source.readString());                    
            vo.setPackage_name(source.readString());
            vo.setTitle(source.readString());
            vo.setDeveloper(source.readString());
            vo.setIcon(source.readString());
            vo.setPrice_unit(source.readString());
            // readDouble yields a primitive that is boxed into the Double field, so a parceled
            // price is never null.
            vo.setPrice(source.readDouble());
            vo.setLike(source.readInt());
            vo.setShare_url(source.readString());
            vo.setShare_title(source.readString());
            vo.setShare_content(source.readString());
            vo.setDescription(source.readString());
            vo.setMarket_url(source.readString());
            vo.setMarket_download_url(source.readString());
            //ScreenShotVo list
            Parcelable[] pScreenList = source.readParcelableArray(ScreenShotVo.class.getClassLoader());
            // The array's elements are created with ScreenShotVo's class loader and cast back; an
            // element of another type would throw ClassCastException. An empty written array has
            // length 0 and leaves the list empty.
            for(int i = 0; i < pScreenList.length; i++){
                ScreenShotVo item = (ScreenShotVo)pScreenList[i];
                vo.getScreen_shot_list().add(item);
            }

            //CommentVo List
            Parcelable[] pCommentList = source.readParcelableArray(CommentVo.class.getClassLoader());
            // The second array read must be the comment array, since writeToParcel writes comments
            // second.
            for(int i = 0; i < pCommentList.length; i++){
                CommentVo item = (CommentVo)pCommentList[i];
                vo.getComment_list().add(item);
            }
            //FriendVo List
            Parcelable[] pFriendList = source.readParcelableArray(FriendVo.class.getClassLoader());
            // The third array is the friend list; reading it last matches the write order.
            for(int i = 0; i < pFriendList.length; i++){
                FriendVo item = (FriendVo)pFriendList[i];
                vo.getFriend_list().add(item);
            }
            // The returned instance has all three lists non-null, even when the sender's lists
            // were null.
            return vo;
        }
    };
    
    
   
}
