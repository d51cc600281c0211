/*
 * Shows a list of picks under a sliding banner, loading both from the server in a fixed order: a
 * banner task fetches and parses the banner XML, caches each banner image and builds the Banner
 * view, and only then starts the picks task, whose result fills the list adapter. onResume starts
 * a cached load once, while the refresh broadcast forces an uncached one. The flags mInLoading,
 * mLoadComplete and mIsCancelled are shared by the activity and both tasks to stop duplicate loads
 * and to decide who frees memory on destroy. On resume the list also picks up a like count held in
 * ConstantManager and is rebuilt when the orientation changed.
 */
package com.valvivia.android.radar.activity.picks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.PickListAdapter;
import com.valvivia.android.radar.banners.Banner;
import com.valvivia.android.radar.customview.VerticalListView;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.BannerVo;
import com.valvivia.android.radar.vo.PickItemVo;
import com.valvivia.android.radar.vo.PickVo;
import com.valvivia.android.radar.xml.BannerListSAXHandler;
import com.valvivia.android.radar.xml.PickListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PicksList extends Activity {
	private static final String TAG = PicksList.class.getSimpleName();

	/**
	 * Registered in onCreate and unregistered in onDestroy; a PICKSLIST_REFRESH broadcast makes it
	 * reload without cache.
	 */
	private PicksRefreshReceiver mRefreshReceiver = null;

	/**
	 * Replaced by each successful banner parse; each kept entry carries its loaded bitmap, which
	 * clearMemory recycles.
	 */
	private ArrayList<BannerVo> mBannerList = new ArrayList<BannerVo>();	
	/**
	 * Replaced on the main thread when a picks load finishes; the adapter is built over this list
	 * object.
	 */
	private ArrayList<PickVo> mPicksList = new ArrayList<PickVo>();	
	
	private PickListAdapter mPicksListAdapter = null;
	private Banner mBannerView = null;
	
	private VerticalListView mListView = null;
	
	private LinearLayout mPageLoadProgress = null;	
	
	// AsyncTask
	private AsyncTaskLoadBanner mLoadBannerTask = null;
	private AsyncTaskLoadPicksList mLoadPicksTask = null;
	
	/**
	 * Set when onDestroy cancels running loads or when the picks task is cancelled; once set, a
	 * banner result no longer rebuilds views, and a banner cancel frees memory.
	 */
	private boolean mIsCancelled = false;	
	/**
	 * Set after the first finished picks load so cached resumes don't load again; after that only
	 * the refresh path reloads.
	 */
	private boolean mLoadComplete = false ;
	/**
	 * True from banner onPreExecute until the picks task finishes or the banner task fails; keeps
	 * onResume from starting a second load.
	 */
	private boolean mInLoading = false ;
	private static final int MSG_SERVER_ERROR = R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER ;


	private SnsManager mSnsManager = SnsManager.getInstance();		
	
	// last orientation the list was built for
	private int beforeOrientation = -1;

	/**
	 * 배너뷰 접근자
	 * @return
	 */
	public Banner getBannerView()
	{
		// Null until a banner load succeeds with at least one usable image.
		return mBannerView;
	}

	/**
	 * OnCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FingraphAgent.onPageView(this);

		mRefreshReceiver = new PicksRefreshReceiver();
		IntentFilter filter = new IntentFilter(ConstantManager.PICKSLIST_REFRESH);        
		registerReceiver(mRefreshReceiver, filter);

		SSLog.d(TAG, "onCreate");
		// Tablet and phone use different layouts; the same isTablet check picks the matching row
		// layout wherever the adapter is built.
		if(DeviceInfo.isTablet())
			setContentView(R.layout.tab_picks_list);
		else
			setContentView(R.layout.picks_list);

		mPageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);

		mListView = (VerticalListView) findViewById(R.id.picksList);

	    // 빈 설명 지정 및 항목 포커스 허용
	    mListView.setContentDescription(" ");
	    mListView.setItemsCanFocus(true);
	}

	/**
	 * 배너 정보 로딩
	 * @param _useCache
	 */
	private void safeLoadBannerTask(boolean _useCache) {
		SSLog.d(TAG, "safeLoadBannerTask");
		try {
			// A running banner task is cancelled before a new one starts, so only one banner load
			// runs at a time; its onCancelled leaves memory alone unless mIsCancelled is set.
			if(mLoadBannerTask != null && !mLoadBannerTask.getStatus().equals(
					AsyncTask.Status.FINISHED))
				mLoadBannerTask.cancel(true);
			mLoadBannerTask = new AsyncTaskLoadBanner(_useCache);
			// Runs on the thread pool executor, unlike the picks task, which uses execute().
			mLoadBannerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "safeLoadBannerTask()" + "\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	protected void onStart() {
		SSLog.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		SSLog.d(TAG, "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		SSLog.d(TAG, "onPause");
		// The slide is stopped while hidden and restarted by updateDataAndView on resume.
		if (mBannerView != null)
			mBannerView.stopSlide();

		super.onPause();
	}

	@Override
	protected void onStop() {
		SSLog.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		SSLog.d(TAG, "onResume");
		
		//SNS Autologin
		//GRC일때는 하지 않음.
		if(!DeviceInfo.isMccChina())
		{	
			// When no Facebook login is found but SnsManager still reports a login, its session is
			// logged out so both agree.
			if (!Utils.isLoggedInFacebook(getApplicationContext())) {
				if (mSnsManager.isLogin())
					mSnsManager.logout("PicksList::onResume()");
			}		
		}		
		// Cached load; it only starts if nothing has loaded yet and no load is running.
		updateDataAndView(true);
		
		super.onResume();
	}

	/**
	 * 화면 갱신
	 * @param _useCache
	 */	
	public void updateDataAndView(boolean _useCache)
	{
		SSLog.d(TAG, "updateDataAndView");
		if (mBannerView != null)
			mBannerView.startSlide();
		// With cache, a load starts only the first time; without cache, as from the refresh
		// broadcast, a new banner load always starts and cancels any running one.
		if (_useCache) {
			if (!mLoadComplete && !mInLoading)
				safeLoadBannerTask(_useCache);
		} else {
			safeLoadBannerTask(_useCache);
		}
		
		// 현재 좋아요 표시 반영
		if( ConstantManager.likeCount != -1 && mPicksList != null && mPicksList.size() > 0){
			
			boolean isBreak = false;
			int itemPosition = -1;
			for (PickVo pVo : mPicksList) {
				itemPosition++;
				// itemPosition is the index of the PickVo that holds the matching item. It is only
				// trusted when isBreak is set, because the outer loop keeps counting past groups
				// where the count already matched.
				for (PickItemVo iVo : pVo.getAppList()) {
					if (iVo.getIdx().equals(ConstantManager.SeletedItemIdx))
					{
						// Only a differing count is written and flagged; an equal count still ends
						// the inner search, but the outer loop goes on to the next group.
						if (Integer.parseInt(iVo.getLikeCount()) != ConstantManager.likeCount )
						{
							iVo.setLikeCount(""+ConstantManager.likeCount);
							isBreak = true;
						}
							break;
					}
				}
			
				
				 if(isBreak) break;
				}
			if (isBreak) {
				if (mPicksListAdapter != null) {
					mPicksListAdapter.notifyLikeCountChanged(itemPosition);					
					mPicksListAdapter.notifyDataSetChanged();
				}
				
				// The pending values are reset only after a change was applied, so an equal count
				// stays pending.
				ConstantManager.likeCount = -1;
				ConstantManager.SeletedItemIdx ="";
			}
		}		

		
		// rebuild the list when the orientation has changed
		if(beforeOrientation!=getResources().getConfiguration().orientation){
			resetPicksListAll();			
			beforeOrientation = getResources().getConfiguration().orientation;							
		}
	}
	
	// rebuild the list adapter for the current layout
	public void resetPicksListAll()
	{
		SSLog.d(TAG, "resetPicksListAll");	
		// Does nothing until a first adapter exists; a fresh adapter is built over mPicksList with
		// the row layout for the device type, so every row is laid out again.
		if (mListView != null && mPicksListAdapter!=null) {
			if(DeviceInfo.isTablet())
				mPicksListAdapter = new PickListAdapter(this,
						R.layout.tab_picks_list_row, mPicksList);
			else
				mPicksListAdapter = new PickListAdapter(this,
						R.layout.picks_list_row, mPicksList);
			mListView.setAdapter(mPicksListAdapter);
		}	
	}
	
	// rebuild the list on screen rotation
	@Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

		SSLog.d(TAG, "onConfigurationChanged");	
		
		// Same rebuild as resetPicksListAll; storing newConfig.orientation afterwards keeps the
		// next onResume from rebuilding a second time.
		if (mListView != null && mPicksListAdapter!=null) {
			
			if(DeviceInfo.isTablet())				
				mPicksListAdapter = new PickListAdapter(this,
						R.layout.tab_picks_list_row, mPicksList);
			
			else
				mPicksListAdapter = new PickListAdapter(this,
						R.layout.picks_list_row, mPicksList);
			mListView.setAdapter(mPicksListAdapter);
		}
		
		beforeOrientation = newConfig.orientation;
	  }

	/**
	 * 앱 리스트 로딩
	 * @param _useCache
	 */
	private void safeLoadPicksList(boolean _useCache) {
		SSLog.d(TAG, "safeLoadBannerTask");	
		try {
			// Unlike the banner loader, a running picks task is never cancelled: a new one starts
			// only when none exists or the last has finished, otherwise the call does nothing.
			if(mLoadPicksTask == null) {
				mLoadPicksTask = new AsyncTaskLoadPicksList(_useCache);
				mLoadPicksTask.execute();
			} else {
				if(mLoadPicksTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
					mLoadPicksTask.cancel(true);
					mLoadPicksTask = new AsyncTaskLoadPicksList(_useCache);
					mLoadPicksTask.execute();
				}					
			}
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "AsyncTaskLoadBanner onPostExecute()" + "\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 앱 리스트 표시
	 * @param useCache
	 */
	public void DisplayPicsList(boolean useCache) {
		SSLog.d(TAG, "DisplayPicsList");	
		try {
			// With cache, the first display creates the adapter and later ones only notify it;
			// without cache the adapter is rebuilt.
			if (useCache) {
				if (mPicksList != null && mPicksList.size() > 0 ) {
					if (mPicksListAdapter == null) {
						if(DeviceInfo.isTablet())
							mPicksListAdapter = new PickListAdapter(this,
										R.layout.tab_picks_list_row, mPicksList);
						else
							mPicksListAdapter = new PickListAdapter(this,
										R.layout.picks_list_row, mPicksList);
						if (mListView != null)
							mListView.setAdapter(mPicksListAdapter);
					} else {
						mPicksListAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty or missing list is treated as a server failure and closes the
					// activity.
					Toast.makeText(this, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				// A rebuild is needed for new data because the existing adapter was built over the
				// list object that onPostExecute just cleared and replaced.
				resetPicksListAll();
			}
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}	

	@Override
	public void onBackPressed() {
		SSLog.d(TAG, "onBackPressed");	
		// Back is handled by the parent activity that embeds this one.
		getParent().onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SSLog.d(TAG, "onDestroy");
    	// A running banner task is cancelled with mIsCancelled set, and its onCancelled then calls
    	// clearMemory; when it has finished, clearMemory runs here directly.
    	if (mLoadBannerTask != null && mLoadBannerTask.getStatus() != AsyncTask.Status.FINISHED) {
    		mIsCancelled = true;
    		if (mLoadPicksTask != null)
    			mLoadPicksTask.cancel(true);
    		if (mLoadBannerTask != null)
    			mLoadBannerTask.cancel(true);
    	} else {
    		clearMemory();
    	}

        if (mRefreshReceiver != null) {
            unregisterReceiver(mRefreshReceiver);
        }
	}

	/**
	 * 메모리 해제
	 */
    private synchronized void clearMemory() {
            // Can be reached from onDestroy or from the banner task's onCancelled; recycles banner
            // bitmaps and the adapter, then drops the lists and views.
            SSLog.d(TAG, "clearMemory");				

            if (mBannerView != null) {
                    mBannerView.recycleView();
            }

            if (mBannerList != null) {
                    for (BannerVo vo : mBannerList) {
                            if (vo.getImgBitmap() != null)
                                    vo.getImgBitmap().recycle();
                    }
                    mBannerList.clear();
                    // After this the lists are null, so later code must check for null, as
                    // updateDataAndView and DisplayPicsList do for mPicksList.
                    mBannerList = null;
            }

            if (mPicksList != null) {
                    mPicksList.clear();
                    mPicksList = null;
            }

            if (mPicksListAdapter != null) {
                    mPicksListAdapter.recycle();
            }
            mPicksListAdapter = null;
            mListView = null;

            System.gc();
    }
	
	//==============================================
	// inner class for AsyncTask
	//==============================================
	
	private class AsyncTaskLoadBanner extends NetBaseAsyncTask {

		/**
		 * Image cache under the name banner; dropped after a successful result.
		 */
		private ImageCache cache = new ImageCache(PicksList.this, "banner"); 
		/**
		 * Shown as a toast in onPostExecute when doInBackground returns false.
		 */
		private String eMsg = "";
		/**
		 * Passed to the HTTP fetch and forwarded to the picks load.
		 */
		private boolean useCache = true;
		
		public AsyncTaskLoadBanner(boolean _useCache) {
			useCache = _useCache;
		}
		
		@Override
		protected void onPreExecute() {
			// Loading counts from here until the picks task finishes, so onResume can't start a
			// second chain.
			mInLoading = true;
			SSLog.d(TAG, "AsyncTaskLoadBanner onPreExecute");
			mPageLoadProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			SSLog.d(TAG, "AsyncTaskLoadBanner onCancelled");
			// A refresh also cancels a running banner task, and the activity goes on with the new
			// one. Only the cancel from onDestroy, which sets mIsCancelled, frees lists and bitmaps;
			// onDestroy relies on this when it cancels a running load instead of calling
			// clearMemory itself.
			if (mIsCancelled)
				PicksList.this.clearMemory();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
		
			SSLog.d(TAG, "AsyncTaskLoadBanner doInBackground");
			
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeBannerListUrl("1");

				NetReturn data = getHTTPGETData(url,
						10000, 10000, 
						3, useCache, TAG);
				if (data == null || data.mReturnStr == null
						|| "".equals(data.mReturnStr)) {
				    	// The message is the string resource from the result plus the error number
				    	// when it is nonzero, e.g. error 5 gives the text followed by (5).
				    	int mesID = data.getErrString();
				    	if(data.mErrNo != 0)
				    		eMsg = getString(mesID)+"("+data.mErrNo+")";
				    	else
							eMsg = getString(mesID);

				    	return false;
				}
				
				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// create a DefaultHandler
				BannerListSAXHandler xmlHandler = new BannerListSAXHandler();
				xr.setContentHandler(xmlHandler);
				// 외부 엔티티는 읽지 않음
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));

				// The old list is emptied before the parsed list takes its place.
				mBannerList.clear();
				mBannerList = xmlHandler.getParsedList();
				
				// cache 저장
				for (int i = 0; i < mBannerList.size(); i++) {
					// A cancelled task gets onCancelled instead of onPostExecute, so this null
					// result is never unboxed.
					if (isCancelled())
						return null;

					String imgurl = DeviceInfo.sImgRootServerAddr + mBannerList.get(i).getImage();
					// The cache file name is the full image URL with every slash removed, e.g.
					// img/b1.png becomes imgb1.png.
					String filename = imgurl.replace("/", "");
					Bitmap bitmap = cache.getFromCache(filename);
					
					if (bitmap == null) {
						// On a miss the image is downloaded into the cache and read back.
						cache.saveToCache(imgurl, filename);
						bitmap = cache.getFromCache(filename);

						if (bitmap == null) {
							// A banner whose image can't be loaded is dropped; i steps back so the
							// element that moved into slot i is checked next, e.g. removing index
							// 1 of three makes the old index 2 the new index 1.
							mBannerList.remove(i);
							i--;
						} else {
							mBannerList.get(i).setImgBitmap(bitmap);
						}
					} else {
						mBannerList.get(i).setImgBitmap(bitmap);
					}
					
				}//for

			} catch (Exception e) {
				// Any network, parse or cache failure ends as the generic server error.
				e.printStackTrace();
				eMsg = getString(MSG_SERVER_ERROR);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			SSLog.d(TAG, "AsyncTaskLoadBanner onPostExecute");
			if (result) {
				// After onDestroy set mIsCancelled, nothing is rebuilt and no picks load starts.
				if(!mIsCancelled) {
					if (mBannerView != null) {
						// The old banner view is recycled and replaced; with an empty list no new
						// one is made and getBannerView returns null.
						mBannerView.recycleView();
						mBannerView = null;
					}

					if (mBannerView == null && mBannerList != null && mBannerList.size() > 0) {
						mBannerView = new Banner(PicksList.this,
													mBannerList);
					}

					// Picks load only after the banners, with the same cache choice; mInLoading
					// stays set until that task finishes.
					safeLoadPicksList(useCache);
				}				
				
				cache = null;
			} else {
				// On failure the chain ends here: loading is cleared and the progress hidden, so a
				// later cached resume can retry.
				mInLoading = false;
				mPageLoadProgress.setVisibility(View.GONE);
				Toast.makeText(PicksList.this, eMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}


	private class AsyncTaskLoadPicksList extends NetBaseAsyncTask {

		private String eMsg = "";
		private boolean useCache = true;
		/**
		 * Parsed result, held until onPostExecute swaps it into mPicksList on the main thread.
		 */
		private ArrayList<PickVo> picksList = null;


		public AsyncTaskLoadPicksList(boolean _useCache) {
			useCache = _useCache;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			SSLog.d(TAG, "AsyncTaskLoadPicksList onCancelled");	
			// Setting mIsCancelled makes a later banner result skip its rebuild and a later banner
			// cancel free memory.
			mIsCancelled = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			SSLog.d(TAG, "AsyncTaskLoadPicksList doInBackground");	
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypePickListUrl();

				NetReturn data = getHTTPGETData(url,
						10000, 10000, 
						3, useCache, TAG);
				if (data == null || data.mReturnStr == null
						|| "".equals(data.mReturnStr)) {

					int mesID = data.getErrString();
			    	if(data.mErrNo != 0)
			    		eMsg = getString(mesID)+"("+data.mErrNo+")";
			    	else
			    		eMsg = getString(mesID);

					// Any exception kept in the result is printed as well.
					if (data.mException != null)
						data.mException.printStackTrace();

					return false;
				}

				SAXParser sp = SAXParserFactory.newInstance()
						.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// create a DefaultHandler
				PickListSAXHandler xmlHandler = new PickListSAXHandler();
				xr.setContentHandler(xmlHandler);
				// 외부 엔티티는 읽지 않음
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// After parsing, the first item is duplicated at index 0 to fill the banner row,
				// e.g. [A, B] becomes [A, A, B]; an empty parse makes get(0) throw, which the
				// catch turns into the server error.
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));

				// The new list replaces mPicksList in onPostExecute, on the main thread, since the
				// list adapter may be drawing the current one.
				picksList = xmlHandler.getParsedList();
				//add empty for banner
				picksList.add(0, picksList.get(0));

			} catch (Exception e) {
				eMsg = getString(MSG_SERVER_ERROR);				
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SSLog.d(TAG, "AsyncTaskLoadPicksList onPostExecute");
			
			// Progress is hidden on both outcomes.
			mPageLoadProgress.setVisibility(View.GONE);

			if (result) {				
				// Marked complete before the cancel check, so a cached resume won't reload even
				// when the result is dropped.
				mLoadComplete = true;
				// Checks the banner task now held in mLoadBannerTask; if that one was cancelled
				// the parsed list is not applied.
				if(!mLoadBannerTask.isCancelled())
				{	
					if (mPicksList != null)
						mPicksList.clear();
					mPicksList = picksList;
					DisplayPicsList(useCache);	
				}				
			} else {
				Toast.makeText(PicksList.this, eMsg, Toast.LENGTH_SHORT).show();
			}
			// Loading ends whatever the result, so a later cached resume can start a new load
			// while mLoadComplete is still false.
			mInLoading = false;
			
			super.onPostExecute(result);
		}
	}
	
	public class PicksRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the refresh action reloads, and always without cache.
        	if (intent.getAction().equals(ConstantManager.PICKSLIST_REFRESH)) {
        		updateDataAndView(false);        		
        	}
        }
	}
	
}
