/*
 * Gives AsyncTask subclasses blocking HTTP GET helpers whose answers go through the shared
 * ProtocolCachingManager. A call first looks up the URL in the cache: a hit returns the stored
 * text at once, and if that entry has timed out, a background thread refetches it to refresh the
 * cache. A miss goes to _getHTTPGETData, which reads the whole body, stores it with the current
 * time and packs the text, any exception and the HTTP status into a NetReturn. The retry overload
 * repeats this with a one-second pause until a clean result or the attempts run out.
 */
package com.valvivia.android.radar.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.util.SSLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class NetBaseAsyncTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Pause in milliseconds between attempts in the retry loop.
	 */
	private final int RETRY_CONNECTION_TIME = 1000;
	
	private static final String TAG = NetBaseAsyncTask.class.getSimpleName();
	
	@Override
	protected Boolean doInBackground(String... params) {
		return null;
	}
	
	public class NetReturn{
		public String mReturnStr = null;
		public Exception mException = null;
		public int mErrNo = 0;
		
		/**
		 * Returns a string resource id, not text. A null exception sets mErrNo to 999 and falls
		 * through to the server-error message. Timeout, unknown-host, socket and connect failures
		 * print their stack trace and give the network message, and any other exception gives the
		 * server-error message.
		 */
		public int getErrString(){
			if(mException == null){
				mErrNo = 999;
			}else if (mException instanceof SocketTimeoutException || 
					  mException instanceof UnknownHostException  ||
					  mException instanceof SocketException       ||
					  mException instanceof ConnectException){
				mException.printStackTrace();
				return R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN;
			}
			return R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER;
		}
	}
	
	public NetReturn getHTTPGETData(String _url, int _connTimeout, int _readTimeout, int _retryCnt, String _tag){
		SSLog.d(TAG, "getHTTPGETData() TAG : " + _tag);
		NetReturn result = null;
		
		// Makes at most _retryCnt attempts and returns the last result; with _retryCnt 0 or less
		// it returns null. The pause also follows the final failed attempt, so three failures take
		// three requests plus about three seconds of sleep.
		for(int i=0;i<_retryCnt;i++){
			result = getHTTPGETData (_url, _connTimeout, _readTimeout, _tag);
			
			// mErrNo is set only when an exception is caught, so a success or a cache hit leaves
			// it at 0; a null result comes only from a null or empty URL.
			if(result != null && result.mException == null && (result.mErrNo == 0 || result.mErrNo == 200)){
				break;
			}
			try {
				Thread.sleep(RETRY_CONNECTION_TIME);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	/**
	 * With _useCache false (a manual refresh) the cached answer for the URL is dropped first, so
	 * the request goes to the server and its answer is cached again.
	 */
	public NetReturn getHTTPGETData(String _url, int _connTimeout, int _readTimeout, int _retryCnt, boolean _useCache, String _tag){
		if(!_useCache && _url != null){
			ProtocolCachingManager.getInstance().removeData(_url);
		}
		return getHTTPGETData(_url, _connTimeout, _readTimeout, _retryCnt, _tag);
	}
	
	/**
	 * A null or empty URL returns null rather than a NetReturn.
	 */
	public NetReturn getHTTPGETData(final String _url, final int _connTimeout, final int _readTimeout, final String _tag){
		NetReturn result = new NetReturn();
		
		if(_url == null || "".equals(_url)){
			return null;
		}else{
			ProtocolCachingManager protocolCachingMgr = ProtocolCachingManager.getInstance();
			if(protocolCachingMgr != null){
				CachingData cachingData = protocolCachingMgr.getData(_url);
				if(cachingData != null){
					// The stale entry is still returned to this caller; the refresh thread only
					// updates the cache for later calls, and its failures are swallowed.
					if(protocolCachingMgr.isTimeOutData(cachingData)){
						Log.i(TAG,"Caching Timeout Reloading Start...");
						Thread reloadingCachingThread = new Thread(new Runnable(){
							@Override
							public void run() {
								try{
									_getHTTPGETData(_url, _connTimeout, _readTimeout, _tag);
								}catch(Exception e){}
							}
						});
						reloadingCachingThread.start();
					}
					// A cached result carries no exception and mErrNo 0.
					result.mReturnStr = cachingData.mData;
					return result;
				}
			}
		}
		
		result = _getHTTPGETData(_url, _connTimeout, _readTimeout, _tag);
		return result;
	}
	
	/**
	 * Performs the request with no cache lookup. Each success overwrites the URL's cache entry
	 * with the current time, and a failure leaves the entry as it was.
	 */
	private NetReturn _getHTTPGETData(final String _url, final int _connTimeout, final int _readTimeout, final String _tag){
		int nRead;
		URL url;
		URLConnection con;
		byte[] bData;
		BufferedInputStream bis = null;
		int responseCode = 0;
		
		bData = new byte[4096];
		ByteArrayOutputStream buffer = null;
		ProtocolCachingManager protocolCachingMgr = ProtocolCachingManager.getInstance();
		
		NetReturn result = new NetReturn();
		
		try {
			SSLog.i(TAG, "S=================================================");
			SSLog.i(TAG, _url);
			
			url = new URL(_url);
			con = url.openConnection();
			con.setConnectTimeout(_connTimeout);
			con.setReadTimeout(_readTimeout);
			
			OpenApiHelper.addHttpHeader(con, _tag);
			// The cast throws for a non-HTTP URL, and the catch records that with mErrNo 0.
			HttpURLConnection httpConnection = (HttpURLConnection)con;
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			
			// Read before getInputStream, which throws for error statuses, so a 404 reply ends in
			// the catch with mErrNo 404.
			responseCode = httpConnection.getResponseCode();
			bis = new BufferedInputStream(httpConnection.getInputStream(), 4096);
			
			buffer = new ByteArrayOutputStream(4096);
			while((nRead = bis.read(bData, 0, 4096)) != -1){
				buffer.write(bData, 0, nRead);
			}
			buffer.flush();
			
			// toString decodes the bytes with the platform default charset.
			result.mReturnStr = buffer.toString();
			SSLog.i(TAG, "buffer.size() : " + buffer.size());
			SSLog.i(TAG, "result.mReturnStr : " + result.mReturnStr);
			SSLog.i(TAG, "E=================================================");
			
			if(protocolCachingMgr != null){
				CachingData cachingData = new CachingData(result.mReturnStr, System.currentTimeMillis());		
				protocolCachingMgr.putData(_url, cachingData);
			}
		} catch (Exception e) {
			result.mException = e;
			// responseCode is still 0 if the failure came before a status was read, such as a
			// connect timeout.
			result.mErrNo = responseCode;
			result.mReturnStr = null;
			Log.w(TAG, "getHTTPGETData Fail : " + e + "(" + responseCode + ")");			
		}
		finally{
			if(bis != null){
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			
			if(buffer != null ){
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
}
