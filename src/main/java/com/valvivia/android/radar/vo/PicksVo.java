/*
 * Bundles a titled pick with a list of ItemVo entries and parcels them: idx and title as strings,
 * then the list as one Parcelable array. createFromParcel mirrors that order into a new instance,
 * appending each element to the new instance's initially empty list through the live getter.
 */
package com.valvivia.android.radar.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Picks VO
 *
 */
public class PicksVo implements Parcelable
{
    /** 항목 */
    private String idx          = "";
    
    /** 타이틀 */
    private String title        = "";
    
    /** List item */
    private ArrayList<ItemVo> itemList = new ArrayList<ItemVo>();
    

    /**
     * Picks 인덱스
     * 
     * @return Picks 인덱스
     */
    public String getIdx()
    {
        return idx;
    }

    
    public void setIdx(String idx)
    {
        this.idx = idx;
    }


    public String getTitle()
    {
        return title;
    }
    

    public void setTitle(String title)
    {
        this.title = title;
    }

    
    /**
     * Returns the live list; callers and createFromParcel add to it directly rather than to a
     * copy.
     */
    public ArrayList<ItemVo> getItemList()
    {
        return itemList;
    }
    

    /**
     * Keeps the reference given; a null list is still parceled as an empty array, so the receiver
     * gets an empty list.
     */
    public void setItemList(ArrayList<ItemVo> itemList)
    {
        this.itemList = itemList;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(idx);
        dest.writeString(title);
        
        Parcelable[] pItemList;
        
        if(itemList != null)
        {
            // Copies the list into an array in order; for example, two items give a two-slot array
            // read back in the same order.
            pItemList = new Parcelable[itemList.size()];
            
            for (int i = 0; i < itemList.size(); i++)
            {
                pItemList[i] = itemList.get(i);
            }
            
            dest.writeParcelableArray(pItemList, 1);
        }
        else
        {
            // An empty array keeps createFromParcel aligned.
            dest.writeParcelableArray(new Parcelable[0], 1);
        }
    }

    public static final Parcelable.Creator<PicksVo> CREATOR = new Creator<PicksVo>()
    {

        public PicksVo[] newArray(int size)
        {
            return null;
        }

        public PicksVo createFromParcel(Parcel source)
        {
            // The fresh instance's list starts empty, so the loop below yields exactly the
            // parceled items.
            PicksVo vo = new PicksVo();
            vo.setIdx(source.readString());
            vo.setTitle(source.readString());
            
            // An array is always written, empty for a null list.
            Parcelable[] pItemList = source.readParcelableArray(ItemVo.class.getClassLoader());
            
            // Casts each element to ItemVo; an element of another type would throw
            // ClassCastException. Length 0 leaves the list empty.
            for(int i = 0; i < pItemList.length; i++)
            {
                ItemVo item = (ItemVo)pItemList[i];
                vo.getItemList().add(item);
            }
             
            return vo;
        }
    };
}
