/*
 * Shows the store's category list and, on tablets, a banner header and a paged grid of the apps in
 * the selected category. On a phone, tapping a category opens a separate app list screen. On a
 * tablet, the first load runs as a chain. The category task fills the list, and setCategoryList
 * starts the banner task. When the banner task finishes, it requests app page 1. When that page
 * arrives, the category list and banners are revealed and loadComplete is set. The inLoading flag
 * is shared by all the tasks and keeps a new load from overlapping one in progress. mCurrentPage
 * and mTotalCount drive infinite scrolling, and a broadcast reloads the grid without the cache.
 */
package com.valvivia.android.radar.activity.category;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.AppListHeader;
import com.valvivia.android.radar.activity.common.AppsList;
import com.valvivia.android.radar.adapter.AppListAdapterForTab;
import com.valvivia.android.radar.adapter.CategoryAdapter;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.BannerVo;
import com.valvivia.android.radar.vo.CategoryVo;
import com.valvivia.android.radar.xml.AppListSAXHandler;
import com.valvivia.android.radar.xml.BannerListSAXHandler;
import com.valvivia.android.radar.xml.CategoryListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AppsCategoryList extends Activity 
{
	private static final String TAG = AppsCategoryList.class.getSimpleName();
	
	/**
	 * Registered in onCreate and unregistered in onDestroy for both layouts; it only acts on
	 * tablets.
	 */
	private AppsCategoryRefreshReceiver mReceiver = null;
	
	private LinearLayout mPageLoadProgress;
	
	/**
	 * The same list instance is handed to the CategoryAdapter, so it is refilled in place rather
	 * than replaced.
	 */
	private ArrayList<CategoryVo> mCategoryList = new ArrayList<CategoryVo>();
	private ListView mCategoryListView;
	private CategoryAdapter mCategoryAdapter = null;
	
	private ArrayList<BannerVo> mBannerList = new ArrayList<BannerVo>();
	
	/**
	 * Shared with the grid adapter: pages are appended to it and it is cleared for a fresh load,
	 * so its index matches the grid position used in the click listener and in onStart.
	 */
	private ArrayList<AppVo> mAppList = new ArrayList<AppVo>();
	private GridView mAppListView;
	private AppListAdapterForTab mAppListAdapter = null;
	/**
	 * Only created on the tablet layout; on a phone this and the other grid views stay null.
	 */
	private AppListHeader mAppsListHeader = null;
	
	private int	mCurCategoryPosition = 0;
	private String mCurCategoryId = "";
	private String mCurCategoryName = "";
	/**
	 * The 1-based page the next app list request asks for; it advances only after a fetch returns
	 * at least one app.
	 */
	private int	mCurrentPage = 1;
	private int mPriceType = 0;
	private int mSortOption = 0;
	private int mSelectedAppPosition = 0;
	
	private int colNum = 1;
	
	/**
	 * Total number of apps in the category as reported by the server on page 1, used to tell
	 * whether another page exists.
	 */
	private int mTotalCount = 0;
	private String mType = "normal";
	
	/**
	 * Set by a task's onPreExecute and cleared when it finishes or is cancelled; it suppresses
	 * category reloads, scroll paging and price filtering while any load runs.
	 */
	private boolean inLoading = false;
	
	private AsyncTaskLoadCategoryList loadCategoryListTask = null;
	private AsyncTaskLoadBanner loadBannerTask = null;
	private AsyncTaskLoadAppList loadAppListTask = null;
	
	private LinearLayout mHeaderLayout;
	private LinearLayout applistLoadProgress;
	private LinearLayout morelayout;
	private LinearLayout noResultLayout;
	
	private SharedPreferences mPref = null;
	
	/**
	 * True on a tablet while the very first category/banner/app chain is running, so intermediate
	 * spinners are skipped and one page spinner covers everything.
	 */
	private boolean isFirstLoading = false;
	/**
	 * Set once the initial load has fully shown; until then every onResume retries the category
	 * load.
	 */
	private boolean loadComplete = false;
	
	private int routeCode = 0;
	
	private SnsManager snsManager = SnsManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);
	
		// 앱 리프레쉬 리시버 등록
		mReceiver = new AppsCategoryRefreshReceiver();
		final IntentFilter filter = new IntentFilter(ConstantManager.APPSCATEGORYLIST_REFRESH);
		registerReceiver(mReceiver, filter);
		
		mPref = getSharedPreferences("settings", Context.MODE_PRIVATE);

		// intent value parsing
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		if(extra != null)
		{
			// Any value other than "normal" selects the game route code; with no extras at all,
			// mType stays "normal" and routeCode stays 0.
			mType = extra.getString("Type");
			if ("normal".equals(mType))
				routeCode = RouteCode.category;
			else
				routeCode = RouteCode.game;
		}
		
		if (DeviceInfo.isTablet())
		{
			setContentView(R.layout.tab_apps_category_list);
			
			mAppsListHeader = new AppListHeader(this, mType);
			mHeaderLayout = (LinearLayout) findViewById(R.id.AppListHeader);
			mAppListView = (GridView) findViewById(R.id.appsListView);
			applistLoadProgress = (LinearLayout) findViewById(R.id.appListLoadProgress);
			noResultLayout = (LinearLayout)findViewById(R.id.NoResult);
			morelayout = (LinearLayout)findViewById(R.id.more_layout);
			mHeaderLayout.addView(mAppsListHeader);
			// The header stays hidden until the first app page loads successfully.
			mHeaderLayout.setVisibility(View.GONE);
			
			mAppListAdapter = new AppListAdapterForTab(this, R.layout.tab_apps_list_item, mAppList);
			
			// 처음엔 무조건 안보이게...
			morelayout.setVisibility(View.GONE);
			mAppListView.setAdapter(mAppListAdapter);
		}
		else
		{
			setContentView(R.layout.apps_category_list);
			noResultLayout = (LinearLayout)findViewById(R.id.NoResult);
		}
		
		mPageLoadProgress = (LinearLayout)findViewById(R.id.ProgressLayout);
		mCategoryListView = (ListView) findViewById(R.id.appsCategoryList);
		
	}
	
	@Override
	protected void onResume() {
		// if mcc is china, user do not have to logout.  
		if (!DeviceInfo.isMccChina() && !Utils.isLoggedInFacebook(getApplicationContext()))
		{
			// Outside China, a session the SNS manager still holds is logged out whenever Facebook
			// no longer reports a login.
			if (snsManager.isLogin()) {
				snsManager.logout("AppsCategoryList::onResume()");
			}
		}
		
		// load the category list if it has not been loaded yet
		if (!loadComplete) {
			safeLoadCategoryListTask(true);
		}
		// Column count is recomputed here because the orientation may have changed while another
		// activity was in front.
		if (DeviceInfo.isTablet() && mAppsListHeader != null && mAppListAdapter != null && mAppListView != null)
		{
			mAppsListHeader.refreshView();
			colNum = getColumnNumber(getResources().getConfiguration().orientation);
			mAppListView.setNumColumns(colNum);
			mAppListAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		// update the like count of the last selected app
		int position = mSelectedAppPosition;
		// A likeCount of -1 means there is nothing to apply; the size check also covers an empty
		// list, as on a phone, where the grid adapter does not exist.
		if (mAppList != null && ConstantManager.likeCount!=-1 && mAppList.size() > position && mAppList.get(position).getLike() != ConstantManager.likeCount)
		{
			mAppList.get(position).setLike(ConstantManager.likeCount);
			mAppListAdapter.notifyDataSetChanged();
		}
		
		// tablet : relative title color set & update
		if (DeviceInfo.isTablet() && mAppsListHeader != null)
		{
			// Reapplies the title for the current category, since the header may have been redrawn
			// while this screen was stopped.
			mAppsListHeader.setCategoryTitle(Utils.getCategoryTitle(this, mCurCategoryName));
		}
		
		super.onStart();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DeviceInfo.isTablet() && mAppsListHeader != null && mAppListAdapter != null && mAppListView != null)
		{
			mAppsListHeader.refreshView();
			colNum = getColumnNumber(newConfig.orientation);
			mAppListView.setNumColumns(colNum);
		}
	}
	
	//현재 화면의 회전 상태를 얻고 그에 따른 설정값을 세팅하기 위한 값을 계산한다.화면이 가로이면 colNum 값이 2, 세로면 1로 되게 한다.
	public int getColumnNumber(int _orientation){
		//기본 컬럼값을 1로 세팅한다. 세로 모드 값으로.
		int columnNum = 1;
		
		//화면의 회전 상태에 따라 컬럼값을 다르게 세팅한다.
		if(Configuration.ORIENTATION_LANDSCAPE==_orientation){
			//가로 모드일때의 값 세팅
			columnNum = 2;
		}
		
		return columnNum;
	}
	
	/**
	 * The whole request is skipped while another load is running; otherwise any unfinished earlier
	 * category task is cancelled first so only one writes the list. The flag is passed on, but the
	 * task ignores it.
	 */
	private void safeLoadCategoryListTask(boolean _showPageProgress) {
		if (!inLoading) 
		{
			if (loadCategoryListTask != null && loadCategoryListTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadCategoryListTask.cancel(true);
			}
			
			loadCategoryListTask = new AsyncTaskLoadCategoryList(_showPageProgress); 
			try
			{
				loadCategoryListTask.execute();
			}
			catch (RejectedExecutionException e)
			{
				Log.e(TAG, "safeLoadCategoryListTask\n" + e.toString());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setCategoryList() 
	{		
		// 왼쪽 Category List Click
		if (!DeviceInfo.isTablet())
		{
			// Phone: each tap opens the separate app list screen for that category; "normal" is
			// sent as "app", the same mapping the tablet request uses.
			mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
					if(Utils.checkNetworkPopupToast(AppsCategoryList.this))
					{
						Intent inAppsList = new Intent(AppsCategoryList.this, AppsList.class	);
						inAppsList.putExtra("Type", "normal".equals(mType) ? "app" : mType);
						inAppsList.putExtra("CategoryIdx", mCategoryList.get(position).getCategory_id());
						inAppsList.putExtra("CategoryTitle", mCategoryList.get(position).getCategory_title());
						inAppsList.putExtra("RouteCode", routeCode);
						startActivity(inAppsList);
					}
				}
			});
		}
		else
		{
			// The banner load, and through its completion the first app page, only runs during the
			// initial load; later category refreshes keep the banners and the grid already shown.
			if (!loadComplete)
			{
				try {
					// During the first load isFirstLoading is true, so the header's own banner
					// spinner is not shown and the page spinner covers the wait.
					loadBannerTask = new AsyncTaskLoadBanner(!isFirstLoading);
					loadBannerTask.execute();
				} catch (RejectedExecutionException e) {
					Log.w(TAG, "setCategoryList()\n" + e.toString());
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
   
			// The current category id and name are taken from the remembered position. A list that
			// does not reach that position (the server sent no category) keeps them as they are.
			mCategoryListView.setSelection(mCurCategoryPosition);
			if (mCurCategoryPosition < mCategoryList.size())
			{
				mCurCategoryId = mCategoryList.get(mCurCategoryPosition).getCategory_id(); 
				mCurCategoryName = mCategoryList.get(mCurCategoryPosition).getCategory_title();
			}
			
			// Listeners are set again each time the category list reloads, replacing the previous
			// ones.
			mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mCurCategoryPosition = position;
					loadAppsListForCategory(mCurCategoryPosition, true);
				}
			});
			
			mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					mSelectedAppPosition = position;

					if(mSelectedAppPosition < mAppList.size())
					{
						Intent intent = new Intent(AppsCategoryList.this, AppDetail.class);
						intent.putExtra("CategoryIdx", mCurCategoryId);
						intent.putExtra("CategoryTitle", mCurCategoryName);
						intent.putExtra("AppIdx", mAppList.get(position).getIdx());
						intent.putExtra("AppTitle", mAppList.get(position).getTitle());
						intent.putExtra("RouteCode", routeCode);
						startActivity(intent);
					}
				}
			});
			
			mAppListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// Paging only starts after page 1 has arrived (mCurrentPage > 1),
							// while fewer apps than the reported total are loaded and nothing is
							// loading. Example: total 45, 20 loaded, page now 2, last visible
							// position 19 makes 19 >= 19, so page 2 is fetched into the same list.
							if(mCurrentPage > 1 && mTotalCount > mAppList.size() && !inLoading)
							{
								if(view.getLastVisiblePosition() >= mAppList.size() - 1)
								{
									// Uses the cache and no page spinner, so the task appends
									// instead of resetting to page 1.
									safeAppListLoadTask(true, false);
								}
							}
						break;
						default:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
		}
	}
	
	private void loadAppsListForCategory(int position, boolean useCache) 
	{
		// A null adapter means no category list ever arrived, so there is nothing to select and
		// the empty state is shown.
		if(mCategoryAdapter == null) {
			mAppListView.setVisibility(View.GONE);
			noResultLayout.setVisibility(View.VISIBLE);
		} else {
			// Highlights the tapped row and copies its id and name into the fields the request and
			// the detail intent read.
			mCategoryAdapter.setSelectedPosition(position);
			mCategoryAdapter.notifyDataSetChanged();
				
			mCurCategoryId = mCategoryList.get(position).getCategory_id();
			mCurCategoryName  = mCategoryList.get(position).getCategory_title();
		
			mAppsListHeader.setCategoryTitle(Utils.getCategoryTitle(this, mCurCategoryName));
				
			// During the first load the page spinner is already visible, so the grid's own
			// progress is suppressed.
			safeAppListLoadTask(useCache, !isFirstLoading);
		}

	}
	
	public void safeAppListLoadTask(boolean _useCache, boolean _showPageProgress) {
		// The price filter is read from separate preference keys for apps and games, falling back
		// to the current value when the key is missing.
		if("normal".equals(mType))
			mPriceType = mPref.getInt("categoryPaymentSortOption", mPriceType);
		else
			mPriceType = mPref.getInt("GamePaymentSortOption", mPriceType);
		
		routeCode = RouteCode.category;
		// Any unfinished earlier app list task is cancelled so its result cannot be mixed into the
		// list being rebuilt.
		if (loadAppListTask != null && loadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAppListTask.cancel(true);
		}
		
		loadAppListTask = new AsyncTaskLoadAppList(_useCache, _showPageProgress);
		
		try
		{
			// A page-1 reload (with progress) always runs; an appended next page runs only when no
			// other load is active.
			if (_showPageProgress) {
				loadAppListTask.execute(mCurCategoryId);
			} else {
				if (!inLoading) loadAppListTask.execute(mCurCategoryId);
			}
		}
		catch (RejectedExecutionException e)
		{
			Log.w(TAG, "safeLoadAppListLoadTask\n" + e.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	public class AppsCategoryRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only the tablet layout has an app grid to reload; a phone shows the categories alone.
			if(DeviceInfo.isTablet() && intent.getAction().equals(ConstantManager.APPSCATEGORYLIST_REFRESH))
			{
				SSLog.i(TAG, "**********APPSCATEGORYLIST_REFRESH onReceive");
				// Clearing the list and clearing inLoading before the call means the reload runs
				// even if a load was in progress, and useCache false forces fresh data from the
				// server.
				mAppList.clear();
				mCurrentPage = 1;
				inLoading = false;
				boolean useCache = false;

				loadAppsListForCategory(mCurCategoryPosition, useCache);
			}
		}
	}
	
	/**
	 * Fetches one page of apps for a category id passed as the single execute parameter. With
	 * showProgress true it resets to page 1; otherwise it appends the next page to mAppList.
	 */
	private class AsyncTaskLoadAppList extends NetBaseAsyncTask 
	{
		private String eMsg = "";
		private ArrayList<AppVo> morelist = null;
		private boolean useCache = true;
		private boolean showProgress = false;
		
		public AsyncTaskLoadAppList(boolean _useCache, boolean _showProgress) 
		{
			useCache = _useCache;
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			inLoading = true;
			
			// Header buttons stay disabled until onPostExecute, so the sort and price controls
			// cannot start a second load mid-request.
			mAppsListHeader.setButtonEnable(false);
			noResultLayout.setVisibility(View.GONE);
			morelist = new ArrayList<AppVo>();
			
			if (showProgress) {
				mAppListView.setVisibility(View.GONE);
				if (!isFirstLoading) applistLoadProgress.setVisibility(View.VISIBLE);
				morelayout.setVisibility(View.GONE);
				
				// A fresh load resets paging and empties the shared list before the request, so
				// setup later treats the result as page 1 and builds a new adapter.
				mCurrentPage = 1;
				mTotalCount = 0;
				
				if(mAppList != null) 
				{
						mAppList.clear();
				}
				
				if(mAppListAdapter != null) mAppListAdapter.recycle();
			} else {
				// Appending shows the "more" footer at the end of the grid while the next page
				// loads.
				morelayout.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onCancelled() 
		{
			// Cancellation drops all loaded apps and paging state, so the next load always starts
			// again from page 1.
			if(morelayout != null) morelayout.setVisibility(View.GONE); 
			
			if(mAppList != null)
			{
				mAppList.clear();
			}
			
			if(mAppListAdapter != null) {
				mAppListAdapter.recycle();
				mAppListAdapter.clear();
			}
			
			mTotalCount = 0;
			mCurrentPage = 1;
			inLoading = false;
			
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			try
			{
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				
				// The request carries type ("app" for "normal"), sort option, category id, page
				// number and price type, read from the fields at the moment the background work
				// runs.
				String url = openApiHelper.getGetTypeAppListUrl(mType.equals("normal") ? "app" : mType, "" + mSortOption, params[0], "" + mCurrentPage, "" + mPriceType, null);
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, useCache, TAG);
				
				// An empty reply is an error: the message comes from the reply's error string,
				// with its error number appended in parentheses when it is non-zero.
				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
				{
					int mesID = data.getErrString();
					
					if (data.mErrNo != 0) { 
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					}
					else {
						eMsg = getString(mesID);
					}
					
					if(data.mException != null)
					{
						data.mException.printStackTrace();
					}
					return false;
				}
				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				AppListSAXHandler xmlHandler = new AppListSAXHandler();
				xr.setContentHandler(xmlHandler);
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));
				// Replaces the empty list created in onPreExecute with the parsed page.
				morelist = xmlHandler.getParsedList();
			}
			catch (Exception e){
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
			return true;
		}
		
		private void setup() 
		{
			// The new page is appended before the page-1 check, so on page 1 the total is read
			// from the first app of this fetch.
			mAppList.addAll(morelist);
			colNum = getColumnNumber(getResources().getConfiguration().orientation);
			mAppListView.setNumColumns(colNum);
			
			if(mCurrentPage == 1)
			{
				if(mAppList != null && mAppList.size() > 0)
				{
					// The total count is taken from the first item only; later pages do not update
					// it.
					mTotalCount = mAppList.get(0).getTotal_count();
					// On page 1 a new adapter is bound over the shared list; later pages only
					// notify the existing adapter.
					mAppListAdapter = new AppListAdapterForTab(AppsCategoryList.this, R.layout.tab_apps_list_item, mAppList);
					mAppListView.setAdapter(mAppListAdapter);
				}
			} else {
				if(mAppListAdapter != null) mAppListAdapter.notifyDataSetChanged();
			}
		}
		
		private void show() {
			if(mAppList != null && mAppList.size() > 0)
			{
				morelayout.setVisibility(View.GONE);
				mAppListView.setVisibility(View.VISIBLE);
			}
			else
			{
				// An empty result shows the no-result view only on page 1; an empty later page
				// leaves the grid as it is.
				if(mCurrentPage == 1) 
				{
					mAppListView.setVisibility(View.GONE);
					noResultLayout.setVisibility(View.VISIBLE);
				}
			}
			
			// Paging advances only when this fetch returned items. Example: page 1 returns 20
			// apps, mCurrentPage becomes 2, and the scroll listener may then request page 2.
			if(morelist != null && morelist.size() > 0) 
			{
				mCurrentPage++;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (showProgress) applistLoadProgress.setVisibility(View.GONE);
			if(result)
			{
				if (DeviceInfo.isTablet())
				{
					setup();
					show();
					
					// When this is the last step of the initial chain, the category list and
					// banners, held back until now, are shown together with the grid and the page
					// spinner is removed.
					if (isFirstLoading)
					{
						mPageLoadProgress.setVisibility(View.GONE);
						isFirstLoading = false;
						
						loadCategoryListTask.show();
						loadBannerTask.show();
						loadComplete = true;
					}
				}
				else
				{
					setup();
					show();
				}
				mHeaderLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				// On failure the page spinner is hidden and the error toast shown; the grid and
				// paging state are left untouched.
				mPageLoadProgress.setVisibility(View.GONE);
				Toast.makeText(AppsCategoryList.this, eMsg, Toast.LENGTH_LONG).show();
			}
			
			System.gc();
			mAppsListHeader.setButtonEnable(true);
			// Cleared last, after the header buttons are re-enabled, so paging and filtering can
			// start again.
			inLoading = false;
		}
	}
	
	/**
	 * Loads the header banners. Its completion always hands off to the first app page load, and
	 * the parsed banners stay in mBannerList until show() puts them into the header.
	 */
	private class AsyncTaskLoadBanner extends NetBaseAsyncTask 
	{
		private boolean showProgress;
		
		public AsyncTaskLoadBanner(boolean _showProgress) 
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute() 
		{
			mAppsListHeader.showProgress(showProgress);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			try
			{
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				
				// Always asks for banner list "1", regardless of the current type or category.
				String url = openApiHelper.getGetTypeBannerListUrl("1");
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);
				
				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
				{
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						Log.w(TAG, getString(mesID) + "(" + data.mErrNo + ")");
					}
					else {
						Log.w(TAG, getString(mesID));
					}
					
					if(data.mException != null){
						data.mException.printStackTrace();
					}
					
					return false;
				}
				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				
				BannerListSAXHandler xmlHandler = new BannerListSAXHandler();
				
				xr.setContentHandler(xmlHandler);
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));
				
				mBannerList.clear();
				// The parsed list replaces the field, so the header and onDestroy see the new
				// instance.
				mBannerList = xmlHandler.getParsedList();
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Called by the app list task at the end of the initial load rather than from
		 * onPostExecute, so banners appear at the same time as the grid.
		 */
		public void show()
		{
			if (showProgress) mAppsListHeader.showProgress(false);
			mAppsListHeader.setBanner(mBannerList);
			mAppsListHeader.setCategoryTitle(Utils.getCategoryTitle(AppsCategoryList.this, mCurCategoryName));
			mAppListAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// The first app page is requested after the banner load, whether or not it brought
			// banners, since that page is what shows the screen. It uses the cache and resets
			// paging to page 1.
			AppsCategoryList.this.safeAppListLoadTask(true, true);
		}
	}
	
	/**
	 * Loads the category list for mType. On a phone it shows the list and finishes the initial
	 * load itself; on a tablet it only fills the data and leaves showing to the end of the chain.
	 */
	private class AsyncTaskLoadCategoryList extends NetBaseAsyncTask {
		
		private String eMsg = "";
		private ArrayList<CategoryVo> categoryList = null;
		
		public AsyncTaskLoadCategoryList(boolean showProgress) 
		{
			// showProgress is not used
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Marks a load in progress; safeAppListLoadTask still runs the page-1 request started
			// by the banner task because that call asks for progress.
			inLoading = true;
			
			categoryList = new ArrayList<CategoryVo>();

			if (DeviceInfo.isTablet())
			{
				// On a tablet the first successful load is treated as the initial chain; on a
				// phone isFirstLoading stays false, so show() hides the page spinner at once.
				isFirstLoading = !loadComplete;
			}
			mPageLoadProgress.setVisibility(View.VISIBLE);
			mPageLoadProgress.bringToFront();
		}
		
		@Override
		protected void onCancelled() 
		{
			if(categoryList != null) categoryList.clear();
			if(mCategoryAdapter != null) mCategoryAdapter.clear();
			inLoading = false;
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			try
			{
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				// Unlike the app list request, the raw mType is sent here without mapping "normal"
				// to "app".
				String url = openApiHelper.getGetTypeCategoryListUrl(mType);
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);

				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
				{
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					}
					else {
						eMsg = getString(mesID);
					}
					
					if(data.mException != null)
					{
						data.mException.printStackTrace();
					}
					return false;
				}

				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				
				CategoryListSAXHandler xmlHandler = new CategoryListSAXHandler();
				
				xr.setContentHandler(xmlHandler);
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));
				
				categoryList = xmlHandler.getParsedList();
			} 
			catch (Exception e){
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
			return true;
		}
		
		/**
		 * The new categories are copied into the shared list so an existing adapter sees them. The
		 * adapter is created once with a layout chosen by device type. setCategoryList then wires
		 * the click handling and, on a tablet, starts the rest of the load.
		 */
		private void setup() {
			mCategoryList.clear();
			mCategoryList.addAll(categoryList);
			
			if(mCategoryAdapter == null) 
			{
				if (DeviceInfo.isTablet())
				{
					mCategoryAdapter = new CategoryAdapter(AppsCategoryList.this, R.layout.tab_apps_category_item, mCategoryList);	
				}
				else
				{
					mCategoryAdapter = new CategoryAdapter(AppsCategoryList.this, R.layout.apps_category_item, mCategoryList);
				}
			}
			else
			{
				mCategoryAdapter.notifyDataSetChanged();
			}
			setCategoryList();
		}
		
		/**
		 * The adapter is attached to the list view only here, so on a tablet the categories stay
		 * hidden until the app list task calls this at the end of the first load.
		 */
		public void show()
		{
			if(categoryList.size() > 0)
			{
   				mCategoryListView.setAdapter(mCategoryAdapter);
   				mCategoryListView.setVisibility(View.VISIBLE);
   				if (!isFirstLoading) mPageLoadProgress.setVisibility(View.GONE);
			}
			else
			{
   				// mCurrentPage is 1 unless apps were loaded, so an empty category reply shows the
   				// no-result view before any grid content exists.
   				if(mCurrentPage == 1) 
   				{
   					noResultLayout.setVisibility(View.VISIBLE);
   				}
   				if (!isFirstLoading) mPageLoadProgress.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{	
			if(result) 
			{
				if (DeviceInfo.isTablet())
				{
					setup();
				}
				else
				{
					setup();
					show();
					// On a phone the category list is the whole screen, so the initial load is
					// complete here; on a tablet loadComplete is set only after the first app
					// page.
					loadComplete = true;
				}
			}
			else
			{
				mPageLoadProgress.setVisibility(View.GONE);
				Toast.makeText(AppsCategoryList.this, eMsg, Toast.LENGTH_LONG).show();
			}

			System.gc();
			inLoading = false;
		}
	}
	
	public void setSortOption(int sortOption)
	{
		mSortOption = sortOption;
	}
	
	public int getSortOption()
	{
		return mSortOption;
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are forwarded to the activity that hosts this one, as returned by
		// getParent().
		getParent().onBackPressed();
	}

	/**
	 * Reloads page 1 with the current price preference, as long as no other load is running.
	 */
	public void priceFiltering() {
		if(!inLoading)
			safeAppListLoadTask(true, true);
	}
	
	@Override
	protected void onDestroy() {
		SSLog.i(TAG, "onDestroy AppsCategoryList is called");
		// Only the tablet layout creates the banner and app list tasks, the grid adapter, the
		// header and the banner bitmaps, so cleanup of these is limited to tablets.
		if (DeviceInfo.isTablet())
		{
			if (loadBannerTask != null && loadBannerTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				loadBannerTask.cancel(true);
			}
			
			if (loadAppListTask != null && loadAppListTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				loadAppListTask.cancel(true);
			}
			
			if (loadCategoryListTask != null && loadCategoryListTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				loadCategoryListTask.cancel(true);
			}
			
			if (mAppListAdapter != null)
			{
				mAppListAdapter.recycle();
			}
			
			if (mAppsListHeader != null)
			{
				mAppsListHeader.recycle();
			}

			if (mBannerList != null)
			{
				// Banner bitmaps are recycled explicitly before the list is cleared, freeing their
				// memory with the activity.
				for (BannerVo vo : mBannerList)
					if (vo.getImgBitmap() != null) vo.getImgBitmap().recycle();
				mBannerList.clear();
			}
		}
		
		if(mReceiver != null)
		{
			// The receiver was registered in onCreate regardless of layout, so it is unregistered
			// for both.
			unregisterReceiver(mReceiver);
		}
		
		super.onDestroy();
	}
}
