/*
 * Renders a vertical list of pick sections: position 0 holds the banner taken from the hosting
 * PicksList activity, and each other position shows a titled row with a horizontal grid of that
 * pick's apps. Title, description and list backgrounds and the title icon are requested from
 * CacheManager. A bitmap that is not ready yet leaves its view in mViewsToLoad under a fresh image
 * id, and mLoadedListener applies it later only if the view's StyleVo tag still carries that id.
 * Child grid adapters are cached per position until notifyLikeCountChanged or recycle drops them.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.picks.PicksList;
import com.valvivia.android.radar.activity.picks.PicksSeeMoreList;
import com.valvivia.android.radar.banners.Banner;
import com.valvivia.android.radar.customview.HorizontalAdapterView;
import com.valvivia.android.radar.customview.HorizontalGridView;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.PickItemVo;
import com.valvivia.android.radar.vo.PickVo;
import com.valvivia.android.radar.vo.StyleVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PickListAdapter extends ArrayAdapter<PickVo> {

	private static final String TAG = PickListAdapter.class.getSimpleName();

	public static final int TYPE_TITLE_BG = 1;
	public static final int TYPE_DESC_BG = 2;
	public static final int TYPE_LIST_BG = 3;
	
	/**
	 * Column counts are fractional because each cell's width is the screen width divided by them,
	 * e.g. 1080 px / 4.5 = 240 px per item.
	 */
	public static final float COLUMN_NUM_IN_PORTRAIT = 4.5f;
	public static final float COLUMN_NUM_IN_LANDSCAPE = 7.5f;
	
	private Context mContext;
	private int mLayoutId = 0;
	private LayoutInflater mInflater = null;
	private ArrayList<PickVo> mItems = new ArrayList<PickVo>();
	/**
	 * One child adapter per list position, built lazily in getView and reused on later binds of
	 * the same position.
	 */
	private PickItemListAdapter[] mItemAdapters = null;
	private View [] mViews = null;
	private CacheManager mCache = null;
	private Resources mRes;
	private DisplayMetrics mDisplayMetrics = null;
	/**
	 * Views whose image is still loading, keyed by the id from mCache.getNewID; onLoad removes the
	 * entry.
	 */
	private final HashMap<Long, View> mViewsToLoad = new HashMap<Long, View>();
	private String mFileRoot;
	/**
	 * Rows and columns are recomputed from orientation, device type and app count on every getView
	 * call.
	 */
	private int mRowNum = 1;
	private float mColumnNum = COLUMN_NUM_IN_PORTRAIT;
	
	static final class ViewHolder {
		LinearLayout bannerLayout;
		RelativeLayout pickTitleLayout;
		HorizontalGridView pickListView;
		ImageView picksIcon;
		TextView txtPicksTitle;
		TextView txtPicksDesc;
		LinearLayout pickRowContent;
		Button seeMoreBtn;
	}
	
	/**
	 * Runs when CacheManager finishes a load. The view may have been rebound since the request,
	 * with a newer id stored on its tag, so the bitmap is applied only when the ids still match;
	 * the pending entry is removed either way.
	 */
	private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener(){

		@Override
		public synchronized void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {
			Log.e(TAG, "OnLoadedListener");
			View iv = mViewsToLoad.get(_id);
			if (iv != null) {
				StyleVo style = (StyleVo)iv.getTag();
				if (style != null && style.getImgId() == _id){
					setImage(_bitmap, iv, style);
				}
				mViewsToLoad.remove(_id);
			}
		}
	};

	/**
	 * Both arrays are sized once from the list's size here, so getView positions must stay within
	 * that count.
	 */
	public PickListAdapter(Context _context, int _resId,
			ArrayList<PickVo> _items) {
		super(_context, _resId, _items);
		mLayoutId = _resId;
		mItems = _items;
		mContext = _context;
		mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemAdapters = new PickItemListAdapter[_items.size()];
		mViews = new View[_items.size()];
		mRes = getContext().getResources();
		mDisplayMetrics = mRes.getDisplayMetrics();
		mFileRoot = mRes.getString(R.string.file_root);
		mCache = CacheManager.getInstance(_context.getApplicationContext());
	}
	
	/**
	 * Clearing the cached view and child adapter makes the next getView for this position build a
	 * new PickItemListAdapter from the current app list.
	 */
	public void notifyLikeCountChanged(int _position){
		RecycleUtils.recursiveRecycle(mViews[_position]);
		mViews[_position] = null;
		mItemAdapters[_position] = null;
	}
	
	/**
	 * A null observer is skipped instead of being handed to the base class.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver _observer) {
		if (_observer != null) {
			super.unregisterDataSetObserver(_observer);
		}			
	}

	/**
	 * Releases every child adapter and cached row view, then forgets pending image loads so late
	 * onLoad callbacks find nothing to update.
	 */
	public void recycle(){
		SSLog.i(TAG, "recycle is called");
		if(mItemAdapters != null){
			for (PickItemListAdapter ia : mItemAdapters) {
				if(ia != null)
					ia.recycle();
			}
		}
		
		if(mViews != null){
			for (View v : mViews) {
				RecycleUtils.recursiveRecycle(v);
			}
		}
		
		if(mViewsToLoad != null) mViewsToLoad.clear();
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View v = _convertView;

		// Position 0 is always the banner row and does not read its PickVo.
		if (_position == 0) {
			Banner banner = ((PicksList) mContext).getBannerView();
			if (banner == null) {
				// Without a banner an empty View fills the slot; it carries no ViewHolder tag.
				v = new View(mContext);
			} else {
				// A view can have only one parent, so the banner is detached from the layout it
				// was last added to before it goes into the newly inflated one.
				LinearLayout parent = (LinearLayout) banner.getParent();
				if (parent != null) {
					parent.removeAllViews();
				}
				v = mInflater.inflate(R.layout.picks_banner_layout, null, false);
				LinearLayout bannerLayout = (LinearLayout) v.findViewById(R.id.banner_layout);
				bannerLayout.addView(banner);
			}
		} else {
			final PickVo vo = mItems.get(_position);
			ViewHolder vh = new ViewHolder();
			// Only a convert view tagged with a ViewHolder is reused, so banner row views are
			// never rebound as pick rows.
			if(v == null || !(_convertView.getTag() instanceof ViewHolder)){
				v = mInflater.inflate(mLayoutId, null, false);
				vh.pickTitleLayout = (RelativeLayout) v.findViewById(R.id.pick_title_layout);
				vh.pickRowContent = (LinearLayout)v.findViewById(R.id.pick_row_content);
				vh.picksIcon = (ImageView)v.findViewById(R.id.pick_icon);
				vh.txtPicksTitle = (TextView)v.findViewById(R.id.txtPicksTitle);
				vh.txtPicksDesc = (TextView)v.findViewById(R.id.pick_description);
				vh.pickListView = (HorizontalGridView)v.findViewById(R.id.PickListView);
				vh.seeMoreBtn = (Button) v.findViewById(R.id.btnSeeMore);
				v.setTag(vh);
			}else{
				vh = (ViewHolder)v.getTag();
			}			
			
			String picksTitle = Utils.getPicksTitle(getContext(), vo.getTitle()) + " " + mContext.getString(R.string.IDS_GRC_BUTTON_MORE);
			vh.seeMoreBtn.setContentDescription(picksTitle);
			// The listener is set again on every bind so it captures the PickVo of the current
			// position.
			vh.seeMoreBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The see-more screen opens only when the network check passes.
					if(Utils.checkNetworkPopupToast(mContext)){
						Intent intent = new Intent(mContext, PicksSeeMoreList.class);				
						intent.putExtra("Title", vo.getTitle());
						intent.putExtra("PickIdx", vo.getIdx());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(intent);
					}					
				}
			});
			
			vh.txtPicksTitle.setText(Utils.getPicksTitle(getContext(), vo.getTitle()));
			vh.txtPicksTitle.setTextColor(vo.getTitleStyle().getFontColor());
			
			String desc = vo.getDescription();
			// A null or empty description hides the text view; a non-empty one also makes it
			// visible again after reuse.
			if(desc == null || "".equals(desc)){
				vh.txtPicksDesc.setVisibility(View.GONE);
			}else{
				vh.txtPicksDesc.setText(desc);
				vh.txtPicksDesc.setTextColor(vo.getDescStyle().getFontColor());
				vh.txtPicksDesc.setVisibility(View.VISIBLE);
			}	
			
			setBackgroundImage(vh.pickTitleLayout, vo.getTitleStyle(), TYPE_TITLE_BG);
			setBackgroundImage(vh.txtPicksDesc, vo.getDescStyle(), TYPE_DESC_BG);
			setBackgroundImage(vh.pickRowContent, vo.getListStyle(), TYPE_LIST_BG);			
			setPickTitleIconImage(vh.picksIcon, vo.getIconStyle());
			
			// Portrait tablets get two rows unless one row already fits all apps, e.g. 4.5 × 2 = 9
			// ≥ 9 apps gives 1 row, while 10 apps give 2 rows.
			if(mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				mColumnNum = COLUMN_NUM_IN_LANDSCAPE;
				mRowNum = 1;
			}else{
				mColumnNum = COLUMN_NUM_IN_PORTRAIT;
				if(DeviceInfo.isTablet()){
					mRowNum = 2;
					if(mColumnNum * mRowNum >= vo.getAppList().size())
						mRowNum = 1;
				}else{
					mRowNum = 1;
				}
			}

			if (mItemAdapters[_position] == null)
				mItemAdapters[_position] = new PickItemListAdapter(mContext, R.layout.picks_list_row_item, vo.getAppList());

			vh.pickListView.setAdapter(mItemAdapters[_position]);
			setItemClickListener(vh.pickListView, vo.getAppList(), vo.getIdx());

			vh.pickListView.setNumRows(mRowNum);
			int rowHeight = mRes.getDimensionPixelSize(R.dimen.picks_list_row_height);
			vh.pickListView.setRowHeight(rowHeight);
			// Landscape example: a width of 1920 px / 7.5 gives 256 px per column.
			int oneItemWidth = (int)(mDisplayMetrics.widthPixels / mColumnNum);
			vh.pickListView.setColumnWidth(oneItemWidth);
		}
		return v;
	}

	/**
	 * A null style or an empty image URL falls back to the per-type default and clears the view's
	 * tag. Otherwise each call takes a new image id and stores it on the style, which becomes the
	 * view's tag so onLoad can match it.
	 */
	private void setBackgroundImage(View _view, StyleVo _style, int _viewType) {
		// A null view does nothing; a null style gives the view its per-type default background.
		if(_view == null || _style == null){
			if(_view != null)
				setDefaultBackgroundImage(_view, _viewType);
			return;
		}

		try{
			if ("".equals(_style.getImgUrl())){
				setDefaultBackgroundImage(_view, _viewType);
			} else {
				long imageID = mCache.getNewID();
				String strUrl = mFileRoot + _style.getImgUrl();
				_style.setImgId(imageID);
				_view.setTag(_style);
				// A cached bitmap comes back at once; on null the view waits in mViewsToLoad for
				// mLoadedListener.
				Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), 0, 0, false, mLoadedListener);
				if (bitmap != null) setImage(bitmap, _view, _style);
				else mViewsToLoad.put(imageID, _view);
			}
		}catch(Resources.NotFoundException e){
			Log.w(TAG, "setBackgroundImage()\n" + e.toString());
		}catch(IOException e){
			Log.w(TAG, "setBackgroundImage()\n" + e.toString());
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Each type has its own fallback: a title drawable, a fully transparent colour for the
	 * description, and a plain drawable for the list.
	 */
	private void setDefaultBackgroundImage(View _view, int _viewType) {
		// A load still pending for the view's previous style no longer matches it.
		_view.setTag(null);
		switch(_viewType){
		case TYPE_TITLE_BG:
			_view.setBackgroundResource(R.drawable.pick_title_bg);
			break;
		case TYPE_DESC_BG:
			_view.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			break;
		case TYPE_LIST_BG:
			_view.setBackgroundResource(R.drawable.pick_bg_plain);
			break;
		}
	}

	/**
	 * Loads the title icon the same way as backgrounds, but a missing style or an empty image URL
	 * hides the icon instead of using a default.
	 */
	private void setPickTitleIconImage(View _view, StyleVo _style) {
		if(_view == null || _style == null){
			if(_view != null)
				_view.setVisibility(View.GONE);
			return;
		}

		try {			
			if ("".equals(_style.getImgUrl())) {
				_view.setVisibility(View.GONE);
			} else {
				_view.setVisibility(View.VISIBLE);
				long imageID = mCache.getNewID();
				String strUrl = mFileRoot + _style.getImgUrl();
				_style.setImgId(imageID);
				_view.setTag(_style);
				Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), 0, 0, false, mLoadedListener);
				if(bitmap != null)
					setImage(bitmap, _view, _style);
				else
					mViewsToLoad.put(imageID, _view);
			}
		}catch(Resources.NotFoundException e){
			Log.w(TAG, "setPickTitleIconImage()\n" + e.toString());
		}catch(IOException e){
			Log.w(TAG, "setPickTitleIconImage()\n" + e.toString());
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}

	
	/**
	 * A bitmap carrying a nine-patch chunk becomes a NinePatchDrawable; any other bitmap becomes a
	 * BitmapDrawable.
	 */
	private void setImage(Bitmap _bitmap, View _view, StyleVo _style){
		byte[] chunk = _bitmap.getNinePatchChunk();
		if (NinePatch.isNinePatchChunk(chunk)) {
			NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(mRes, _bitmap, chunk, new Rect(), null);
			// Setting a background drawable can replace the view's padding, so the padding is
			// saved first and restored afterwards.
			int left = _view.getPaddingLeft();
			int top = _view.getPaddingTop();
			int right = _view.getPaddingRight();
			int bottom = _view.getPaddingBottom();
			_view.setBackgroundDrawable(ninePatchDrawable);
			_view.setPadding(left, top, right, bottom);
		} else {
			BitmapDrawable bd = new BitmapDrawable(mRes, _bitmap);
			// Only REPEAT tiles the bitmap, using the device's LCD density; other modes apply the
			// drawable untiled.
			if(_style.getTileMode() == Shader.TileMode.REPEAT){
				bd.setTileModeXY(_style.getTileMode(), _style.getTileMode());
				bd.setTargetDensity(DeviceInfo.sLcdDensity);
			}
			_view.setBackgroundDrawable(bd);
        }
		
	}
	
	/**
	 * The clicked position indexes the same app list the child adapter was built from, so it maps
	 * straight to its PickItemVo.
	 */
	private void setItemClickListener(HorizontalGridView _view, final ArrayList< PickItemVo> _list, final String _pickIdx) {
		_view.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(HorizontalAdapterView<?> _parent, View _view, int _position, long _id) {
				PickItemVo vo = _list.get(_position);
				String contentType = vo.getType();
				Utils.connectContentInfo(getContext(), contentType, vo.getIdx(), _pickIdx, vo.getIdx(), vo.getTitle(), RouteCode.picks);
				// The click is counted under the pick's index, not the item's.
				Utils.sendItemAndBannerClickCout("PickItem", "" + _pickIdx);
				SSLog.i(TAG,"developer : " + vo.getDeveloper()+"\nprice : " + vo.getPriceunit()+" "+vo.getPrice());
			}
		});
	}
}
