/*
 * Shows the friends list for one app, fetched page by page from a server as XML and appended to a
 * list view. onCreate builds the views, reads the app index from the intent extras and the SNS
 * code and id from the "settings" preferences, then starts the first load with a full-screen
 * progress indicator. When scrolling stops at the end of the list, the next page is loaded with
 * only the footer shown. The inner task sets inLoading in onPreExecute and clears it in
 * onPostExecute, and new loads are skipped while it is set. The total count carried by the first
 * row decides whether more pages remain.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.AppDetailFriendsAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.vo.FriendAppVo;
import com.valvivia.android.radar.xml.FriendAppListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Friend extends Activity {
	private static final String TAG = Friend.class.getSimpleName();

	private ImageButton btnBack;

	private ListView mFriendListView;
	/**
	 * Stays empty when the intent has no extras; it is sent as is in the request URL.
	 */
	private String mAppIdx = "";
	private String mSnsCode = "";
	private String mSnsId = "";
	/**
	 * 1-based number of the page the next load requests; a full reload resets it to 1, and it
	 * advances only after a non-empty page leaves rows still missing.
	 */
	private int mCurrentPage = 1;

	/**
	 * Written only on the UI thread by the task's pre and post steps; the scroll handler, onCreate
	 * and onRestoreInstanceState read it.
	 */
	private Boolean inLoading = false;
	/**
	 * Shared with the adapter, which shows these rows directly; its first element's total count is
	 * the server's total for the whole list.
	 */
	private ArrayList<FriendAppVo> mFriendList = new ArrayList<FriendAppVo>();
	private LinearLayout more_layout;
	private LinearLayout pageLoadProgress;

	private TextView txtNoResult;
	private AppDetailFriendsAdapter mAdapter = null;
	private TextView mPageTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FingraphAgent.onPageView(this);

		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_appdetail_friend_list);
		} else {
			setContentView(R.layout.appdetail_friend_list);
		}

		mPageTitle = (TextView) findViewById(R.id.txt_page_title);
		if (mPageTitle != null) {
			mPageTitle.setText(R.string.IDS_GRC_BODY_FRIENDS);
		}

		pageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);

		txtNoResult = (TextView) findViewById(R.id.txtNoResult);

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		mFriendListView = (ListView) findViewById(R.id.friendList);
		mFriendListView.setItemsCanFocus(true);
		mFriendListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// A page number above 1 means a non-empty page was loaded, so get(0) below has
					// a row.
					if (mCurrentPage > 1) {
						if (mFriendList.get(0).getTotalCount() > mFriendList.size()) {
							if (!inLoading) {
								// For example, with a total of 45 and 20 rows loaded, coming to
								// rest with row 19 or the footer visible requests page 2.
								if (view.getLastVisiblePosition() >= mFriendList.size() - 1) {
									try {
										new AsyncTaskGetFriendsFromGalaxy(false).execute();
									} catch (RejectedExecutionException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					break;
				default:
					break;
				}
			}
		});

		// The footer is visible only while a later page loads, and is removed once every row is
		// present.
		more_layout = (LinearLayout) View.inflate(this, R.layout.more_layout, null);
		more_layout.setVisibility(View.GONE);
		mFriendListView.addFooterView(more_layout);
		mAdapter = new AppDetailFriendsAdapter(this, R.layout.appdetail_friend_list_item, mFriendList);

		mFriendListView.setAdapter(mAdapter);

		// 전달 받은 값.
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			mAppIdx = extra.getString("AppIdx");
		}

		// SharedPreferences
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		// Falls back to "1" when the preferences hold no code.
		mSnsCode = pref.getString("snscode", "1");
		mSnsId = pref.getString("snsid", "");

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Friend.this.finish();
			}
		});

		if (!inLoading) {
			Log.d(TAG, "onCreate");

			try {
				// True clears the list, resets the page to 1 and hides the list behind the
				// progress layout.
				new AsyncTaskGetFriendsFromGalaxy(true).execute();
			} catch (RejectedExecutionException e) {
				Log.e(TAG, "onCreate RejectedExecutionException occurred...");
			} catch (IllegalStateException e) {
				Log.e(TAG, "onCreate IllegalStateException occurred...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// An empty list is not saved, so restore finds no key and adds nothing.
		if (mFriendList.size() > 0) {
			savedInstanceState.putParcelableArrayList("mFriendList", mFriendList);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved rows go into the list the adapter shows, and only when no load started in
		// onCreate is refilling it from page 1.
		if (savedInstanceState != null && !inLoading && savedInstanceState.containsKey("mFriendList")) {
			mFriendList.addAll(savedInstanceState.<FriendAppVo>getParcelableArrayList("mFriendList"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.recycle();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Fetches page mCurrentPage; the background step only fills moreList and eMsg, and all view
	 * and list changes happen in the pre and post steps on the UI thread.
	 */
	private class AsyncTaskGetFriendsFromGalaxy extends NetBaseAsyncTask {
		private String eMsg = "";
		/**
		 * True for a full reload from page 1, false for appending the next page with only the
		 * footer shown.
		 */
		private Boolean showProgress = false;
		private ArrayList<FriendAppVo> moreList = new ArrayList<FriendAppVo>();

		public AsyncTaskGetFriendsFromGalaxy(Boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {

			// execute runs onPreExecute on the calling thread before returning, so the flag is
			// already set when onCreate finishes and onRestoreInstanceState runs.
			inLoading = true;
			if (showProgress) {
				mFriendList.clear();
				mCurrentPage = 1;
				pageLoadProgress.setVisibility(View.VISIBLE);
				more_layout.setVisibility(View.GONE);
				mFriendListView.setVisibility(View.GONE);
			} else {
				more_layout.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			// URL 접근해서 친구 목록 받아오기.
			NetReturn data = null;
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();

				final String url = openApiHelper.getGetTypeFriendListUrl(mAppIdx, "" + mCurrentPage, mSnsCode, mSnsId);
				data = getHTTPGETData(url, 10000, 10000, 3, TAG);
				// A missing or empty body becomes an error message from the returned error code,
				// with a nonzero error number appended in parentheses, such as "(5)".
				if ((data == null) || (data.mReturnStr == null) || "".equals(data.mReturnStr)) {
					final int mesID = data.getErrString();
					if (data.mErrNo != 0) {
						eMsg = Friend.this.getString(mesID) + "(" + data.mErrNo + ")";
					} else
						eMsg = Friend.this.getString(mesID);

					if (data.mException != null)
						data.mException.printStackTrace();
					return false;
				}

				final SAXParserFactory spf = SAXParserFactory.newInstance();
				final SAXParser sp = spf.newSAXParser();
				final XMLReader xr = sp.getXMLReader();

				// External entities in the server response are never resolved
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				final FriendAppListSAXHandler xmlHandler = new FriendAppListSAXHandler();
				xr.setContentHandler(xmlHandler);

				xr.parse(new InputSource(new StringReader(data.mReturnStr)));

				moreList = xmlHandler.getParsedList();
				String anonymousChk = "";
				// Rows whose anonymous flag is "1" get a localized placeholder name in place of
				// the server's name.
				for (int i = 0; i < moreList.size(); i++) {
					anonymousChk = moreList.get(i).getAnonymous();
					if (anonymousChk != null && anonymousChk.equals("1")) {
						moreList.get(i).setName(Friend.this.getString(R.string.IDS_GRC_BODY_ANONYMOUS));
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = Friend.this
						.getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Hides whichever indicator onPreExecute showed.
			if (showProgress) {
				pageLoadProgress.setVisibility(View.GONE);
			} else {
				more_layout.setVisibility(View.GONE);
			}
			if (result) {
				if (moreList.size() > 0) {
					mFriendList.addAll(moreList);
					mFriendListView.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();

					// With a total of 45: after 20 rows, 45 > 20 so the page becomes 2; once 45
					// rows are loaded the footer is removed and the page number stays.
					if (mFriendList.get(0).getTotalCount() <= mFriendList.size())
						mFriendListView.removeFooterView(more_layout);
					else
						mCurrentPage++;
				} else {
					// 결과가 없을때는.
					if (mCurrentPage == 1) {
						// Only an empty first page shows the no-result text; an empty later page
						// changes nothing and leaves the page number as it was.
						txtNoResult.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// A failed first page closes the screen, since there is nothing to show; a failed
				// later page keeps the rows, and the unchanged page number lets the next idle
				// scroll retry it.
				Toast.makeText(Friend.this, eMsg, Toast.LENGTH_SHORT).show();
				if (mCurrentPage == 1)
					Friend.this.finish();
			}
			// Cleared last, after the list and footer are updated, so the next load sees the final
			// state.
			inLoading = false;
			super.onPostExecute(result);
		}

	}
}
