/*
 * Shows the SNS terms list, records acceptance under SNS-specific keys in the "settings"
 * preferences and logs out through SnsManager when the user agrees. onCreate restores mTermsList
 * from saved state and enables Agree if every term is checked; otherwise it starts
 * LoadingTermsTask. The task fetches and SAX-parses the terms with an "sns" handler on a worker
 * thread, then binds them through setContent, or shows a toast and finishes. All results are sent
 * with a new empty Intent, not the launching one. The layout, restore logic and scroll handling
 * match the general terms screen; the preference keys, the adapter's second argument and the
 * logout step differ.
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
import com.valvivia.android.radar.manager.SnsManager;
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

public class TermsConditionsForSNS extends Activity implements View.OnClickListener {

	static final String TAG = TermsConditionsForSNS.class.getName();
	/**
	 * Bundle key for saving and restoring mTermsList across recreation.
	 */
	static final String SAVE_INSTANCE_KEY_TERMS_INFO_LIST = "termInfo";

	private SharedPreferences pref = null;
	/**
	 * Created once in onCreate and reused by onClick when the user agrees.
	 */
	private SharedPreferences.Editor edit = null;

	private Button btnAgree;
	private Button btnDisagree;
	private CheckBox chkDontShow;
	private ArrayList<TermsVo> mTermsList = new ArrayList<TermsVo>();
	private ListView mListView;
	private TermsListAdapter mAdapter;

	private LinearLayout pageLoadProgress;
	private LinearLayout contentLayout;

	/**
	 * Kept for onDestroy to cancel; it stays null when the list came from saved state.
	 */
	private LoadingTermsTask loadingTermsTask = null;
	
	/**
	 * Fetched in onCreate and used only when the user agrees.
	 */
	private SnsManager snsManager = null;

	/**
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Cancels with a new empty Intent instead of returning the launching one.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Lets onCreate rebuild the screen after recreation without a new request.
			outState.putSerializable(SAVE_INSTANCE_KEY_TERMS_INFO_LIST, mTermsList);

		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		super.onSaveInstanceState(outState);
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
		
		snsManager = SnsManager.getInstance();

		initLayout();

		try {

			// A restored list with entries skips loading; an empty restored list triggers a new
			// load.
			if (savedInstanceState != null) {
				mTermsList = (ArrayList<TermsVo>) savedInstanceState.getSerializable(SAVE_INSTANCE_KEY_TERMS_INFO_LIST);
			}

			// step 2:
			if (mTermsList.size() != 0) {
				pageLoadProgress.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				setContent();

				// Agree is enabled only if every restored term has isChecked; one unchecked term
				// keeps it disabled.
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
				// Removes any pressed highlight left on Agree before the new configuration is
				// applied.
				btnAgree.setPressed(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @param enable whether the agree button is enabled
	 */
	public void setEnabledAgreeButton(boolean enable) {
		this.btnAgree.setEnabled(enable);
	}

	/*
	 * set layout
	 */
	private void initLayout() {
		setContentView(R.layout.terms_condition);

		mListView = (ListView) findViewById(R.id.termsList);
		mListView.setItemsCanFocus(true);
		mListView.setSelector(R.drawable.btn_normal);

		chkDontShow = (CheckBox) findViewById(R.id.chkDontShow);
		// The label is built by formatting 90 into the string resource.
		chkDontShow.setText(String.format(getString(R.string.IDS_GRC_BODY_DO_NOT_SHOW_FOR_PD_DAYS), Integer.valueOf(90)));
		chkDontShow.setOnClickListener(this);

		btnAgree = (Button) findViewById(R.id.btnAgree);
		// Disabled until the restore path in onCreate or a caller of setEnabledAgreeButton turns
		// it on.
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

				// Checks each attached row and hides its more button when the terms text fits: at
				// most 6 lines for a tablet in landscape, 10 for a tablet in other orientations,
				// and 5 elsewhere. A 10-line text on a portrait tablet hides it; an 11-line text
				// leaves it unchanged. This code never sets the button back to VISIBLE.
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

	private void setContent() {
		// With a null or empty list no adapter is set, so the list stays blank after a load that
		// parsed no terms.
		if ((mTermsList != null) && (mTermsList.size() > 0)) {
			mAdapter = new TermsListAdapter(TermsConditionsForSNS.this, 1, mTermsList);
			mListView.setAdapter(mAdapter);
			mListView.setItemsCanFocus(true);
		}
	}

	/**
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (loadingTermsTask != null && loadingTermsTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) keeps onPostExecute from touching the activity after it is destroyed.
			loadingTermsTask.cancel(true);
		}

		System.gc();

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
			// sns_agree and sns_agree_date keep this consent apart from the general terms keys.
			// show_sns_agree stores the inverse of the checkbox, and commit writes synchronously.
			edit.putBoolean("sns_agree", true);
			edit.putLong("sns_agree_date", System.currentTimeMillis());
			if (chkDontShow.isChecked()) {
				edit.putBoolean("show_sns_agree", false);
			} else {
				edit.putBoolean("show_sns_agree", true);
			}
			edit.commit();
			
			// Runs after the preferences are committed and before the result is set.
			snsManager.logout("TermsConditionsForSNS::onClick()");

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		}

		case R.id.btnDisagree: {
			// Cancels with a new empty Intent and no extras.
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		}
		}
	}

	/**
	 * Loads the SNS terms list from the server.
	 */
	private class LoadingTermsTask extends NetBaseAsyncTask {

		/**
		 * Holds the toast text that onPostExecute shows after a failed load.
		 */
		private String eMsg = "";

		/**
		 * onPreExecute
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Shows the progress layout on the UI thread while the request runs.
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
			try {
				TermsSAXHandler xmlHandler = new TermsSAXHandler("sns");

				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeNewTermsUrl();

				// The handler is built with "sns", and the request is the same terms address the
				// general screen uses.
				NetReturn data = getHTTPGETData(url, 20000, 20000, 3, TAG);

				if ((data == null) || (data.mReturnStr == null) || "".equals(data.mReturnStr)) {

					// The server's error string and error number come from data; a non-zero number
					// is appended in parentheses, so error number 3 gives the message followed by
					// "(3)".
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

				} else {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Parsing continues with default settings if the parser rejects these
					// features.
					try {
						// do not resolve external entities from the server response
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignore) {
						// parser does not support these features
					}
					xr.setContentHandler(xmlHandler);

					xr.parse(new InputSource(new StringReader(data.mReturnStr)));

					// Written on the worker thread and read back on the UI thread by setContent in
					// onPostExecute.
					mTermsList = xmlHandler.getParsedList();

				}

			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
			}
			// Any exception above returns false with the generic connection error as eMsg.
			return true;
		}

		/**
		 * onPostExecute
		 * 
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				pageLoadProgress.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				setContent();

			} else {
				// On failure this finishes without calling setResult, so the caller receives the
				// platform default RESULT_CANCELED.
				Toast.makeText(TermsConditionsForSNS.this, eMsg, Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

}
