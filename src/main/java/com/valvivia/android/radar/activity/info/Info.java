/*
 * Shows a paged list of info items fetched from a server as XML, and loads the next page when the
 * user scrolls to the end. onResume starts the first load through safeLoadInfoListTask. An inner
 * AsyncTask fetches page mCurrentPage in the background, parses it with a SAX handler, and then
 * appends the rows on the UI thread to mInfoList, the list that backs the adapter. mIsInLoading
 * keeps loads from overlapping, and a footer view is shown while a later page is loading. Tapping
 * a row opens its content through Utils.
 */
package com.valvivia.android.radar.activity.info;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.InfoListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.InfoVo;
import com.valvivia.android.radar.xml.InfoListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Info extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private static final String TAG = Info.class.getSimpleName();	
	private ArrayList<InfoVo> mInfoList = new ArrayList<InfoVo>();
	private ListView mListView;
	private InfoListAdapter mAdapter = null;
	private TextView mNoResult;
	private LinearLayout mMoreLayout;
	private LinearLayout mProgressLayout;
	/**
	 * Number of the next page to request; it starts at 1 and grows only when the loaded rows are
	 * still fewer than the server's total count.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, both on the UI thread; while it
	 * is true no new load is started.
	 */
	private boolean mIsInLoading = false;
	private boolean mIsLoadComplete = false;		// If info list is complete done loading
	private AsyncTaskLoadInfoList mLoadInfoListTask = null;
	private SnsManager snsManager = SnsManager.getInstance();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);
		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_info);
		} else {
			setContentView(R.layout.info);
		}		

		mProgressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);		
		mNoResult = (TextView) findViewById(R.id.txtNoResult);		
		mListView = (ListView) findViewById(R.id.infoList);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMoreLayout = (LinearLayout) inflater.inflate(R.layout.more_layout, null);
		mListView.addFooterView(mMoreLayout);
		mMoreLayout.setVisibility(View.GONE);
		if (DeviceInfo.isTablet()) {
			mAdapter = new InfoListAdapter(this, R.layout.tab_info_list_item, mInfoList);
		} else {
			mAdapter = new InfoListAdapter(this, R.layout.info_list_item, mInfoList);
		}
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Outside the China MCC, if Utils reports no Facebook login but the SNS manager still reports
	 * one, the manager is logged out. After that, the list is fetched again unless a load has
	 * already succeeded.
	 */
	@Override
	protected void onResume() {
		if (!DeviceInfo.isMccChina()) {
			if (!Utils.isLoggedInFacebook(getApplicationContext()) && snsManager.isLogin()) {
				snsManager.logout("Info::onResume()");
			}
			
		}
		if (!mIsLoadComplete) {
			safeLoadInfoListTask(true);
		}
		super.onResume();
	}

	/**
	 * Starts a load only when none is running. An AsyncTask instance can execute only once, so
	 * each call builds a new one, after cancelling an earlier task that has not finished. A
	 * rejected execution is logged and skipped.
	 */
	private void safeLoadInfoListTask(boolean showPageProgress) {
		try {
			if (!mIsInLoading) {
				if (mLoadInfoListTask == null) {
					mLoadInfoListTask = new AsyncTaskLoadInfoList(showPageProgress);
					mLoadInfoListTask.execute();
				} else {
					if (mLoadInfoListTask.getStatus() != AsyncTask.Status.FINISHED) {
						mLoadInfoListTask.cancel(true);
					}
					mLoadInfoListTask = new AsyncTaskLoadInfoList(showPageProgress);
					mLoadInfoListTask.execute();
				}
			}
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "safeLoadInfoListTask()\n"+e.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position check keeps the footer row, whose position equals the list size, from being
		// handled. Rows whose url is the literal text "null" are skipped.
		if (mInfoList.size() > position && !mInfoList.get(position).getUrl().equals("null")) {
			Utils.connectContentInfo(this, mInfoList.get(position).getType(), mInfoList.get(position).getIdx(), null, mInfoList.get(position).getUrl(), null, RouteCode.defaultValue);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The activity is hosted inside a parent activity, so the back key is passed to that
		// parent.
		getParent().onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Stops a running fetch before the adapter is recycled.
		if (mLoadInfoListTask != null && mLoadInfoListTask.getStatus() != AsyncTask.Status.FINISHED)
			mLoadInfoListTask.cancel(true);
		
		if (mAdapter != null) {
			mAdapter.recycle();
		}
		super.onDestroy();
	}

	private class AsyncTaskLoadInfoList extends NetBaseAsyncTask {
		private String eMsg = "";
		private ArrayList<InfoVo> morelist = null;
		private boolean showProgress = false;

		public AsyncTaskLoadInfoList(boolean showProgress) {
			this.showProgress = showProgress;
		}

		/**
		 * A full-page load clears the current rows and shows only the progress layout. A
		 * later-page load shows the footer instead and reattaches it if an earlier load removed
		 * it.
		 */
		@Override
		protected void onPreExecute() {
			mIsInLoading = true;
			if (showProgress) {
				mInfoList.clear();
				mProgressLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mNoResult.setVisibility(View.GONE);				
			} else {
				mMoreLayout.setVisibility(View.VISIBLE);
				// The footer added in onCreate may still be attached; it is attached only once.
				if (mListView.getFooterViewsCount() == 0)
					mListView.addFooterView(mMoreLayout);
			}
			morelist = new ArrayList<InfoVo>();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {				
				// mCurrentPage is read here on the background thread; it changes only in
				// onPostExecute, after this method has returned.
				String url = OpenApiHelper.getInstance().getGetTypeInfoListUrl(String.valueOf(mCurrentPage));
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, Info.TAG);
				if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr)) {
					// With no response at all, a generic connection message is used; otherwise the
					// response's own error string is used. A nonzero error number is appended, so
					// number 5 gives the message followed by "(5)".
					int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();
					if (data != null && data.mErrNo != 0) {
						// 에러번호가 떨어진 경우 함께 출력
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						// 단순 HttpGet인 경우 에러 문자만 보여 주면 된다.
						eMsg = getString(mesID);
					}
					if (data != null && data.mException != null) {
						data.mException.printStackTrace();
					}
					return false;
				}

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Do not resolve external entities in the server response
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				// Get the XMLReader of the SAXParser we created
				XMLReader xr = sp.getXMLReader();
				// Create a new ContentHandler and apply it to the XML-Reader
				InfoListSAXHandler xmlHandler = new InfoListSAXHandler();
				xr.setContentHandler(xmlHandler);
				// Parse the xml-data from the response string
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));

				// The handler now provides the parsed data to us.
				morelist = xmlHandler.getParsedList();
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (showProgress) {
				mProgressLayout.setVisibility(View.GONE);
			} else {
				// The footer is removed after every later-page load, whether or not it succeeded.
				mListView.removeFooterView(mMoreLayout);
				mMoreLayout.setVisibility(View.GONE);
			}

			if (result) {
				// This is set after any successful response, even when pages remain, so onResume
				// stops reloading and later pages come only from scrolling.
				mIsLoadComplete = true;
				if (morelist.size() > 0) {
					if (mCurrentPage == 1) {
						mListView.setVisibility(View.VISIBLE);
					}
					mInfoList.addAll(morelist);
					mAdapter.notifyDataSetChanged();
					// The total count comes from the first item of the page. With a total of 25
					// and 20 rows loaded, the page advances and an attached footer stays. With 20
					// of 20 loaded, the footer is removed.
					if (morelist.get(0).getTotal_count() <= mInfoList.size()) {
						mListView.removeFooterView(mMoreLayout);
					} else {
						mCurrentPage++;
					}
				} else if (mCurrentPage == 1) {
					mListView.setVisibility(View.GONE);
					mNoResult.setVisibility(View.VISIBLE);
				}
			} else {
				// On failure the page is not advanced, so the next scroll to the end asks for the
				// same page again.
				Toast.makeText(Info.this, eMsg, Toast.LENGTH_SHORT).show();
			}
			// This is cleared last so that a scroll event arriving after this point can start the
			// next page.
			mIsInLoading = false;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading is checked only when scrolling stops. mCurrentPage above 1 means the first page
		// loaded and more rows remain. Position size minus 1 is the last data row, just above the
		// footer. With 20 rows loaded of 25, stopping with position 19 visible loads the next
		// page.
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (mCurrentPage > 1 && mInfoList.get(0).getTotal_count() > mInfoList.size()) {
					if (!mIsInLoading && view.getLastVisiblePosition() >= (mInfoList.size() - 1)) {
						safeLoadInfoListTask(false);
					}
				}
				break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}
}
