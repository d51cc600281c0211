/*
 * Shows a friend's name and picture above a grid of items passed in the launching Intent, and
 * opens AppDetail when an item is tapped. onCreate reads the extras, fills the header through
 * setFriendInfo and builds the grid through setGridView. onConfigurationChanged calls setGridView
 * again to recount columns and resize the grid. The picture goes through CacheManager: a bitmap it
 * returns at once is shown directly, otherwise the view waits in mImageViewsToLoad under a new id
 * until mLoadedListener gets the image.
 */
package com.valvivia.android.radar.activity.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.adapter.ItemListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.vo.ItemVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FriendSeeMore extends Activity {
	private static final String TAG = "FriendSeeMore";

	private ArrayList<ItemVo> itemVoList = null;
	private ItemListAdapter mItemAdapter = null;
	/**
	 * Reset on every setGridView call from the orientation: 4 in portrait, 6 in landscape, 7 in
	 * landscape on a tablet whose DeviceInfo.sResolution is 800.
	 */
	private int MAX_HORIZONTAL_ITEM_COUNT = 4;
	private DisplayMetrics mDisplayMetrics = null;
	private Context mContext = null;

	private String friendName = null;
	private String friendImage = null;
	private String friendAnonymous = null;

	private Resources mRes;
	private CacheManager mCache = null;
	private ImageView imgProfile;
	private TextView txtName;

	private GridView gridview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_see_more);
		Intent intent = getIntent();
		// The "ItemVo" list backs both the adapter and the row count in setGridView, which reads
		// its size on every call.
		itemVoList = intent
				.getParcelableArrayListExtra("ItemVo");
		friendName = intent.getStringExtra("name");
		friendImage = intent.getStringExtra("icon");
		friendAnonymous = intent.getStringExtra("anonymous");

		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendSeeMore.this.finish();
			}
		});

		// The application context is shared by the resources, the adapter, the cache and the
		// detail Intent.
		mContext = getApplicationContext();
		mRes = mContext.getResources();
		mDisplayMetrics = mRes.getDisplayMetrics();

		imgProfile = (ImageView) findViewById(R.id.imgProfile);
		txtName = (TextView) findViewById(R.id.txtName);

		mCache = CacheManager.getInstance(mContext);

		setFriendInfo();

		setGridView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setGridView();
	}

	private void setGridView() {
		if (mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (DeviceInfo.isTablet() && DeviceInfo.sResolution == 800) {
				MAX_HORIZONTAL_ITEM_COUNT = 7;
			} else {
				MAX_HORIZONTAL_ITEM_COUNT = 6;
			}
		} else {
			MAX_HORIZONTAL_ITEM_COUNT = 4;
		}

		Log.d(TAG, "MAX_HORIZONTAL_ITEM_COUNT : " + MAX_HORIZONTAL_ITEM_COUNT);

		// Rows are the item count divided by the column count, rounded up: 10 items in 4 columns
		// give 2 with a remainder of 2, so 3 rows.
		int row = itemVoList.size() / MAX_HORIZONTAL_ITEM_COUNT;
		if ((itemVoList.size() % MAX_HORIZONTAL_ITEM_COUNT) > 0)
			row += 1;

		// The adapter and click listener are built only on the first call. Later calls, after a
		// rotation, just notify the adapter and then redo the column count and size below.
		if (gridview == null) {

			gridview = (GridView) findViewById(R.id.gridview);
			if (DeviceInfo.isTablet()) {
				Log.d(TAG, "MAX_HORIZONTAL_ITEM_COUNT : "
						+ MAX_HORIZONTAL_ITEM_COUNT);
				mItemAdapter = new ItemListAdapter(mContext,
						R.layout.tab_picks_list_row_item, itemVoList, RouteCode.friends);
			} else {
				mItemAdapter = new ItemListAdapter(mContext,
						R.layout.picks_list_row_item, itemVoList, RouteCode.friends);
			}

			gridview.setAdapter(mItemAdapter);

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped item's link url is sent as "AppIdx", together with its title and
					// RouteCode.friends.
					Intent intent = new Intent(mContext, AppDetail.class);
					intent.putExtra("AppIdx", itemVoList.get(position)
							.getLinkurl());
					intent.putExtra("AppTitle", itemVoList.get(position)
							.getTitle());
					intent.putExtra("RouteCode", RouteCode.friends);
					FriendSeeMore.this.startActivity(intent);
				}
			});

		} else {
			mItemAdapter.notifyDataSetChanged();
		}

		gridview.setNumColumns(MAX_HORIZONTAL_ITEM_COUNT);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridview.getLayoutParams();
		// The grid is sized to hold every row: full screen width, and rows times
		// picks_list_row_height, so 3 rows get three row heights.
		params.width = mDisplayMetrics.widthPixels;
		params.height = row
				* mContext.getResources().getDimensionPixelSize(
						R.dimen.picks_list_row_height);
		gridview.setLayoutParams(params);
	}

	private void setFriendInfo() {
		Log.d(TAG, "friendAnonymous : " + friendAnonymous);
		// An "anonymous" value of "1" shows the stock anonymous label and default picture in place
		// of the friend's name and image.
		if (friendAnonymous.equals("1")) {
			txtName.setText(mContext.getResources().getString(
					R.string.IDS_GRC_BODY_ANONYMOUS));
			imgProfile.setImageResource(R.drawable.img_profile_default);
		} else {
			txtName.setText(friendName);
			try {
				String strUrl = null;
				// The picture address is built from friendImage, with the host picked by
				// DeviceInfo.isMccChina(), and the image is requested at 80 by 80.
				if (DeviceInfo.isMccChina()) {
					strUrl = "http://tp3.sinaimg.cn/"
							+ friendImage + "/50/0/1";
				} else {
					strUrl = "http://graph.facebook.com/"
							+ friendImage + "/picture?type=large";
				}

				// A fresh id is stored as the view's tag, so the listener can tell whether the
				// view still waits for this image.
				long imageID = mCache.getNewID();
				imgProfile.setTag(new Long(imageID));
				Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), 80,
						80, mLoadedListener);
				if (bitmap != null) {
					imgProfile.setImageBitmap(bitmap);
				} else {
					// When nothing comes back at once, mLoadedListener sets the image later under
					// this same id.
					mImageViewsToLoad.put(imageID, imgProfile);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/******************************
	 * Async image load
	 *****************************/
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();

	/**
	 * onLoad looks up the waiting view by id and shows the bitmap, fading from 0.1 to full alpha
	 * over 500 ms, only while the view's tag still holds that id. Once a view is found, its entry
	 * is removed in either case.
	 */
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		public void onLoad(long aId, Uri aImageUri, Bitmap aBitmap) {
			ImageView iv = mImageViewsToLoad.get(aId);
			if (iv != null) {
				if (((Long) iv.getTag()) == aId) {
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
}
