/*
 * List adapter for SNS app entries that shows each app's icon and title. It attaches a text
 * summary of title, developer, price and likes to the item layout, which is then passed to
 * HoverUtils.wrapInfoPreview. Icons are requested from the shared CacheManager with the row
 * position as ID. If an icon is not ready, its view is recorded in mImageViewsToLoad, and the load
 * listener sets the image when it arrives, provided the view's tag still matches. getAppPrice
 * turns the raw price string into the label used in the summary.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.HoverUtils;
import com.valvivia.android.radar.vo.AppVo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SnsAppListAdapter extends ArrayAdapter<AppVo> {

	public static class ViewHolder {
		ImageView appIcon;
		LinearLayout itemLayout;
		TextView appTitle;
	}
	
	private static final String TAG							= SnsAppListAdapter.class.getSimpleName();
	private int mResId 										= 0;
	private LayoutInflater mInflater 						= null;
	private ArrayList<AppVo> mItems 						= null;
	private CacheManager mCache 							= null;
	private Resources mRes 									= null;
	private String mFileRoot 								= "";
	private int mIconSize									= 124;
	/**
	 * Pending icon views keyed by row position, which is the same ID given to CacheManager.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	
	public SnsAppListAdapter(Context _context, int _resId, ArrayList<AppVo> _items) {
		super(_context, _resId, _items);
		mResId 							= _resId;
		mItems 							= _items;
		mInflater 						= (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache 							= CacheManager.getInstance(getContext());
		mRes 							= _context.getResources();
		mFileRoot 						= DeviceInfo.sImgRootServerAddr;
		mIconSize						= mRes.getDimensionPixelSize(R.dimen.small_icon_size);
	}
	
	public void recycle() {
		if (mCache != null) {
			mCache = null;
		}	
		mImageViewsToLoad.clear();
	}
	
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override 
		public synchronized void onLoad(long _id, Uri _imgUri, Bitmap _bitmap) {
			ImageView iv = mImageViewsToLoad.get(_id);
			if (iv != null) {
				if((Long) iv.getTag() == _id) {
					iv.setImageBitmap(_bitmap);
				}

				mImageViewsToLoad.remove(_id);
			}
		}
	};
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		AppVo   vo = mItems.get(_position);

		ViewHolder vh = null;
		View v = _convertView;

		if (v == null) {
			vh = new ViewHolder();

			v = mInflater.inflate(mResId, null);
			
			vh.itemLayout = (LinearLayout) v.findViewById(R.id.item_layout);
			vh.appIcon = (ImageView) v.findViewById(R.id.app_icon);
			vh.appTitle = (TextView) v.findViewById(R.id.app_title);

			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		try {	    
			// The position serves as the image ID, so a recycled view rebound to another row
			// carries a new tag and its old pending load is skipped.
			long imageID = _position;
			String strUrl = mFileRoot + vo.getIcon();
			final Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), mIconSize , mIconSize, mLoadedListener );
			vh.appIcon.setTag(imageID);
			
			if (bitmap != null) {	    	
				vh.appIcon.setImageBitmap(bitmap);
			} else {
				vh.appIcon.setImageResource(R.drawable.default_icon);
				mImageViewsToLoad.put(imageID, vh.appIcon);
			}
			
			vh.appTitle.setText(vo.getTitle());
			// Four lines: title, developer, price label, and "Like : " followed by the count.
			vh.itemLayout.setTag(vo.getTitle() + "\n" + vo.getDeveloper() + "\n" + 
					getAppPrice(vo.getPrice_unit(), vo.getPrice()) + "\n" + "Like : " + vo.getLike());
			HoverUtils.wrapInfoPreview( vh.itemLayout );
		} catch(Resources.NotFoundException e) {
			Log.w(TAG, "getView()\n" + e.toString());
		} catch (IOException e) {
			Log.w(TAG, "getView()\n" + e.toString());
		} catch (Exception e) {
			// Any other failure is printed, and the row is returned partly filled.
			e.printStackTrace();
		}
		
		return v;
	}
	
	/**
	 * Builds the price label. A null, non-numeric, zero or negative price gives the free label.
	 * KRW is grouped with no decimals, e.g. "1200" becomes "KRW 1,200". Other units append the
	 * double's text, e.g. "USD" with "3" gives "USD 3.0".
	 */
	private String getAppPrice(String _priceUnit, String _price) {
		String strPrice;
		double dPrice = 0;
		
		try {
			dPrice = Double.parseDouble(_price);
		} catch(NumberFormatException e) {
			// A non-numeric price is shown as free
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (dPrice <= 0) {
			strPrice = getContext().getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		} else {
			if (_priceUnit.equals("KRW")) {
				DecimalFormat df = new DecimalFormat("#,##0"); 
				strPrice = _priceUnit + " " + df.format(dPrice);
			} else {
				strPrice = _priceUnit + " " + dPrice;
			}
		}
		
		return strPrice;
	}
}
