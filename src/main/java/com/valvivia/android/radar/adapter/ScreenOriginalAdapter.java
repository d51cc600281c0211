/*
 * Shows full-size screenshots, one per position, with a spinner over each image until its bitmap
 * is available. Bitmaps are kept in mScreenShotList by position. A missing one is fetched by
 * DownLoadBitmapTask, whose background step calls imgDownload to read a disk ImageCache and fill
 * the cache on a miss. When a task succeeds it sets the image and calls notifyDataSetChanged, so
 * the next getView finds the bitmap in the array. recycle frees the bitmaps and drops the array;
 * recycleBitmapArray frees them but keeps the array.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;
import com.valvivia.android.radar.vo.ScreenShotVo;

import java.util.ArrayList;
import java.util.Arrays;

public class ScreenOriginalAdapter extends ArrayAdapter<ScreenShotVo>{

	private Context mContext = null;
	private ArrayList<ScreenShotVo> mItems = null;
	private Bitmap [] mScreenShotList = null;
	/**
	 * These hold the views of the position most recently bound and are reassigned in every
	 * getView.
	 */
	private ImageView mImageView = null;
	private ProgressBar mProgressBar = null;
	
	public static class ViewHolder{
		ImageView imageView;
	}
	
	public ScreenOriginalAdapter(Context _context, int _resId, ArrayList<ScreenShotVo> _items) {
		super(_context, _resId, _items);
		mContext = _context;
		mItems = _items;
		mScreenShotList = new Bitmap[_items.size()];
	}
	
	public void recycle(){
		recycleBitmapArray();
		mScreenShotList = null;
	}
	
	/**
	 * Recycles every cached bitmap and empties its entry, keeping the array, so a later getView
	 * downloads the screenshot again instead of showing a recycled bitmap.
	 */
	public void recycleBitmapArray(){
    	if(mScreenShotList != null){
    		for(Bitmap bitmap : mScreenShotList){
    			if(bitmap != null)
    				bitmap.recycle();    				
    		}
    		Arrays.fill(mScreenShotList, null);
    		
    		System.gc();
    	}		
    }
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		
		ScreenShotVo vo = mItems.get(_position);
		RelativeLayout relativeLayout;
		
		// A new row is a RelativeLayout with the image filling it and the spinner centred on top.
		if(_convertView == null ){
			relativeLayout = new RelativeLayout(mContext);
			mImageView = new ImageView(mContext);
			// The fixed ids let findViewById locate both children again when the row is reused.
			mImageView.setId(999001); // ImageView
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setAdjustViewBounds(false);
			mImageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			relativeLayout.addView(mImageView, imageParams);
			
			mProgressBar = new ProgressBar(mContext);
			mProgressBar.setId(999002);     //ProgressBar
			
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			relativeLayout.addView(mProgressBar,progressParams);
		}else{
			relativeLayout = (RelativeLayout)_convertView;
			mImageView = (ImageView)relativeLayout.findViewById(999001);
			mProgressBar = (ProgressBar)relativeLayout.findViewById(999002);
		}
		
		// An empty original URL shows the default banner image and no spinner.
		if(!"".equals(vo.getOriginal_url())){
			Bitmap bitmap = null;
			try {
				bitmap = mScreenShotList[_position];
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A cached bitmap is shown directly; otherwise the spinner shows and a new
				// download task starts on each such bind.
				if(bitmap != null){
					mImageView.setImageBitmap(bitmap);
					mProgressBar.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
				}else {
					mProgressBar.setVisibility(View.VISIBLE);
					String strUrl = DeviceInfo.sImgRootServerAddr + vo.getOriginal_url();
					new DownLoadBitmapTask(strUrl,mImageView,_position).execute();					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			mImageView.setImageResource(R.drawable.default_banner);
	        mProgressBar.setVisibility(View.GONE);
	        mImageView.setVisibility(View.VISIBLE);
		}

		return relativeLayout;
	}
	
	/**
	 * 
	 * 이미지 다운로드 AsyncTask를 사용하지 않을 경우 Main Thread에서 실행되며 오래걸릴 경우 ANR 발생.
	 */
	private Bitmap imgDownload(String _strUrl, int _position){
		
		Bitmap bitmap = null;
		ImageCache cache = new ImageCache(mContext,"screen");
		// Slashes are removed to form the cache file name, e.g. "img/1/shot.png" becomes
		// "img1shot.png".
		String filename = _strUrl.replace("/", "");
		try {
			Bitmap result = cache.getFromCache(filename);
				
			if(result == null){
				// On a cache miss the URL is saved to disk and then read back; a failed save
				// leaves result null.
				cache.saveToCache(_strUrl, filename);
				result = cache.getFromCache(filename);
			}
			if(result != null){
				bitmap = result;
				// Storing the bitmap by position lets a later getView skip the download.
				mScreenShotList[_position] = result;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			recycleBitmapArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	private class DownLoadBitmapTask extends AsyncTask<Void, Void, Bitmap>{

		private String mStrUrl = "";
		private ImageView mImageView = null;
		private int mPosition = 0;
		
		public DownLoadBitmapTask(String _strUrl, ImageView _imageView, int _position) {
			mStrUrl = _strUrl;
			mImageView = _imageView;
			mPosition = _position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {			
			return imgDownload(mStrUrl, mPosition);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// A null result leaves the spinner showing.
				if(result != null && mImageView != null){
					mImageView.setImageBitmap(result);
					mImageView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);	
					// The refresh makes getView rebind rows from the bitmaps now held in the
					// array.
					notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	}
}
