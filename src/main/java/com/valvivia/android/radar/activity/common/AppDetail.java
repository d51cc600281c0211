/*
 * Shows one app's details fetched from the server by index. From this screen the user can like the
 * app, share it, open it through a market URL, and write, edit or delete comments; a row of
 * social-network friends is also shown. onCreate reads the launch extras and starts
 * AsyncTaskLoadAppDetail, whose onPostExecute calls drawAppDetailContent to redraw everything,
 * only comments, or only friends, according to the range string given to the task. The write and
 * delete tasks call the server in the background, and on success start a comment-range reload
 * whose completion also closes the shared mWriteProgressDlg. Images go through CacheManager: a
 * bitmap not yet cached is parked in mImageViewsToLoad under a fresh id and set by a listener once
 * loaded. SnsManager's login state decides which comment controls and friend views appear.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager.BadTokenException;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.sec.ssuggest.upgrade.SelfUpgrade;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.ScreenThumbnailAdapter;
import com.valvivia.android.radar.customview.CustomTextView;
import com.valvivia.android.radar.customview.HorizontalAdapterView;
import com.valvivia.android.radar.customview.HorizontalGridView;
import com.valvivia.android.radar.customview.OpenAlertDialog;
import com.valvivia.android.radar.customview.SNSImageView;
import com.valvivia.android.radar.db.DBHelper;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.ProtocolCachingManager;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.CacheManager.OnLoadedListener;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppDetailVo;
import com.valvivia.android.radar.vo.CommentVo;
import com.valvivia.android.radar.vo.FriendVo;
import com.valvivia.android.radar.xml.AppDetailSAXHandler;
import com.valvivia.android.radar.xml.ResultSAXHandler;
import com.weibo.net.Weibo;

import fingraph.android.FingraphAgent;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @brief 어플리케이션 상세정보를 보여주는 클래스
 */
public class AppDetail extends Activity implements OnClickListener, OnLongClickListener, OnLoadedListener {
	/** 로그 태그명 */
	private static final String TAG = AppDetail.class.getSimpleName();
	
	/**
	 * Line count shown while the description is folded. The size listener shows the more button
	 * only when the text has more lines than this, and folding the text sets its max lines back to
	 * this value.
	 */
	private static final int FOLDED_DESCRIPTION_MAX_LINES = 6;
	
	/** 댓글, 친구 업데이트 구분용 문자열 */
	private static final String UPDATE_RANGE_ALL = "all";
	/**
	 * UPDATE_RANGE_COMMENT redraws comments and, once drawn, clears the commentUpdate and
	 * commentLogin preference flags. UPDATE_RANGE_FRIEND redraws friends first and then comments;
	 * drawAppDetailContent compares these strings with equals.
	 */
	private static final String UPDATE_RANGE_COMMENT = "comment";
	private static final String UPDATE_RANGE_FRIEND = "friend";
	
	private Button mBtnCommentMore;
	private Button mBtnFriendMore;
	private Button mBtnWrite;
	private CustomTextView mCTvDescContent;
	private LinearLayout mFriendProgress;
	private ImageButton mImgBtnBack;
	private ImageButton mImgBtnDescMore;
	private ImageButton mImgBtnDownload;
	private ImageButton mImgBtnLike;
	private ImageButton mImgBtnShare;
	private ImageView mIvAppIcon;
	private RelativeLayout mMainInfo_layout;
	private ScrollView mMainScrollView;
	private LinearLayout mPageProgress;
	private HorizontalGridView mThumbnailListView;
	private TextView mTvAppDeveloper;
	private TextView mTvAppPrice;
	private TextView mTvAppTitle;
	private TextView mTvCommentCount;
	private TextView mTvDescTitle;
	private TextView mTvFriendCount;
	private TextView mTvLikeCount;
	private TextView mTvNoScreenShot;
	private TextView mTvPageTitle;
	private TextView mTvPriceAlert;
	/** 이미지 캐시 매니저 */
	private CacheManager mCache = null;
	/** 이미지뷰 맵  */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	/** 최신 댓글용 Layout */
	private LinearLayout[] mCommentLinearLayout = new LinearLayout[2];
	/** 댓글 작성용 EditText */
	private EditText mEtComment = null;
	/**
	 * Description block whose top edge becomes the scroll target when the description is folded
	 * again.
	 */
	private RelativeLayout mDescLayout = null;
	/** 스크린 스롯 섬네일 용 어댑터 */
	private ScreenThumbnailAdapter mThumbAdapter = null;
	/** 환경변수 SharedPreferences */
	private SharedPreferences mPref = null;
	/**
	 * Shared SNS state. isLogin decides whether comment edit buttons, friend views and the comment
	 * dialog are offered. Its activity and handler are bound in onCreate and bound again by the
	 * connect button and the login prompt.
	 */
	private SnsManager mSnsManager = SnsManager.getInstance();
	/**
	 * Used only from the background thread that posts a written comment to the wall when
	 * DeviceInfo.isMccChina() holds.
	 */
	private Weibo mWeibo = Weibo.getInstance();
	/**
	 * Facebook client built with the app id from ConstantManager; its access token is set from
	 * preferences just before each wall post.
	 */
	private Facebook mFacebook = new Facebook(ConstantManager.FACEBOOK_APP_ID);
	/**
	 * Route code from the launching intent, sent as a string with both the detail request and the
	 * download-count request; it stays 0 when the extra is 0 or missing.
	 */
	private int mRouteCode = 0;
	/** 상세정보 조회 요청용 사용자 선택 고유 번호 */
	private String mPickIdx = "0";
	/** 상세정보 조회 요청용 태그 고유 번호 */
	private String mTagIdx = "0";
	/** 상세정보 조회 요청용 어플리케이션 고유 번호 */
	private String mAppIdx = "";
	/** 어플리케이션 상세정보 */
	private AppDetailVo mAppDetail = null;
	/** 이벤트 처리 시점 계산용 변수 */
	private long mEntryTime = 0L;
	/** 쓰레드 취소 여부 */
	private boolean isCancelled = false;
	private String mUpdateRange = UPDATE_RANGE_ALL;
	/** 어플리케이션 상세정보 요청용 AsyncTask */
	private AsyncTaskLoadAppDetail mLoadAppDetailTask = new AsyncTaskLoadAppDetail(true);
	/** 댓글 삭제용 AsyncTask */
	private AsyncTaskDeleteComment mDeleteCommentTask = new AsyncTaskDeleteComment();
	/** like 등록용 AsyncTask */
	private AsyncTaskAddLike mAddLikeTask = new AsyncTaskAddLike();
	/** 댓글 작성용 AsyncTask */
	private AsyncTaskCommentWrite mWriteCommentTask = null;
	/**
	 * Download-count report task, replaced on each download click by safeLoadAppDownloadTask.
	 */
	private AsyncTaskAppDownload mAppDownloadSubmitTask = null;
	/**
	 * Comment dialog last built by writeComment, kept so that onResume can close it when a session
	 * is logged out and so that its own buttons can clear its stay-open flag.
	 */
	private OpenAlertDialog mAddCommentAlertDialog = null;
	
	/** 친구 리스트 처리용 핸들러 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Receives SnsManager results on the main thread. A login success shows the friend
			// spinner in place of the friend views until setFriendList hides it. A successful
			// friend processing starts a friend-range reload without the page spinner.
			switch (msg.what) {
			case ConstantManager.SNS_FRIEND_PROC_ERROR: // 로그인 실패
				Toast.makeText(AppDetail.this, getString(R.string.IDS_GRC_POP_FAILED_TO_LOG_IN), Toast.LENGTH_SHORT).show();
				break;
			case ConstantManager.SNS_LOGIN_SUCCESS: // 로그인 성공
				Toast.makeText(AppDetail.this, getString(R.string.IDS_GRC_POP_LOGGED_IN), Toast.LENGTH_SHORT).show();
				showFriendProgress();
				break;
			case ConstantManager.SNS_FRIEND_PROC_SUCCESS: // 친구 리스트 처리 성공
				SSLog.i(TAG, "processFriends is success!!!");
				try {
					new AsyncTaskLoadAppDetail(false).execute(UPDATE_RANGE_FRIEND);
				} catch (RejectedExecutionException e) {
					Log.w(TAG, "handleMessage\n" + e.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			default:
				break;
			}
		}
	};
	
	/** 아이콘 이미지 로딩 완료 리스너 */
	private OnLoadedListener mLoadedListener = new OnLoadedListener() {
		@Override
		public void onLoad(long _id, Uri _imgUri, Bitmap _bitmap) {
			// Called by CacheManager once an icon bitmap is ready. The bitmap is applied with a
			// fade from 0.1 to full alpha over 500 ms only when the view's tag still holds this
			// id. The map entry is removed in either case, so finished ids are not kept.
			ImageView iv = mImageViewsToLoad.get(_id);
			if (iv != null) {
				if ((Long) iv.getTag() == _id) {
					AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
					fadeIn.setDuration(500);
					iv.setAnimation(fadeIn);
					iv.setImageBitmap(_bitmap);
					iv.startAnimation(fadeIn);
				}
				mImageViewsToLoad.remove(_id);
			}
		}
	};
	
	/** SNS 프로필 이미지 로딩 완료 리스너 */
	private OnLoadedListener mSnsImgLoadedListener = new OnLoadedListener() {
		@Override
		public void onLoad(long aId, Uri aImageUri, Bitmap aBitmap) {
			// Same lookup as the icon listener, but for profile pictures, set as a background
			// bitmap. The cast holds because setCommentContent and setFriendItem, the only callers
			// that register views with this listener, both register SNSImageView instances.
			SNSImageView iv = (SNSImageView) mImageViewsToLoad.get(aId);
			if (iv != null) {
				if ((Long) iv.getTag() == aId) {
					iv.setBackgroundBitmap(aBitmap);
				}
				mImageViewsToLoad.remove(aId);
			}
		}
	};
	
	/** 댓글 작성/삭제용 ProgressDialog */
	private ProgressDialog mWriteProgressDlg = null;

