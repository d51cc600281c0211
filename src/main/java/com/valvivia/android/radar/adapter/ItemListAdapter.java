/*
 * Binds a list of ItemVo entries to row views, each showing a title, a like count or a web label,
 * and an icon fetched through CacheManager. getView reuses rows through a ViewHolder kept in the
 * view's tag. Each bind asks the cache for a new image id and stores it as the icon's tag. On a
 * cache miss the icon is registered in mImageViewsToLoad under that id. mLoadedListener later sets
 * the bitmap only if the icon's tag still holds that id. recycle drops the cache reference and
 * forgets pending loads, and row clicks hand the item to Utils along with pickIdx and routeCode.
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
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.ItemVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ItemListAdapter extends ArrayAdapter<ItemVo>
{
	private static final String TAG = ItemListAdapter.class.getSimpleName();
	
	/**
	 * Same list handed to super; both getView and the click listener index it by position.
	 */
	private ArrayList<ItemVo> items;
	private LayoutInflater inflater;
	
	/**
	 * Layout inflated for each new row; a change through setLayoutId affects only rows inflated
	 * afterwards, since reused views keep their old layout.
	 */
	private int resId = 0;
	/**
	 * The default is replaced in the constructor by the picks_list_icon_size dimension in pixels,
	 * and it is requested as both width and height from the cache.
	 */
	private int mIconSize = 124;
	/**
	 * Prefix joined to each item's icon path to form the image URL; it is read once at
	 * construction, so later changes to DeviceInfo.sImgRootServerAddr do not reach this adapter.
	 */
	private String mFileRoot = "";
	private int routeCode = 0;

	private CacheManager mCache = null;

	/**
	 * Pending loads, keyed by cache id, each pointing to the ImageView waiting for that bitmap;
	 * filled on a cache miss in getView and emptied by onLoad or recycle.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	/**
	 * Stays "0" when the constructor without pickIdx is used; it is sent with every click and
	 * click count.
	 */
	private String pickIdx = "0";
	
	public ItemListAdapter(Context context, int resId, ArrayList<ItemVo> items, int routeCode)
	{
		super(context, resId, items);
		this.resId = resId;
		this.items = items;

		this.routeCode = routeCode;
		mIconSize = getContext().getResources().getDimensionPixelSize(R.dimen.picks_list_icon_size);
		mFileRoot = DeviceInfo.sImgRootServerAddr;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = CacheManager.getInstance(context.getApplicationContext());
	}
	
	public ItemListAdapter(Context context, int resId, ArrayList<ItemVo> items, String pickIdx, int routeCode)
	{
		super(context, resId, items);
		this.resId = resId;
		this.items = items;
		this.pickIdx = pickIdx;

		this.routeCode = routeCode;
		mIconSize = getContext().getResources().getDimensionPixelSize(R.dimen.picks_list_icon_size);
		mFileRoot = DeviceInfo.sImgRootServerAddr;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = CacheManager.getInstance(context.getApplicationContext());
	}

	public void setLayoutId(int resId)
	{
		this.resId = resId;
	}

	/**
	 * Skips null observers, which DataSetObservable would reject with an exception.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if(null != observer)
		{
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * After this, a late onLoad finds no entry in mImageViewsToLoad and changes no view.
	 */
	public void recycle()
	{
		if(mCache != null)
		{
			mCache = null;
		}
		mImageViewsToLoad.clear();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ItemVo vo = items.get(position);
		View v = convertView;
		ViewHolder vh = null;

		if(v == null)
		{
			// load vh.
			vh = new ViewHolder();
			// Inflated without a parent, so layout_ attributes on the row's root are not applied
			// from the XML.
			v = inflater.inflate(resId, null, false);

			vh.itemRoot = (LinearLayout)v.findViewById(R.id.item_root);
			vh.itemIcon = (ImageView)v.findViewById(R.id.item_icon);
			vh.itemTitle = (TextView)v.findViewById(R.id.item_title);
			vh.likeCount = (TextView)v.findViewById(R.id.like_count);
			vh.likeIcon = (ImageView)v.findViewById(R.id.btn_like);
			
			v.setTag(vh);
		}
		else
		{
			vh = (ViewHolder)v.getTag();
		}
		
		// setting view data.
		vh.itemRoot.setFocusableInTouchMode(false);
		// Clears the bitmap a reused row still shows from its previous item.
		vh.itemIcon.setImageDrawable(null);
		vh.itemTitle.setText(vo.getTitle());
		// Exact, case-sensitive match; any other type, null included, gets the earth icon and the
		// web label.
		if("App".equals(vo.getType()))
		{
			vh.likeIcon.setImageResource(R.drawable.img_like);
			vh.likeCount.setText(vo.getLikeCount());
		}
		else
		{
			vh.likeIcon.setImageResource(R.drawable.img_earth);
			vh.likeCount.setText(R.string.IDS_GRC_BODY_WEB);
		}

		// item click action.
		vh.itemRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the list at click time, not the vo captured at bind time.
				String contentType = items.get(position).getType();
				
				Utils.connectContentInfo(getContext(), contentType, items.get(position).getLinkurl(), pickIdx, items.get(position).getLinkurl(), items.get(position).getTitle(), routeCode);
				Utils.sendItemAndBannerClickCout("PickItem", "" + pickIdx);
			}
		});

		try
		{
			// load connecting server-image.
			long imageID = mCache.getNewID();
			String strUrl = mFileRoot + vo.getIcon();
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), mIconSize, mIconSize, mLoadedListener);

			// Set Tag
			vh.itemIcon.setTag(imageID);

			// Set Image (bitmap)
			if(null != bitmap)
			{
				vh.itemIcon.setImageBitmap(bitmap);
			}
			else // not found in cache, set default image and add to loading map.
			{
				vh.itemIcon.setImageResource(R.drawable.default_icon);
				// Registered only on a miss; a hit is shown at once and never enters the map.
				mImageViewsToLoad.put(imageID, vh.itemIcon);
			}
		}
		catch(Resources.NotFoundException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		catch(IOException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}

	static final class ViewHolder
	{
		LinearLayout itemRoot;
		ImageView itemIcon;
		TextView itemTitle;
		TextView likeCount;
		ImageView likeIcon;	
		
		public ViewHolder()
		{
			itemRoot = null;
			itemIcon = null;
			itemTitle = null;
			likeCount = null;
			likeIcon = null;
		}
	}

	// load to cached bitmap in Background.
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener()
	{
		@Override
		public synchronized void onLoad(long _id, Uri _imageUri, Bitmap _bitmap)
		{
			ImageView iv = mImageViewsToLoad.get(_id);
			if(null != iv)
			{
				if(((Long)iv.getTag()) == _id)
				{
					// Fades the icon from 0.1 to full opacity over 500 ms.
					AlphaAnimation anim = new AlphaAnimation(0.1f, 1f);
					anim.setDuration(500);
					iv.setAnimation(anim);

					iv.setImageBitmap(_bitmap);
					iv.startAnimation(anim);
				}
				// mImageViewsToLoad.get(_id) ImageView 에 새로운 이미지를 넣었으니 다음에 다시 요청할 경우를 위해 지워준다.
				mImageViewsToLoad.remove(_id);
			}
		}
	};
}
