/*
 * Loads bitmaps through two cache levels: a bounded in-memory HashMap keyed by URI plus requested
 * size, and the disk store of AbstractCache, which holds both the downloaded original (keyed by
 * the bare URI) and each resized, transformed copy. getBitmap answers from memory at once or, on a
 * miss, starts an ImageDownloaderTask on the AsyncTask thread pool. The task runs
 * getImageFromDiskOrNetwork, which tries the resized disk copy, else downloads the original if
 * needed, decodes it downsampled, applies optional reflection and rounded corners, and stores the
 * result in both levels. A failed load is retried through mHandler after 500 ms, carrying its
 * flags and attempt count in a TaskParam. The OnLoadedListener is called on the UI thread only
 * when a bitmap was produced.
 */
package com.valvivia.android.radar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class CacheManager extends AbstractCache<String, Bitmap> {
	
    private static final String TAG = CacheManager.class.getSimpleName();
    /**
     * The memory cache is not evicted entry by entry; it is emptied whole once it reaches this
     * size.
     */
    private static final int MAX_MEM_CACHE = 200;
    /**
     * A decoded image counts as a failure only when both sides are under this many pixels.
     */
    private static final int BITMAP_MINIMUM_SIZE = 0x5;
    private static final int HANDLER_MSG_RELOAD_IMAGE = 0x30001;

	private static CacheManager mInstance;
	
	private long mCounter = 0;
	
	private final HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	
	/**
	 * A Handler made without a Looper binds to the thread that builds the CacheManager, so the
	 * first getInstance call must come from a thread that has one, such as the main thread.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage( Message msg ){
			switch( msg.what ){
			case HANDLER_MSG_RELOAD_IMAGE:
				TaskParam param = (TaskParam)msg.obj;
				if( param != null ){
					// Retries run with the flags of the request that failed.
					ImageDownloaderTask task = new ImageDownloaderTask(param.makeReflectImage, param.makeRoundConner, param.noCaching, param.ln);
					try {
                        // The stored repeatCount is passed on, so the attempt counter keeps
                        // growing across the rebuilt tasks.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param.id, param.uri, param.width, param.height, param.repeatCount);
                    }catch ( RejectedExecutionException e ){
                        Log.w(TAG, "mHandler handleMessage()\n" + e.toString());
                    }catch ( IllegalStateException e ){
                        Log.w(TAG, "mHandler handleMessage()\n" + e.toString());
                    }catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	private CacheManager( Context context ){
		super(context);
	}
	
	/**
	 * Builds the single instance from the first Context it receives; contexts passed later are
	 * ignored.
	 */
	public static CacheManager getInstance( Context context ){
		if( mInstance == null )
			mInstance = new CacheManager(context);
		return mInstance;
	}
	
	public synchronized long getNewID(){
		return mCounter++;
	}
	
	@Override
	protected Bitmap readValueFromDisk(String key, InputStream is) {
		try{
		    return BitmapFactory.decodeStream(is);
		}catch( OutOfMemoryError e ){
			e.printStackTrace();
			clearMemoryCache();
			return null;
		}finally{
			if( is != null ){
			    try{
			        is.close();
			    }catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		}
	}

	@Override
	protected void writeValueToDisk(String key, Bitmap bitmap, OutputStream os) {
		if( bitmap != null )
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
	}

	public String getKey(Uri uri) {
		return uri.toString();
	}
	
	public synchronized Bitmap getBitmapFromMemory( String key ) throws IOException{
		Bitmap bitmap = mMemoryCache.get(key);
		if( bitmap == null ){
			bitmap =  null;
		}
		return bitmap;
	}
	
	public synchronized void putBitmapToMemory( String key, Bitmap bitmap ){
	    // Example: with 200 entries present, the next put empties the map first, leaving only the
	    // new entry.
	    if( mMemoryCache.size() >= MAX_MEM_CACHE ){
	        mMemoryCache.clear();
	    }
		mMemoryCache.put(key, bitmap);
	}
	
	public Bitmap getImage(Uri uri, int width, int height) throws ClientProtocolException, IOException {
	    return getImageFromDiskOrNetwork(uri, width, height, false, true, false);
	}
	
    public Bitmap getImage(Uri uri, int width, int height, boolean makeRoundConner) throws ClientProtocolException, IOException {
        return getImageFromDiskOrNetwork(uri, width, height, false, makeRoundConner, false);
    }
    
    public Bitmap getImageFromDiskOrNetwork(Uri uri, int width, int height, boolean makeReflectImage, boolean makeRoundConner, boolean bNoCaching) 
            throws ClientProtocolException, IOException {
        
        String resizedKey = getKey(uri, width, height);
        Bitmap bitmap = null;

        // With bNoCaching the resized disk copy is skipped and the original is downloaded again,
        // yet the result is still cached below.
        if( bNoCaching == false ){
            try{
                bitmap = getValueFromDisk( resizedKey );
            }catch (Exception e) {
            }
        }
        
        if( bitmap == null ){
            String originKey =  getKey(uri);
            // Download errors are only logged; the decode below then fails with
            // FileNotFoundException if no original file exists, and that reaches the caller.
            if( false == isExist(originKey) || (bNoCaching == true) ){
                try{
                    
                    downloadImageFromUrl( originKey, uri);
                    
                }catch  (FileNotFoundException e) {
                    Log.w(TAG, "getImage()" + e.toString());
                    
                }catch  (ConnectException e) {
                    Log.w(TAG, "getImage()\n" + e.toString());
                } catch (org.apache.http.conn.ConnectTimeoutException e) {
                    Log.w(TAG, "getImage()\n" + e.toString());
                } catch (IOException e) {
                    Log.w(TAG, "getImage()\n" + e.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reflection and rounding are applied before storing, so the cached resized entry
            // already holds the transformed image.
            bitmap = getScaledBitmap( getFileForKey(originKey), width, height );
            if( makeReflectImage == true && bitmap != null )
                bitmap = createReflectedImages(bitmap);
            if( makeRoundConner == true && bitmap != null )
                bitmap = Utils.getRoundedCornerBitmap(bitmap);
            
            if( bitmap == null ){
                clearOne(originKey);
                bitmap = null;
            }
            else if( bitmap.getHeight() < BITMAP_MINIMUM_SIZE && bitmap.getWidth() < BITMAP_MINIMUM_SIZE ){
                clearOne(originKey);
                bitmap = null;
            }
            else{
                putBitmapToMemory( resizedKey, bitmap);
                putValueToDisk( resizedKey, bitmap );
            }
        }else{
            // A disk hit is copied into memory so the next getBitmap returns it without a task.
            putBitmapToMemory( resizedKey, bitmap);
        }
    	   
        return bitmap;
    }
    
	public String getKey(Uri uri, int width, int height) {
		StringBuilder sb = new StringBuilder();
		sb.append(uri.toString()).append("?width=").append(width).append("&height=").append(height);
		return sb.toString();
	}

    public synchronized void clearMemoryCache() {
        mMemoryCache.clear();
    }
    
    public void clearMemoryCacheOne(Uri uri, int w, int h) {
        String csKey = getKey(uri, w, h);
        mMemoryCache.remove(csKey);
    }

    /**
     * Every cached bitmap is recycled before the map is cleared, so no view may keep drawing one
     * of them afterwards.
     */
    public void clearRecycleMemoryCache() {
        
        Iterator< String > ids = null ;
        Bitmap bitmap = null;
        
        try {
            ids = mMemoryCache.keySet().iterator();
            while( ids.hasNext() ){
                bitmap = mMemoryCache.get( ids.next() );
                if( bitmap != null && bitmap.isRecycled() == false ){
                    bitmap.recycle();
                }
            }
        }
        catch (Exception e) {
            Log.i(TAG, "clearRecycleMemoryCache() Fail!!\n"+e.toString());
        }
        
        mMemoryCache.clear();
    }
    
    public void clearRecycleMemoryCacheOne(Uri uri, int w, int h) {
        String csKey = getKey(uri, w, h);
        Bitmap bitmap = mMemoryCache.get(csKey);
        if( bitmap != null && bitmap.isRecycled() == false ){
            bitmap.recycle();
        }
        mMemoryCache.remove(csKey);
    }

    public static interface OnLoadedListener {
        public void onLoad( long id, Uri image, Bitmap bitmap );
    }
    
    /**
     * Defaults: no reflection, rounded corners on, caching on.
     */
    public Bitmap getBitmap(long id, Uri imgUri, int width, int height, OnLoadedListener ln) throws IOException {
        return getBitmap( id, imgUri, width, height, false, true, false, ln );
    }
    
    public Bitmap getBitmap(long id, Uri imgUri, int width, int height, boolean makeRoundConner, OnLoadedListener ln) throws IOException {
        return getBitmap( id, imgUri, width, height, false, makeRoundConner, false, ln );
    }
    
    public Bitmap getBitmap(long id, Uri imgUri, int width, int height, boolean makeRoundConner, boolean bNoCaching, OnLoadedListener ln) throws IOException {
        return getBitmap( id, imgUri, width, height, false, makeRoundConner, bNoCaching, ln );
    }
    
    /**
     * Returns the memory-cached bitmap at once; otherwise returns null and the listener later
     * receives onLoad with the same id. With bNoCaching it always returns null and always
     * schedules a load.
     */
    public Bitmap getBitmap(long id, Uri imgUri, int width, int height, boolean makeReflectImg, boolean makeRoundConner, boolean bNoCaching, OnLoadedListener ln) throws IOException {
        Bitmap bitmap = null;
        
        if( bNoCaching == false )
            bitmap = getBitmapFromMemory(getKey( imgUri, width, height ));
        
        if( bitmap == null ){
            scheduleLoadImage(id, imgUri, width, height, makeReflectImg, makeRoundConner, bNoCaching, ln);
        }
        return bitmap;
    }
    
    public void scheduleLoadImage(long id, Uri image, int width, int height, boolean makeReflectImg, boolean makeRoundConner, boolean bNoCaching, OnLoadedListener ln) {
        ImageDownloaderTask task = new ImageDownloaderTask( makeReflectImg, makeRoundConner, bNoCaching, ln );
        try {
            // The argument order and boxed types (Long id, Uri, Integer width, height and attempt
            // count 0) must match the casts in doInBackground.
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, id, image, width, height, 0 );
        }catch ( RejectedExecutionException e ){
            Log.w(TAG, "scheduleLoadImage()\n" + e.toString());
        }catch ( IllegalStateException e ){
            Log.w(TAG, "scheduleLoadImage()\n" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void scheduleLoadImage(long id, Uri image, int width, int height, OnLoadedListener ln) {
        scheduleLoadImage( id, image, width, height, false, true, false, ln);
    }
    
    public void scheduleLoadImage(long id, Uri image, int width, int height, boolean makeRoundConner, OnLoadedListener ln) {
        scheduleLoadImage( id, image, width, height, false, makeRoundConner, false, ln);
    }
    
    /**
     * Holds everything needed to rebuild a task for a retry after the original task has finished.
     */
    private class TaskParam {
        long id = 0;
        Uri uri = null;
        int width = 0;
        int height = 0;
        int repeatCount = 0;
        boolean makeReflectImage = false;
        boolean makeRoundConner = true;
        boolean noCaching = false;
        OnLoadedListener ln = null;
    }
    
    private class ImageResult {
        final long id; 
        final Bitmap bitmap; 
        final Uri image;
        public ImageResult(long id, Uri image, Bitmap bitmap) {
            super();
            this.id = id;
            this.bitmap = bitmap;
            this.image = image;
        }
        
    }
    
	private class ImageDownloaderTask extends AsyncTask<Object, Void, ImageResult> {
	    /**
	     * Each task owns its TaskParam: doInBackground fills it on a worker thread and
	     * onPostExecute reads it on the UI thread to schedule a retry.
	     */
	    private TaskParam param = new TaskParam();
	    private boolean makeReflectImage = false;
	    private boolean makeRoundConner = true;
	    private boolean mNoCaching = false;
	    OnLoadedListener mLoadedListener = null;
	    
        public ImageDownloaderTask(OnLoadedListener ln) {
            super();
            mLoadedListener = ln;
        }
        
	    public ImageDownloaderTask(boolean _makeReflectImage, boolean _makeRoundConner, boolean _bNoCaching, OnLoadedListener _ln) {
	        super();
	        makeReflectImage = _makeReflectImage;
	        makeRoundConner  = _makeRoundConner;
	        mLoadedListener  = _ln;
	        mNoCaching       = _bNoCaching;
	    }

        @Override
        protected ImageResult doInBackground(Object... params) {
            // A wrong argument type throws ClassCastException, which the final catch turns into a
            // null result and so a retry.
            final long id = param.id = ( Long )params[ 0 ];
            final Uri uri = param.uri = ( Uri )params[ 1 ];
            final int width = param.width =  ( Integer )params[ 2 ];
            final int height = param.height =  ( Integer )params[ 3 ];
            
            param.repeatCount = ( Integer )params[ 4 ];
            
            param.ln = mLoadedListener;
            param.makeReflectImage = makeReflectImage;
            param.makeRoundConner = makeRoundConner;
            param.noCaching = mNoCaching;
            
            Bitmap bitmap = null;
            try {
                bitmap = getImageFromDiskOrNetwork(uri, width, height, makeReflectImage, makeRoundConner, mNoCaching);
                return bitmap == null ? null : new ImageResult(id, uri, bitmap);
            }catch  (FileNotFoundException e) {
                Log.w(TAG, "ImageDownloaderTask doInBackground()\n" + e.toString());  
            }catch  (IllegalArgumentException e) {
                Log.w(TAG, "ImageDownloaderTask doInBackground()\n" + e.toString());  
            }catch  (OutOfMemoryError e) {
                Log.w(TAG, "ImageDownloaderTask doInBackground()\n" + e.toString());
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                // emptying the memory cache frees space before the retry.
                clearMemoryCache();
            } catch (ClientProtocolException e) {
                Log.w(TAG, "ImageDownloaderTask doInBackground()\n" + e.toString());
            } catch (IOException e) {
                Log.w(TAG, "ImageDownloaderTask doInBackground()\n" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(ImageResult result) {
            if( result == null ){
                // Example: the first task runs with 0; failures at 0, 1 and 2 schedule retries
                // with 1, 2 and 3, and a failure at 3 stops, so at most four attempts run and the
                // listener is never told of the failure.
                if( param.repeatCount < 3 ){
                    param.repeatCount++;
                    Message msg = Message.obtain( mHandler, HANDLER_MSG_RELOAD_IMAGE, param );
                    mHandler.sendMessageDelayed(msg, 500);
                }
            }
            else {
                if( mLoadedListener != null )
                    mLoadedListener.onLoad( result.id, result.image, result.bitmap);
            }
        }
	    
	}

    private Bitmap getScaledBitmap(File _file, int _width, int _height) throws FileNotFoundException, ClientProtocolException, IOException {
        if (_file.exists() == false)
            throw new FileNotFoundException();

        if (_file.canRead() == false)
            throw new IOException();

        FileInputStream fist = null;

        /* First decode with inJustDecodeBounds=true to check dimensions */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap result = null;
        
        try {
            fist = new FileInputStream(_file);
            if( fist != null )
                BitmapFactory.decodeStream(fist, null, options);
        } catch (OutOfMemoryError e) {
            clearMemoryCache();
            Log.w(TAG, "OutOfMemoryError occurred inf getScaledBitmap");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if( fist != null )
                    fist.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* And then decode bitmap with appropriate inSampleSize */
        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        // Example: a 1000x800 file for a 200x150 request halves to 500x400 (scale 2), then 250x200
        // (scale 4), then stops as 125 is not above 200, so it decodes at 250x200; scale stays a
        // power of two, and targets of 0 or less decode at full size.
        if ((_width > 0) && (_height > 0)) {
            while (((width / 2) > _width) && ((height / 2) > _height)) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(_file);
            if( fis != null )
                result = BitmapFactory.decodeStream(fis, null, options);
        } catch (OutOfMemoryError e) {
            clearMemoryCache();
            Log.w(TAG, "OutOfMemoryError occurred inf getScaledBitmap");
            // Failures of the real decode return null instead of throwing, which the caller treats
            // as a failed load.
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if( fist != null )
                    fist.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if( fis != null )
                fis.close();
        }

        return result;
    }
    
    private void downloadImageFromUrl(String key, Uri uri) 
            throws FileNotFoundException, ConnectException, org.apache.http.conn.ConnectTimeoutException, ClientProtocolException, IOException, Exception{
        // Connect and read each time out after 3 seconds; errors opening the stream propagate to
        // getImageFromDiskOrNetwork, which logs them.
        URL url = new URL(uri.toString());
		URLConnection con = url.openConnection();
		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		con.setUseCaches(true);
		InputStream is = con.getInputStream();
        try{
            putInputStreamToDisk(key, is);
        }catch( Exception e ){
            e.printStackTrace();
        }
        finally{
            if( is != null )
                is.close();
        }
    }
    
    /**
     * Example: a 200x100 image gives a 200x125 result; the flipped bottom half (50 rows) is drawn
     * from y=100, but only its first 25 rows fit, faded by the gradient.
     */
    public Bitmap createReflectedImages(Bitmap originalImage) {
        final int REFLECTION_GAP = 0;
        
        final int width = originalImage.getWidth();
        final int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 4), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        
        final Paint defaultPaint = new Paint();
        // With a gap of 0 this rectangle has no height and draws nothing.
        canvas.drawRect(0, height, width, height + REFLECTION_GAP,
                defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + REFLECTION_GAP, null);

        final Paint paint = new Paint();
        // DST_IN keeps the pixels below the original only as far as the gradient's alpha allows,
        // fading from 0x70 to fully clear at the bottom.
        final LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
                + REFLECTION_GAP, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + REFLECTION_GAP, paint);
        // The input bitmap is recycled, so callers must use only the returned one.
        originalImage.recycle();
        reflectionImage.recycle();
        
        return bitmapWithReflection;
    }
    
}
