/*
 * Binds info entries to rows that show an icon, a title, a date and a content-type badge. Each
 * icon comes from CacheManager, using the image server root plus the item's icon path. On a cache
 * miss the row shows default_icon, and mLoadedListener fills the icon in later, applying a bitmap
 * only while the view's tag still holds that load's ID. recycle() drops the cache reference and
 * the pending loads, so it belongs after the list stops binding rows.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.vo.InfoVo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InfoListAdapter extends ArrayAdapter<InfoVo> {
	private static final String TAG = InfoListAdapter.class.getName();
	private int resId = 0;
	private ArrayList<InfoVo> items;
	private LayoutInflater inflater;
	
	private CacheManager mCache				= null;
	
	/*
	 * Image Loading
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	/**
	 * Deferred-load callback. The tag comparison skips views rebound to a newer image ID, and the
	 * entry is removed whether or not the bitmap was applied.
	 */
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		synchronized public void onLoad(long aId, Uri aImageUri, Bitmap aBitmap) {
			ImageView imageView = mImageViewsToLoad.get(aId);
			if (null != imageView) {
				if (((Long) imageView.getTag()) == aId) {
					imageView.setImageBitmap(aBitmap);
				}
				mImageViewsToLoad.remove(aId);
			}
		}
	}; 
	
	public InfoListAdapter(Context context, int aResId , ArrayList<InfoVo> aInfoItemList) {
		super(context, aResId, aInfoItemList);
		this.resId = aResId;
		this.items = aInfoItemList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mCache = CacheManager.getInstance(getContext());
	}
	
	public void recycle()
	{
		if(mCache!=null) mCache = null;
		mImageViewsToLoad.clear();
	}
	
    public static class ViewHolder {
        ImageView infoIcon;
        TextView infoTitle;
        ImageView contentType;
        TextView infoDate;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoVo vo = items.get(position);
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
			holder = new ViewHolder();
            // Inflated with no parent, so the row's layout params come from the list when the row
            // is added.
            v = inflater.inflate(resId, null);
            
            holder.infoIcon = (ImageView) v.findViewById(R.id.info_icon);
            holder.infoTitle = (TextView) v.findViewById(R.id.info_title);
            holder.contentType = (ImageView)v.findViewById(R.id.content_type);
            holder.infoDate = (TextView) v.findViewById(R.id.info_regdate);
            
            v.setTag(holder);
		}
		else {
			holder = (ViewHolder)v.getTag();
		}
		
		try{
			// A new ID per bind, set as the tag below, supersedes any load still pending for this
			// reused view.
			long imageID = mCache.getNewID();
			String strUrl = DeviceInfo.sImgRootServerAddr+vo.getIcon();
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), 
					getContext().getResources().getDimensionPixelSize(R.dimen.info_list_icon_size), 
					getContext().getResources().getDimensionPixelSize(R.dimen.info_list_icon_size), false, mLoadedListener);
			holder.infoIcon.setTag(imageID);
			if (null != bitmap) {
				holder.infoIcon.setImageBitmap(bitmap);
			} else {
				holder.infoIcon.setImageResource(R.drawable.default_icon);
				mImageViewsToLoad.put(imageID, holder.infoIcon);
			}
		}catch (Resources.NotFoundException e) {
            // On failure only a log line is written, and the icon keeps whatever the reused view
            // last showed.
            Log.e(TAG, "Not Found Exception is occurred");
        }catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
		
		holder.infoTitle.setText(vo.getTitle());
		
		// updatetime is taken as epoch milliseconds and printed as year.month.day in the default
		// time zone. For example, 86400000 prints 1970.01.02 where the zone offset is zero.
		Date regDate = new Date(vo.getUpdatetime());
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy.MM.dd");
		holder.infoDate.setText(dFormat.format(regDate));
		
		// A reused row's badge is cleared first. Only non-Html items with outlink type "2" get the
		// video badge. Every other case sets a transparent background.
		holder.contentType.setImageDrawable(null);
		if (vo.getType().equals("Html")) {
			holder.contentType.setBackgroundResource(android.R.color.transparent);
		}
		else if (vo.getOutlink_type().equals("1")) {
			holder.contentType.setBackgroundResource(android.R.color.transparent);
		}
		else if (vo.getOutlink_type().equals("2")) {
			holder.contentType.setImageResource(R.drawable.img_video);
		}
		else {
			holder.contentType.setBackgroundResource(android.R.color.transparent);
		}
		
		return v;
	}
}
