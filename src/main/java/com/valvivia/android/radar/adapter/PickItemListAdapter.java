/*
 * Binds picked items to rows of icon and title, and attaches hover text to each row. Icons are
 * requested from CacheManager at picks_list_icon_size, using the image root read once at
 * construction. On a cache miss the row shows default_icon, and mLoadedListener fades the real
 * icon in when the load completes, provided the icon's tag still holds that load's ID. The icon's
 * tag carries the image ID while the row layout's tag carries the hover text, so the two never
 * overwrite each other.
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
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.HoverUtils;
import com.valvivia.android.radar.vo.PickItemVo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PickItemListAdapter extends ArrayAdapter<PickItemVo> {
	
	private static final String TAG = PickItemListAdapter.class.getSimpleName();
	private int mLayoutId						= 0;
	private LayoutInflater 	mInflater 			= null;
	private ArrayList<PickItemVo> mItems 		= null;
	private int				mIconSize			= 0;
	/**
	 * Copied from DeviceInfo.sImgRootServerAddr in the constructor, so later changes to that
	 * static are not seen.
	 */
	private String			mFileRoot			= "";
	private CacheManager 	mCache				= null;
	
	public static final float COLUMN_NUM_IN_PORTRAIT = 4.5f;
	public static final float COLUMN_NUM_IN_LANDSCAPE = 7.5f;
	
	static final class ViewHolder {
		LinearLayout 		itemLayout;
		ImageView 			itemIcon;
		TextView			itemTitle;
	}
	
	/*
	 * Image Loading
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	/**
	 * Fades the arriving bitmap in from 0.1 to full opacity over 500 ms, but only if the view's
	 * tag still matches. The entry is removed in both cases.
	 */
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		synchronized public void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {
			ImageView iv = mImageViewsToLoad.get(_id);
			if (null != iv) {
				if (((Long) iv.getTag()) == _id) {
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
	
		
	public PickItemListAdapter(Context _context, int _resId, ArrayList<PickItemVo> _items) {
		super(_context, _resId, _items);
		this.mLayoutId 			= _resId;
		this.mItems 			= _items;
		
		this.mIconSize			= getContext().getResources().getDimensionPixelSize(R.dimen.picks_list_icon_size);
		this.mFileRoot			= DeviceInfo.sImgRootServerAddr;
		
		this.mInflater 			= (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cache is obtained with the application context rather than the context passed in.
		this.mCache				= CacheManager.getInstance(_context.getApplicationContext());
	}
	
	/**
	 * Only rows inflated after this call use the new layout. Views already created keep theirs
	 * because reuse skips inflation.
	 */
	public void setLayoutId(int _resId) {
		mLayoutId = _resId;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public void recycle()
	{
		if(mCache!=null) mCache = null;
		if(mImageViewsToLoad!=null) mImageViewsToLoad.clear();
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		final PickItemVo vo = mItems.get(_position);
		
		View v = _convertView;
		ViewHolder holder;
		
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(mLayoutId, null, false);
			holder.itemLayout 		= (LinearLayout) v.findViewById(R.id.item_layout);
			holder.itemIcon 		= (ImageView) v.findViewById(R.id.item_icon);
			holder.itemTitle 		= (TextView) v.findViewById(R.id.item_title);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.itemTitle.setText(vo.getTitle());

		this.setItemIconBitmap(holder.itemIcon, vo);
		this.setHoveringText(holder.itemLayout, vo);
		
		return v;
	}

	/**
	 * set icon image for list item.
	 */
	private void setItemIconBitmap(ImageView _view, PickItemVo _vo) {
		try {
			// Each bind takes a new ID and tags the view with it before requesting, so a load
			// started for an earlier item on this reused view is ignored when it returns.
			long imageID = mCache.getNewID();
			String strUrl = mFileRoot + _vo.getIconUrl();
			_view.setTag(imageID);

			// Returns the cached bitmap or null. On null, the view is registered under imageID for
			// the listener.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), mIconSize, mIconSize, mLoadedListener);
			if (bitmap != null) {
				_view.setImageBitmap(bitmap);
			} else {
				_view.setImageResource(R.drawable.default_icon);
				mImageViewsToLoad.put(imageID, _view);
			}
		} catch (Resources.NotFoundException e) {
			// Failures are only logged, and the icon is left as it was.
			Log.w(TAG, "setItemIconBitmap()\n"+e.toString());
		} catch (IOException e) {
			Log.w(TAG, "setItemIconBitmap()\n"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * set hovering data (text) for listitem.
	 */
	private void setHoveringText(View _view, PickItemVo _vo) {
		// App items get a four-line hover text of title, developer, formatted price and like
		// count, while every other type shows just the title. The text is stored as the view's
		// tag, and the view is then passed to HoverUtils.wrapInfoPreview.
		if("App".equals(_vo.getType())) {
			_view.setTag(_vo.getTitle() + "\n" + _vo.getDeveloper() + "\n" + getAppPrice(_vo.getPriceunit(), _vo.getPrice()) + "\n" + "Like : " + _vo.getLikeCount());
			
			HoverUtils.wrapInfoPreview(_view);
		}
		else {
			_view.setTag(_vo.getTitle());
			
			HoverUtils.wrapInfoPreview(_view);
		}
	}
	
	/**
	 * change app price format.
	 */
	private String getAppPrice(String _priceUnit, double _price) {
		// Zero or negative prices read as free. KRW gets thousands grouping without decimals, so
		// 1500 becomes "KRW 1,500", while other units append the double as Java prints it, as in
		// "USD 0.99". Because the equals call is made on the literal, a null unit falls to the
		// plain branch.
		String result;
		if (_price <= 0) {
			result = getContext().getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		} else {
			if("KRW".equals(_priceUnit)){
				DecimalFormat df = new DecimalFormat("#,##0");
				result = _priceUnit + " " + df.format(_price);
			}
			else
				result = _priceUnit + " " + _price;
		}
		return result;
	}
}
