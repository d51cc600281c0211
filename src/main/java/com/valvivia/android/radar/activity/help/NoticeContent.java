/*
 * Shows one notice: it takes a notice index from the launching intent, fetches that notice's XML
 * over HTTP GET on a background task, parses it with NoticeContentSAXHandler and fills the title,
 * date and body views. safeLoadNoticeContent starts the task. mInLoading is set in onPreExecute
 * and cleared in onPostExecute, so no second load starts while one runs. Every failure path shows
 * a toast and closes the screen, and onDestroy cancels a task that has not finished.
 */
package com.valvivia.android.radar.activity.help;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.vo.NoticeVo;
import com.valvivia.android.radar.xml.NoticeContentSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NoticeContent extends Activity {
	private static final String TAG = NoticeContent.class.getSimpleName();
	/**
	 * Generic error message, used for exceptions and for parsed replies whose result is not "ok".
	 */
	private static int mServerErrMsgID = R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER;
	private ScrollView contentLayout;
	private LinearLayout pageLoadProgress;
	private NoticeVo mNoticeVo = new NoticeVo();
	/**
	 * Index sent to the server; it stays empty when the intent has no extras or no "NoticeIdx"
	 * key.
	 */
	private String mIdx = "";
	private boolean mInLoading = false;
	private TextView title;
	private TextView date;
	private TextView content;
	private TextView mPageTitle;
	private ImageButton btnBack;
	private AsyncTaskLoadNoticeContent mLoadContentTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);

		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_notice_content);
		} else {
			setContentView(R.layout.notice_content);
		}
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			mIdx = extra.getString("NoticeIdx", "");
		}

		mPageTitle = (TextView) findViewById(R.id.txt_page_title);
		if (mPageTitle != null) {
			mPageTitle.setText(R.string.IDS_GRC_HEADER_HELP_AND_NOTICES);
		}
		title = (TextView) findViewById(R.id.title);
		date = (TextView) findViewById(R.id.date);
		content = (TextView) findViewById(R.id.contents);

		pageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);
		contentLayout = (ScrollView) findViewById(R.id.content_layout);

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		safeLoadNoticeContent(true);
	}

	/**
	 * Does nothing while a load is running. Otherwise it cancels any unfinished earlier task and
	 * starts a fresh one, since an AsyncTask instance can run only once. If starting the task
	 * throws, the user gets the generic error toast and the activity finishes.
	 */
	private void safeLoadNoticeContent(boolean _showProgress) {
		if (!mInLoading) {
			try {
				if (mLoadContentTask != null
						&& mLoadContentTask.getStatus() != AsyncTask.Status.FINISHED) {
					mLoadContentTask.cancel(true);
				}
				mLoadContentTask = new AsyncTaskLoadNoticeContent(_showProgress);
				mLoadContentTask.execute();
			} catch (RejectedExecutionException e) {
				Log.w(TAG, "onCreate()\n" + e.toString());
				Toast.makeText(this, mServerErrMsgID, Toast.LENGTH_LONG).show();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, mServerErrMsgID, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the task will not touch
	 * this activity's views after it is destroyed.
	 */
	protected void onDestroy() {
		if (mLoadContentTask != null
				&& mLoadContentTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadContentTask.cancel(true);
		}
		super.onDestroy();
	}

	private class AsyncTaskLoadNoticeContent extends NetBaseAsyncTask {
		private String resultMsg = "";
		private boolean showProgress = false;

		public AsyncTaskLoadNoticeContent(boolean _showProgress) {
			showProgress = _showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before background work begins, so safeLoadNoticeContent sees it
			// at once.
			mInLoading = true;
			if (showProgress) {
				contentLayout.setVisibility(View.GONE);
				pageLoadProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeNoticeContentUrl(mIdx);

				SSLog.d(TAG, "url : " + url);

				NetReturn data = getHTTPGETData(url, 10 * 1000, 10 * 1000, 3,
						TAG);
				if (data != null && data.mReturnStr != null
						&& !"".equals(data.mReturnStr)) {

					SAXParser sp = SAXParserFactory.newInstance()
							.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Turns off loading of external entities while parsing; a parser that lacks
					// either feature throws SAXException, which is ignored so parsing goes on with
					// its defaults.
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// features not supported by this parser
					}
					NoticeContentSAXHandler xmlHandler = new NoticeContentSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));

					// resultMsg carries the handler's result string, which onPostExecute compares
					// with "ok"; mNoticeVo is replaced by the parsed notice.
					resultMsg = xmlHandler.getResult();
					mNoticeVo = xmlHandler.getParsedVo();
					return Boolean.valueOf(true);
				} else {
					// Empty response: build the error message
					int mesID = data.getErrString();
					// Appends the error number when there is one, e.g. mErrNo 5 gives the message
					// followed by "(5)".
					if (data.mErrNo != 0) {
						resultMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						resultMsg = getString(mesID);
					}
					if (data.mException != null) {
						data.mException.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including malformed XML, maps to the generic server message.
				resultMsg = getString(mServerErrMsgID);
			}
			return Boolean.valueOf(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (showProgress) {
				if (pageLoadProgress != null) {
					pageLoadProgress.setVisibility(View.GONE);
				}
			}
			// True only means the reply was parsed; the "ok" check below decides whether to show
			// it.
			if (result.equals(Boolean.valueOf(true))) {
				if (resultMsg.equals("ok")) {
					contentLayout.setVisibility(View.VISIBLE);
					title.setText(mNoticeVo.getTitle());

					// The Date constructor reads getUpdatetime as milliseconds since the epoch.
					Date regDate = new Date(mNoticeVo.getUpdatetime());
					date.setText(regDate.toLocaleString());
					content.setText(mNoticeVo.getContent());
				} else {
					// A parsed reply whose result is not "ok" gets the generic server message, and
					// the screen closes.
					Toast.makeText(NoticeContent.this, mServerErrMsgID, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			} else {
				Toast.makeText(NoticeContent.this, resultMsg, Toast.LENGTH_SHORT).show();
				finish();
			}
			// Cleared after the views update, so a new load can start.
			mInLoading = false;
		}

	}
}