	/**
	 * Puts the friend area into its loading state: the friend spinner is shown, and the friends
	 * row, the no-friends and no-login notes, the more button and the count are hidden.
	 * setFriendList undoes this by hiding the spinner. Exceptions are printed and swallowed.
	 */
	private void showFriendProgress() {
		try {	
		
			mFriendProgress.setVisibility(View.VISIBLE); // 친구 리스트 프로그레스 표시.
			findViewById(R.id.friends).setVisibility(View.GONE);
			findViewById(R.id.no_friends).setVisibility(View.GONE);
			findViewById(R.id.no_login).setVisibility(View.GONE);
			mBtnFriendMore.setVisibility(View.GONE);
			mTvFriendCount.setVisibility(View.GONE);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds SnsManager to this activity and handler, picks the tablet or phone layout, reads the
	 * launch extras and starts the first full load with the page spinner. initLayout must run
	 * before initListener, which sets listeners on the fields it fills, and before the task
	 * starts, because the task's onPreExecute shows mPageProgress. RouteCode replaces the default
	 * only when it is nonzero; PickIdx and CategoryIdx keep "0" when absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FingraphAgent 작동.
	    	FingraphAgent.onPageView(this);
		mSnsManager.setActivity(this, handler);
		mCache = CacheManager.getInstance(this);
		mPref = getSharedPreferences("settings", MODE_PRIVATE);
		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_app_detail);
		} else {
			setContentView(R.layout.app_detail);
		}
		
		Intent intent = getIntent(); 
		
		if (intent != null) {
			mAppIdx = intent.getExtras().getString("AppIdx");			
			if(intent.getExtras().getInt("RouteCode") != 0) {
				mRouteCode = intent.getExtras().getInt("RouteCode");
			}
			if(intent.getExtras().getString("PickIdx") != null) {
				mPickIdx = intent.getExtras().getString("PickIdx");
			}
			if(intent.getExtras().getString("CategoryIdx") != null) {
				mTagIdx = intent.getExtras().getString("CategoryIdx");
			}
			// self upgrade 
			new SelfUpgrade(this, DeviceInfo.sMccMnc);
		}
		initLayout();
		initListener();
		
		try {
			 mLoadAppDetailTask.execute(UPDATE_RANGE_ALL);
		} catch (RejectedExecutionException e) {
			Log.w(TAG, toString() + " " + e.getClass().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the soft keyboard while the comment field is shown and focused, before the activity
	 * leaves the foreground; onResume brings it back in the same case.
	 */
	@Override
	protected void onPause() {
		if (mEtComment != null && mEtComment.isShown() && mEtComment.isFocused()) {
			Utils.hideSoftKeyBoard(this, mEtComment, 0);
		}
		super.onPause();
	}
	
	/**
	 * Facebook authorization results are passed to SnsManager. An OK result from the terms screen
	 * starts a login; when a session already exists it is logged out first, so loginConnect in
	 * this branch always starts from a logged-out state.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		switch (_requestCode) {
		case ConstantManager.FACEBOOK_AUTH_CODE:
			mSnsManager.connectSucess(_requestCode, _resultCode, _intent);
			break;
		case ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE:
			if (_resultCode == Activity.RESULT_OK) {
				if (!mSnsManager.isLogin()) { // 로그인 상태가 아니면 로그인 요청
					mSnsManager.loginConnect(true);
				} else {
					mSnsManager.logout("AppDetail::onActivityResult()");
					mSnsManager.loginConnect(true);
				}
			}
			break;
		default:
			break;
		}
		
		super.onActivityResult(_requestCode, _resultCode, _intent);
	}
	
	@Override
	public void onResume() {
		SSLog.d(TAG, "onResume()");
		// When DeviceInfo.isMccChina() is false, a session that SnsManager still reports while
		// Utils finds no Facebook login is logged out. An open comment dialog is closed first: its
		// stay-open flag is cleared before dismiss, as the dialog's own buttons also do. Otherwise
		// a comment field still shown and focused gets the forced keyboard back.
		if (!DeviceInfo.isMccChina() && !Utils.isLoggedInFacebook(getApplicationContext()) && mSnsManager.isLogin()) {
			if (mAddCommentAlertDialog != null) {
				Utils.hideSoftKeyBoard(this, mEtComment, 0);
				if (mAddCommentAlertDialog.isStayOpen()) {
					mAddCommentAlertDialog.setStayOpen(false);
					mAddCommentAlertDialog.dismiss();
				}
			}
			mSnsManager.logout("AppDetail::onResume()");
		} else {
			if (mEtComment != null && mEtComment.isShown() && mEtComment.isFocused()) {
				Utils.showSoftKeyBoard(this, mEtComment, InputMethodManager.SHOW_FORCED);
			}
		}
		
		// Preference flags request a comment-range reload on return to this screen. commentLogin
		// also asks for the friend list: the friend spinner goes up here, and drawAppDetailContent
		// redraws friends and clears both flags once the reload succeeds.
		if (mPref.getBoolean("commentUpdate", false) || mPref.getBoolean("commentLogin", false)) { // 로컬부가정보 업데이트가 필요한 경우에는..
			try {
				if (mPref.getBoolean("commentLogin", false)) { // 서버에서 친구리스트 업데이트가 필요함.
					showFriendProgress();
				}
				new AsyncTaskLoadAppDetail(false).execute(UPDATE_RANGE_COMMENT);
			} catch (RejectedExecutionException e) {
				Log.w(TAG, "onResume()\n" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}

	/**
	 * Redraws the friend row, because setFriendList fits items to the current screen width, which
	 * changes with orientation. On tablets with DeviceInfo.sResolution 600 or 800 the header is
	 * inflated again, so the share button state is reapplied to the new views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setFriendList();
		
		if (DeviceInfo.isTablet()) {
			if ((DeviceInfo.sResolution == 600) || (DeviceInfo.sResolution == 800)) {
				initAppDetailHeaderLayout();
				if (mAppDetail != null && mImgBtnShare != null) {
					setShareButton();
				}
			}
		}
	}
	
	/**
	 * Tablet only. Re-inflates the header, rebinds the header fields to the new views, refills
	 * them from mAppDetail when it is loaded and re-attaches click and long-click listeners.
	 * Rebinding is needed because setAppDetailHeader removes the old views.
	 */
	private void initAppDetailHeaderLayout() {
		if (DeviceInfo.isTablet()) {
			setAppDetailHeader();
			mIvAppIcon = (ImageView) findViewById(R.id.app_icon);
			mTvAppTitle = (TextView) findViewById(R.id.app_title);
			mTvAppDeveloper = (TextView) findViewById(R.id.app_developer);
			mTvAppPrice = (TextView) findViewById(R.id.app_price);
			mImgBtnLike = (ImageButton) findViewById(R.id.btn_like);
			mTvLikeCount = (TextView) findViewById(R.id.like_count);
			mImgBtnShare = (ImageButton) findViewById(R.id.btn_share);
			mImgBtnDownload = (ImageButton) findViewById(R.id.btn_download);
			
			if (mAppDetail != null) {
				mTvAppTitle.setText(mAppDetail.getTitle());
				mTvAppDeveloper.setText(mAppDetail.getDeveloper());
				mTvLikeCount.setText("" + mAppDetail.getLike());
				setAppPrice(mAppDetail.getPrice_unit(), mAppDetail.getPrice());
				setAppIcon();
			}
			
			if (mImgBtnShare != null) {
				mImgBtnShare.setOnClickListener(this);
				mImgBtnShare.setOnLongClickListener(this);
			}
			
			if (mImgBtnLike != null) {
				mImgBtnLike.setOnClickListener(this);
				mImgBtnLike.setOnLongClickListener(this);
			}
			
			if (mImgBtnDownload != null) {
				mImgBtnDownload.setOnClickListener(this);
				mImgBtnDownload.setOnLongClickListener(this);
			}
		}
	}
	
	/**
	 * Replaces whatever mMainInfo_layout holds with a fresh tablet header. Does nothing on phones,
	 * where mMainInfo_layout is never assigned.
	 */
	private void setAppDetailHeader() {
		if (mMainInfo_layout != null) {
			RelativeLayout hearderView = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab_app_detail_header, null);
			mMainInfo_layout.removeAllViews();
			mMainInfo_layout.addView(hearderView);
		}
	}
	
	/**
	 * A price of zero or less shows the free label. KRW prices are grouped without decimals, and
	 * other units use Double's default text. For example, KRW 12000.0 becomes "KRW 12,000", USD
	 * 0.99 becomes "USD 0.99", and USD 2.0 becomes "USD 2.0".
	 */
	private void setAppPrice(String _priceUnit, double _price) {
		if (mTvAppPrice != null) {
			if (_price <= 0) {
				mTvAppPrice.setText(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
			} else {
				if (_priceUnit.equals("KRW")) {
					DecimalFormat df = new DecimalFormat("#,##0");
					mTvAppPrice.setText(_priceUnit + " " + df.format(_price));
				} else {
					mTvAppPrice.setText(_priceUnit + " " + _price);
				}
			}
		}
	}
	
	/**
	 * Looks up all views once after setContentView. On tablets the header is inflated first, so
	 * the icon, title, price, like and share views found below come from it. When
	 * DeviceInfo.isMccChina() holds, the facebook_icon view gets the weibo_icon drawable. Tapping
	 * a screenshot thumbnail opens the full-size viewer at that position.
	 */
	private void initLayout() {
	    if (DeviceInfo.isTablet()) { 
	        mMainInfo_layout = (RelativeLayout) findViewById(R.id.mainInfo_layout);
	        setAppDetailHeader();
	        
	    }
	    if (DeviceInfo.isMccChina()) {
	    	((ImageView)findViewById(R.id.facebook_icon)).setImageResource(R.drawable.weibo_icon);
	    }
	    
		mTvPageTitle = (TextView) findViewById(R.id.txt_page_title);
		if (mTvPageTitle != null) {
			mTvPageTitle.setText(R.string.IDS_GRC_HEADER_DETAIL_VIEW);
		}
		mPageProgress = (LinearLayout) findViewById(R.id.ProgressLayout);
		mFriendProgress = (LinearLayout) findViewById(R.id.friend_progress);
		mFriendProgress.setVisibility(View.GONE);

		mImgBtnDescMore = (ImageButton) findViewById(R.id.btnDescriptionMore);
		mDescLayout = (RelativeLayout) findViewById(R.id.description_layout);
		// The more button's tag is the expanded flag, a Boolean that onClick reads and flips; it
		// starts false, meaning folded.
		mImgBtnDescMore.setTag(false);
		String btnDesc = getString(R.string.IDS_GRC_HEADER_DESCRIPTION)+" "+getString(R.string.IDS_GRC_BUTTON_MORE);
		mImgBtnDescMore.setContentDescription(btnDesc);
		mBtnCommentMore = (Button) findViewById(R.id.btnCommentMore);
		mBtnFriendMore = (Button) findViewById(R.id.btnFriendMore);
		mBtnWrite = (Button) findViewById(R.id.btnWrite);

		mImgBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mImgBtnLike = (ImageButton) findViewById(R.id.btn_like);
		mImgBtnShare = (ImageButton) findViewById(R.id.btn_share);
		mTvAppPrice = (TextView) findViewById(R.id.app_price);
		mTvAppTitle = (TextView) findViewById(R.id.app_title);
		mTvAppDeveloper = (TextView) findViewById(R.id.app_developer);

		mTvLikeCount = (TextView) findViewById(R.id.like_count);
		mTvPriceAlert = (TextView) findViewById(R.id.txt_price_alert);

		mCTvDescContent = (CustomTextView) findViewById(R.id.textDescription);
		mTvCommentCount = (TextView) findViewById(R.id.commentCount);
		mTvFriendCount = (TextView) findViewById(R.id.friendCount);

		mIvAppIcon = (ImageView) findViewById(R.id.app_icon);
		mImgBtnDownload = (ImageButton) findViewById(R.id.btn_download);

		mCommentLinearLayout[0] = (LinearLayout) findViewById(R.id.comment_1);
		mCommentLinearLayout[1] = (LinearLayout) findViewById(R.id.comment_2);

		mTvNoScreenShot = (TextView) findViewById(R.id.txtNoScrennShot);
		mThumbnailListView = (HorizontalGridView) findViewById(R.id.ScreenshotThumbnail);

		mThumbnailListView.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(HorizontalAdapterView<?> parent, View view, int position, long id) {
				showOrignalScreenshot(position);
			}
		});

		mMainScrollView = (ScrollView) findViewById(R.id.mainScroll);
		if (mMainScrollView != null) {
			mMainScrollView.requestChildFocus(null, null);
		}
	
		// CustomTextView reports its line count after a size change. Above six lines the more
		// button appears and the text itself becomes clickable as a toggle. Otherwise the button
		// is made invisible, the text stops taking clicks, and focus moving down from the
		// description title goes straight to the text.
		mCTvDescContent.setOnSizeChangedListener(new CustomTextView.OnSizeChangedListener() {
			@Override
			public void setBtnMoreVisibility(int lineCount) {
				if (lineCount > FOLDED_DESCRIPTION_MAX_LINES) {
					mImgBtnDescMore.setVisibility(View.VISIBLE);
					mCTvDescContent.setClickable(true);
				} else {
					mTvDescTitle = (TextView) findViewById(R.id.description_title);
					if(mTvDescTitle != null) {
						mTvDescTitle.setNextFocusDownId(R.id.textDescription); // 다음 포커스를 설명 본문으로 지정.
					}
					mImgBtnDescMore.setVisibility(View.INVISIBLE);
					mCTvDescContent.setClickable(false);
				}
			}
    	});
	}
	
