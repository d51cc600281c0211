/*
 * Binds each friend row with a name, a profile picture fetched through CacheManager, and a
 * horizontal grid of the friend's apps. The grid appears only when the friend's share flag is "0"
 * and the app list is not empty, and it is backed by a per-position SnsAppListAdapter. A picture
 * load that misses the cache is parked in mImageViewsToLoad under a fresh image ID, which is also
 * stored as the view's tag, and mLoadedListener applies the bitmap only if that tag still matches.
 * notifyDataSetChanged rebuilds the grid-adapter array and refetches the cache, while recycle
 * releases both, so rows should be bound again only after notifyDataSetChanged has restored the
 * cache.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.customview.HorizontalAdapterView;
import com.valvivia.android.radar.customview.HorizontalGridView;
import com.valvivia.android.radar.customview.SNSImageView;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.FriendAppVo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists friends with their profile picture and, when they share, a horizontal grid of their apps.
 * Each row's grid adapter is cached by position in mAppAdapters so it survives view recycling.
 */
public class FriendAppListAdapter extends ArrayAdapter<FriendAppVo> {
	
	private static final String TAG = FriendAppListAdapter.class.getSimpleName();
	private int				mResId						= 0;
	private Context 		mContext						= null;
	private Resources 	mRes						= null;
	private DisplayMetrics	mDisplayMetrics					= null;
	private LayoutInflater 	mInflater 					= null;
	private ArrayList<FriendAppVo> mItems 		= null;
	/**
	 * One grid adapter per list position, sized to the item count at construction or at the last
	 * notifyDataSetChanged. A slot stays null until its row first shows a grid.
	 */
	private SnsAppListAdapter[]				mAppAdapters					= null;
	private CacheManager	mCache						= null;
	
	
	/**
	 * Column counts are fractional, so the grid shows whole columns plus part of the next one. At
	 * 4.5, a 1080-pixel-wide screen gets four 240-pixel columns and half of a fifth.
	 */
	public static final float COLUMN_NUM_IN_PORTRAIT_FOR_NORMAL = 4.5f;
	public static final float COLUMN_NUM_IN_LANDSCAPE_FOR_NORMAL = 7.5f;
	
	public static final float COLUMN_NUM_IN_PORTRAIT_FOR_LARGE = 5.5f;	
	public static final float COLUMN_NUM_IN_LANDSCAPE_FOR_LARGE = 9.5f;
	
	public static final float COLUMN_NUM_IN_PORTRAIT_FOR_XLARGE = 6.5f;	
	public static final float COLUMN_NUM_IN_LANDSCAPE_FOR_XLARGE = 10.5f;
	
	private float 			mColumnNum 					= COLUMN_NUM_IN_PORTRAIT_FOR_NORMAL;
	
