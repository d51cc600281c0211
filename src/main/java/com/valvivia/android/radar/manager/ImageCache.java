/*
 * Keeps downloaded bitmaps as files under one of three subfolders of the app cache directory. The
 * cache type passed to the constructor picks the subfolder and the compression format. Writers
 * fetch an image from a URL or take an input stream, decode it, and re-encode it into a file
 * opened through makeFileOutputStream. Readers decode that file back, optionally scaled to a given
 * size. The dir and compressFormat fields are set once in the constructor and used by every later
 * call, and a failed file open deletes day-old entries across all three subfolders before one
 * retry.
 */
package com.valvivia.android.radar.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.valvivia.android.radar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {
	private static final String TYPE_BANNER 	= "banner";
	private static final String TYPE_SCREEN 	= "screen";
	private static final String TYPE_WIDGET 	= "widget";
	
	/**
	 * Passed to compress by the URL-based saveToCache; PNG ignores the quality value, so it only
	 * matters for the JPEG banner cache.
	 */
	private static final int IMG_QUALITY = 100;
	private static final String TAG = ImageCache.class.getSimpleName();
	
	private String cachedir = "";
	private File dir = null;
	private CompressFormat compressFormat = null;
	private Context mContext = null;
	
	/**
	 * cacheType must be one of the three TYPE_ values; any other value leaves cachedir at its
	 * initial value and compressFormat null.
	 */
	public ImageCache(Context context, String cacheType){
		mContext = context;
		if(TYPE_BANNER.equals(cacheType)){
			cachedir = context.getCacheDir().getAbsolutePath() + context.getString(R.string.cache_banner);
			compressFormat = CompressFormat.JPEG;
		}else if(TYPE_SCREEN.equals(cacheType)){
			cachedir = context.getCacheDir().getAbsolutePath() + context.getString(R.string.cache_screen);
			compressFormat = CompressFormat.PNG;
		}else if(TYPE_WIDGET.equals(cacheType)){
			cachedir = context.getCacheDir().getAbsolutePath() + context.getString(R.string.cache_widget);
			compressFormat = CompressFormat.PNG;
		}
		try{
			dir = new File(cachedir);
			if ( !dir.exists() ) {
				// mkdir creates only the last folder, under the directory getCacheDir returns, and
				// its boolean result is not checked.
				dir.mkdir();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the named file at full size (inSampleSize 1) with a 16 KB decode buffer. It returns
	 * null when the file is missing, decoding fails or memory runs out, and the stream is closed
	 * in every case.
	 */
	public Bitmap getFromCache(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inTempStorage = new byte[16 * 1024];
		
		Bitmap bmp = null;
		FileInputStream is = null;
		
		try {
			is = new FileInputStream(new File(dir, fileName));
			if(is != null){
				bmp = BitmapFactory.decodeStream(is, null, options);
			}
		} catch (FileNotFoundException ex) {
			bmp = null;
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Decodes at full size, then scales with filtering to exactly width by height, without keeping
	 * the aspect ratio; an 800x600 file asked for at 200x200 comes back 200x200. Any failure,
	 * including a file that does not decode, leaves the result null.
	 */
	public Bitmap getFromCache(String fileName, int width, int height){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inTempStorage = new byte[16 * 1024];
		
		Bitmap bitmap = null;
		Bitmap bmp = null;
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(dir, fileName));
			if(is != null){
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}
			bmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (FileNotFoundException ex) {
			bitmap = null;
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The full-size source is recycled unless scaling returned it as it is (same size).
			if(bitmap != null && bitmap != bmp){
				bitmap.recycle();
			}
		}
		return bmp;
	}

	/**
	 * On IOException, frees space in all three cache dirs and tries once more; null if that fails
	 * too.
	 */
	public FileOutputStream makeFileOutputStream(String fileName){
		FileOutputStream fos = null;
		File file = new File(dir, fileName);
		try {
			file.createNewFile();	
			fos = new FileOutputStream(file.getAbsolutePath());
		} catch (IOException e) {
			// Free cache space, then try again
			Log.e(TAG, "FileOutputStream IOException occurred...");
			Log.e(TAG, "Delete cache file started...");
			// The local dir declared below shadows the field, which is why the field is reached as
			// this.dir after the cleanup.
			String cachePath = mContext.getCacheDir().getAbsolutePath() + mContext.getString(R.string.cache_widget);
			File dir = new File(cachePath);
			deleteRecursive(dir);
			
			cachePath = mContext.getCacheDir().getAbsolutePath() + mContext.getString(R.string.cache_screen);
			dir = new File(cachePath);
			deleteRecursive(dir);
			
			cachePath = mContext.getCacheDir().getAbsolutePath() + mContext.getString(R.string.cache_banner);
			dir = new File(cachePath);
			deleteRecursive(dir);
			Log.e(TAG, "Delete cache file end...");
			// The cleanup may have removed this cache's own folder.
			this.dir.mkdir();
			try {
				// The retry skips createNewFile because FileOutputStream creates the file itself.
				// A second IOException leaves fos null, so callers can receive a null stream.
				fos = new FileOutputStream(file.getAbsolutePath());
			} catch (IOException retryError) {
				Log.e(TAG, "FileOutputStream IOException occurred again...");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return fos;
	}
	
	/**
	 * Visits children before the entry itself, so a folder can go once its contents are gone.
	 * File.delete removes a folder only when it is empty, so a folder holding any recent file
	 * survives.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		
		Long lModified = fileOrDirectory.lastModified();
		// Wall-clock time, the same scale as lastModified.
		Long lCurrentTime = System.currentTimeMillis();
		
		// Deletes only entries last modified more than 24 hours (86,400,000 ms) ago.
		if(lModified < lCurrentTime - 24*60*60*1000 ){
			fileOrDirectory.delete();
		}
	}
	
	/**
	 * Blocks on the network, so it has to run off the main thread; on the main thread the
	 * NetworkOnMainThreadException is logged and nothing is saved. Connect and read timeouts are
	 * 10 seconds each.
	 */
	public void saveToCache(String urlString, String fileName) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(true);
			is = conn.getInputStream();
			
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The output file is opened even when decoding returned null, which leaves an empty
			// file under fileName.
			fos = makeFileOutputStream(fileName);
			if(bitmap != null ) {
				bitmap.compress(compressFormat, IMG_QUALITY, fos);
			}
		} catch (IOException ex) {
			Log.w("ImageCache saveToCache", ex.toString());
		} catch (NetworkOnMainThreadException ex) {
			Log.w("ImageCache saveToCache", ex.toString());
		} catch (OutOfMemoryError err) {
			Log.w(TAG, "saveToCache OutOfMemoryError occurred");
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(is != null){
					is.close();
				}
				if(fos != null){
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Re-encodes at quality 50, which only affects the JPEG banner cache, and closes the caller's
	 * stream on return whatever the outcome.
	 */
	public void saveToCache( InputStream is, String fileName) {
		FileOutputStream fos = null;
		try {
			fos = makeFileOutputStream(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			bitmap.compress(compressFormat , 50, fos);
			bitmap.recycle();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(is != null){
					is.close();
				}
				if(fos != null){
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
