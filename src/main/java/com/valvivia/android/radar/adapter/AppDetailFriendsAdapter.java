/*
 * Binds friend rows, each with a name and a profile picture, for a detail screen. Anonymous
 * friends get the default picture and an anonymous label. Other friends with an SNS id get a
 * picture URL built from that id: Sina when DeviceInfo reports a China MCC, Facebook Graph
 * otherwise. CacheManager either returns the bitmap at once or later calls mLoadedListener.
 * mImageViewsToLoad maps each pending request id to its view, and the view's tag holds the id of
 * its current request, so a late result for a reused view is dropped.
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
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.customview.SNSImageView;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.vo.FriendAppVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AppDetailFriendsAdapter extends ArrayAdapter<FriendAppVo> {
	
	/**
	 * Value of FriendAppVo.getAnonymous() that marks a friend as anonymous.
	 */
	private static final String ANONYMOUS = "1";

	private int					mResId			= 0;
	private ArrayList<FriendAppVo>	mItems			= null;
	private LayoutInflater		mInflater;
	private CacheManager		mCache			= null;

	private static final String TAG				= AppDetailFriendsAdapter.class
														.getName();

	/**
	 * Call when the list is torn down. After this, pending results find no view in the map and are
	 * ignored.
	 */
	public void recycle() {
		if (mCache != null) {
			mCache = null;
		}
		mImageViewsToLoad.clear();
	}

	public AppDetailFriendsAdapter(Context aContext, int aResId,ArrayList<FriendAppVo> aItems) {
		
		super(aContext,aResId,aItems);
		mResId = aResId;
		mItems = aItems;
		mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = CacheManager.getInstance(getContext());

	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

		FriendAppVo vo = mItems.get(aPosition);

		ViewHolder vh;
		View v = aConvertView;
		if (v == null) {

			vh = new ViewHolder();

			// Inflated with the parent for layout params but not attached, which a list adapter
			// requires.
			v = mInflater.inflate(mResId, aParent, false);

			vh.friendPic = (SNSImageView) v.findViewById(R.id.imgProfile);
			vh.friendName = (TextView) v.findViewById(R.id.txtFriendName);

			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		String strUrl = null;
		// The tag is cleared first, so a load still pending from this view's previous row no longer
		// matches it when this row requests no picture.
		vh.friendPic.setTag(null);
		// The user id and the anonymous flag are passed to the view on every bind, anonymous rows
		// included.
		vh.friendPic.setUserId(vo.getSns_id());
		vh.friendPic.setAnonymous(vo.getAnonymous()); 

		if (vo.getAnonymous() != null && vo.getAnonymous().equals(ANONYMOUS) ) {
			vh.friendPic.setBackgroundResource(R.drawable.img_profile_default);
			vh.friendName.setText(R.string.IDS_GRC_BODY_ANONYMOUS);
		} else {
			if (vo.getSns_id() != null && !"".equals(vo.getSns_id())) {
				try {
					// A fresh id on each bind changes the reused view's tag, so a result still
					// pending for its previous row no longer matches in onLoad.
					long imageID = mCache.getNewID();
					if (DeviceInfo.isMccChina()) {
						strUrl = "http://tp3.sinaimg.cn/" + vo.getSns_id() + "/50/0/1";
					} else {
						strUrl = "http://graph.facebook.com/" + vo.getSns_id() + "/picture?type=large";
					}
					
					// The picture is requested square, at the app-icon dimension.
					int picSize  = getContext().getResources().getDimensionPixelSize(R.dimen.apps_list_appicon_size);
					Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl),
							picSize, picSize, false, mLoadedListener);
					vh.friendPic.setTag(imageID);

					if (bitmap != null) {
						vh.friendPic.setBackgroundBitmap(bitmap);
					} else {
						vh.friendPic.setBackgroundResource(R.drawable.img_profile_default);
						// Registered only on a cache miss. A hit needs no callback.
						mImageViewsToLoad.put(imageID, vh.friendPic);
					}

				} catch (Resources.NotFoundException e) {
					Log.e(TAG, "getView()\n" + e.toString());
				} catch (IOException e) {
					Log.e(TAG, "getView()\n" + e.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				vh.friendPic
						.setBackgroundResource(R.drawable.img_profile_default);
			}
			// Shown for every non-anonymous row, with or without a picture.
			vh.friendName.setText(vo.getName());
		}
		return v;
	}

	static final class ViewHolder {
		SNSImageView	friendPic;
		TextView	friendName;

	}

	private final HashMap<Long, SNSImageView>	mImageViewsToLoad	= new HashMap<Long, SNSImageView>();
	/**
	 * Results whose id is not in the map are ignored, such as ids already handled or cleared by
	 * recycle. Synchronized on the listener so that lookup and removal do not interleave between
	 * callbacks.
	 */
	private CacheManager.OnLoadedListener	mLoadedListener			= new CacheManager.OnLoadedListener() {

																		@Override
																		public synchronized void onLoad(
																				long _id,
																				Uri _imgUri,
																				Bitmap _bitmap) {
																			SNSImageView iv = mImageViewsToLoad
																					.get(_id);
																			if (iv != null) {
																				// Applies the bitmap only if the view is still bound
																				// to this request. A view rebound to another row has
																				// a newer tag or none. The entry is removed in either
																				// case.
																				if (Long.valueOf(_id).equals(iv.getTag())) {
																					iv.setBackgroundBitmap(_bitmap);
																				}
																				mImageViewsToLoad
																						.remove(_id);
	}
																		}
																	};

}
