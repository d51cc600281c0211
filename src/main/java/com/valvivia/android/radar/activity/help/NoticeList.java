/*
 * Shows a paged list of notices under a header that holds the app version and a mail button. Each
 * AsyncTaskLoadNotice fetches page mCurrentPage over HTTP GET, parses it with NoticeListSAXHandler
 * and appends it to mNoticeList, the same list the adapter reads. After a non-empty page it
 * advances mCurrentPage. The first page loads from onCreate behind a full-screen spinner. Later
 * pages load from the scroll listener when scrolling stops near the end and the total count on the
 * first item is still larger than the list, with the footer view shown meanwhile. inLoading blocks
 * overlapping loads, and the footer is removed once the list reaches the total.
 */
package com.valvivia.android.radar.activity.help;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.NoticeListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.vo.NoticeVo;
import com.valvivia.android.radar.xml.NoticeListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NoticeList extends Activity {
	private static final String TAG = NoticeList.class.getSimpleName();

	private ListView mListView;
	private LinearLayout mMorelayout;
	private LinearLayout mPageLoadProgress;
	private TextView mPageTitle;
	/**
	 * The adapter holds this same list, so appending to it and calling notifyDataSetChanged
	 * refreshes the rows.
	 */
	private ArrayList<NoticeVo> mNoticeList = new ArrayList<NoticeVo>();
	private NoticeListAdapter mNoticeListAdapter = null;
	private boolean inLoading = false;
	/**
	 * One-based number of the next page to request; it rises only after a non-empty page, so 1
	 * means nothing has loaded yet.
	 */
	private int mCurrentPage = 1;
	/**
	 * Total notice count, read from the first item of the first page.
	 */
	private int mTotalCount = 0;
	private ImageButton mBtnBack;

	private AsyncTaskLoadNotice loadNoticeListTask = null;

	private static final int EMAIL_RES_ID = R.string.IDS_GRC_BUTTON_SAMSUNG_EMAIL_ADDRESS;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);

		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_notice_list);
		} else {
			setContentView(R.layout.notice_list);
		}

		mListView = (ListView) findViewById(R.id.noticeList);
		mPageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mMorelayout = (LinearLayout) inflater.inflate(R.layout.more_layout,
				null);
		// The footer is added once and only made visible while a later page loads.
		mListView.addFooterView(mMorelayout);
		mMorelayout.setVisibility(View.GONE);// added then hide

		mPageTitle = (TextView) findViewById(R.id.txt_page_title);
		if (mPageTitle != null) {
			mPageTitle.setText(R.string.IDS_GRC_HEADER_HELP_AND_NOTICES);
		}

		mBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A new ListView has no header, so the version and mail header is added here.
		if (mListView.getHeaderViewsCount() == 0) {
			LinearLayout headerView = (LinearLayout) inflater.inflate(
					R.layout.notice_header, null);
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(),
						0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			((TextView) headerView.findViewById(R.id.txt_version))
					.setText(getString(R.string.IDS_GRC_BODY_VERSION) + " "
							+ version);

			Button sendMailButton = (Button) headerView
					.findViewById(R.id.btn_send_mail);
			sendMailButton.setText(Html
					.fromHtml("<u><b>"
							+ getString(R.string.IDS_GRC_BUTTON_SAMSUNG_EMAIL_ADDRESS)
							+ "<b></u>"));
			sendMailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendEmail(getString(R.string.IDS_GRC_BUTTON_SAMSUNG_EMAIL_ADDRESS));
				}
			});
			mListView.setFocusable(true);
			// Items are allowed to take focus so the button inside the header can receive clicks.
			mListView.addHeaderView(headerView, null, true);
			mListView.setItemsCanFocus(true);
		}

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the end of the list is reached
					if ((mCurrentPage > 1)
							&& (mNoticeList.get(0).getTotal_cnt() > mNoticeList
									.size())) {
						if (inLoading) {
							return;
						}

						if (absListView.getLastVisiblePosition() >= mNoticeList
								.size() - 1) {
							safeLoadNoticeListTask(false);
						}
					}
				}
			}

		});

		if (DeviceInfo.isTablet()) {
			mNoticeListAdapter = new NoticeListAdapter(this,
					R.layout.tab_notice_list_item, mNoticeList);
		} else {
			mNoticeListAdapter = new NoticeListAdapter(this,
					R.layout.notice_list_item, mNoticeList);
		}
		mListView.setAdapter(mNoticeListAdapter);

		safeLoadNoticeListTask(true);
	}

	/**
	 * Builds an ACTION_SENDTO mailto intent and wraps it in a chooser. setComponent then points
	 * the chooser intent at the app's own ChooserActivityExt instead of the system chooser.
	 */
	private void sendEmail(String toMailString) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("plain/text");
		emailIntent.setData(Uri.parse("mailto:" + toMailString));
		Intent chooserIntent = Intent.createChooser(emailIntent,
				getString(R.string.IDS_GRC_BODY_COMPLETE_ACTION_USING));
		chooserIntent.setComponent(new ComponentName(
				"com.valvivia.android.radar",
				"com.valvivia.android.radar.activity.common.ChooserActivityExt"));
		startActivity(chooserIntent);
	}

	/**
	 * Same guard and restart logic as the first load. Here a failure to start is only logged: no
	 * toast, and the screen stays open.
	 */
	private void safeLoadNoticeListTask(boolean showPageProgress) {
		if (!inLoading) {
			try {
				if (loadNoticeListTask != null
						&& loadNoticeListTask.getStatus() != AsyncTask.Status.FINISHED) {
					loadNoticeListTask.cancel(true);
				}
				loadNoticeListTask = new AsyncTaskLoadNotice(showPageProgress);
				loadNoticeListTask.execute();
			} catch (RejectedExecutionException e) {
				Log.w(TAG, "safeLoadNoticeListTask\n" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onDestroy() {
		if (loadNoticeListTask != null
				&& loadNoticeListTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadNoticeListTask.cancel(true);
		}
		super.onDestroy();
	}

	private class AsyncTaskLoadNotice extends NetBaseAsyncTask {
		private String eMsg = "";
		private ArrayList<NoticeVo> morelist = null;
		private boolean showProgress = false;

		public AsyncTaskLoadNotice(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			inLoading = true;
			morelist = new ArrayList<NoticeVo>();
			if (showProgress) {
				// A full reload clears the list and hides it behind the spinner. A later page
				// keeps the rows and shows the footer instead.
				mNoticeList.clear();
				mListView.setVisibility(View.GONE);
				mPageLoadProgress.setVisibility(View.VISIBLE);
			} else {
				mMorelayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				// The page number is sent as a decimal string, e.g. "2" for the second page.
				String url = openApiHelper.getGetTypeNoticeListUrl(mCurrentPage
						+ "");

				SSLog.seci(TAG, "url : " + url);

				NetReturn data = getHTTPGETData(url, 10 * 1000, 10 * 1000, 3,
						TAG);
				if (data != null && data.mReturnStr != null
						&& !"".equals(data.mReturnStr)) {

					SAXParser sp = SAXParserFactory.newInstance()
							.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// features not supported by this parser
					}
					NoticeListSAXHandler xmlHandler = new NoticeListSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));

					morelist = xmlHandler.getParsedList();
					return Boolean.valueOf(true);
				} else {
					// Empty response: build the error message
					int mesID = data.getErrString();
					if (data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if (data.mException != null) {
						data.mException.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
			}
			return Boolean.valueOf(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (showProgress) {
				mPageLoadProgress.setVisibility(View.GONE);
			} else {
				mMorelayout.setVisibility(View.GONE);
			}
			if (result.equals(Boolean.valueOf(true))) {
				if (morelist.size() > 0) {
					mNoticeList.addAll(morelist);
					mListView.setVisibility(View.VISIBLE);

					// On the first page the total is taken from the first item, and the footer
					// goes away if this page already holds everything.
					if (0 == (mCurrentPage - 1)) {
						mTotalCount = mNoticeList.get(0)
								.getTotal_cnt();
						if (mNoticeList.size() >= mTotalCount) {
							mListView.removeFooterView(mMorelayout);
						}
					}

					mNoticeListAdapter.notifyDataSetChanged();
					// For example, with a total of 25 and pages of 10, the third page brings the
					// size to 25, so the footer is removed and the scroll listener stops loading.
					if (mNoticeList.size() >= mTotalCount) {
						mListView.removeFooterView(mMorelayout);
					}

					// Advanced only after a non-empty page, so an empty reply does not skip a
					// page.
					mCurrentPage += 1;
				} else {
					// An empty first page shows the empty list without a footer. An empty later
					// page changes nothing.
					if (0 == (mCurrentPage - 1)) {
						mListView.setVisibility(View.VISIBLE);
						mListView.removeFooterView(mMorelayout);
					}
				}
			} else {
				Toast.makeText(NoticeList.this, eMsg, Toast.LENGTH_SHORT).show();
				// Only a failure on the first page closes the screen; later failures keep the
				// loaded rows.
				if (0 == (mCurrentPage - 1))
					finish();
			}
			// Cleared last so the scroll listener can ask for the next page.
			inLoading = false;
		}

	}
}
