/*
 * Binds each AppVo to a list row showing icon, title, developer, like count and either a price or
 * a free label, with row backgrounds chosen by screen orientation. Icons are requested from the
 * shared CacheManager, keyed by row position. When no bitmap comes back, the row shows a default
 * icon and its ImageView is recorded in mImageViewsToLoad. mLoadedListener later looks the view up
 * by id and fades the bitmap in only if the view's tag still holds that id. recycle clears the
 * cache's memory and drops the reference, and getView fetches the instance again on its next call.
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
import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapterForTab extends ArrayAdapter<AppVo> {
	private static final String TAG = AppListAdapterForTab.class.getSimpleName();

	/**
	 * Stored as the row view's tag, so a recycled convertView reuses these lookups instead of
	 * calling findViewById again.
	 */
	public static class ViewHolder {
		ImageView appIcon;
		TextView appTitle;
		TextView appDeveloper;
		TextView appLike;
		TextView appPrice;
		RelativeLayout appListLayout;
	}

	private int mLayoutId = 0;
	/**
	 * Recomputed from orientation on every getView call, so the starting value of 2 is always
	 * overwritten before use.
	 */
	private int mColNum = 2;
	private Resources mResources = null;

	private String mFileRoot = "";
	/**
	 * Placeholder pixel size that the constructor replaces with the apps_list_appicon_size
	 * dimension.
	 */
	private int mIconSize = 124;

	private CacheManager mCache = null;
	private ArrayList<AppVo> mItems;
	private LayoutInflater mInflater;
	/**
	 * Maps a request id (the row position) to the ImageView waiting for it. An entry leaves the
	 * map when its load arrives or when one of the clear methods runs.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();

	public AppListAdapterForTab(Context context, int layoutId, ArrayList<AppVo> items) {
		super(context, layoutId, items);

		mLayoutId = layoutId;
		mItems = items;

		mResources = getContext().getResources();
		mIconSize = mResources.getDimensionPixelSize(R.dimen.apps_list_appicon_size);
		mFileRoot = DeviceInfo.sImgRootServerAddr;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = CacheManager.getInstance(getContext());
	}

	@Override
	public View getView(int aPos, View aConvertView, ViewGroup aParentView) {

		View v = aConvertView;
		ViewHolder vh;

		AppVo appInfo = null;

		// Only logs: with a null or empty list the get below throws, and the catch returns a blank
		// View.
		if (mItems == null || mItems.size() == 0)
			Log.e(TAG, "AppListAdapterForTab Class - getView Item size 0");

		try {
			// Any failure here, such as a position past the end, yields an empty placeholder View
			// instead of propagating.
			appInfo = mItems.get(aPos);

		} catch (Exception e) {
			Log.e(TAG, "AppListAdapter getView\n" + e.toString());
			v = new View(getContext());
			return v;
		}

		if (v == null) {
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

		if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mColNum = 2;
		else
			mColNum = 1;

		// Two columns in landscape: position 1 gives (1+1)%2 == 0, so positions 1, 3, 5 (the right
		// column) get the right-end background, and 0, 2, 4 get the plain one. Portrait rows all
		// use the right-end background.
		if (mColNum == 2) {
			if ((aPos + 1) % mColNum == 0)
				vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background_right_end);
			else
				vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background);
		} else
			vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background_right_end);

		vh.appTitle.setText(appInfo.getTitle());
		vh.appDeveloper.setText(appInfo.getDeveloper());

		// "%,d" adds the locale's grouping separator, for example 12345 becomes "12,345" in an
		// English locale.
		vh.appLike.setText(String.format("%,d", appInfo.getLike()));

		// The empty check runs first so parseFloat never sees "". A price that parses to zero,
		// such as "0.00", also shows the free label. A price that is not a number is not free, and
		// is shown as received.
		boolean isFree;
		try {
			isFree = appInfo.getPrice().equals("") || Float.parseFloat(appInfo.getPrice()) == 0;
		} catch (NumberFormatException e) {
			isFree = false;
		}
		if (isFree)
			vh.appPrice.setText(getContext().getResources().getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY));
		else
			vh.appPrice.setText(appInfo.getPrice_unit() + " " + appInfo.getPrice());

		try {
		    if(mCache == null) {
                mCache = CacheManager.getInstance(getContext());
            }
			// The position serves as the cache id, so asking again for the same row reuses the
			// same id.
			long id = aPos;

			// Tagged before the request, so the listener can tell whether this view still shows
			// this row. A view recycled to another position carries a different tag and ignores
			// the older load.
			vh.appIcon.setTag(Long.valueOf(id));

			String strUrl = mFileRoot + appInfo.getIcon();

			// A null result is treated as still pending, and the row waits for mLoadedListener to
			// be called with this id.
			Bitmap bmp = mCache.getBitmap(id, Uri.parse(strUrl), mIconSize, mIconSize, mLoadedListener);

			if (bmp != null) {
				vh.appIcon.setImageBitmap(bmp);

			} else {
				// A later bind of the same position replaces this entry with the newer view.
				mImageViewsToLoad.put(id, vh.appIcon);
				vh.appIcon.setImageResource(R.drawable.default_icon);
			}

		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, toString() + " getView  " + e.getClass().toString());
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, toString() + " getView  " + e.getClass().toString());
		} catch (IOException e) {
			Log.e(TAG, toString() + " getView  " + e.getClass().toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}

		return v;
	}

	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		public synchronized void onLoad(long _id, Uri _imgUri, Bitmap _bitmap) {
			final ImageView iv = mImageViewsToLoad.get(_id);

			if (iv != null) {
				// The bitmap is applied only when the tag still matches, with a 500 ms fade from
				// 10% to full opacity. The entry is removed whether or not it matched.
				if (((Long) iv.getTag()).longValue() == _id) {
					AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);

					fadeIn.setDuration(500);
					iv.setAnimation(fadeIn);
					iv.setImageBitmap(_bitmap);
					iv.startAnimation(fadeIn);
				}

				mImageViewsToLoad.remove(_id);
			}
		}
	};

	public void clearImageViewsToLoad() {
		mImageViewsToLoad.clear();
	}

	/**
	 * After this, the next getView fetches the CacheManager instance again, so the adapter stays
	 * usable.
	 */
	public void recycle() {
		if (mCache != null) {
			mCache.clearMemoryCache();
			mCache = null;
		}

		mImageViewsToLoad.clear();
	}
}