	/** 아이콘 표시 */
	private void setAppIcon() {
		// Asks the cache for the icon under a fresh id, scaled to the detail icon size, from the
		// image server root plus the icon path. A cached bitmap is shown at once. Otherwise the
		// default icon is shown, and the view is tagged with the id and parked in
		// mImageViewsToLoad for mLoadedListener to fill later.
		try {
			int appIconSize = getResources().getDimensionPixelSize(R.dimen.app_detail_icon_size);
			long imageID = mCache.getNewID();
			String strUrl = DeviceInfo.sImgRootServerAddr + mAppDetail.getIcon();
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), appIconSize, appIconSize, mLoadedListener);
			if (bitmap != null) {
				mIvAppIcon.setImageBitmap(bitmap);
			} else {
				mIvAppIcon.setTag(imageID);
				mIvAppIcon.setImageResource(R.drawable.default_icon);
				mImageViewsToLoad.put(imageID, mIvAppIcon);
			}
		} catch (NotFoundException e) {
			Log.e(TAG, "setAppIcon()\n" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "setAppIcon()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 표시 정보 설정 */
	private void setContent() {
		// Fills every part of the full view from mAppDetail, which the caller must have loaded,
		// since each getter is used without a null check. The description text becomes a second
		// fold toggle through onClick.
		mTvAppTitle.setText(mAppDetail.getTitle());
		mTvAppDeveloper.setText(mAppDetail.getDeveloper());
		mTvLikeCount.setText("" + mAppDetail.getLike());
		mCTvDescContent.setText(mAppDetail.getDescription());
		mCTvDescContent.setOnClickListener(this);
		setAppIcon();
		setAppPrice(mAppDetail.getPrice_unit(), mAppDetail.getPrice());
		setComment();
		setFriendList();
	}
	
	/**
	 * Shows up to two comments in the two fixed layouts, which are all hidden first so that a
	 * shorter list leaves no stale rows. The count label comes from the first comment's total, not
	 * the list size, and the more button appears only for three or more listed comments. Example:
	 * 5 comments with a total of 12 fill both layouts and show "(12)" and the more button; 1
	 * comment fills only the first layout.
	 */
	private void setComment(){
		try {
		// 기존 코멘트 숨김
			for (int i = 0; i < mCommentLinearLayout.length; i++) {
				if (mCommentLinearLayout[i] != null) {
					mCommentLinearLayout[i].setVisibility(View.GONE); 
				}
			}

			int commentLayoutSize = mCommentLinearLayout.length;
			int commentDataSize = mAppDetail.getComment_list().size();
			
			int commentSize;
			
			if (commentLayoutSize > commentDataSize) { // 레이아웃 수만큼만 표시
				commentSize = commentDataSize;
			} else {
				commentSize = commentLayoutSize;
			}
			
			if (commentDataSize <= 0) { // 코멘트가 없는 경우.
				mTvCommentCount.setText("(0)");
				mBtnCommentMore.setVisibility(View.GONE);
			} else {
				mTvCommentCount.setText("(" + mAppDetail.getComment_list().get(0).getTotalCount() + ")");
				if (commentDataSize <= 2) { // 2개 이하일 경우엔 더기능이 필요 없슴.
					mBtnCommentMore.setVisibility(View.GONE);
				} else {
					mBtnCommentMore.setVisibility(View.VISIBLE);
				}
				
				for (int i = 0; i < commentSize; i++) {
					CommentVo cVo = mAppDetail.getComment_list().get(i);
					if (cVo != null) {
						// 사용자 정보 표시
						setCommentContent(mCommentLinearLayout[i], cVo);
						// 조작 버튼 설정
						setCommentEditLayout(mCommentLinearLayout[i], cVo);
					}
				}
			}
			mUpdateRange = UPDATE_RANGE_ALL;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Edit and delete appear only when the user is logged in and the comment's SNS user id equals
	 * the stored snsid. Both check the network first. Edit reopens the dialog filled with this
	 * comment; delete asks for confirmation. A long press shows their labels through onLongClick.
	 */
	private void setCommentEditLayout(LinearLayout _view, final CommentVo cVo) {
		RelativeLayout _editLayout = (RelativeLayout) _view.findViewById(R.id.comment_edit_layout);
		if (mSnsManager.isLogin() && cVo.getSnsuserId().equals(mPref.getString("snsid", ""))) {
			_editLayout.setVisibility(View.VISIBLE);
			ImageButton editButton = (ImageButton) _editLayout.findViewById(R.id.comment_edit_btn);
			editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.checkNetworkPopupToast(AppDetail.this)) {
						writeComment(cVo);
					}
				}
			});
			editButton.setOnLongClickListener(this);
			ImageButton deleteButton = (ImageButton) _editLayout.findViewById(R.id.comment_delete_btn);
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.checkNetworkPopupToast(AppDetail.this)) {
						deleteComment(cVo.getComment_id());
					}
				}
			});
			deleteButton.setOnLongClickListener(this);
		} else {
			_editLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills one comment row. The user's own comment follows the local checkHideName setting;
	 * anyone else's follows the comment's anonymous flag, where "1" means anonymous. A non-empty
	 * picture URL goes through the cache like the app icon, but via mSnsImgLoadedListener and as a
	 * background bitmap; an empty URL shows the default profile image. The row is made visible at
	 * the end, undoing setComment's hiding.
	 */
	private void setCommentContent(LinearLayout _view, CommentVo cVo) {
		SNSImageView writerPic = (SNSImageView) _view.findViewById(R.id.imgCommentIco);
		writerPic.setUserId(cVo.getSnsuserId());
		writerPic.setAnonymous(cVo.getAnonymous());
		TextView writerName = (TextView) _view.findViewById(R.id.txtCommentName);
		TextView content = (TextView) _view.findViewById(R.id.txtComment);
		if (mSnsManager.isLogin() && cVo.getSnsuserId().equals(mPref.getString("snsid", ""))) {
			if (mPref == null) {
				mPref = getSharedPreferences("settings", MODE_PRIVATE);
			}
			if (mPref.getBoolean("checkHideName", false)) {
				writerPic.setBackgroundResource(R.drawable.img_profile_default);
				writerName.setText(getString(R.string.IDS_GRC_BODY_ANONYMOUS));
			} else {
				int iconSize = getResources().getDimensionPixelSize(R.dimen.app_detail_icon_size);
				if (!"".equals(cVo.getWriter_pic())) {
					try {
						long imageID = mCache.getNewID();
						String strUrl = cVo.getWriter_pic();
						Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), iconSize, iconSize, false, mSnsImgLoadedListener);
						
						if (bitmap != null) {
							writerPic.setBackgroundBitmap(bitmap);
						} else {
							writerPic.setTag(imageID);
							mImageViewsToLoad.put(imageID, writerPic);
						}
					}  catch (NotFoundException e) {
						Log.e(TAG, e.getLocalizedMessage());
					} catch (IOException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				} else {
					writerPic.setBackgroundResource(R.drawable.img_profile_default);
				}
				writerName.setText(cVo.getWriter());
			}
		} else {
			if ("1".equals(cVo.getAnonymous())) { // 익명처리할것인지 확인하는 구간.
				writerPic.setBackgroundResource(R.drawable.img_profile_default);
				writerName.setText(getString(R.string.IDS_GRC_BODY_ANONYMOUS));
			} else {
				int iconSize = getResources().getDimensionPixelSize(R.dimen.app_detail_icon_size);
				if (!"".equals(cVo.getWriter_pic())) {
					try { 
						long imageID = mCache.getNewID();
						String strUrl = cVo.getWriter_pic();
						Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), iconSize, iconSize, false, mSnsImgLoadedListener);
						
						if (bitmap != null) {
							writerPic.setBackgroundBitmap(bitmap);
						} else {
							writerPic.setTag(imageID);
							mImageViewsToLoad.put(imageID, writerPic);
						}
					}  catch (NotFoundException e) {
						Log.e(TAG, e.getLocalizedMessage());
					} catch (IOException e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
				} else {
					writerPic.setBackgroundResource(R.drawable.img_profile_default);
				}
				writerName.setText(cVo.getWriter());
			}
		}
		
		content.setText(cVo.getContent());
		
		_view.setVisibility(View.VISIBLE);
	}

	/** 친구 리스트 표시 */
	private void setFriendList() {
		// Does nothing until the detail is loaded. The friend spinner is hidden first, then one of
		// three states is shown: a connect prompt when not logged in, a no-friends note, or a row
		// of friend pictures.
		if (mAppDetail != null) {
			int friendsize = mAppDetail.getFriend_list().size();
			SSLog.d(TAG, "friendsize : " + friendsize);
			if (mFriendProgress != null) {
				mFriendProgress.setVisibility(View.GONE); // 친구 리스트 프로그레스 숨기기.
			}
			if (!mSnsManager.isLogin()) { // 로그인 하지 않은 상태
				SSLog.d(TAG, "no login");
				findViewById(R.id.friends).setVisibility(View.GONE);
				findViewById(R.id.no_friends).setVisibility(View.GONE);
				findViewById(R.id.no_login).setVisibility(View.VISIBLE);
				mBtnFriendMore.setVisibility(View.GONE);
				mTvFriendCount.setVisibility(View.GONE);
				TextView noLoginTextView = (TextView)findViewById(R.id.no_login_text);
				noLoginTextView.setText(String.format(getString(R.string.IDS_GRC_POP_YOU_CAN_ENABLE_THIS_FUNCTION_AFTER_YOU_CONNECT_TO_PS), getString(R.string.IDS_GRC_BODY_SOCIAL_NETWORK)));
				Button btnConnect = (Button)findViewById(R.id.btnConnect);	
				// The connect button binds SnsManager again, then either starts a login or, when
				// already logged in, shows the friend spinner and reloads only the friend range.
				// When Utils.isSupportSNS is false for DeviceInfo.sMccMnc, a not-supported dialog
				// is shown instead.
				btnConnect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.checkNetworkPopupToast(AppDetail.this.getApplicationContext())) {
							if (!Utils.isSupportSNS(DeviceInfo.sMccMnc)) {
								Utils.AlertDialogNotSupportFunction(AppDetail.this);
							} else {
								mSnsManager = SnsManager.getInstance();
								mSnsManager.setActivity(AppDetail.this, handler);
								if (!mSnsManager.isLogin()) {
									mSnsManager.loginConnect();
								} else {
									try {
										showFriendProgress(); // 프로그레스 띄우기.
										
										new AsyncTaskLoadAppDetail(false).execute(UPDATE_RANGE_FRIEND);
									} catch (RejectedExecutionException e) {
										Log.w(TAG, "setFriendList()\n" + e.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});
			} else {
				if (friendsize == 0) { // 친구가 없는 상태
					Log.d(TAG, "no friends");
					findViewById(R.id.friends).setVisibility(View.GONE);
					findViewById(R.id.no_login).setVisibility(View.GONE);
					findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
					mBtnFriendMore.setVisibility(View.GONE);
					mTvFriendCount.setVisibility(View.GONE);
				} else {
					// Caps the number of friends tried at the app_detail_friend_max_count
					// resource, while the label still shows the first friend's total. Example:
					// with a cap of 10, 25 friends listed and a total of 40, at most 10 items are
					// tried and the label shows "(40)".
					int maxfriendCnt = getResources().getInteger(R.integer.app_detail_friend_max_count);
					if (maxfriendCnt <= friendsize) {
						friendsize = maxfriendCnt;
					}
					mTvFriendCount.setVisibility(View.VISIBLE);
					mTvFriendCount.setText("(" + mAppDetail.getFriend_list().get(0).getTotalCount() + ")");

					LinearLayout friendView = (LinearLayout) findViewById(R.id.friends);
					friendView.setVisibility(View.VISIBLE);
					findViewById(R.id.no_friends).setVisibility(View.GONE);
					findViewById(R.id.no_login).setVisibility(View.GONE);
					// 무조건 더보기 버튼 표시.
					mBtnFriendMore.setVisibility(View.VISIBLE);
					
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					
					int screenWidth = displaymetrics.widthPixels;
					int screenHeight = displaymetrics.heightPixels;
					// Old items are removed, so repeated calls such as after rotation rebuild the
					// row from scratch.
					if (friendView.getChildCount() > 0) {
						friendView.removeAllViews();
					}
					
					// Stops at the first friend whose item does not fit the screen width;
					// setFriendItem has already removed that item.
					for (int i = 0; i < friendsize; i++) {
						if(!setFriendItem(friendView, mAppDetail.getFriend_list().get(i), screenWidth, screenHeight)) {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inflates one friend item, appends it, then measures the whole row. The screen sizes go to
	 * measure as raw pixel values, which as MeasureSpecs carry no mode bits and so mean
	 * UNSPECIFIED, letting the row report its full natural width. If that width exceeds the screen
	 * width, the item is removed and false tells the caller to stop. Example: on a 720-pixel
	 * screen with 100-pixel items, the eighth item makes 800, so it is dropped and seven remain.
	 */
	private boolean setFriendItem(LinearLayout _friendView, FriendVo _fvo, int _screenWidth, int _screenHeight) {
		boolean isContinue = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout friendItemView = (LinearLayout) inflater.inflate(R.layout.app_detail_friends_item, null);
		if (_fvo != null) {
			SNSImageView friendPic = (SNSImageView) friendItemView.findViewById(R.id.friend_pic);
			friendPic.setUserId(_fvo.getFriend_id());
			friendPic.setAnonymous(_fvo.getAnonymous());
			TextView friendName = (TextView) friendItemView.findViewById(R.id.friend_name);
			
			// Only "0" counts as not anonymous; any other value shows the default picture and the
			// anonymous label. A non-anonymous friend with an empty id gets neither a name nor a
			// picture request. The picture URL is built from the friend id on the Weibo or
			// Facebook image host, chosen by DeviceInfo.isMccChina().
			if ("0".equals(_fvo.getAnonymous())) { // 익명이 아닌 경우.
				if (!"".equals(_fvo.getFriend_id())) { // 친구 ID 가 있는 경우만 보여줌.
					int picSize = getResources().getDimensionPixelSize(R.dimen.app_detail_icon_size);
					friendName.setText(_fvo.getFriend_name());
					try {
						long imageID = mCache.getNewID();
						
						String strUrl;
						if (DeviceInfo.isMccChina()) {
							strUrl = "http://tp3.sinaimg.cn/" + _fvo.getFriend_id() + "/50/0/1";
						} else {
							strUrl = "http://graph.facebook.com/" + _fvo.getFriend_id() + "/picture?type=large";
						}
						
						Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), picSize, picSize, false, mSnsImgLoadedListener);
						
						if (bitmap != null) {
							friendPic.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
						} else {
							friendPic.setTag(imageID);
							mImageViewsToLoad.put(imageID, friendPic);
						}
					} catch (NotFoundException e) {
						Log.e(TAG, "setFriendList()\n" + e.toString());
					} catch (IOException e) {
						Log.e(TAG, "setFriendList()\n" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else { 
				friendPic.setBackgroundResource(R.drawable.img_profile_default);
				friendName.setText(R.string.IDS_GRC_BODY_ANONYMOUS);
			}
			friendPic.setVisibility(View.VISIBLE);
		}
		_friendView.addView(friendItemView);
		
		// 해당 아이템 추가 후 최대 길이 초과여부 확인하기
		_friendView.invalidate();
		_friendView.measure(_screenWidth, _screenHeight);
		
		int viewWidth = _friendView.getMeasuredWidth();
		if(viewWidth > _screenWidth) {
			_friendView.removeViewAt(_friendView.getChildCount() - 1);
			isContinue = false;
		}
		
		return isContinue;
	}

	/** 각버튼에 리스너 설정 */
	private void initListener() {
		// Share and download may be absent from the inflated layout, so they are null-checked; the
		// other buttons are used directly.
		mImgBtnDescMore.setOnClickListener(this);
		mBtnCommentMore.setOnClickListener(this);
		mBtnFriendMore.setOnClickListener(this);
		mBtnWrite.setOnClickListener(this);
		mImgBtnBack.setOnClickListener(this);
		if (mImgBtnShare != null) {
			mImgBtnShare.setOnClickListener(this);
			mImgBtnShare.setOnLongClickListener(this);
		}
		mImgBtnLike.setOnClickListener(this);
		mImgBtnLike.setOnLongClickListener(this);
		if (mImgBtnDownload != null) {
			mImgBtnDownload.setOnClickListener(this);
			mImgBtnDownload.setOnLongClickListener(this);
		}
	}
	
	/**
	 * A long press on a toolbar or comment button shows a short label through
	 * Utils.showMenuDescription and consumes the event. Other views return false, so default
	 * handling continues. The no_share ids are the tablet bar variants that setShareButton swaps
	 * in.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean isConsumed = false;
		switch (v.getId()) {
		case R.id.btn_like:
		case R.id.btn_like_no_share:
			Utils.showMenuDescription(this, v, R.string.IDS_GRC_POP_YOU_LIKE_THIS_APP);
			isConsumed = true;
		break;
		case R.id.btn_share:
			Utils.showMenuDescription(this, v, R.string.IDS_GRC_BUTTON_SHARE);
			isConsumed = true;
		break;
		case R.id.btn_download:
		case R.id.btn_download_no_share:
			Utils.showMenuDescription(this, v, R.string.IDS_GRC_SK_DOWNLOAD);
			isConsumed = true;
		break;
		case R.id.comment_edit_btn:
			Utils.showMenuDescription(this, v, R.string.IDS_GRC_SK_MODIFY);
			isConsumed = true;
		break;
		case R.id.comment_delete_btn:
			Utils.showMenuDescription(this, v, R.string.IDS_GRC_BUTTON_DELETE);
			isConsumed = true;
		break;
		default:
		break;
		}
	
		return isConsumed;
	}

	/** 버튼 클릭처리 */
	@Override
	public void onClick(View v) {
		// Back is handled before the load check, so the screen can be left while the first load is
		// pending. Every other button does nothing until mAppDetail is loaded, and again after
		// cleanMemory has set it to null.
		final int id = v.getId();
		
		switch (id) {	// btn_back 은 상세정보 로딩 여부와 관계없이 처리
		case R.id.btn_back:
			finish();
		break;
		}
		if (mAppDetail != null) {
			switch (id) {
				case R.id.btnDescriptionMore:
				case R.id.textDescription:
					// Tapping the text toggles only when it has at least six lines; the more
					// button always toggles. Expanding raises the max lines to 10000 and switches
					// the header drawable. Folding restores six lines and, when the page is
					// scrolled below the description's top, scrolls back to that top so the
					// shortened text stays in view.
					if (id == R.id.textDescription && mCTvDescContent.getLineCount() < FOLDED_DESCRIPTION_MAX_LINES) { // 접힌 줄 수보다 짧으면 무시
						break;
					}
					if (!(Boolean) mImgBtnDescMore.getTag()) { // 설명 본문 전체 보기 
						mCTvDescContent.setMaxLines(10000);
						mImgBtnDescMore.setBackgroundResource(R.drawable.header_bg_foldable);
						mImgBtnDescMore.setTag(true);
					} else { // 기본값
						mCTvDescContent.setMaxLines(FOLDED_DESCRIPTION_MAX_LINES);
						mImgBtnDescMore.setBackgroundResource(R.drawable.header_bg_expandable);
						mImgBtnDescMore.setTag(false);
						try { 
							if (mDescLayout != null) { 
								int descriptionTopPos = mDescLayout.getTop();
								if (mMainScrollView.getScrollY() > descriptionTopPos) {
									mMainScrollView.scrollTo(0, descriptionTopPos);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.btnWrite: // 코멘트 쓰기 
					// The double-tap guard and the network check run first. When
					// Utils.isSupportSNS is false for DeviceInfo.sMccMnc, a not-supported dialog
					// replaces the comment dialog. A null CommentVo means a new comment.
					if (!checkDoubleClick() && Utils.checkNetworkPopupToast(getApplicationContext())) {
						if (!Utils.isSupportSNS(DeviceInfo.sMccMnc)) {
							Utils.AlertDialogNotSupportFunction(this);
						} else {
							writeComment(null);
						}
					}
					break;
				case R.id.btnCommentMore: // 코멘트 더보기 클릭
					if(Utils.checkNetworkPopupToast(getApplicationContext())) {
						Intent commentIntent = new Intent(this, Comment.class);
						commentIntent.putExtra("AppIdx", mAppDetail.getIdx());
						commentIntent.putExtra("AppTitle", mAppDetail.getTitle());
						commentIntent.putExtra("ShareUrl", mAppDetail.getShare_url());
						commentIntent.putExtra("Description", mAppDetail.getDescription());
						commentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(commentIntent);
					}
					break;
				case R.id.btnFriendMore: // 친구 더보기 클릭
					if (Utils.checkNetworkPopupToast(getApplicationContext())) {
						Intent friendIntent = new Intent(this, Friend.class);
						friendIntent.putExtra("AppIdx", mAppDetail.getIdx());
						friendIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(friendIntent);
					}
					break;
				case R.id.btn_like:
				case R.id.btn_like_no_share:
					if (!checkDoubleClick() && Utils.checkNetworkPopupToast(getApplicationContext())) {
						try {
							// The local tb_like_app table records liked packages. Any row for this
							// package leaves isLiked holding its package name, which blocks a
							// second like with a toast. An empty string means no row, so a fresh
							// AsyncTaskAddLike starts with the package name and app index, after a
							// running one is cancelled. The cursor and database are closed before
							// the task starts; the task opens its own database.
							SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
							
							String isLiked = "";
							Cursor cursor = null;
							String runPackageName = mAppDetail.getPackage_name();
							String appID = mAppDetail.getIdx();
							
							try {
								cursor = db.rawQuery("select packagename, like_yn from tb_like_app where packagename=?", new String[] { runPackageName });
								while (cursor.moveToNext()) {
									// like 여부 파악용
									isLiked = cursor.getString(cursor.getColumnIndex("packagename"));
									Log.e(TAG, runPackageName + "isLiked : " + isLiked);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
								if (db != null) {
									db.close();
								}
							}
			
							if ("".equals(isLiked)) { // 없을 경우만 등록이 가능하다..
								if (mAddLikeTask != null) {
									if (mAddLikeTask.getStatus() == AsyncTask.Status.RUNNING) {
										mAddLikeTask.cancel(true);
									}
									mAddLikeTask = new AsyncTaskAddLike();
									try {
										mAddLikeTask.execute(runPackageName, appID);
									} catch (RejectedExecutionException e) {
										Log.w(TAG, "onClick btn_like\n" + e.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else { // 이미 좋아요 한 경우.
								Toast.makeText(AppDetail.this, R.string.IDS_GRC_POP_YOU_ALREADY_LIKE_THIS_APPLICATION, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.btn_share:
					if (!checkDoubleClick()) {
						// Sends plain-text ACTION_SEND with the title as subject and the share URL
						// as text. The chooser intent's component is set to this app's
						// ChooserActivityExt, so that activity receives it instead of the system
						// chooser.
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_SUBJECT, mAppDetail.getTitle());
						share.putExtra(Intent.EXTRA_TEXT, mAppDetail.getShare_url());
						Intent chooserIntent = Intent.createChooser(share, getString(R.string.IDS_GRC_OPT_SHARE_VIA));
						chooserIntent.setComponent(new ComponentName("com.valvivia.android.radar", "com.valvivia.android.radar.activity.common.ChooserActivityExt"));
						startActivity(chooserIntent);
					}
					break;
				case R.id.btn_download:
				case R.id.btn_download_no_share:
					if (!checkDoubleClick() && Utils.checkNetworkPopupToast(getApplicationContext())) {
						// The normalized URL is stored back into mAppDetail. It is opened only
						// when some activity handles ACTION_VIEW for it. Otherwise the user is
						// offered the server's download URL when one was sent, or a toast says no
						// market app is available. A download is reported to the server only after
						// the market activity starts.
						mAppDetail.setMarket_url(preProcessMarketUrl(mAppDetail.getMarket_url()));
						String market_url = mAppDetail.getMarket_url();
						if(market_url != null && market_url.length() > 0) {								
							
							// 설치된 market 존재 여부 확인
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
							marketIntent.addCategory(Intent.CATEGORY_DEFAULT);
							List<ResolveInfo> list = getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
							if (list == null || list.size() <= 0) {
								String market_download_url = mAppDetail.getMarket_download_url();
								if(market_download_url!= null && !"".equals(market_download_url.trim())) {
									AlertMarketAppDownload(market_download_url);
								} else {
									Toast.makeText(this, R.string.IDS_GRC_POP_UNABLE_TO_ACCESS_APPLICATION_CHECK_IF_SAMSUNG_APPS_OR_OTHER_MARKET_APPLICATIONS_ARE_INSTALLED_PROPERLY, Toast.LENGTH_LONG).show();
								}
								
								
							} else {
								startActivity(marketIntent);
								safeLoadAppDownloadTask(market_url);
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Returns true for a click within 500 ms of the last accepted one. The timestamp moves only on
	 * accepted clicks and is shared by the write, like, share and download buttons. Example:
	 * clicks at 1000, 1300 and 1600 ms give false, true, false, because 1300 is 300 ms after 1000
	 * while 1600 is 600 ms after it.
	 */
	private boolean checkDoubleClick() {
		if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			long currentEntryTime = System.currentTimeMillis();
			if (currentEntryTime - mEntryTime < 500L) {
				return true;
			}
			mEntryTime = currentEntryTime;
		}
		return false;
	}

	/**
	 * samsungapps:// 스킴의 대소문자를 정규화한다.
	 */
	public String preProcessMarketUrl(String _marketUrl) {
		// Null or empty input yields an empty string, which the download click treats as no URL.
		// When the lowercased URL starts with the scheme below, every occurrence of the URL's own
		// first 14 characters is replaced with the lowercase scheme. Other URLs are returned as
		// given. Example: a URL whose scheme is written in capitals comes back with a lowercase
		// scheme and the rest unchanged.
		String result;
		if (_marketUrl == null || "".equals(_marketUrl)) {
			result = "";
		} else {
			SSLog.i(TAG, "before : " + _marketUrl);
			String lowerCaseMarketUrl = _marketUrl.toLowerCase();
			SSLog.i(TAG, "lowercase : " + lowerCaseMarketUrl);
			if (lowerCaseMarketUrl.startsWith("samsungapps://")) {
				result = _marketUrl.replace(_marketUrl.substring(0, 14), "samsungapps://");
				SSLog.i(TAG, "after : " + result);
			} else {
				result = _marketUrl;
				SSLog.i(TAG, "after : " + result);
			}
			
		}
		return result;
	}

	/**
	 * Shown when no activity can open the market URL. Confirm opens the given download URL through
	 * Utils.actionIntentDialog; cancel only closes. Phones on API level 15 or lower get the holo
	 * light theme, as in the other dialogs here, and a failed show is caught and printed.
	 */
	private void AlertMarketAppDownload(final String _market_download_url) {
		AlertDialog.Builder alert;
		if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
			alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alert = new AlertDialog.Builder(this);
		}
		
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark); 
		alert.setMessage(R.string.IDS_GRC_POP_UNABLE_TO_DOWNLOAD_YOU_MUST_INSTALL_RELATED_MARKET_APPLICATION_TO_DOWNLOAD_THIS_APPLICATION);
		alert.setNegativeButton(R.string.IDS_GRC_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setPositiveButton(R.string.IDS_GRC_BUTTON_CONFIRM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse(_market_download_url));
				Utils.actionIntentDialog(AppDetail.this, intent, getString(R.string.IDS_GRC_BUTTON_CONNECT));
			}
		});
		
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  해당 댓글 삭제
	 */
	private void deleteComment(final String comment_id) {
		// Asks for confirmation before deleting. On confirm, a delete task that has not finished
		// is cancelled and a new one runs with the comment id; an AsyncTask instance can execute
		// only once, so each delete needs a new one.
		SSLog.d(TAG,"deleteComment");
		AlertDialog.Builder alert;
		if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
			alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alert = new AlertDialog.Builder(this);
		}
		
		alert.setTitle(R.string.IDS_GRC_BUTTON2_DELETE_COMMENT);
		alert.setMessage(R.string.IDS_GRC_POP_DELETE_COMMENT_Q);
		alert.setNegativeButton(R.string.IDS_GRC_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setPositiveButton(R.string.IDS_GRC_BUTTON_DELETE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mDeleteCommentTask != null && mDeleteCommentTask.getStatus() != AsyncTask.Status.FINISHED) {
					mDeleteCommentTask.cancel(true);
				}
				mDeleteCommentTask = new AsyncTaskDeleteComment();
				try {
					mDeleteCommentTask.execute(comment_id);
				} catch (RejectedExecutionException e) { 
					e.printStackTrace();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		});
		
		try { 
			alert.show();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  코멘트 작성하는 곳
	 */
	private void writeComment(final CommentVo cmtVo) {
		// When logged in, builds an OpenAlertDialog for a new comment when cmtVo is null, or for
		// editing that comment otherwise, with a live length counter, a wall-post checkbox kept in
		// preferences, and OK and No buttons. When not logged in, a plain dialog offers to start
		// the SNS login. The comment dialog is shown with stay-open set, and each path that closes
		// it clears that flag first.
		if (mSnsManager.isLogin()) {
			if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
				mAddCommentAlertDialog = new OpenAlertDialog(this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				mAddCommentAlertDialog = new OpenAlertDialog(this);
			}
			
			if(cmtVo != null) {
				mAddCommentAlertDialog.setTitle(R.string.IDS_GRC_HEADER_EDIT_COMMENT);
			} else {
				mAddCommentAlertDialog.setTitle(R.string.IDS_GRC_HEADER_ADD_COMMENT);
			}
			
			View view = getLayoutInflater().inflate(R.layout.app_comment, null);
			mAddCommentAlertDialog.setView(view);
			
			mEtComment = (EditText) view.findViewById(R.id.txt_comment);
			final TextView writer = (TextView) view.findViewById(R.id.txt_writer);
			CheckBox writeSNSWall = (CheckBox) view.findViewById(R.id.writeSNSWall);
			
			final TextView inputTextLength = (TextView) view.findViewById(R.id.input_text_length);
			final int maxLength = getResources().getInteger(R.integer.comment_max_text_length);
			inputTextLength.setText("0/" + maxLength);
			// Shows the counter as "length/max"; for example, 12 typed characters with a resource
			// maximum of 140 show "12/140".
			mEtComment.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					inputTextLength.setText(s.length() + "/" + maxLength);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			if (DeviceInfo.isMccChina()) {
				writeSNSWall.setText(String.format(getString(R.string.IDS_GRC_HEADER_SEND_TO_PS), getString(R.string.IDS_GRC_HEADER_SOCIAL_NETWORKS)));
			} else {
				writeSNSWall.setText(R.string.IDS_GRC_HEADER_SEND_TO_FACEBOOK);
			}
			
			// Starts from the last saved wall-post choice and saves each change to the
			// writeSNSWall preference at once. AsyncTaskCommentWrite reads the same key to decide
			// on a wall post.
			writeSNSWall.setChecked(mPref.getBoolean("writeSNSWall", false));
			writeSNSWall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});

			writeSNSWall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPref.edit().putBoolean("writeSNSWall", isChecked).commit();
				}
			});
			// 공유 url 이 http 가 아니면 SNS 전송 체크박스를 숨김
			if(!mAppDetail.getShare_url().startsWith("http")) {
				writeSNSWall.setVisibility(View.INVISIBLE);
				// Besides hiding the checkbox, sets its height to DeviceInfo.sLcdDensity*10/160
				// pixels; a density value of 320, for example, gives 20.
				RelativeLayout.LayoutParams params   =(RelativeLayout.LayoutParams)(writeSNSWall).getLayoutParams();
				params.height = (DeviceInfo.sLcdDensity*10)/160;
		        writeSNSWall.setLayoutParams(params);
			}
			
			// The writer label becomes either the anonymous text or the stored SNS name, and the
			// OK button sends that label text as the writer.
			if (mPref.getBoolean("checkHideName", false)) {
				writer.setText(R.string.IDS_GRC_BODY_ANONYMOUS);
			} else {
				writer.setText(mPref.getString("snsname", ""));
			}
			if(cmtVo!=null){
				mEtComment.setText(cmtVo.getContent());
			}
			
			// 포커스 설정
			mEtComment.requestFocus();
			
			CharSequence strOk = getResources().getString(android.R.string.ok);
			mAddCommentAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, strOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mEtComment != null) {
						// Only non-blank text is sent: the dialog is closed, and the writer label
						// and text go to safeWriteCommentTask. Blank input only shows a toast and
						// leaves stay-open set.
						if (mEtComment.getText() != null && ! "".equals(mEtComment.getText().toString().trim())) {
							mAddCommentAlertDialog.setStayOpen(false);
							Utils.hideSoftKeyBoard(AppDetail.this, mEtComment, 0);
							dialog.dismiss();
							
							String[] strs = new String[2];
							strs[0] = writer.getText().toString();
							strs[1] = mEtComment.getText().toString();
							safeWriteCommentTask(strs, cmtVo);
						} else {
							mEtComment.setFocusable(true);
							Toast.makeText(AppDetail.this, R.string.IDS_GRC_POP_WRITE_YOUR_COMMENT, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			
			CharSequence strNo = getResources().getString(android.R.string.no);
			mAddCommentAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, strNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mAddCommentAlertDialog.setStayOpen(false);
					Utils.hideSoftKeyBoard(AppDetail.this, mEtComment, 0);
					dialog.dismiss();
				}
			});
			
			// Back on key-down closes the dialog the same way the No button does and consumes the
			// event; key-up and other keys pass through.
			mAddCommentAlertDialog.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean isTouched = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						mAddCommentAlertDialog.setStayOpen(false);
						Utils.hideSoftKeyBoard(AppDetail.this, mEtComment, 0);
						dialog.dismiss();
						isTouched = true;
					}
					return isTouched;
				}
			});
			
			mAddCommentAlertDialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// On show, the field returned by the dialog's setFocus gets the forced soft
					// keyboard.
					Utils.showSoftKeyBoard(AppDetail.this, mAddCommentAlertDialog.setFocus(mEtComment), InputMethodManager.SHOW_FORCED);
				}
			});
			
			// Clearing mEtComment on dismiss stops onPause and onResume from handling the keyboard
			// for a closed dialog.
			mAddCommentAlertDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mEtComment = null;
				}
			});
			
			try {
				// A BadTokenException, thrown when the activity's window can no longer host a
				// dialog, is logged instead of crashing.
				mAddCommentAlertDialog.setStayOpen(true);
				mAddCommentAlertDialog.show();
			} catch (BadTokenException e) {
				Log.w(TAG, "writeComment()\n" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			AlertDialog.Builder alert;
			if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
				alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				alert = new AlertDialog.Builder(this);
			}
			
			alert.setTitle(android.R.string.dialog_alert_title);
			alert.setMessage(getString(R.string.IDS_GRC_POP_LOG_IN_TO_A_SOCIAL_NETWORK_TO_WRITE_COMMENTS_AND_SHARE_APPLICATIONS_LOG_IN_Q));
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mSnsManager.setActivity(AppDetail.this, handler);
					mSnsManager.loginConnect();
				}
			});
			try {
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels a write that is still pending or running, then starts a new task with the writer
	 * label and text; a CommentVo, when present, makes the task an edit.
	 */
	private void safeWriteCommentTask(String[] strs,CommentVo cmtVo) {
		try {
			if (mWriteCommentTask != null && mWriteCommentTask.getStatus() != AsyncTask.Status.FINISHED) {
				mWriteCommentTask.cancel(true);
			}
			mWriteCommentTask = new AsyncTaskCommentWrite(strs, cmtVo);
			mWriteCommentTask.execute();
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "safeWriteCommentTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 어플리케이션 정보를 그려나간다. */
	private void drawAppDetailContent(final String _updateRange) {
		// Redraws the part named by the range. A full redraw fills all content plus screenshots,
		// or the no-screenshot note for an empty or missing list. A comment redraw also redraws
		// friends when commentLogin was set, clears both flags in one commit and dismisses the
		// write progress. A friend redraw also refreshes comments, since login state decides their
		// edit buttons. Every range then refreshes the share button and moves focus to back.
		if (UPDATE_RANGE_ALL.equals(_updateRange)) { 
			setContent();
			// 스크린샷 썸네일
			if (mAppDetail.getScreen_shot_list() != null && mAppDetail.getScreen_shot_list().size() != 0) {
				mThumbAdapter = new ScreenThumbnailAdapter(this, R.layout.screenshot_thumbnail_item, mAppDetail.getScreen_shot_list(), false);
				mThumbnailListView.setAdapter(mThumbAdapter);
				mThumbnailListView.setVisibility(View.VISIBLE);
			} else {
				drawNoScreenThumb();
			}
		} else if (UPDATE_RANGE_COMMENT.equals(_updateRange)) { 
			SharedPreferences.Editor editor = mPref.edit();

			setComment();
			if (mPref.getBoolean("commentLogin", false)) {
				setFriendList();
				editor.putBoolean("commentLogin", false);
			}
			editor.putBoolean("commentUpdate", false);
			editor.commit();
			
			if (mWriteProgressDlg != null && mWriteProgressDlg.isShowing()) {
				try { 
					mWriteProgressDlg.dismiss();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
			
		} else if (UPDATE_RANGE_FRIEND.equals(_updateRange)) {
			
			setFriendList();
			setComment();
		}  
		// 이전 화면에 좋아요 상태를 전달하기 위해 갱신.
		ConstantManager.likeCount = mAppDetail.getLike();
		ConstantManager.SeletedItemIdx = mAppDetail.getIdx();
		
		setShareButton();
		
		if (mImgBtnBack != null) { 
			mImgBtnBack.requestFocus();
		}
	} 
	
	/**
	 * Share is shown only for URLs starting with http, which covers https; a null URL counts as
	 * empty. On tablets without a share URL the whole button bar is replaced by
	 * btn_layout_no_share, and the like, download and like-count fields are rebound to its views
	 * so later updates, such as the like task's count, reach the visible bar.
	 */
	private void setShareButton() {
		// 공유 기능은 http/https url 만 지원
		String shareUrl = mAppDetail.getShare_url();
		if(shareUrl == null) {
			shareUrl ="";
		}
		
		if(!shareUrl.startsWith("http") && !shareUrl.startsWith("https")) {
			mImgBtnShare.setVisibility(View.INVISIBLE);
			if (DeviceInfo.isTablet()) {
				try { // 태블릿의 경우 공유 버튼 없는 버튼레이아웃으로 변경
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.btn_layout);
					if (rl != null) {
						rl.setVisibility(View.GONE);
					}
					
					RelativeLayout tabletLayout = (RelativeLayout) findViewById(R.id.btn_layout_no_share);
					if (tabletLayout != null) {
						tabletLayout.setVisibility(View.VISIBLE);
						mImgBtnLike = (ImageButton) tabletLayout.findViewById(R.id.btn_like_no_share);
						mImgBtnLike.setOnClickListener(this);
						mImgBtnLike.setOnLongClickListener(this);
						mImgBtnDownload = (ImageButton) tabletLayout.findViewById(R.id.btn_download_no_share);
						mImgBtnDownload.setOnClickListener(this);
						mImgBtnDownload.setOnLongClickListener(this);
						mTvLikeCount = (TextView) tabletLayout.findViewById(R.id.like_count_no_share);
						mTvLikeCount.setText("" + mAppDetail.getLike());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		} else {
			mImgBtnShare.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets the upgrade status and cancels the like, write and delete tasks that have not
	 * finished; a cancelled AsyncTask gets onCancelled instead of onPostExecute. Then it frees
	 * memory before the superclass call.
	 */
	@Override
	protected void onDestroy() {		
		SSLog.d(TAG, "onDestroy()");
		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
		
		if (mAddLikeTask != null && mAddLikeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAddLikeTask.cancel(true);
		}
		
		if(mWriteCommentTask != null && mWriteCommentTask.getStatus() != AsyncTask.Status.FINISHED) {
			mWriteCommentTask.cancel(true);
		}
		
		if(mDeleteCommentTask != null && mDeleteCommentTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDeleteCommentTask.cancel(true);
		}
		
		cleanMemory();
		super.onDestroy();
	}
	
	/**
	 * Releases what the screen holds. The detail's lists are cleared and mAppDetail set to null,
	 * which disables most buttons in onClick. Pending image views are forgotten, so late cache
	 * callbacks find nothing. The thumbnail adapter is recycled, the icon and comment pictures
	 * lose their drawables, and RecycleUtils walks the whole view tree before a GC request. Called
	 * from onDestroy and from the load task's cancel and post paths.
	 */
	private synchronized void cleanMemory() {		
		if (mAppDetail != null) {
			if (mAppDetail.getComment_list() != null) {
				mAppDetail.getComment_list().clear();
			}
			if (mAppDetail.getScreen_shot_list() != null) {
				mAppDetail.getScreen_shot_list().clear();
			}
			if (mAppDetail.getFriend_list() != null) {
				mAppDetail.getFriend_list().clear();
			}
			mAppDetail = null;
		}
		
		if (mCache != null) { 
			mImageViewsToLoad.clear();
		}

		if (mThumbAdapter != null) {
			mThumbAdapter.recycle();
			mThumbAdapter = null;
		} 
		
		mThumbnailListView = null;
		
		if (mIvAppIcon != null) {
			mIvAppIcon.setImageDrawable(null);
		}
		ImageView img ;
		for (int i = 0; i < mCommentLinearLayout.length; i++) {
			img = (ImageView) mCommentLinearLayout[i].findViewById(R.id.imgCommentIco);
			if (img != null) {
				img.setImageDrawable(null);
			}
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
	}
	
	/**
	 * The activity's own cache callback. It sets the bitmap directly, without a fade, when the
	 * view's tag still holds the id, and drops the entry either way.
	 */
	@Override
	public void onLoad(long id, Uri imageUri, Bitmap bitmap) {
		ImageView imageView = mImageViewsToLoad.get(id);
		if (imageView != null) {
			if ((Long) imageView.getTag() == id) {
				imageView.setImageBitmap(bitmap);
			}
			mImageViewsToLoad.remove(id);
		}
	}
	
	/**
	 * 다운로드 횟수 전송 AsyncTask 를 실행한다.
	 */
	private void safeLoadAppDownloadTask(String market) {
		// Cancels an unfinished report and starts a new one for the given market URL; called right
		// after the market activity starts.
		try {
			if (mAppDownloadSubmitTask != null && mAppDownloadSubmitTask.getStatus() != AsyncTask.Status.FINISHED) {
				mAppDownloadSubmitTask.cancel(true);
			}
			mAppDownloadSubmitTask = new AsyncTaskAppDownload(market);
			mAppDownloadSubmitTask.execute();
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "safeLoadAppDownloadTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the thumbnail strip and shows the no-screenshot text. Both views must exist, and the
	 * strip is null after cleanMemory.
	 */
	public void drawNoScreenThumb() {
		if (mThumbnailListView != null && mTvNoScreenShot != null) {
			mThumbnailListView.setVisibility(View.GONE);
			mTvNoScreenShot.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reverse of drawNoScreenThumb, with the same null guard.
	 */
	public void drawScreenThumb() {
		if (mThumbnailListView != null && mTvNoScreenShot != null) {
			mThumbnailListView.setVisibility(View.VISIBLE);
			mTvNoScreenShot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 선택된 스크린샷 원본을 불러오고 보여준다.
	 */
	public void showOrignalScreenshot(int _position) {
		// Opens the screenshot viewer with the whole screenshot list and the tapped index; the tap
		// is ignored once the detail is gone.
		if(mAppDetail == null) {
			return;
		}
		
		Intent screenshotIntent = new Intent(this, ScreenShot.class);
		screenshotIntent.putExtra("screenshot", mAppDetail.getScreen_shot_list());
		screenshotIntent.putExtra("position", _position);
		startActivity(screenshotIntent);
	}
	
	/**
	 * 댓글 작성/수정 AsyncTask
	 */
	private class AsyncTaskCommentWrite extends NetBaseAsyncTask {
		/**
		 * Posts a new comment or, given a CommentVo, edits that comment. mContent holds the writer
		 * label at index 0 and the text at index 1, both URL-encoded in UTF-8 before going into
		 * the request. eMsg carries the failure text from the background thread to onPostExecute.
		 */
		private String eMsg = "";
		private String[] mContent = null;
		private CommentVo mCommentVo = null;
		
		public AsyncTaskCommentWrite(String[] content,CommentVo cmtVo) {
			mContent = content;
			mCommentVo = cmtVo;
		}
		
		@Override
		protected void onPreExecute() {
			if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
				mWriteProgressDlg = new ProgressDialog(AppDetail.this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				mWriteProgressDlg = new ProgressDialog(AppDetail.this);
			}
			if(mCommentVo == null) {
				mWriteProgressDlg.setMessage(getString(R.string.IDS_GRC_POP_REGISTERING_ING));
			} else {
				mWriteProgressDlg.setMessage(getString(R.string.IDS_GRC_BODY_UPDATING_ING));
			}
			
			// Not cancelable, so the user waits for the reply. The dialog is stored in the shared
			// field because, on success, the comment reload closes it.
			mWriteProgressDlg.setCancelable(false);
			mWriteProgressDlg.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;
			try {
				final SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url;
				// The SNS code defaults to "1" and the id to an empty string when they are not
				// stored. The reply is parsed by ResultSAXHandler, and only its result string is
				// used.
				if (mCommentVo != null) {
					url = openApiHelper.getGetTypeCommentModifyUrl(mAppIdx, pref.getString("snscode", "1"),
						pref.getString("snsid", ""), URLEncoder.encode(mContent[0], "utf-8"), URLEncoder.encode(mContent[1], "utf-8"), mCommentVo.getComment_id());
				} else {
					url = openApiHelper.getGetTypeCommentWriteUrl(mAppIdx, pref.getString("snscode", "1"),
						pref.getString("snsid", ""), URLEncoder.encode(mContent[0], "utf-8"), URLEncoder.encode(mContent[1], "utf-8"));
				}
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);
				if (data != null && data.mReturnStr != null && !"".equals(data.mReturnStr)) {
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xr = sp.getXMLReader();
					ResultSAXHandler xmlHandler = new ResultSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
					String resultStr = xmlHandler.result;
					// When the share URL is not http, an "ok" reply is a success with nothing
					// posted to the social network; any other reply is a failure, as below.
					if(!mAppDetail.getShare_url().startsWith("http") && "ok".equals(resultStr)) { // 현재 공유 기능은 사용자가 등록한 url이 일반 http/https만 지원.
						return true;
					}
					if (resultStr != null && resultStr.equals("ok")) { // 댓글 등록 성공.
						// The wall post runs on its own thread after the server accepts the
						// comment; its errors are only logged and never change the result. When
						// DeviceInfo.isMccChina() holds, the text goes to Weibo; otherwise it goes
						// to the Facebook feed with the app title, share link, icon URL and
						// description.
						if (pref.getBoolean("writeSNSWall", false)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try { 
										if (DeviceInfo.isMccChina()) {
											String rlt = mWeibo.update(AppDetail.this, Weibo.APP_KEY, mContent[1], "", "");
											Log.e("weibo_update", rlt);
										} else {
											String req = "me/feed";
											Bundle bundle = new Bundle();
											bundle.putString("message", mContent[1]);
											bundle.putString("name", mAppDetail.getTitle());
											bundle.putString("link", mAppDetail.getShare_url());
											bundle.putString("picture", DeviceInfo.sImgRootServerAddr + mAppDetail.getIcon());
											bundle.putString("description", mAppDetail.getDescription());
											mFacebook.setAccessToken(pref.getString("facebook_access_token", ""));
											mFacebook.request(req, bundle, "POST");
										}
										Log.d(TAG, "sns write comment");
									} catch (Exception e) {
										Log.e("write_err", e.toString());
										e.printStackTrace();
									}
								}
							}).start();
						}
					} else {
						result = false;
						Log.e("AppDetail Write Comment", "SSuggest Server Error - " + "resultVal = " + resultStr);
						eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
					}
				} else {
					// With no reply body, the message comes from the NetReturn's error resource,
					// with its error number appended when nonzero; error 3, for example, gives
					// "message(3)".
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if(data.mException != null) {
						data.mException.printStackTrace();
					}
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// 수정의 경우에는 별도로 불러오는것으로.. 여기서 프로그레스를 해제하지 않음. AppDetail::drawAppDetailContent() 메서드 참조.
				try {
					// The reload started here runs without the page spinner. Its onPostExecute
					// closes the progress dialog whether the reload succeeds or not. On failure,
					// the dialog is closed here and eMsg is toasted.
					new AsyncTaskLoadAppDetail(false).execute(UPDATE_RANGE_COMMENT);
				} catch (RejectedExecutionException e) {
					Log.w(TAG, toString() + " " + e.getClass().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				
				if (mWriteProgressDlg != null && mWriteProgressDlg.isShowing()) {
					try {
						mWriteProgressDlg.dismiss();
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
				Toast.makeText(AppDetail.this, eMsg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	 /** 댓글 삭제 수행
	 */
	private class AsyncTaskDeleteComment extends NetBaseAsyncTask {
		/**
		 * Deletes one comment by id for the stored SNS id. Unlike the write task, it leaves its
		 * progress dialog cancelable.
		 */
		private String eMsg = "";
		
		@Override
		protected void onPreExecute() {
			if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
				mWriteProgressDlg = new ProgressDialog(AppDetail.this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				mWriteProgressDlg = new ProgressDialog(AppDetail.this);
			}
			
			mWriteProgressDlg.setMessage(getString(R.string.IDS_GRC_POP_DELETING));
			mWriteProgressDlg.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;
			try{
				SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
				String commentId = params[0];
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeCommentDeleteUrl(pref.getString("snsid", ""),commentId);
				NetReturn data = getHTTPGETData(url,10000 ,10000, 3, TAG);
				
				// Only an "ok" reply counts as a deleted comment, as in the write and like tasks.
				if (data != null && data.mReturnStr != null && !"".equals(data.mReturnStr)) {
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xr = sp.getXMLReader();
					ResultSAXHandler xmlHandler = new ResultSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
					if (!"ok".equals(xmlHandler.result)) {
						eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
						result = false;
					}
				} else {
					//에러시그널
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if(data.mException != null) {
						data.mException.printStackTrace();
					}
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// 수정의 경우에는 별도로 불러오는것으로.. 여기서 프로그레스를 해제하지 않음. AppDetail::drawAppDetailContent() 메서드 참조.
				try {
					// As in the write task, success hands the still-showing dialog to the comment
					// reload, which closes it.
					new AsyncTaskLoadAppDetail(false).execute(UPDATE_RANGE_COMMENT);
				} catch (RejectedExecutionException e) {
					Log.w(TAG, toString() + " " + e.getClass().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mWriteProgressDlg != null && mWriteProgressDlg.isShowing()) {
					mWriteProgressDlg.dismiss();
				} 
				Toast.makeText(AppDetail.this, eMsg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Reports a download to the server with the app index, pick index, market URL and route code.
	 * The reply is parsed but nothing is read from it, the result records only whether an
	 * exception occurred, and no UI is touched before or after.
	 */
	private class AsyncTaskAppDownload extends NetBaseAsyncTask {
		private String marketUrl = "";
		
		public AsyncTaskAppDownload(String market) {
			marketUrl = market;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeDownloadCntUrl(mAppIdx, mPickIdx, marketUrl,""+mRouteCode);
				NetReturn data = getHTTPGETData(url, 10000, 10000, 1, TAG);
				if (data != null && data.mReturnStr != null && !"".equals(data.mReturnStr)) {
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xr = sp.getXMLReader();
					AppDetailSAXHandler xmlHandler = new AppDetailSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
		@Override
		protected void	onCancelled()	{
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Registers a like for a package and app index. On an ok reply the package is stored in
	 * tb_like_app and ConstantManager.isLiked is raised. onPostExecute needs both the true result
	 * and that flag to raise the shown count, and then clears the flag.
	 */
	private class AsyncTaskAddLike extends NetBaseAsyncTask {
		private String eMsg = "";
		private ProgressDialog likeProgress = null;
		
		@Override
		protected	void onPreExecute() {
			if ((Build.VERSION.SDK_INT <= 15) && !DeviceInfo.isTablet()) {
				likeProgress = new ProgressDialog(AppDetail.this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				likeProgress = new ProgressDialog(AppDetail.this);
			}
			likeProgress.setMessage(getString(R.string.IDS_GRC_POP_REGISTERING_ING));
			likeProgress.setCancelable(false);
			likeProgress.show();
			super.onPreExecute();
		}
		
		@Override
		protected	void	onCancelled()	{
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Starts false, so an empty result string from the parser leaves it false with an
			// empty eMsg.
			Boolean result = false;
			try {
				String packagename = params[0];
				String appIdx = params[1];
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				String url = openApiHelper.getGetTypeAddLikeUrl(packagename, mPref.getString("snsid", ""), appIdx);
				NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);
				if (data != null && data.mReturnStr != null && !"".equals(data.mReturnStr)) {
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xr = sp.getXMLReader();
					ResultSAXHandler xmlHandler = new ResultSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
					String resultStr = xmlHandler.result;

					if (resultStr != null && !"".equals(resultStr)) {
						if ("ok".equals(resultStr)) { // 좋아요 등록 성공
							// DB 에 로그 저장.
							DBHelper dbHelper;
							SQLiteDatabase db = null;
							try {
								dbHelper = new DBHelper(AppDetail.this);
								db = dbHelper.getWritableDatabase();
								
								// Stores the package with send_yn '1' and like_yn '0'; the click
								// handler only checks that a row for the package exists.
								String sql = "insert into tb_like_app (packagename, send_yn, like_yn)" + " values (?,'1','0');";
								
								db.execSQL(sql, new Object[] { packagename });
								ConstantManager.isLiked = true;
								
								result = true;
							} catch (Exception e2) {
								e2.printStackTrace();
								eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
								result = false;
							} finally {
								if (db != null) {
									db.close();
								}
							}
						} else {
							result = false;
							eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
						}
					}
				} else {
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if(data.mException != null) {
						data.mException.printStackTrace();
					}
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				result = false;
			}
			return result;
		}
		
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (likeProgress != null && likeProgress.isShowing()) {
				likeProgress.dismiss();
			}
			// Raises the count locally instead of reloading and copies it to ConstantManager for
			// the previous screen. The cached app list and pick list protocol entries are then
			// dropped, so those lists are fetched again.
			if (result && ConstantManager.isLiked) {
				mAppDetail.setLike(mAppDetail.getLike() + 1);
				mTvLikeCount.setText("" + mAppDetail.getLike());
				
				// 이전 페이지에 전달할 좋아요 수.
				ConstantManager.likeCount = mAppDetail.getLike();
				ConstantManager.isLiked = false;
				
				// 좋아요 등록시 캐시된 리스트를 지워 서버에서 리스트를 새로 받아오도록 함.
				try {	
					ProtocolCachingManager pcm = ProtocolCachingManager.getInstance();
					pcm.removeKeyString(OpenApiHelper.OPEN_API_APP_LIST);
					pcm.removeKeyString(OpenApiHelper.OPEN_API_PICK_LIST);
					pcm.removeKeyString(OpenApiHelper.OPEN_API_PICK_LIST_MORE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Toast.makeText(AppDetail.this, R.string.IDS_GRC_POP_YOU_LIKE_THIS_APP, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AppDetail.this, eMsg, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	private boolean isPalyMarketAndPaidApp() {
		return (mAppDetail != null && mAppDetail.getMarket_url().toLowerCase().startsWith("market://") && mAppDetail.getPrice() > 0);
	}
	/**
	 * Same test for the other scheme; in that case the alert text is also replaced.
	 */
	private boolean isSamsungAppsAppAndPaidApp() {
		return (mAppDetail != null && mAppDetail.getMarket_url().toLowerCase().startsWith("samsungapps://") && mAppDetail.getPrice() > 0);
	}
	/** 어플리케이션 상세정보 연동 수행 */
	private class AsyncTaskLoadAppDetail extends NetBaseAsyncTask {
		/**
		 * Fetches the detail XML and redraws the requested range; eMsg carries the failure text to
		 * onPostExecute.
		 */
		private String eMsg = "";
		
		/**
		 * True only for the first load from onCreate; partial reloads leave the page spinner
		 * alone.
		 */
		private boolean showPageLoadProgress = false;
		
		private String updateRange = UPDATE_RANGE_ALL;
		
		public AsyncTaskLoadAppDetail(boolean showPageLoadProgress) {
			this.showPageLoadProgress = showPageLoadProgress;
		}
		
		/**
		 * A cancelled load sets the activity-wide isCancelled flag and frees memory. Once the flag
		 * is set, later loads skip drawing in onPostExecute and free memory again.
		 */
		@Override
		protected	void	onCancelled()	{
			SSLog.d(TAG, "onCancelled()");
			super.onCancelled();
			isCancelled = true;
			cleanMemory();
		}
		
		@Override
		protected void onPreExecute() {
			if (showPageLoadProgress) {
				mPageProgress.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;
			try {
				// mUpdateRange is set here in the background, and setComment resets it to
				// UPDATE_RANGE_ALL. The redraw uses this task's own copy, which a task started
				// meanwhile can't change.
				mUpdateRange = updateRange = params[0];
			} catch (Exception e) {
				System.out.println("FLAG NULL");
			}
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
				// The request carries the pick and tag indexes from the intent, the stored SNS
				// code (default "1") and id, the app index, the friend cap and the route code.
				String url = openApiHelper.getGetTypeAppDetailUrl("detail", mPickIdx, mTagIdx, mPref.getString("snscode", "1"), 
						mPref.getString("snsid", ""), mAppIdx, getString(R.integer.app_detail_friend_max_count), ""+mRouteCode);
				NetReturn data = getHTTPGETData(url, 20000, 20000, 3, TAG);
				if (data != null && data.mReturnStr != null && !"".equals(data.mReturnStr)) {
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xr = sp.getXMLReader();
					AppDetailSAXHandler xmlHandler = new AppDetailSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
					// The parsed VO replaces mAppDetail from the background thread, even for
					// partial ranges, so the comments and friends drawn next come from this reply.
					mAppDetail = xmlHandler.getParsedVo();
					if (mAppDetail == null) {
						Log.e(TAG, "mAppDetail is null");
					}
				} else {
					int mesID = data.getErrString();
					if(data.mErrNo != 0) {
						eMsg = getString(mesID) + "(" + data.mErrNo + ")";
					} else {
						eMsg = getString(mesID);
					}
					if(data.mException != null) {
						data.mException.printStackTrace();
					}
					result = false;
				}	
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER); // 서버 통신 실패.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {	
			if (showPageLoadProgress) {
				if (mPageProgress != null) {
					mPageProgress.setVisibility(View.GONE);
				}
			}

			// Closes the write or delete progress dialog whether or not this load succeeded; this
			// is how those tasks' dialogs close after success.
			if (mWriteProgressDlg != null && mWriteProgressDlg.isShowing()) {
				try {
					mWriteProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!isCancelled) {
				if (result) {
					try {
						if (isPalyMarketAndPaidApp()) {
							mTvPriceAlert.setVisibility(View.VISIBLE);
						} else if (isSamsungAppsAppAndPaidApp()) {
							String samsungAppsAlertString = getString(R.string.IDS_GRC_BODY_THE_LISTED_PRICE_MAY_BE_DIFFERENT_FROM_SAMSUNG_APPS_PRICE_MSG);
							mTvPriceAlert.setText(samsungAppsAlertString);
							mTvPriceAlert.setVisibility(View.VISIBLE);
						} else {
							mTvPriceAlert.setVisibility(View.GONE);
						}
						
						drawAppDetailContent(updateRange); // 어플리케이션 상세내용을 그려준다.
							
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(AppDetail.this, eMsg, Toast.LENGTH_SHORT).show();
					// Any failed load, including a partial comment or friend reload, toasts the
					// message and closes the screen.
					finish();
				}
			} else {
				SSLog.e(TAG, "call AsyncTaskLoadAppDetail post cleanMemory");
				cleanMemory();
			}
			
			super.onPostExecute(result);
		}
	}

}
