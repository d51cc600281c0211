/*
 * Shows app search results for a keyword as a grid inside a tab, loading them from the server one
 * page at a time. Search (or a keyword from the launching intent) sets mKeyword. Each load runs in
 * AsyncTaskLoadAppList, which fetches a page as XML, parses it with AppListSAXHandler and appends
 * the AppVo items to mAppList, the same list the adapter displays. A first-page load clears the
 * list and resets mCurrentPage. Scrolling to the end, when more results remain, loads the next
 * page. The inLoading flag, shared by the activity and the task, keeps loads from overlapping, and
 * the column count follows the screen orientation.
 */
package com.valvivia.android.radar.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.adapter.SearchListAdapterForTab;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.xml.AppListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SearchListForTab extends Activity {

	private static final String TAG = SearchListForTab.class.getSimpleName();

	/**
	 * Owned by this activity and handed to the adapter by reference. It is cleared on a new search
	 * and appended to after each non-empty page, always on the UI thread.
	 */
	private ArrayList<AppVo> mAppList = new ArrayList<AppVo>();
	private GridView mGridView;
	private SearchListAdapterForTab mAdapter = null;
	private int colNum = 2;

	/**
	 * Page number to request next. It is reset to 1 on a new search and advanced only after a
	 * non-empty page is added, so once it exceeds 1, mAppList holds at least one item.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set by the task's constructor and onPreExecute. It is cleared in onPostExecute, in
	 * onCancelled, or when execute is rejected. While it is true, safeAppListLoadTask and
	 * getMoreList drop new requests.
	 */
	private boolean inLoading = false;
	private String mKeyword = "";

	private LinearLayout morelayout;
	private LinearLayout pageLoadProgress;
	private LinearLayout noResultLayout;
	
	/**
	 * Row last opened in the detail screen, so onStart can update that row's like count when the
	 * user returns.
	 */
	private int mSelectedPosition = 0;

	private AsyncTaskLoadAppList loadAppListTask = null;

	/**
	 * Starts a first-page load for the new keyword. If a load is already running, the keyword is
	 * stored but no load starts for it.
	 */
	public void Search(String keyword) {
		mKeyword = keyword;
		safeAppListLoadTask(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Analytics_PageView
		 * 
		 */
		FingraphAgent.onPageView(this);

		setContentView(R.layout.tab_search_list);

		// Without extras the keyword stays empty. This method starts no load itself.
		Bundle data = this.getIntent().getExtras();
		if (data != null) {

			mKeyword = data.getString("Keyword");
		}

		noResultLayout = (LinearLayout) findViewById(R.id.NoResult);
		
		mGridView = (GridView) findViewById(R.id.appsGridView);
		mGridView.setFocusable(true);

		morelayout = (LinearLayout) findViewById(R.id.more_layout);
		pageLoadProgress = (LinearLayout) findViewById(R.id.progressLayout);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View clickItem, int position,
					long id) {
				mSelectedPosition = position;
				Intent detailIntent = new Intent(SearchListForTab.this, AppDetail.class);
				detailIntent.putExtra("AppIdx", mAppList.get(position).getIdx());
				detailIntent.putExtra("AppTitle", mAppList.get(position).getTitle());
				detailIntent.putExtra("RouteCode", RouteCode.search);

				startActivity(detailIntent);
			}
		});

		/* grid에서 max까지 다 가져온 후에 네트워크 호출을 위한 scroll listener */
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					/**
					 * Total item count 개수가 결과에 나온 total count 보다 적으면 더 보기인데.. 전체 앱
					 * 50 개중 35 개 조회 Total item count 50 게에서 35 개일 때 더보기 아이콘 노출하면됨
					 */
					if (mCurrentPage > 1
							&& mAppList.get(0).getTotal_count() > mAppList
									.size()) {

						// The last visible position must reach the last loaded index. With 20
						// items held, loading starts once index 19 is on screen.
						if (!inLoading
								&& view.getLastVisiblePosition() >= mAppList
										.size() - 1) {
							getMoreList();
						}

					}
					break;
				}
			}
		});

		mAdapter = new SearchListAdapterForTab(SearchListForTab.this,
				R.layout.tab_search_apps_list_item, mAppList);
		mGridView.setAdapter(mAdapter);

	}

	@Override
	protected void onResume() {
		// grid column 수 확인
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colNum = 3;
		} else {
			colNum = 2;
		}
		if (mGridView != null) {
			mGridView.setNumColumns(colNum);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.i(TAG, "call onConfigurationChanged");

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colNum = 3;
		} else {
			colNum = 2;
		}
		if (mGridView != null) {
			mGridView.setNumColumns(colNum);
		}
	}

	@Override
	protected void onStart() {
		// A likeCount of -1 skips the update. Otherwise the value is copied to the row opened
		// last, but only if that index still exists and the value differs, so the grid redraws
		// only on a real change.
		if (ConstantManager.likeCount != -1) {
			if (mAppList != null && mAppList.size() > mSelectedPosition
					&& mAppList.get(mSelectedPosition).getLike() != ConstantManager.likeCount) {
				mAppList.get(mSelectedPosition).setLike(ConstantManager.likeCount);
				mAdapter.notifyDataSetChanged();
			}
		}


		super.onStart();
	}

	@Override
	public void onBackPressed() {
		((ManageTab) getParent()).goBack();
	}

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not run onPostExecute, so a late response cannot touch views
		// or the adapter after they are released below.
		if (loadAppListTask != null
				&& loadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAppListTask.cancel(true);
		}

		if (mAdapter != null) {
			mAdapter.recycle();
			mAdapter = null;
		}

		super.onDestroy();
	}

	/**
	 * Loads the next page without clearing the list and with only the footer indicator.
	 */
	public void getMoreList() {
		if (!inLoading) {
			safeAppListLoadTask(false);
		}
	}

	/* 앱 List 받아오는 AsyncTask */
	private class AsyncTaskLoadAppList extends
			NetBaseAsyncTask {
		private String eMsg = "";
		private ArrayList<AppVo> morelist = null;
		private boolean showProgress = false;

		/**
		 * inLoading is set at construction, before execute, so the flag is already raised once the
		 * task exists. showProgress true marks a new search, false a next page.
		 */
		public AsyncTaskLoadAppList(boolean _showProgress) {
			showProgress = _showProgress;
			inLoading = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			inLoading = true;

			// A new search empties the grid and shows the full-page progress. A next page only
			// shows the footer under the existing results.
			if (showProgress) {
				// 총 페이지 가져와서 동작하면서 첫페이지 로딩시 List 를 clear 해줌
				mAppList.clear();
				mAdapter.notifyDataSetChanged();
				mCurrentPage = 1;
				noResultLayout.setVisibility(View.GONE);
				pageLoadProgress.setVisibility(View.VISIBLE);
			} else {

				morelayout.setVisibility(View.VISIBLE);
			}
			mGridView.setVisibility(View.VISIBLE);

			morelist = new ArrayList<AppVo>();
		}

		@Override
		protected void onCancelled() {
			// Hides the footer and clears the flag so a later scroll or search can start a load.
			if (morelayout != null
					&& morelayout.getVisibility() == View.VISIBLE) {
				morelayout.setVisibility(View.GONE);
			}

			inLoading = false;
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... paramArgs) {
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				// The page number is passed as a string built from mCurrentPage. The keyword is
				// the one current when the task runs.
				String strUrl = openApiHelper.getGetTypeAppListUrl(null, null, null, ""
						+ mCurrentPage, null, mKeyword);

				int timeoutConnection = 10000;
				int timeoutSocket = 10000;
				NetReturn ret = getHTTPGETData(strUrl, timeoutConnection,
						timeoutSocket, 3, TAG);
				// A response with no body becomes a message from the returned error string. When
				// mErrNo is non-zero it is appended, so an error number of 5 gives the text
				// followed by "(5)".
				if (ret == null || ret.mReturnStr == null
						|| "".equals(ret.mReturnStr)) {

					int mesID = ret.getErrString();
					if (ret.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + ret.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}

					if (ret.mException != null) {
						ret.mException.printStackTrace();
					}

					return false;
				} else {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();

					AppListSAXHandler xmlHandler = new AppListSAXHandler();

					xr.setContentHandler(xmlHandler);

					xr.parse(new InputSource(new StringReader(ret.mReturnStr)));

					morelist = xmlHandler.getParsedList();
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Hides whichever indicator onPreExecute showed.
			if (showProgress) {
				pageLoadProgress.setVisibility(View.GONE);
			} else {
				morelayout.setVisibility(View.GONE);
			}

			if (result) {

				/* Search Item이 존재할때 */
				if (morelist.size() > 0) {

					noResultLayout.setVisibility(View.GONE);

					mAppList.addAll(morelist);

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						colNum = 3;
					} else {
						colNum = 2;
					}
					mGridView.setNumColumns(colNum);

					mAdapter.notifyDataSetChanged();

					mCurrentPage++;
				} else if (mCurrentPage == 1) {
					// An empty later page keeps the results already shown.
					mGridView.setVisibility(View.GONE);
					noResultLayout.setVisibility(View.VISIBLE);
				}

			} else {
				// On failure the list and page number are left unchanged, so the same page is
				// requested again next time.
				Toast.makeText(SearchListForTab.this, eMsg, Toast.LENGTH_SHORT)
						.show();
			}

			// Cleared last, after the list and the views are updated.
			inLoading = false;

		}
	}

	/* task 중복 실행 방지 */
	private void safeAppListLoadTask(boolean showPageProgress) {
		// Drops the request while a load is running. Otherwise it cancels any unfinished earlier
		// task before starting a new one, so at most one task is held in loadAppListTask.
		if (!inLoading) {
			if (loadAppListTask != null
					&& loadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadAppListTask.cancel(true);
			}
			loadAppListTask = new AsyncTaskLoadAppList(showPageProgress);
			try {
				loadAppListTask.execute();
			} catch (RejectedExecutionException ree) {
				// The rejection is logged and the flag the task set is cleared. No load happens for
				// this request.
				Log.w(TAG, "safeAppListLoadTask\n" + ree.toString());
				inLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
