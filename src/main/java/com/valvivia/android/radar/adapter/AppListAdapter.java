/*
 * Adapter for a grid of apps that shows each app's icon, title, developer, like count and price,
 * and opens AppDetail with the route code given at construction when an item is clicked. Icons
 * come from CacheManager using the server root in DeviceInfo plus each app's icon path. On a cache
 * miss the view waits in mImageViewsToLoad under a request id that is also stored as its tag.
 * mLoadedListener fades the bitmap in only if the tag still matches. Each cell's background
 * depends on whether it sits in the rightmost column of a 2- or 3-column layout.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapter extends ArrayAdapter<AppVo> implements
		AdapterView.OnItemClickListener {
	private int resId = 0;
	private ArrayList<AppVo> items;
	private LayoutInflater inflater;
	private int routeCode = 0;
	private int colNum = 2;
	private CacheManager mCache = null;
	/**
	 * Pending icon requests keyed by the id from mCache.getNewID().
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	private Resources mRes = null;
	/**
	 * Prefix for icon paths, read once from DeviceInfo at construction.
	 */
	private String mFileRoot = "";
	/**
	 * Default only. The constructor replaces it with the apps_list_appicon_size dimension.
	 */
	private int mIconSize = 124;
	private static final String TAG = AppListAdapter.class.getSimpleName();

	/**
	 * Empties the cache's memory and drops the reference. getView must not run afterwards, since
	 * mCache is then null.
	 */
	public void recycle() {
		if (mCache != null) {
			mCache.clearMemoryCache();
			mCache = null;
		}
		mImageViewsToLoad.clear();
	}

	public AppListAdapter(Context context, int resourceId,
			ArrayList<AppVo> objects, int routecode) {
		super(context, resourceId, objects);

		resId = resourceId;
		items = objects;
		routeCode = routecode;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = CacheManager.getInstance(getContext());
		mRes = getContext().getResources();
		mFileRoot = DeviceInfo.sImgRootServerAddr;
		mIconSize = mRes
				.getDimensionPixelSize(R.dimen.apps_list_appicon_size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only logs. An out-of-range position is handled below by returning an empty View.
		if (items == null
				|| items.size() == 0) {
			Log.e(TAG, "AppListAdapter Class - getView() items size = 0");
		}
		
		AppVo vo = null;
		try {
			vo = items.get(position);
		} catch (Exception e) {
			Log.e(TAG, "AppListAdapter getView()\n" + e.toString());
			
			return new View(getContext());
		}

		ViewHolder vh;
		View v = convertView;

		if (v == null) {
			vh = new ViewHolder();

			v = inflater.inflate(resId, null);
			vh.appIcon = (ImageView) v.findViewById(R.id.app_icon);
			vh.appTitle = (TextView) v.findViewById(R.id.appTitle);
			vh.appDeveloper = (TextView) v.findViewById(R.id.appDeveloper);
			vh.appLike = (TextView) v.findViewById(R.id.app_like);
			vh.appPrice = (TextView) v.findViewById(R.id.app_price);
			vh.appListLayout = (RelativeLayout) v
					.findViewById(R.id.app_list_layout);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		
		if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colNum = 3;
		} else {
			colNum = 2;
		}
		
		// The cell that ends a row gets the right-end background. With 3 columns, position 5 gives
		// 6 % 3 == 0 and gets it, while position 4 gives 5 % 3 == 2 and does not.
		if ((position + 1) % colNum ==0 ){
			vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background_right_end);
		}else{
			vh.appListLayout.setBackgroundResource(R.drawable.grid_item_background);
		}

		vh.appTitle.setText(vo.getTitle());
		vh.appDeveloper.setText(vo.getDeveloper());
		// Grouped with the default locale's separator, for example 12345 becomes "12,345".
		vh.appLike.setText(String.format("%,d", vo.getLike()));

		// An empty price or a numeric zero such as "0.00" is shown as the free label. A price that
		// is not a number is not free, and is shown as received below.
		boolean isFree, isNumber = true;
		try {
			isFree = vo.getPrice().equals("")
					|| Float.parseFloat(vo.getPrice()) == 0;
		} catch (NumberFormatException e) {
			isFree = isNumber = false;
		}
		if (isFree) {
			vh.appPrice.setText(getContext().getResources().getString(
					R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY));
		} else {

			// Numeric KRW prices get grouping and no decimals, so "1200" shows as "KRW 1,200".
			// Other currencies show the unit and the raw string, as in "USD 0.99".
			if (isNumber && vo.getPrice_unit().equals("KRW")) {
				Double dPrice = Double.parseDouble(vo.getPrice());
				DecimalFormat df = new DecimalFormat("#,##0");
				vh.appPrice.setText(vo.getPrice_unit() + " " + df.format(dPrice));
			} else {
				vh.appPrice.setText(vo.getPrice_unit() + " " + vo.getPrice());
			}
			vh.appPrice.setPadding(5, 0, 5, 0);
		}

		try {
			// A new id per bind, stored as the tag, makes any older pending load for this view
			// stale.
			long imageID = mCache.getNewID();
			vh.appIcon.setTag(imageID);

			String strUrl = mFileRoot + vo.getIcon();

			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl),
					mIconSize, mIconSize, mLoadedListener);

			if (bitmap != null) {
				vh.appIcon.setImageBitmap(bitmap);
			} else {
				vh.appIcon.setImageResource(R.drawable.default_icon);
				// On a miss the default icon stays until onLoad supplies the bitmap.
				mImageViewsToLoad.put(imageID, vh.appIcon);
			}
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "AppListAdapter getView\n" + e.toString());
		} catch (IOException e) {
			Log.w(TAG, "AppListAdapter getView\n" + e.toString());
		}

		return v;
	}

	static public class ViewHolder {
		ImageView appIcon;
		TextView appTitle;
		TextView appDeveloper;
		TextView appLike;
		TextView appPrice;
		RelativeLayout appListLayout;
	}

	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		public synchronized void onLoad(long aId, Uri aImageUri, Bitmap aBitmap) {
			ImageView iv = mImageViewsToLoad.get(aId);
			if (iv != null) {
				// Fades from 10% to full opacity over 500 ms. The entry is removed whether or not
				// the view still matches.
				if (((Long) iv.getTag()).longValue() == aId) {
					AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
					fadeIn.setDuration(500);
					iv.setAnimation(fadeIn);

					iv.setImageBitmap(aBitmap);

					iv.startAnimation(fadeIn);
				}
				mImageViewsToLoad.remove(aId);
			}
		}
	};

	/**
	 * Opens the detail screen only when Utils.checkNetworkPopupToast returns true, passing the
	 * app's index, its title and this adapter's route code.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Utils.checkNetworkPopupToast(getContext())) {
			Intent i = new Intent(getContext(), AppDetail.class);
			i.putExtra("AppIdx", items.get(position).getIdx());
			i.putExtra("AppTitle", items.get(position).getTitle()); 
			i.putExtra("RouteCode", routeCode);
			getContext().startActivity(i);
		}

	}
}
