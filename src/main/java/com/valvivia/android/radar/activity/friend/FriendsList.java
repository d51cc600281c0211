/*
 * Shows a friends screen that switches between a login prompt and a paged list of friends fetched
 * over HTTP as XML. Lifecycle callbacks, SNS login messages arriving on mHandler, and a refresh
 * broadcast all pass through updateDataAndView, DisplayLoginScreen or DisplayFriendList to pick
 * one of the two screens. The list path runs AsyncTaskGetFriendsFromGalaxy, which fetches and
 * parses one page per run and appends it to mFriendList, the list the adapter shows. The fields
 * inLoading, mCurrentPage and mTotalCount are shared between that task and the scroll listener,
 * which asks for the next page when the list stops at its end. A footer view marks a page being
 * loaded or more pages to come, and a MyInfo header shows the friend count and guide messages.
 */
package com.valvivia.android.radar.activity.friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.FriendAppListAdapter;
import com.valvivia.android.radar.customview.VerticalListView;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.FriendAppVo;
import com.valvivia.android.radar.xml.FriendAppListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FriendsList extends Activity {
	private static final String TAG = FriendsList.class.getSimpleName();

	private LinearLayout mLoginLayout;
	private VerticalListView mFriendListView;
	private FriendsRefreshReceiver mReceiver = null;
	private LinearLayout mMoreLayout;

	private SnsManager snsManager = SnsManager.getInstance();
	private Button mBtnConnect;
	private LinearLayout mPageProgress;
	private SharedPreferences mPref = null;

	private MyInfo mMyInfo = null;

	/**
	 * True from the task's onPreExecute until the end of its onPostExecute. While it is set,
	 * safeLoadFriendListTask and the scroll listener start nothing, so a request made during a
	 * load is dropped, not queued.
	 */
	private boolean inLoading = false;
	/**
	 * One-based page number sent to the server. It is reset to 1 by the login screen and by a full
	 * reload, and advanced only in onPostExecute.
	 */
	private int mCurrentPage = 1;
	/**
	 * Total number of friends as reported by the server. It is read from the first item of each
	 * parsed page and compared with mFriendList.size() to decide whether more pages remain.
	 */
	private int mTotalCount = 0;
	/**
	 * True while the login layout is showing. updateDataAndView uses it to reload the list after
	 * the screen leaves the login state.
	 */
	private boolean isLoginScreen = true;
	private boolean mAlreadyLoaded = false;

	private ArrayList<FriendAppVo> mFriendList = new ArrayList<FriendAppVo>();
	private FriendAppListAdapter mAdapter = null;
	private AsyncTaskGetFriendsFromGalaxy loadFriendListTask = null;

	/**
	 * Set when a Facebook auth result arrives. The next cached updateDataAndView then shows the
	 * list in waiting mode and clears the flag.
	 */
	private boolean mKatanaLogin = false;

	/**
	 * Receives messages from SnsManager, which gets this handler through setActivity, and the
	 * delayed scroll message posted by onPostExecute. A friend success or a friend error both
	 * start a full reload. A login success only shows the list in waiting mode and starts no load
	 * itself.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ConstantManager.SNS_FRIEND_PROC_SUCCESS:
				SSLog.i(TAG, "SNS_FRIEND_PROC_SUCCESS");
				safeLoadFriendListTask(true);
				break;
			case ConstantManager.SNS_LOGIN_SUCCESS:
				SSLog.i(TAG, "SNS_LOGIN_SUCCESS");

				// Both are released and set to null, so the next first-page result creates a new
				// MyInfo and a new adapter.
				if (mMyInfo != null) {
					mMyInfo.recycle();
					mMyInfo = null;
				}
				if (mAdapter != null) {
					mAdapter.recycle();
					mAdapter = null;
				}

				Toast.makeText(FriendsList.this, getString(R.string.IDS_GRC_POP_LOGGED_IN), Toast.LENGTH_SHORT).show();
				DisplayFriendList(true);
				break;
			case ConstantManager.SNS_FRIEND_PROC_ERROR:
				SSLog.i(TAG, "SNS_FRIEND_PROC_ERROR");
				Toast.makeText(FriendsList.this, getString(R.string.IDS_GRC_POP_FAILED_TO_LOG_IN), Toast.LENGTH_SHORT).show();
				safeLoadFriendListTask(true);
				break;
			case ConstantManager.SNS_FRIEND_LIST_SCROLL_TO_TOP:
				mFriendListView.setSelection(0);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SSLog.e(TAG, "onCreate()");
		FingraphAgent.onPageView(this);

		mReceiver = new FriendsRefreshReceiver();

		// The receiver is registered here and unregistered in onDestroy. It drives refreshes for
		// as long as the activity exists.
		IntentFilter filter = new IntentFilter(ConstantManager.FRIENDSLIST_REFRESH);
		registerReceiver(mReceiver, filter);

		mPref = getSharedPreferences("settings", Activity.MODE_PRIVATE);

		// The tablet and phone layouts must both contain every view id looked up in this class.
		setContentView(getLayoutResourceId());
		mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);

		super.onCreate(savedInstanceState);
	}
	
	private int getLayoutResourceId() {
		return DeviceInfo.isTablet()	? R.layout.tab_friend_list : R.layout.friend_list;
	}

	@Override
	protected void onResume() {
		// Outside the China MCC, an SNS session with no Facebook login is ended before the screen
		// is chosen. The handler is rebound on every resume, so SNS messages reach the visible
		// instance.
		if(!(DeviceInfo.isMccChina()) && !Utils.isLoggedInFacebook(getApplicationContext()) && snsManager.isLogin()){
			snsManager.logout("FriendList::onResume()");
		}
		snsManager.setActivity(this, mHandler);
		updateDataAndView(true);
		super.onResume();
	}

	/**
	 * With no login, the login screen is shown. Without the cache, a full reload always runs. With
	 * the cache, a pending Facebook result gives the waiting list; otherwise a reload runs only if
	 * nothing was loaded yet or the login screen is up. For example, returning to the tab after a
	 * successful load with the list visible does nothing.
	 */
	public void updateDataAndView(boolean _useCache) {
		if (snsManager.isLogin() == false) {
			DisplayLoginScreen();
		} else if (_useCache) {
			if (mKatanaLogin) {
				DisplayFriendList(true);
				mKatanaLogin = false;
			} else if (mAlreadyLoaded == false) {
				DisplayFriendList(false);
			} else if (isLoginScreen) {
				DisplayFriendList(false);
			}
		} else {
			DisplayFriendList(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE:
			// Once the terms are accepted, the login connection starts. An existing session is
			// logged out first, so the connection always begins fresh.
			if (resultCode == Activity.RESULT_OK) {
				if (snsManager.isLogin() == false) {
					snsManager.loginConnect(true);
				} else {
					snsManager.logout("FriendList::onActivityResult");
					snsManager.loginConnect(true);
				}
				break;
			}
			// a declined terms screen is handed on like a Facebook login result
		case ConstantManager.FACEBOOK_AUTH_CODE:
			// The flag is set before the result is handed to SnsManager. The onResume that follows
			// this callback then shows the list waiting for the login message instead of starting
			// its own load.
			mKatanaLogin = true;
			snsManager.connectSucess(requestCode, resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change redraws only the login screen. A list that is showing is left as
		// it is.
		if(snsManager.isLogin() == false){
			DisplayLoginScreen();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Releases the adapter and the header (the header only when the list view exists), stretches
	 * the login layout to fill the screen, resets paging to page 1 and wires the connect button.
	 */
	public void DisplayLoginScreen() {

		mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);
		if (mAdapter != null) {
			mAdapter.recycle();
			mAdapter = null;
		}

		if (mMyInfo != null) {
			if (mFriendListView != null) {
				mFriendListView.removeHeaderView(mMyInfo);
				mMyInfo.recycle();
				mMyInfo = null;
			}
		}

		isLoginScreen = true;

		// The login layout is switched between FILL_PARENT here and zero height in
		// initFriendListView. This height change is how the two screens replace each other in the
		// same layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLoginLayout.getLayoutParams();
		params.height = LinearLayout.LayoutParams.FILL_PARENT;
		mLoginLayout.setLayoutParams(params);
		mCurrentPage = 1;
		if(DeviceInfo.isMccChina()){
			ImageView loginIcon = (ImageView) findViewById(R.id.facebook_icon);
			loginIcon.setImageResource(R.drawable.log_in_social_network_icon_china);
		}
		// mBtnConnect is assigned before the margin helpers run, because both helpers resize it.
		mBtnConnect = (Button) findViewById(R.id.btnConnect);
		mBtnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSnsLoginConnect();
			}
		});
		Resources res = getResources();
		if(DeviceInfo.isTablet()){
			setTabMargin(res);
		}else{
			setMargin(res);
		}
		
	}
	
	/**
	 * Applies the phone margins from dimension resources. Any exception, such as a view that is
	 * absent from the layout, is swallowed and leaves the margins as the layout defines them.
	 */
	private void setMargin(Resources res){
		try{
			TextView txtLog = (TextView) findViewById(R.id.txtLog);
			ImageView imgDiv = (ImageView) findViewById(R.id.login_icon);
			TextView txtLogDetail = (TextView) findViewById(R.id.txtLogDetail);
			LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)txtLog.getLayoutParams();
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.friend_title_top_margin);
			txtLog.setLayoutParams(layoutParams);
			layoutParams = (LinearLayout.LayoutParams)imgDiv.getLayoutParams();
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.friend_line_top_margin);
			imgDiv.setLayoutParams(layoutParams);
			layoutParams = (LinearLayout.LayoutParams)txtLogDetail.getLayoutParams();
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.friend_explain_top_margin);
			txtLogDetail.setLayoutParams(layoutParams);
			layoutParams = (LinearLayout.LayoutParams) mBtnConnect.getLayoutParams();
			layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.friend_title_top_margin);
			mBtnConnect.setLayoutParams(layoutParams);
		}catch (Exception e) {
		}
	}
	
	/**
	 * The tablet variant also sets widths and the button height. Any failure is swallowed in the
	 * same way as in setMargin.
	 */
	private void setTabMargin(Resources res){
		try{
			TextView txtLog = (TextView) findViewById(R.id.txtLog);
			ImageView imgDiv = (ImageView) findViewById(R.id.login_icon);
			TextView txtLogDetail = (TextView) findViewById(R.id.txtLogDetail);
			ImageView imgIcon = (ImageView) findViewById(R.id.facebook_icon);
			LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)txtLog.getLayoutParams();
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.connect_title_layout_marginTop);
			txtLog.setLayoutParams(layoutParams);
			
			layoutParams = (LinearLayout.LayoutParams)imgDiv.getLayoutParams();
			layoutParams.width = res.getDimensionPixelSize(R.dimen.connect_line_width);
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.connect_line_margin_top);
			layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.connect_line_margin_bottom);
			imgDiv.setLayoutParams(layoutParams);
			
			layoutParams = (LinearLayout.LayoutParams)txtLogDetail.getLayoutParams();
			layoutParams.width = res.getDimensionPixelSize(R.dimen.connect_description_width);
			txtLogDetail.setLayoutParams(layoutParams);
			
			layoutParams = (LinearLayout.LayoutParams)imgIcon.getLayoutParams();
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.connect_image_margin_top);
			imgIcon.setLayoutParams(layoutParams);
			
			
			layoutParams = (LinearLayout.LayoutParams)mBtnConnect.getLayoutParams();
			layoutParams.width = res.getDimensionPixelSize(R.dimen.btn_connect_width);
			layoutParams.height = res.getDimensionPixelSize(R.dimen.btn_connect_height);
			layoutParams.topMargin = res.getDimensionPixelSize(R.dimen.connect_image_margin_top);
			layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.connect_title_layout_marginTop);
			mBtnConnect.setLayoutParams(layoutParams);
		}catch (Exception e) {
		}
	}
	
	

	/**
	 * A carrier that Utils.isSupportSNS rejects gets a dialog. Otherwise SnsManager is rebound to
	 * this activity and its handler before the login starts, so the result messages arrive here.
	 */
	public void showSnsLoginConnect() {
		if (Utils.isSupportSNS(DeviceInfo.sMccMnc) == false) {
			Utils.AlertDialogNotSupportFunction(this);
		} else {
			snsManager = SnsManager.getInstance();
			snsManager.setActivity(this, mHandler);
			snsManager.loginConnect();
		}
	}

	/**
	 * When isLoadingData is true, only the progress is shown and no task starts; the load is
	 * expected to follow from a handler message. When it is false, a full reload starts at once.
	 */
	public void DisplayFriendList(boolean isLoadingData) {
		
		isLoginScreen = false;

		initFriendListView();
		if (isLoadingData == true) {
			mPageProgress.setVisibility(View.VISIBLE);
			snsManager.setActivity(this, mHandler);
		} else {
			safeLoadFriendListTask(true);
		}
	}

	/**
	 * A true argument means a full reload from page 1 with the centre progress, and false means
	 * the next page with the footer. Any unfinished earlier task is cancelled, and a new task is
	 * always built because an AsyncTask runs only once.
	 */
	private void safeLoadFriendListTask(boolean isLoadingData) {
		if (inLoading == false) {
			if ((loadFriendListTask != null) && (loadFriendListTask.getStatus() != AsyncTask.Status.FINISHED)) {
				loadFriendListTask.cancel(true);
			}
			try {
				loadFriendListTask = new AsyncTaskGetFriendsFromGalaxy(isLoadingData);
				loadFriendListTask.execute();
			} catch (RejectedExecutionException e) {
				SSLog.w(TAG, "safeLoadFriendListTask()\n" + e.toString());
			} catch (IllegalStateException e) {
				SSLog.w(TAG, "safeLoadFriendListTask()\n" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on every list display. It collapses the login layout, shows the progress and replaces
	 * the scroll listener.
	 */
	private void initFriendListView() {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLoginLayout.getLayoutParams();
		params.height = 0;
		mLoginLayout.setLayoutParams(params);

		mPageProgress = (LinearLayout) findViewById(R.id.ProgressLayout);
		mPageProgress.setVisibility(View.VISIBLE);
		
		mFriendListView = (VerticalListView) findViewById(R.id.friend_list);
		mFriendListView.setItemsCanFocus(true);
		mFriendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The next page is requested only when the list is idle, the first page has
					// already advanced the counter, more friends remain and no load is running.
					// Header rows count in the positions, so with 20 friends and a header,
					// reaching position 19 (the next-to-last friend) triggers page 2 of 45.
					if ((mCurrentPage > 1) && (mFriendList != null) && (mTotalCount > mFriendList.size()) && (inLoading == false)) {
						if (view.getLastVisiblePosition() >= (mFriendList.size() - 1)) {
							safeLoadFriendListTask(false);
						}
					}
					break;
				}
			}
		});

		// The footer is inflated once, without a parent, and attached only while a page is loading
		// or more pages remain. A list shown again keeps it, so an attached footer can be removed.
		if (mMoreLayout == null)
			mMoreLayout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_layout, null);
		mMoreLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Called before the footer is added, so the footer is never attached twice.
	 */
	public void removeAllFooterView() {

		if (mFriendListView != null) {
			while (mFriendListView.getFooterViewsCount() > 0) {
				mFriendListView.removeFooterView(mMoreLayout);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the hosting parent activity, so this activity must run inside one.
		getParent().onBackPressed();
	}

	public boolean ismAlreadyLoaded() {
		return mAlreadyLoaded;
	}

	public void setmAlreadyLoaded(boolean mAlreadyLoaded) {
		this.mAlreadyLoaded = mAlreadyLoaded;
	}

	@Override
	protected void onDestroy() {
		// Only a RUNNING task is cancelled here. After that the adapter and the header are
		// released and the receiver registered in onCreate is removed.
		if ((loadFriendListTask != null) && (loadFriendListTask.getStatus() == AsyncTask.Status.RUNNING)) {
			loadFriendListTask.cancel(true);
			SSLog.i(TAG, "loadFriendListTask is cancelled !!!");
		}

		if (mAdapter != null) {
			mAdapter.recycle();
			mAdapter = null;
		}
		if (mMyInfo != null) {
			mMyInfo.recycle();
			mMyInfo = null;
		}
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Each run fetches one page and merges it on the UI thread. showProgress selects a full reload
	 * or next-page mode for both the pre- and post-execute steps.
	 */
	private class AsyncTaskGetFriendsFromGalaxy extends NetBaseAsyncTask {
		private boolean showProgress = false;
		private ArrayList<FriendAppVo> morelist = null;

		public AsyncTaskGetFriendsFromGalaxy(boolean isLoadingData) {
			showProgress = isLoadingData;
		}

		@Override
		protected void onPreExecute() {
			// inLoading is set on the UI thread before any background work begins. onPostExecute
			// clears it on both success and failure.
			inLoading = true;
			morelist = new ArrayList<FriendAppVo>();
			if (showProgress) {
				mPageProgress.setVisibility(View.VISIBLE);
				// A full reload resets the count, the list and the page. The adapter is recycled
				// and told of the emptied list, but its reference is kept, so onPostExecute takes
				// the notifyDataSetChanged branch rather than building a new adapter.
				mTotalCount = 0;
				mFriendList.clear();
				mCurrentPage = 1;
				if(mAdapter != null){
					mAdapter.recycle();
					mAdapter.notifyDataSetChanged();
				}	
			} else {
				// The footer is re-attached at the list end to mark the page being fetched.
				removeAllFooterView();
				mFriendListView.addFooterView(mMoreLayout);
			}

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// When the checkOpenApps preference is off, no request is made and true is
				// returned with an empty page. The header then shows the open-apps guide.
				boolean openApps = mPref.getBoolean("checkOpenApps", false);
				if (openApps == true) {
					// The stored SNS code and id fall back to "1" when they are absent.
					String mySnsCode = mPref.getString("snscode", "1");
					String myId = mPref.getString("snsid", "1");
					OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
					String url = openApiHelper.getGetTypeFriendListUrl(null, mCurrentPage + "", mySnsCode, myId);
					NetBaseAsyncTask.NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);

					// A null or empty response returns false, which leads to the failure toast.
					// Any parse or network exception is caught below with the same result.
					if ((data != null) && (data.mReturnStr != null) && (!"".equals(data.mReturnStr))) {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// do not resolve external entities in the server response
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception e) {
						}
						FriendAppListSAXHandler xmlHandler = new FriendAppListSAXHandler();
						xr.setContentHandler(xmlHandler);
						xr.parse(new InputSource(new StringReader(data.mReturnStr)));
						morelist = xmlHandler.getParsedList();
						if ((morelist != null) && (morelist.size() > 0)) {
							// The total is taken from the first parsed item. An empty page leaves
							// the previous total unchanged.
							mTotalCount = morelist.get(0).getTotalCount();
							for (int i = 0; i < morelist.size(); i++) {
								try {
									String anonymousChk = morelist.get(i).getAnonymous();
									// Any anonymous value other than "0" replaces the name with
									// the anonymous label. A null value keeps the name, and a read
									// that throws also falls back to the anonymous label.
									if ((anonymousChk != null) && (anonymousChk.equals("0") == false)) {
										morelist.get(i).setName(getString(R.string.IDS_GRC_BODY_ANONYMOUS));
									}
								} catch (Exception e) {
									e.printStackTrace();
									morelist.get(i).setName(getString(R.string.IDS_GRC_BODY_ANONYMOUS));
								}
							}
						}
						// Set after any non-empty response has been parsed, even when it holds no
						// friends.
						mAlreadyLoaded = true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (showProgress) {
				mPageProgress.setVisibility(View.GONE);
			} else {
				mFriendListView.removeFooterView(mMoreLayout);
			}

			if (result == false) {
				Toast.makeText(FriendsList.this, R.string.IDS_GRC_POP_FAILED_TO_LOAD_FRIENDS_LIST_TRY_LATER, Toast.LENGTH_SHORT).show();
			} else {
				// A footer that is still attached is removed before deciding whether to show it
				// again.
				if (mFriendListView.getFooterViewsCount() > 0) {
					mFriendListView.removeFooterView(mMoreLayout);
				}
				if (morelist.size() > 0) {
					for(FriendAppVo vo : morelist){
						for(Iterator<AppVo> it = vo.getApp_list().iterator(); it.hasNext();){
							AppVo avo = it.next();
							// Apps whose index is "0" or empty are stripped from each friend
							// before the page is merged.
							if(avo.getIdx().equals("0") || avo.getIdx().equals("")){
								it.remove();
							}
						}
					}
					mFriendList.addAll(morelist);
					morelist.clear();
					morelist = null;

					// The footer stays as a "more" marker while fewer friends are loaded than the
					// total.
					if (mFriendList.size() < mTotalCount) {
						mFriendListView.addFooterView(mMoreLayout);
					}
				}
			}

			if (mFriendListView != null) {
				// The header is added only on page 1 and only when the list has none. An existing
				// MyInfo is reused unless it was released.
				if ((mCurrentPage == 1) && (mFriendListView.getHeaderViewsCount() == 0)) {
					if(mMyInfo == null){
						mMyInfo = new MyInfo(FriendsList.this);
					}
					mFriendListView.addHeaderView(mMyInfo);
				}
			}

			// With friends present, both guides are hidden and the count shows the total when open
			// apps is on, otherwise zero. With no friends, the count is zero and the no-friend
			// guide or the open-apps guide is shown, depending on that same preference.
			if (mFriendList.size() > 0) {
				if (mMyInfo != null) {
					mMyInfo.setOpenAppsGuideVisible(false);
					mMyInfo.setNoFriendGuideVisible(false);
					boolean openApps = mPref.getBoolean("checkOpenApps", false);
					if (openApps == true) {
						mMyInfo.setFriendCount(mTotalCount);
					} else {
						mMyInfo.setFriendCount(0);
					}
				}
			} else {
				if (mMyInfo != null) {
					mMyInfo.setFriendCount(0);
					boolean openApps = mPref.getBoolean("checkOpenApps", false);
					if (openApps == true) {
						mMyInfo.setNoFriendGuideVisible(true);
						mMyInfo.setOpenAppsGuideVisible(false);
					} else {
						mMyInfo.setNoFriendGuideVisible(false);
						mMyInfo.setOpenAppsGuideVisible(true);
						mMyInfo.setFriendCount(0);
					}
				}
			}

			// On a reload where the adapter already exists, the list is notified and scrolled to
			// the top. The scroll-to-top message repeats the scroll after 50 ms.
			if (mCurrentPage == 1) {
				// The first adapter is built around mFriendList, with the item layout matching the
				// device. Later pages reach the screen through notifyDataSetChanged.
				if (mAdapter == null) {
					if(DeviceInfo.isTablet()){
						mAdapter = new FriendAppListAdapter(FriendsList.this, R.layout.tab_friend_list_item, mFriendList);
					}else{
						mAdapter = new FriendAppListAdapter(FriendsList.this, R.layout.friend_list_item, mFriendList);
					}
					mFriendListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
					mFriendListView.setSelectionAfterHeaderView();
					
		        	Message msg = mHandler.obtainMessage(ConstantManager.SNS_FRIEND_LIST_SCROLL_TO_TOP);
		        	mHandler.sendMessageDelayed(msg, 50);
				}
			} else {
				// Later pages only notify the adapter; the scroll position is kept.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

			// The page number only advances after a loaded page while more friends remain. For
			// example, if the first page brings 20 of 45, the next request asks for page 2. Once
			// all 45 are in, mCurrentPage stays put, so a later scroll cannot request past the end;
			// a failed page is asked for again.
			if (result && mFriendList.size() < mTotalCount) {
				mCurrentPage++;
			}
			// Cleared last, after the page counter has been updated, so the scroll listener can
			// request the next page.
			inLoading = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * A FRIENDSLIST_REFRESH broadcast bypasses the cache. It forces a full reload, or the login
	 * screen when there is no login.
	 */
	public class FriendsRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConstantManager.FRIENDSLIST_REFRESH)) {
				updateDataAndView(false);
			}
		}
	}
}
