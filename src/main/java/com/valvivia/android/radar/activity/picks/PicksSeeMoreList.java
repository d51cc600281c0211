/*
 * Shows one pick's items in a paged grid. Each page is fetched from a remote list API as XML,
 * parsed with a SAX handler and appended to a list that the grid adapter reads. onCreate builds
 * the views and starts the first load, and a scroll listener asks for the next page when the grid
 * stops at the end of the loaded items while the server's total is larger. A refresh from the
 * options menu or the tablet popup restarts from page one. mInLoading keeps one
 * AsyncTaskLoadAppList running at a time, and mCurrentPage advances only after a page is shown.
 */
package com.valvivia.android.radar.activity.picks;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppsList;
import com.valvivia.android.radar.adapter.SearchListAdapterForTab;
import com.valvivia.android.radar.customview.CustomPopupMenu;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.HoverUtils;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.xml.SeeMoreListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PicksSeeMoreList extends Activity {
	private static final String TAG = AppsList.class.getSimpleName();
	
	private TextView mPageTitleTv;
	private LinearLayout mNoResultLayout;
	private GridView mGridView;
	private LinearLayout mProgressLayout;
	private LinearLayout mMorelayout;

	private ImageButton mBackBtn;

	/**
	 * The adapter is built over this same list, so adding to or clearing it and then calling
	 * notifyDataSetChanged updates the grid; clearMemory sets it to null.
	 */
	private ArrayList<AppVo> mAppList = new ArrayList<AppVo>();	
	private SearchListAdapterForTab mAdapter = null;
	private int mSelectedAppPosition = 0;
	/**
	 * Three columns in landscape, two otherwise.
	 */
	private int mColNum = 2;
	/**
	 * Next page to request. It starts at 1 and displayAppList raises it after each non-empty page,
	 * so a value above 1 means the first page has arrived.
	 */
	private int mCurrentPage = 1;
	/**
	 * Read from the first item of page 1 only.
	 */
	private int mTotalCount = 0;
	
	/**
	 * Set in onPreExecute and cleared in onPostExecute or onCancelled; while true,
	 * safeAppListLoadTask starts nothing.
	 */
	private boolean mInLoading = false;
	/**
	 * Set only by onDestroy when it cancels a running load, so that the task's onCancelled frees
	 * memory instead.
	 */
	private boolean mCheckClear = false;
	
	private LinearLayout mPageTitleBtnLayout;
	private String mTitle = "";
	private String mPickIdx = "";
	
	private AsyncTaskLoadAppList loadAppListTask = null;
	
	/**
	 * Notifies when screen was rotate is occured
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Orientations other than landscape fall back to two columns, the same as portrait.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			mColNum = 3;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			mColNum = 2;
			break;
		default:
			mColNum = 2;
			break;
		}// end of switch.

		mGridView.setNumColumns(mColNum);

		super.onConfigurationChanged(newConfig);
	}// end of onConfigurationChanged()
	
	@Override
	protected void onDestroy() {
		// If a load is still pending or running, freeing is handed to its onCancelled through
		// mCheckClear; otherwise memory is freed here at once.
		if (loadAppListTask != null && loadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCheckClear = true;
			loadAppListTask.cancel(true);				
		} else {
			clearMemory();
		}

		// clearMemory may already have set mAdapter to null, hence the check.
		if (mAdapter != null) {
			mAdapter.recycle();
		}

		System.gc();
		
		super.onDestroy();
	} // end of onDestroy()
	
	/**
	 * Empties and drops the list and adapter, then recycles the view tree. After this mAppList and
	 * mAdapter are null, which is why onDestroy and onStart check them first.
	 */
	synchronized void clearMemory() {
		if (mAppList != null) {
			mAppList.clear();
			mAppList = null;
		}
		if (mAdapter != null) {
			mAdapter.recycle();
			mAdapter.clear();
			mAdapter = null;	
		}

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);
		setContentView(R.layout.picks_see_more);
		
		// Without extras, the title and pick index stay as empty strings.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			mTitle = params.getString("Title", "");
			mPickIdx = params.getString("PickIdx", "");
		}
		// Only tablets that report a navigation bar show the title-bar button; it opens the popup
		// menu, whose only handled item is refresh.
		if (DeviceInfo.isTablet()) {
			boolean hasNavigationBar = DeviceInfo.hasNavigationBar(PicksSeeMoreList.this);
	
			if (hasNavigationBar) {

				mPageTitleBtnLayout = (LinearLayout) findViewById(R.id.picks_seemore_button_layout);
				mPageTitleBtnLayout.setVisibility(View.VISIBLE);

				ImageButton btnOption = (ImageButton) findViewById(R.id.btn_reload);
				btnOption.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onClickOptionMenu(v);
					}
				});

				btnOption.setTag(getString(R.string.IDS_GRC_SK_REFRESH));

				HoverUtils.wrapInfoPreview(btnOption);

			}
		}
		
		mPageTitleTv = (TextView)findViewById(R.id.txt_page_title);		
		mPageTitleTv.setText(Utils.getPicksTitle(PicksSeeMoreList.this, mTitle));
		
		mNoResultLayout = (LinearLayout)findViewById(R.id.NoResult);
		mGridView = (GridView)findViewById(R.id.appsGridView);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Loads only after page 1 has arrived and the server reports more. Example:
					// total 25, 20 loaded, page counter 2, last visible position 19 ≥ 19, so page
					// 2 is requested with cache allowed and the footer shown instead of the
					// full-page progress.
					if (mCurrentPage > 1 && mTotalCount > mAppList.size()) {
						if (!mInLoading && view.getLastVisiblePosition() >= mAppList.size() - 1) {
							safeAppListLoadTask(true, false);
						}
					}
					break;
				default:
					break;
				}
			}
		});
		mProgressLayout = (LinearLayout)findViewById(R.id.ProgressLayout);
		mMorelayout = (LinearLayout)findViewById(R.id.more_layout);
		
		mBackBtn = (ImageButton)findViewById(R.id.btn_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {

				// The position indexes mAppList directly because the adapter shows that list; it
				// is saved so onStart can update that item's like count.
				if (Utils.checkNetworkPopupToast(getApplicationContext())) {
					mSelectedAppPosition = position;
					AppVo app = mAppList.get(position);
					Utils.connectContentInfo(PicksSeeMoreList.this, app.getItem_type(), app.getIdx(), mPickIdx, app.getIdx(),
							app.getTitle(), RouteCode.picks);	
				}
			}
		});
		
		// Only the item layout depends on the device type; both adapters wrap mAppList.
		if (DeviceInfo.isTablet()) {
			mAdapter = new SearchListAdapterForTab(getApplicationContext(), R.layout.tab_search_apps_list_item,
					mAppList);
		} else {
			mAdapter = new SearchListAdapterForTab(getApplicationContext(), R.layout.apps_list_item,
					mAppList);
		}
		
		mGridView.setAdapter(mAdapter);
		
		// On a fresh create both conditions hold, so the first page loads with full-page progress
		// and cache allowed.
		if (mCurrentPage == 1 && !mInLoading) {
			safeAppListLoadTask(true, true);
		}
	} 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sortby, menu);

		return result;
	}// end of onCreateOptionsMenu()
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// SortBy is always hidden; its icon is still swapped for black-icon devices.
		menu.findItem(R.id.SortBy).setVisible(false);

		// To check Device Type
		if (DeviceInfo.isUsingBlackIconDevice(PicksSeeMoreList.this)) {
			menu.findItem(R.id.RefreshData)
					.setIcon(R.drawable.ic_menu_refresh_black);
			menu.findItem(R.id.SortBy).setIcon(R.drawable.opt_sortby_ico_black);
		}// end of if DeviceInfo()

		return super.onPrepareOptionsMenu(menu);
	}// end of onPrepareOptionsMenu()
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case R.id.RefreshData:
			// Refresh passes false, so the request skips the cache.
			updateDataAndView(false);
			result = true;
			break;
		default:
			break;
		}// end of switch.
		return result;
	}// end of onOptionsItemSelected()
	
	private void onClickOptionMenu(View v) {
		CustomPopupMenu optionMenu = new CustomPopupMenu(PicksSeeMoreList.this, v);
		// Only tablets inflate a menu here, with notice and logoff hidden; on other devices the
		// popup gets no items from this code.
		if (DeviceInfo.isTablet()) {
			optionMenu.getMenuInflater().inflate(R.menu.popup_for_tab, optionMenu.getMenu());
			optionMenu.getMenu().findItem(R.id.optionNotice).setVisible(false);
			optionMenu.getMenu().findItem(R.id.Logoff).setVisible(false);
		}
		optionMenu.setOnMenuItemClickListener(new CustomPopupMenu.OnMenuItemClickListener(){

			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()){

				case R.id.RefreshData:
					updateDataAndView(false);
					break;
				}
				return true;
			}
		});
		optionMenu.show();	
	}
	
	/**
	 * Resets paging and clears mInLoading so safeAppListLoadTask goes ahead even during a load; it
	 * cancels any unfinished task first.
	 */
	private void updateDataAndView(boolean _useCache) {
		mAppList.clear();
		// The grid is told at once, so it shows and taps no item of the old list while loading.
		mAdapter.notifyDataSetChanged();
		mCurrentPage = 1;
		mInLoading = false;
		safeAppListLoadTask(_useCache, true);
	}// end of updateDataAndView()
	
	/**
	 * If an earlier task is unfinished, it is cancelled before the new one starts. A
	 * RejectedExecutionException from execute is only logged, so that load is dropped and
	 * mInLoading stays as it was.
	 */
	private void safeAppListLoadTask(boolean _useCache, boolean showPageProgress) {
		try {
			if (!mInLoading) {
				if (loadAppListTask != null && loadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
					loadAppListTask.cancel(true);
				}
				loadAppListTask = new AsyncTaskLoadAppList(_useCache, showPageProgress);
				loadAppListTask.execute();
			}
		} catch (RejectedExecutionException rejectException) {
			Log.e(TAG, "safeAppListLoadTask\n" + rejectException.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		// A likeCount of -1 means there is no value to apply. Otherwise it is copied into the last
		// tapped item when it differs, and the size check guards against a list that has since
		// shrunk.
		if (ConstantManager.likeCount != -1 && mAppList != null && mAppList.size() > mSelectedAppPosition && 
				mAppList.get(mSelectedAppPosition).getLike() != ConstantManager.likeCount) {
			mAppList.get(mSelectedAppPosition).setLike(ConstantManager.likeCount);
			mAdapter.notifyDataSetChanged();
		}
		
		if (mPageTitleTv != null) {
			mPageTitleTv.setText(Utils.getPicksTitle(PicksSeeMoreList.this, mTitle));
		}
		
		super.onStart();
	}
	
	/**
	 * Fetches page mCurrentPage. A true result means the response was parsed, even if it held no
	 * items.
	 */
	private class AsyncTaskLoadAppList extends NetBaseAsyncTask {
		private String eMsg = "";
		private ArrayList<AppVo> morelist = null;
		private boolean useCache = true;
		private boolean showPageProgress = false;

		public AsyncTaskLoadAppList(boolean _useCache, boolean _showPageProgress) {
			useCache = _useCache;
			showPageProgress = _showPageProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mInLoading = true;
			morelist = new ArrayList<AppVo>();
			// A full reload clears the list, resets to page 1 and shows the central progress; a
			// page-by-page load shows only the footer.
			if (showPageProgress) {
				mAppList.clear();
				mCurrentPage = 1;
				mProgressLayout.setVisibility(View.VISIBLE);
				mNoResultLayout.setVisibility(View.GONE);
			} else {
				mMorelayout.setVisibility(View.VISIBLE);
			}
		}
		/**
		 * Notifies when background thread cancel is occured
		 */
		@Override
		protected void onCancelled() {
			// Only the onDestroy path sets mCheckClear; a cancel caused by a new load leaves the
			// list intact.
			if (mCheckClear) {
				clearMemory();
			}
			
			if (mMorelayout != null && mMorelayout.getVisibility() == View.VISIBLE) {
				mMorelayout.setVisibility(View.GONE);
			}
			mInLoading = false;
			super.onCancelled();
		}// end of onCancelled()
		
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				// The page number and pick index are passed as strings.
				String url = openApiHelper.getGetTypePickListMoreUrl((""+mCurrentPage), ("" + mPickIdx));
				
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, useCache, TAG);

				// A missing or empty response counts as failure. The message comes from data's
				// error string resource, with the error number appended when it is non-zero, such
				// as "…(5)".
				if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr))  {
					int mesID = data.getErrString();

					if (data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					
					if (data.mException != null) {
						data.mException.printStackTrace();
					}
					
					return false;
				} // end of if data.mReturnStr

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				// Never resolve external entities from the server response
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				SeeMoreListSAXHandler xmlHandler = new SeeMoreListSAXHandler();
				xr.setContentHandler(xmlHandler);
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));

				morelist = xmlHandler.getParsedList();
				Log.d(TAG, "morelist : "+morelist.size());
				
			}catch (Exception e) {
				e.printStackTrace();
            	eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
            	return false;
			}	

			return true;
		} // end of doInBackground()

		
		@Override
		protected void onPostExecute(Boolean result) {

			// Both progress indicators are hidden on success and on failure.
			mProgressLayout.setVisibility(View.GONE);
			mMorelayout.setVisibility(View.GONE);

			if (result) {
				
				if (morelist.size() > 0) {
					// Later pages keep the total taken from page 1.
					if (mCurrentPage == 1) {
						mTotalCount = morelist.get(0).getTotal_count();
					}
					displayAppList(morelist);
				} else if (mCurrentPage == 1) {
					mNoResultLayout.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(PicksSeeMoreList.this, eMsg, Toast.LENGTH_LONG)
						.show();

				// A failure on the first page closes the screen after the toast; a failed later
				// page keeps the items already shown.
				if (mCurrentPage == 1) {
					finish();
				} 
			}

			// Cleared last so the scroll listener can start the next load.
			mInLoading = false;
		} // end of onPostExecute()
	} // end of AsyncTaskLoadAppList
	
	/**
	 * Appends the page, reapplies the column count from the current orientation and advances the
	 * page counter; after page 1 it becomes 2, which turns on scroll loading.
	 */
	private void displayAppList(ArrayList<AppVo> morelist) {
		mGridView.setVisibility(View.VISIBLE);
		mAppList.addAll(morelist);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mColNum = 3;
		} else {
			mColNum = 2;
		}
		mGridView.setNumColumns(mColNum);
		mAdapter.notifyDataSetChanged();
		mCurrentPage++;
	} // end of displayAppList()
}
