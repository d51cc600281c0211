/*
 * Adapter that shows screenshot thumbnails for an AppDetail screen, with one slot in a bitmap
 * array for each position. getView shows a slot's bitmap if it is already filled. Otherwise it
 * shows a placeholder and starts a DownLoadBitmapTask, whose background step imgDownload reads or
 * fills an ImageCache, scales the image and stores it in the slot. Finished tasks update the
 * shared isLoaded flag and mEndedTaskCount, which decide whether the host is told to draw the
 * thumbnail area or the no-screenshot state. The context must be an AppDetail, since results and
 * key presses are forwarded to it by cast.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;
import com.valvivia.android.radar.vo.ScreenShotVo;

import java.util.ArrayList;

public class ScreenThumbnailAdapter extends ArrayAdapter<ScreenShotVo> {

	public static class ViewHolder {
		ImageView ivThumbnail;
	}
	
	private Context mContext 						= null;
	private int mLayoutId 							= R.layout.screenshot_thumbnail_item;
	private LayoutInflater mInflater 				= null;
	private ArrayList<ScreenShotVo> mItems 			= null;
	/**
	 * One slot per item position, sized from the list at construction; slots are filled by
	 * imgDownload on background threads, keep the first bitmap stored, and are all released by
	 * recycle.
	 */
	private Bitmap[] mBitmapList					= null;
	private Resources mRes 							= null;
	/**
	 * Becomes true once any thumbnail has been shown; after that, later downloads do not call
	 * drawScreenThumb again and drawNoScreenThumb is never called.
	 */
	private boolean isLoaded 						= false;
	/**
	 * Counts finished download tasks plus getView hits on an already filled slot; it is compared
	 * with the item count to tell when every task has reported.
	 */
	private int mEndedTaskCount 					= 0;

	public ScreenThumbnailAdapter(Context _context, int _resId, ArrayList<ScreenShotVo> _items, boolean _isOriginal) {
		super(_context, _resId, _items);
		mContext 		= _context;
		mLayoutId 		= _resId;
		mItems 			= _items;
		mRes 			= mContext.getResources();
		mInflater 		= (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBitmapList		= new Bitmap[_items.size()];
		isLoaded		= false;
	}
	
	/**
	 * Recycles every held bitmap, drops the array and then requests a garbage collection; the
	 * OutOfMemoryError handler in imgDownload also calls it.
	 */
	public void recycle() {		
		if (mBitmapList != null) {
			for(Bitmap bitmap : mBitmapList) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			mBitmapList = null;
		}
		System.gc();
	}
	
	@Override
	public View getView(final int _position, View _convertView, ViewGroup _parent) {
		ScreenShotVo vo = mItems.get(_position);
		
		ViewHolder vh = null;
		View v = _convertView;
		
		if (v == null) {
			vh = new ViewHolder();
			
			v = mInflater.inflate(mLayoutId, null);
			vh.ivThumbnail = (ImageView) v.findViewById(R.id.thumbnail_image);
			
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		
		// A missing item or an empty URL keeps the placeholder and starts no download.
		if (vo == null || "".equals(vo.getOriginal_url())) {
			vh.ivThumbnail.setImageResource(R.drawable.ssugest_banner_detail);
		} else {
			try {
				Bitmap bitmap = mBitmapList[_position];
		
				if (bitmap != null) {
					// A filled slot counts as a finished load, and AppDetail is told to draw the
					// thumbnail area before the bitmap is set.
					isLoaded = true;
					mEndedTaskCount++;
					((AppDetail) mContext).drawScreenThumb();
					vh.ivThumbnail.setImageBitmap(bitmap);
				} else {
					vh.ivThumbnail.setImageResource(R.drawable.ssugest_banner_detail);
					String strUrl = DeviceInfo.sImgRootServerAddr + vo.getOriginal_url();
					DownLoadBitmapTask task = new DownLoadBitmapTask(strUrl, vh.ivThumbnail, _position);
					// Runs on the shared thread pool so several screenshots can download in
					// parallel instead of one after another on AsyncTask's default serial
					// executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				vh.ivThumbnail.setImageBitmap(null);
			}
		}
		
		vh.ivThumbnail.setFocusableInTouchMode(false);
		// Only the key-up of DPAD_CENTER or ENTER opens the full screenshot for this position and
		// is consumed; key-down events and every other key return false and pass on.
		vh.ivThumbnail.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						if (event.getAction() == KeyEvent.ACTION_UP) {
							((AppDetail) mContext).showOrignalScreenshot(_position);
							result = true;
						}
						break;
				}
				return result;
			}
		});
		
		return v;
	}
	
	private Bitmap imgDownload(String _strUrl, int _position) {
		ImageCache cache 	= new ImageCache(mContext, "screen");
		
		// The cache key is the full URL with its slashes removed, e.g. "/img/a.png" becomes
		// "imga.png".
		String filename 	= _strUrl.replace("/", "");
		Bitmap bitmap		= null;
		
		try {			
			bitmap					= cache.getFromCache(filename);

			if (bitmap == null) {				
				// On a cache miss the URL is fetched into the cache under that key and read back;
				// if that read is still null, null is returned and the slot stays empty.
				cache.saveToCache(_strUrl, filename);
				bitmap = cache.getFromCache(filename);
			}
		
			if (bitmap != null) {
				// Scale to the thumbnail height, keeping the aspect ratio
				float imgY = mRes.getDimensionPixelSize(R.dimen.app_detail_screen_thumb_height);
				// The width follows the height ratio: a 1280x720 image with a 180 px thumb height
				// gives 1280 * (180 / 720) = 320, so the result is 320x180.
				float imgX = bitmap.getWidth() * (imgY / bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) imgX, (int) imgY, false);
			}
			
			// If two tasks for the same position finish, the first stored bitmap is kept.
			if (mBitmapList[_position] == null) {
				mBitmapList[_position] = bitmap;
			}
			
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
			// Out of memory releases every stored bitmap, not only this one, and the method
			// returns null.
			recycle();
			System.gc();
			bitmap = null;
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	private class DownLoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		String mStrUrl  	= "";
		ImageView mImageView   = null;
		int mItemPosition	= 0;
		
		/**
		 * Tagging the ImageView with the position lets onPostExecute tell when a recycled view has
		 * since been bound to another position.
		 */
		public DownLoadBitmapTask(String _strUrl, ImageView _imageView, int _position) {
			mStrUrl			= _strUrl;
			mImageView		= _imageView;
			mImageView.setTag(_position);
			mItemPosition	= _position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();        

		}

		@Override
		protected Bitmap doInBackground(Void... params) {	        
			return imgDownload(mStrUrl, mItemPosition);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// Counted before any check, so failed and stale tasks still move the count toward
				// the all-finished condition.
				mEndedTaskCount++;
				Integer imagePos = (Integer) mImageView.getTag();
				
				// A stale result, where a newer task has re-tagged the view, is dropped without
				// touching the view.
				if (imagePos == mItemPosition) {
			        if (result != null && mImageView != null) {    		        	
			            if (!isLoaded) {
			            	((AppDetail) mContext).drawScreenThumb();
			            }
			            
			            mImageView.setImageBitmap(result);
			            isLoaded		= true;
			            
					} else {
						// Once every task has ended and nothing has been shown, AppDetail is told
						// to draw the no-screenshot state; e.g. with three items whose three
						// downloads all returned null, this happens on the third completion.
						if (mEndedTaskCount == mItems.size()) {
				            if (!isLoaded) {
				            	((AppDetail) mContext).drawNoScreenThumb();
				            }
				            
						}
					}
			}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// On an exception the same all-finished check applies; otherwise the view's image
				// is cleared.
				if (mEndedTaskCount == mItems.size()) {
		            if (!isLoaded) {
		            	((AppDetail) mContext).drawNoScreenThumb();
		            }
		            
				} else {
		            mImageView.setImageBitmap(null);
				}
			}
			
			super.onPostExecute(result);
		}
	}
}
