/*
 * Holds what a widget update uses: a queue of apps, a list of banners and a request interval that
 * starts at WidgetProvider.UPDATE_INTERVAL until set.
 */
package com.valvivia.android.radar.vo;

import com.valvivia.android.radar.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 위젯에서 사용하는 VO
 *
 */
public class WidgetVo
{
    private Queue<AppVo> applist            = new LinkedList<AppVo>();
    private ArrayList<BannerVo> bannerlist  = new ArrayList<BannerVo>();
    private long requestInterval            = WidgetProvider.UPDATE_INTERVAL;
    
    /**
     * Returns the live queue, so polling it removes apps from this object.
     */
    public Queue<AppVo> getApplist()
    {
        return applist;
    }
    
    /**
     * Appends the given apps to the existing queue instead of replacing it, so repeated calls
     * accumulate and later changes to the caller's queue are not seen. A null argument throws
     * NullPointerException.
     */
    public void setApplist(Queue<AppVo> applist)
    {
        this.applist.addAll(applist);
    }
    
    public ArrayList<BannerVo> getBannerlist()
    {
        return bannerlist;
    }
    
    public void setBannerlist(ArrayList<BannerVo> bannerlist)
    {
        this.bannerlist = bannerlist;
    }
    
    public long getRequestInterval()
    {
        return requestInterval;
    }

    
    public void setRequestInterval(long requestInterval)
    {
        this.requestInterval = requestInterval;
    }
    
    


}
