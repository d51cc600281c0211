/*
 * Shows the general terms list the user must accept and records the answer in the "settings"
 * preferences. onCreate either restores the list from saved instance state and enables Agree when
 * every entry is checked, or starts LoadingTermsTask. That task shows a progress layout, fetches
 * and SAX-parses the terms on a worker thread into mTermsList, and then either binds the list
 * through setContent or shows a toast and finishes with RESULT_CANCELED. Agree stores the
 * acceptance flags and returns RESULT_OK, while Disagree and Back return RESULT_CANCELED.
 * mTermsList is the shared state: the task writes it, the adapter shows it, and
 * onSaveInstanceState keeps it across recreation.
 */
package com.valvivia.android.radar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.TermsListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.vo.TermsVo;
import com.valvivia.android.radar.xml.TermsSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TermsConditions extends Activity implements View.OnClickListener {


	static final String TAG = TermsConditions.class.getName();

	/**
	 * Bundle key under which mTermsList is saved and from which onCreate reads it back.
	 */
	static final String SAVE_INSTANCE_KEY_TERMS_INFO_LIST = "termInfo";

	private SharedPreferences pref = null;
	/**
	 * Obtained once in onCreate and reused by onClick, so onCreate must run before any button
	 * click.
	 */
	private SharedPreferences.Editor edit = null;

	private Button btnAgree, btnDisagree;

	private CheckBox chkDontShow;
	private ArrayList<TermsVo> mTermsList = new ArrayList<TermsVo>();
	private ListView mListView;
	private TermsListAdapter mAdapter = null;

	private LinearLayout pageLoadProgress;
	private LinearLayout contentLayout;

	private Intent intent = null;

	/**
	 * Kept so onDestroy can cancel a load that is still running; it stays null when the list was
	 * restored.
	 */
	private LoadingTermsTask loadingTermsTask = null;

	/**
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Returns the launching intent unchanged with RESULT_CANCELED, the same result a failed
		// load gives.
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FingraphAgent.onPageView(this);

		this.pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		this.edit = pref.edit();

		intent = getIntent();
		initLayout();

		try {
			
			// A restored non-empty list skips the network request; a saved list that is empty
			// falls through to a fresh load.
			if (savedInstanceState != null) {
				mTermsList = (ArrayList<TermsVo>) savedInstanceState.getSerializable(SAVE_INSTANCE_KEY_TERMS_INFO_LIST);
			}

			// step 2:
			if (mTermsList.size() != 0) {
				pageLoadProgress.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				setContent();

				// Agree stays disabled, as initLayout left it, unless every restored term has
				// isChecked set; one unchecked term disables it.
				boolean isAllChecked = true;
				for (TermsVo vo : mTermsList) {
					if (vo.isChecked == false) {
						isAllChecked = false;
						break;
					}
				}

				setEnabledAgreeButton(isAllChecked);

			} else {
				// step 1:
				loadingTermsTask = new LoadingTermsTask();
				loadingTermsTask.execute();
			}

		} catch (RejectedExecutionException e) {
			// executor rejected the task, log it
			Log.w(TAG, "onCreate()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			if (btnAgree != null) {
				// Drops any pressed highlight left on Agree before the new configuration is
				// applied.
				btnAgree.setPressed(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);
	}

	private void initLayout() {
		setContentView(R.layout.terms_condition);
		mListView = (ListView) findViewById(R.id.termsList);
		mListView.setItemsCanFocus(true);
		mListView.setSelector(R.drawable.btn_normal);

		chkDontShow = (CheckBox) findViewById(R.id.chkDontShow);
		// Substitutes 90 into the format string of the checkbox label.
		chkDontShow.setText(String.format(getString(R.string.IDS_GRC_BODY_DO_NOT_SHOW_FOR_PD_DAYS), Integer.valueOf(90)));
		chkDontShow.setOnClickListener(this);

		btnAgree = (Button) findViewById(R.id.btnAgree);
		// Starts disabled; only onCreate's restore path or an outside call to
		// setEnabledAgreeButton turns it on.
		btnAgree.setEnabled(false);
		btnAgree.setOnClickListener(this);

		btnDisagree = (Button) findViewById(R.id.btnDisagree);
		btnDisagree.setOnClickListener(this);

		pageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Walks the child views currently attached to the list and hides a row's more
				// button when its terms text fits a line limit: 6 lines for a tablet in landscape,
				// 10 for a tablet otherwise and 5 for any other device. On a phone, a 4-line text
				// hides the button and a 7-line text leaves it as it was; this code never sets the
				// button back to VISIBLE.
				for (int i = 0; i < visibleItemCount; i++) {
					View v = view.getChildAt(i);

					if (v != null) {
						TextView tv = (TextView) v.findViewById(R.id.txtTerms);

						if (tv != null) {
							int lineCount = tv.getLineCount();
							ImageButton btnMore = (ImageButton) v.findViewById(R.id.btnMore);

							if (DeviceInfo.isTablet()) {

								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

									if (lineCount <= 6) {
										btnMore.setVisibility(View.GONE);
									}

								} else {

									if (lineCount <= 10) {
										btnMore.setVisibility(View.GONE);
									}
								}
							} else { // mobile phone or etc

								if (lineCount <= 5) {
									btnMore.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * @param enable whether the agree button is enabled
	 */
	public void setEnabledAgreeButton(boolean enable) {
		this.btnAgree.setEnabled(enable);
	}

	private void setContent() {

		// Rebuilt with mTermsList each time; it is called only after the list has been restored or
		// loaded.
		mAdapter = new TermsListAdapter(TermsConditions.this, 0, mTermsList);
		mListView.setAdapter(mAdapter);
		mListView.setItemsCanFocus(true);
	}

	/**
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Saving the list lets onCreate show it again after recreation without another
			// request.
			outState.putSerializable(SAVE_INSTANCE_KEY_TERMS_INFO_LIST, mTermsList);

		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (loadingTermsTask != null && loadingTermsTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) keeps onPostExecute from running against a destroyed activity; a
			// FINISHED task needs no action.
			loadingTermsTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * onClick
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnAgree: {
			// Stores the agreement and the current time in milliseconds. show_agree is the inverse
			// of the checkbox, so a checked box stores false. commit writes synchronously before
			// finish.
			edit.putBoolean("agree", true);
			edit.putLong("agree_date", System.currentTimeMillis());
			if (chkDontShow.isChecked()) {
				edit.putBoolean("show_agree", false);
			} else {
				edit.putBoolean("show_agree", true);
			}
			edit.commit();

			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		}

		case R.id.btnDisagree: {
			// Uses the intent captured in onCreate and adds an empty disAgree extra to it.
			setResult(RESULT_CANCELED, intent);
			intent.putExtra("disAgree", "");
			finish();
			break;
		}
		}
	}

	/**
	 * Loads the terms list from the server.
	 */
	private class LoadingTermsTask extends NetBaseAsyncTask {

		/**
		 * Set by doInBackground on each failure path and shown by onPostExecute in a toast.
		 */
		private String eMsg = "";

		/**
		 * onPreExecute
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work and swaps the content for the
			// progress layout.
			pageLoadProgress.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			super.onPreExecute();
		}

		/**
		 * doInBackground
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// Returns false, with eMsg set, for a null or empty response or any thrown exception;
			// it returns true only after the body parses. A missing response object uses the
			// generic connection error string. A non-zero error number is appended in parentheses,
			// so error number 7 gives the message text followed by "(7)".
			try {
				TermsSAXHandler xmlHandler = new TermsSAXHandler("normal");

				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeNewTermsUrl();

				NetReturn data = getHTTPGETData(url, 20000, 20000, 3, TAG);

				if ((data == null) || (data.mReturnStr == null) || "".equals(data.mReturnStr)) {

					int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();

					if (data != null && data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if (data != null && data.mException != null) {
						data.mException.printStackTrace();
					}
					return false;

				} else {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// If the parser does not support these features, parsing goes on with its
					// default settings.
					try {
						// do not resolve external entities from the server response
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignore) {
						// parser does not support these features
					}
					xr.setContentHandler(xmlHandler);

					xr.parse(new InputSource(new StringReader(data.mReturnStr)));

					// Replaces mTermsList from the worker thread; setContent reads it later in
					// onPostExecute on the UI thread.
					mTermsList = xmlHandler.getParsedList();

				}

			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
			return true;
		}

		/**
		 * onPostExecute
		 * 
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			// On success the content is shown and bound; on failure the error is shown and the
			// activity closes with RESULT_CANCELED.
			if (result) {
				pageLoadProgress.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				setContent();

			} else {

				Toast.makeText(TermsConditions.this, eMsg, Toast.LENGTH_SHORT).show();
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
	}

}