	/*
	 * Image Loading
	 */
	private final HashMap<Long, SNSImageView> mImageViewsToLoad = new HashMap<Long, SNSImageView>();
	/**
	 * Runs when a deferred load finishes. The tag check drops bitmaps for views that were rebound
	 * to another image ID in the meantime. The entry is removed either way, so each ID is handled
	 * once.
	 */
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		synchronized public void onLoad(long id, Uri imageUri, Bitmap imageBitmap) {
			SNSImageView imageView = mImageViewsToLoad.get(id);
			if (null != imageView) {
				if (((Long) imageView.getTag()) == id) {
					imageView.setBackgroundBitmap(imageBitmap);
				}
				mImageViewsToLoad.remove(id);
			}
		}
	}; 

	static final class ViewHolder {
		SNSImageView 		friendPic;
		TextView 	friendName;
		HorizontalGridView  friendAppList;
		ImageButton 	moreButton;
	}

	public FriendAppListAdapter(Context context, int layoutId, ArrayList<FriendAppVo> objects) {
		super(context, layoutId, objects);		
		this.mResId 			= layoutId;
		this.mItems 			= objects;
		this.mContext 			= context;
		this.mRes 				= context.getResources();
		this.mInflater 			= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mAppAdapters 			= new SnsAppListAdapter[objects.size()];
		this.mCache				= CacheManager.getInstance(getContext());
		this.mDisplayMetrics 	= mRes.getDisplayMetrics();
	}

	@Override
	public void notifyDataSetChanged() {
		// Reallocating discards every cached grid adapter, so rows rebuild theirs from the current
		// items. Refetching the cache also restores it after recycle() set it to null.
		this.mAppAdapters = new SnsAppListAdapter[mItems.size()];
		this.mCache = CacheManager.getInstance(getContext());
		super.notifyDataSetChanged();
	}
	
	/**
	 * Releases the cache reference, recycles each grid adapter created so far and forgets pending
	 * picture loads. Late callbacks then find no entry and do nothing.
	 */
	public void recycle() {
		if(mCache!=null) mCache = null;
		if(mAppAdapters!=null) {
			for(SnsAppListAdapter adapter : mAppAdapters) {
				if(adapter!=null) adapter.recycle();
			}
		}
		mImageViewsToLoad.clear();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FriendAppVo vo = mItems.get(position);
		
		/*
		 * View holder pattern
		 */
		View v = convertView;
		ViewHolder holder;

		/*
		 * Has a chance to re-use View 
		 * Create & cache View
		 * 
		 */
		if (v == null) {
			holder = new ViewHolder();
			// Inflating against the parent without attaching gives the row
			// AbsListView.LayoutParams, which the height code at the end of getView casts to.
			v = mInflater.inflate(mResId, parent,false);

			holder.friendPic 		= (SNSImageView) v.findViewById(R.id.friendPic);
			holder.friendName 		= (TextView) v.findViewById(R.id.friendName);
			holder.friendAppList	= (HorizontalGridView) v.findViewById(R.id.app_gallery);
			v.setTag(holder);

		} else {
			/*
			 * Get View objects from Tag
			 */
			holder = (ViewHolder) v.getTag();
		}
		
		/*
		 * Fill in the View
		 */
		holder.friendName.setText(vo.getName());
		holder.friendPic.setUserId(vo.getSns_id());
		holder.friendPic.setAnonymous(vo.getAnonymous());

		try {
			/*
			 * check if map user and anonymous.
			 * if user is anonymous,  draw thumbnail image by default image and set default image on its.
			 * otherwise set image by profile image.
			 */
			if (vo.getAnonymous() == null || "1".equals(vo.getAnonymous()) || 
					mRes.getString(R.string.IDS_GRC_BODY_ANONYMOUS).equals(vo.getName())) {
				// A fresh ID is still allocated and set as the tag, so a pending load started for
				// this recycled view's previous friend no longer matches and is ignored.
				long imageID = mCache.getNewID();
				
				holder.friendPic.setTag(imageID);
				holder.friendPic.setBackgroundResource(R.drawable.img_profile_default);
			} else {
				long imageID = mCache.getNewID();
				String strUrl = null;

				// The picture URL is built from the friend's SNS id, using one of two services
				// chosen by DeviceInfo.isMccChina(). Either picture is requested at
				// apps_list_appicon_size pixels square.
				if (DeviceInfo.isMccChina()) {
					strUrl = "http://tp3.sinaimg.cn/" + vo.getSns_id() + "/50/0/1";
				} else {
					strUrl = "http://graph.facebook.com/" + vo.getSns_id() + "/picture?type=large";
				}
				SSLog.seci(TAG, strUrl);
				int picSize = mRes.getDimensionPixelSize(R.dimen.apps_list_appicon_size);
				// Returns the bitmap at once when it is cached. Otherwise it returns null and
				// later reports the result to mLoadedListener under imageID.
				Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), picSize, picSize, false, mLoadedListener);

				holder.friendPic.setTag(imageID);
				if (null != bitmap) {
					holder.friendPic.setBackgroundBitmap(bitmap);
				} else {
					holder.friendPic.setBackgroundResource(R.drawable.img_profile_default);
					mImageViewsToLoad.put(imageID, holder.friendPic);
				}
			}
		} catch (Resources.NotFoundException e) {
			// Any failure falls back to the default picture, set as the image rather than the
			// background used on the normal path.
			Log.w(TAG, "getView("+position+")\n"+e.toString());
			holder.friendPic.setImageResource(R.drawable.img_profile_default);
		}catch (IOException e) {
			Log.w(TAG, "getView("+position+")\n"+e.toString());
			holder.friendPic.setImageResource(R.drawable.img_profile_default);
		}catch (Exception e) {
			e.printStackTrace();
			holder.friendPic.setImageResource(R.drawable.img_profile_default);
		}

		/* set the share application list */
		if (mAppAdapters.length > position && "0".equals(vo.getShare_yn()) && vo.getApp_list().size() > 0) {

			// The grid is shown only when share_yn is "0", the friend has apps, and the position
			// fits mAppAdapters. mAppAdapters is sized only in the constructor and in
			// notifyDataSetChanged. Each position's adapter is created once and reused on later
			// binds.
			if (mAppAdapters[position] == null) {
				mAppAdapters[position] = new SnsAppListAdapter(getContext(), R.layout.myapp_list_item, vo.getApp_list());
				holder.friendAppList.setAdapter(mAppAdapters[position]);
			} else {
				holder.friendAppList.setAdapter(mAppAdapters[position]);
			}

			// Reattached on every bind so that clicks index into this friend's app list, not the
			// list from the row this view showed before.
			this.setItemClickListener(holder.friendAppList, vo.getApp_list());
			holder.friendAppList.setColumnWidth(getColumnWidth());
			
			// Height is restored to wrap content because a recycled view may still carry the zero
			// height from the hidden-grid branch.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.friendAppList.getLayoutParams(); 
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.friendAppList.setLayoutParams(params);
		} else{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.friendAppList.getLayoutParams(); 
			// A zero height hides the grid while keeping it in the layout.
			params.height = 0;
			holder.friendAppList.setLayoutParams(params);
		}
		
		// Rows with an empty app list or a share flag of "1" wrap their content. All others take
		// the fixed friend_list_height.
		if ((vo.getApp_list() != null && vo.getApp_list().size() == 0) || 
				"1".equals(vo.getShare_yn())) {
			AbsListView.LayoutParams param;
			param = (AbsListView.LayoutParams) v.getLayoutParams();
			param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			v.setLayoutParams(param);
		} else {
			AbsListView.LayoutParams param;
			param = (AbsListView.LayoutParams) v.getLayoutParams();

			param.height = mContext.getResources().getDimensionPixelSize(R.dimen.friend_list_height);
			v.setLayoutParams(param);
		}
		
		/*
		 * Return the View
		 */
		return v;
	}
	
	/**
	 * Chooses the column count from the orientation, the tablet flag and whether the screen size
	 * is 9.0 or more, keeps it in mColumnNum, and divides the screen width by it. For example, a
	 * landscape tablet of size 10.1 that is 2560 pixels wide uses 10.5 and gets 243.
	 */
	private int getColumnWidth() {
		if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (DeviceInfo.isTablet()) {
				// for xLarge
				if (DeviceInfo.sScreenSize >= 9.0) {
					mColumnNum = COLUMN_NUM_IN_PORTRAIT_FOR_XLARGE;
				} else {
					// for Large
					mColumnNum = COLUMN_NUM_IN_PORTRAIT_FOR_LARGE;
				}

			} else {
				// for Normal Phone
				mColumnNum = COLUMN_NUM_IN_PORTRAIT_FOR_NORMAL;
			}
		} else {
			if (DeviceInfo.isTablet()) {
				// for xLarge
				if (DeviceInfo.sScreenSize >= 9.0) {
					mColumnNum = COLUMN_NUM_IN_LANDSCAPE_FOR_XLARGE;
				} else {
					// for Large
					mColumnNum = COLUMN_NUM_IN_LANDSCAPE_FOR_LARGE;
				}
			} else {
				// for Normal Phone
				mColumnNum = COLUMN_NUM_IN_LANDSCAPE_FOR_NORMAL;
			}
		}

		return (int) (mDisplayMetrics.widthPixels / mColumnNum);
	}

	/**
	 * A price that fails to parse stays 0 and reads as free. KRW is shown with grouping and no
	 * decimals, so "12000" becomes "KRW 12,000", while other units print the double as is, as in
	 * "USD 0.99".
	 */
	private String getAppPrice(String _priceUnit, String _price) {
		double dPrice = 0;
		try {
			dPrice = Double.parseDouble(_price);
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		String result;
		if (dPrice <= 0) {
			result = getContext().getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		} else {
			if(_priceUnit.equals("KRW")){
				DecimalFormat df = new DecimalFormat("#,##0");
				result = _priceUnit + " " + df.format(dPrice);
			}
			else
				result = _priceUnit + " " + dPrice;
		}
		return result;
	}

	private void setItemClickListener(HorizontalGridView _view, final ArrayList<AppVo> _list) {
		_view.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(HorizontalAdapterView<?> parent, View view, int position, long id) {
				// position is the grid position, used directly as an index into the app list
				// captured for this row.
				AppVo aVo = _list.get(position);
				
				Intent intent = new Intent(mContext, AppDetail.class);
				intent.putExtra("AppIdx", aVo.getIdx());
				intent.putExtra("AppTitle", aVo.getTitle());
				intent.putExtra("RouteCode", RouteCode.friends);
				mContext.startActivity(intent);
				
				// In this class, getAppPrice is used only for this log line.
				SSLog.i(TAG, "Title : "+aVo.getTitle()+"\nDeveloper : "+aVo.getDeveloper()+"\nLike : "+aVo.getLike()+"\nPrice : "+getAppPrice(aVo.getPrice_unit(), aVo.getPrice()));
			}
		});
	} 
}
