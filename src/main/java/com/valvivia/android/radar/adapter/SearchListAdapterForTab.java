/*
 * Grid adapter for app search results that fills each cell with a title, developer, like count,
 * price label and icon. Icons come from the shared CacheManager: each bind takes a fresh ID and
 * tags the icon view with it. When the bitmap is not ready, the view is recorded in
 * mImageViewsToLoad so the load listener can fade the image in when it arrives. The listener's tag
 * check keeps a recycled view from showing an icon requested for an earlier row. The column count
 * follows the current orientation and decides which cells get the right-edge background.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.vo.AppVo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchListAdapterForTab extends ArrayAdapter<AppVo> {
	
	private static final String TAG = SearchListAdapterForTab.class.getSimpleName();
	
	private int mLayoutId 				= 0;
	private LayoutInflater mInflater 	= null;
	private ArrayList<AppVo> mItems	 	= null;
	/**
	 * Two columns in portrait and three in landscape; recomputed on every getView from the current
	 * configuration.
	 */
	private int mColNum					= 2;
	private Resources mRes				= null;
	private int mIconSize				= 124;
	private String mFileRoot			= "";

	private CacheManager mCache			= null;
	/**
	 * Pending icon loads keyed by the ID given to CacheManager; an entry is removed when its load
	 * arrives or when the map is cleared.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	
	public static class ViewHolder {
		ImageView appIcon;
		RelativeLayout appListLayout;
		TextView appTitle;
		TextView	appDeveloper;
		TextView appLike;
		TextView appPrice;
	}

	public SearchListAdapterForTab(Context _context, int _layoutId, ArrayList<AppVo> _items) {
		super(_context, _layoutId, _items);
		mLayoutId		= _layoutId;
		mItems			= _items;
		mRes			= _context.getResources();
		mIconSize		= mRes.getDimensionPixelSize(R.dimen.apps_list_appicon_size);
		mFileRoot		= DeviceInfo.sImgRootServerAddr;
		
		mInflater 		= (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache			= CacheManager.getInstance(getContext());
	}
	
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override 
		public synchronized void onLoad(long aId, Uri aImageUri, Bitmap bitmap) {
			ImageView iv = mImageViewsToLoad.get(aId);
			if (iv != null) {
				long tagId = (Long)iv.getTag();
				if (tagId == aId) {
					// Fades from 10% to full opacity over 500 ms.
					AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
					anim.setDuration(500);
					iv.setAnimation(anim);

					iv.setImageBitmap(bitmap);
					iv.startAnimation(anim);
				}
				mImageViewsToLoad.remove(aId);
			}
		}
	};
	
	public void clearImageViewsToLoad() {
		mImageViewsToLoad.clear();
	}
		
	/**
	 * Drops the cache reference and forgets the pending icon views, so later loads no longer
	 * update them.
	 */
	public void recycle() {
		if (mCache != null) {
			mCache = null;
		}	
		mImageViewsToLoad.clear();
	}
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		AppVo   vo = mItems.get(_position);

		ViewHolder vh = null;
		View v = _convertView;

		// Position 0 always gets a freshly inflated view, even when a recycled one is offered.
		if (v == null || _position == 0) {
			vh = new ViewHolder();

			v = mInflater.inflate(mLayoutId, null);
			vh.appIcon = (ImageView) v.findViewById(R.id.app_icon);
			vh.appTitle = (TextView) v.findViewById(R.id.appTitle);
			vh.appDeveloper = (TextView) v.findViewById(R.id.appDeveloper);
			vh.appLike = (TextView) v.findViewById(R.id.app_like);
			vh.appPrice = (TextView) v.findViewById(R.id.app_price);
			vh.appListLayout = (RelativeLayout) v.findViewById(R.id.app_list_layout);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		
		if(mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mColNum = 3;
		} else {
			mColNum = 2;
		}
		
		// The last cell of each row gets the right-end background; with three columns these are
		// positions 2, 5 and 8, since (2 + 1) % 3 == 0.
		if((_position + 1) % mColNum == 0 ) {
			vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background_right_end);
		} else {
			vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background);
		}

		vh.appTitle.setText(vo.getTitle());
		vh.appDeveloper.setText(vo.getDeveloper());
		// The like count is grouped with the locale's separators, e.g. 12345 becomes 12,345 in an
		// English locale.
		vh.appLike.setText(String.format("%,d", vo.getLike()));
		
		// An empty or zero price shows the free label. A price that is not a number is not free,
		// and is shown as received below.
		boolean isFree;
		try {
			// "0.00" parses to 0 and counts as free; the empty check runs first, so
			// Float.parseFloat never sees an empty string.
			isFree = vo.getPrice().equals("") || Float.parseFloat(vo.getPrice()) == 0;
		} catch (NumberFormatException e) {
			isFree = false;
		}
		if (isFree) {
			vh.appPrice.setText(mRes.getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY));
		} else if ("KRW".equals(vo.getPrice_unit()) ) {
			try {
				// KRW prices get whole-number grouping, e.g. "12000" becomes "KRW 12,000"; if
				// parsing fails, the raw text is shown instead.
				Double dPrice = Double.parseDouble(vo.getPrice());
				DecimalFormat df = new DecimalFormat("#,##0"); 
				vh.appPrice.setText(vo.getPrice_unit() + " " + df.format(dPrice));
			} catch (Exception e) {
				Log.w(TAG, "getView()\n" + e.toString());
				vh.appPrice.setText(vo.getPrice_unit() + " " + vo.getPrice());
			}
		} else {
			vh.appPrice.setText(vo.getPrice_unit() + " " + vo.getPrice());
		}
		
		try	{	    
			// A new ID for each bind means a view rebound before its icon arrives carries a
			// different tag, so the listener skips the old load.
			long imageID = mCache.getNewID();
			vh.appIcon.setTag(imageID);

			String strUrl = mFileRoot + vo.getIcon();
			// Returns the bitmap at once when it is available; otherwise it returns null, and the
			// listener is called later with this ID.
			final Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), mIconSize, mIconSize, mLoadedListener );

			if (bitmap != null) {	    	
				vh.appIcon.setImageBitmap(bitmap);
			} else {
				vh.appIcon.setImageResource(R.drawable.default_icon);
				mImageViewsToLoad.put(imageID, vh.appIcon);
			}
		} catch (OutOfMemoryError ome) {
			Log.e(TAG, ome.getLocalizedMessage());
			// On out of memory the cache's memory layer is cleared, and the icon keeps whatever
			// image it already had.
			mCache.clearMemoryCache();
		} catch(Resources.NotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		return v;
	}
}
