/*
 * Runs a home-screen app widget that shows a page of recommended apps and banners. The data is
 * fetched from a server as XML and kept in a private cache file. onReceive sends each broadcast
 * (system widget events, clicks returned to this provider through PendingIntents, and a repeating
 * alarm) to a doAction method, which moves a static state machine and redraws RemoteViews.
 * AsyncTaskLoadWidgetData parses into the shared static WidgetVo, fills the current page lists and
 * downloads their images. A Handler then rotates pages every ten seconds through setNextWidgetData
 * while a home app is in front. Data that must outlive one broadcast is static, because the system
 * builds a receiver instance per broadcast; where the three locks nest, they are taken as
 * WidgetVo, then apps, then banners.
 */
package com.valvivia.android.radar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.Loading;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.BannerVo;
import com.valvivia.android.radar.vo.WidgetVo;
import com.valvivia.android.radar.xml.WidgetSAXHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WidgetProvider extends AppWidgetProvider {

	private static final String TAG = WidgetProvider.class.getSimpleName();

	private static final String WIDGET_DATA_CACHE_FILE_NAME = "widgetData.txt";

	/**
	 * In milliseconds, 24 hours at first. It is replaced by the server's request interval in
	 * setUpdateWidgetAlarm().
	 */
	public static long UPDATE_INTERVAL = ConstantManager.APPWIDGET_DEFAULT_REQUEST_INTERVAL;

	/**
	 * Minimum free space, in megabytes, on the data partition. The load task compares its
	 * megAvailable figure with this before any download, and below it the idle panel shows the
	 * low-space message.
	 */
	private static long ENOUGH_DISK_SPACE = 100;

	/**
	 * Prefix for the custom action strings. Click intents built by setOnclickAction name this
	 * class explicitly, so those actions return only here.
	 */
	private static final String PNAME = WidgetProvider.class.getPackage()
			.getName().toString();

	private static final String ACTION_CLICK_APP = PNAME + ".CLICK_APP";

	private static final String ACTION_CLICK_BANNER = PNAME + ".CLICK_BANNER";

	private static final String ACTION_CLICK_RELOAD = PNAME + ".CLICK_RELOAD";

	private static final String ACTION_CLICK_TITLE = PNAME + ".CLICK_TITLE";

	private static final String ACTION_3G_AGREE = PNAME + ".3G_AGREE";

	private static final String ACTION_3G_DISAGREE = PNAME + ".3G_DISAGREE";

	private static final String ACTION_TERMS_AGREE = PNAME + ".TERMS_AGREE";

	private static final String ALARM_WIDGET_UPDATE = PNAME
			+ ".ALARM_WIDGET_UPDATE";

	/**
	 * Defaults only: onReceive overwrites both page sizes from integer resources on every
	 * broadcast, before anything draws or loads. The app count must not exceed the 12 slots in
	 * mAppIcon and mAppName, and the banner count must not exceed the 2 slots in mBannerImage.
	 */
	private static int mAppNumPerPage = 8;

	private static int mBannerNumPerPage = 1;

	/**
	 * Settings preferences, looked up lazily. The keys read are agree, 3gAgree and
	 * dontShow3GAlert.
	 */
	private SharedPreferences mPref = null;

	/**
	 * Instance fields, so a new load or image pass can cancel only a task started by this same
	 * receiver instance.
	 */
	private AsyncTaskLoadWidgetData mLoadWidgetDataTask = null;

	private AsyncTaskLoadImage mLoadWidgetImgTask = null;

	/**
	 * Time of the last successful load, shown in the date line. _drawIdleLayout sets it to now if
	 * it is still null.
	 */
	private static Date mUpdateAppListDate = null;

	/**
	 * Created by createRotateHandler inside onReceive, which runs on the main thread, so rotation
	 * messages and the tasks they start are handled there.
	 */
	private static Handler mHandler = null;

	/**
	 * Non-null once the repeating alarm is scheduled in this process. While it is null,
	 * setUpdateWidgetAlarm reschedules even when the interval is unchanged.
	 */
	private static AlarmManager mAlarmManager = null;

	/**
	 * Guards the pools held by mWidgetVo; the two locks below guard the current-page lists.
	 */
	private static Object mWidgetVoLock = new Object();

	private static Object mCurrentAppvoLock = new Object();

	private static Object mCurrentBannervoLock = new Object();

	/**
	 * STATE_INIT means terms not agreed. The INIT_ states come before the first successful load,
	 * and LOADING and IDLE come after it. TERM means no widget is placed.
	 */
	private static final int STATE_INIT = 0;

	private static final int STATE_INIT_LOADING = 1;

	private static final int STATE_INIT_IDLE = 2;

	private static final int STATE_LOADING = 3;

	private static final int STATE_IDLE = 4;

	private static final int STATE_TERM = 5;

	/**
	 * Starts at TERM, so the first update after a process start chooses INIT or INIT_IDLE from the
	 * agree flag in onReceive.
	 */
	private static int mWidgetState = STATE_TERM;

	/**
	 * removeMessages with this code clears every pending rotation at once.
	 */
	private static final int HANDLER_MSG_WHAT_ROTATE_CONTENT = 34816;

	/**
	 * Ten seconds between page rotations, and between retries while the screen is off or another
	 * app is in front.
	 */
	private static final long ROTATE_INTERVAL = 10000;

	/**
	 * Holds the pages not on screen. setNextWidgetData moves the shown page out to mCurrentAppvo
	 * and mCurrentBannervo and later back to the tail, so the pools work as rotating queues.
	 */
	private static WidgetVo mWidgetVo = null;

	private static ArrayList<AppVo> mCurrentAppvo = new ArrayList<AppVo>();

	private static ArrayList<BannerVo> mCurrentBannervo = new ArrayList<BannerVo>();

	/**
	 * Slot view ids: item i of the current page lists is drawn into slot i.
	 */
	static final int[] mBannerImage = new int[] { R.id.banner, R.id.banner2 };

	static final int[] mAppIcon = new int[] { R.id.app_1_icon, R.id.app_2_icon,
			R.id.app_3_icon, R.id.app_4_icon, R.id.app_5_icon, R.id.app_6_icon,
			R.id.app_7_icon, R.id.app_8_icon, R.id.app_9_icon, R.id.app_10_icon,
			R.id.app_11_icon, R.id.app_12_icon };

	static final int[] mAppName = new int[] { R.id.app_1_name,
			R.id.app_2_name, R.id.app_3_name, R.id.app_4_name, R.id.app_5_name,
			R.id.app_6_name, R.id.app_7_name, R.id.app_8_name, R.id.app_9_name,
			R.id.app_10_name, R.id.app_11_name, R.id.app_12_name };

	/**
	 * The state is normalised first: an INIT state whose agreement is already stored moves on, and
	 * a first update after TERM gets a state. Then the action is dispatched. super.onReceive is
	 * called on every path, so the base class still dispatches its own callbacks.
	 */
	@Override
	public void onReceive(Context _context, Intent _intent) {
		if (_context == null) {
			return;
		}
		if (_intent == null) {
			return;
		}

		String action = _intent.getAction();

		SSLog.d(TAG, "onReceive()" + action);

		if (mPref == null) {
			mPref = _context.getSharedPreferences("settings",
					Context.MODE_PRIVATE);
		}

		// A broadcast may start the process before any screen ran Loading: fill the server addresses as it does.
		if ("".equals(DeviceInfo.sReadServerAddr)) {
			DeviceInfo.setDeviceInfo(_context);
		}

		Boolean isAgree = mPref.getBoolean("agree", false);

		// Network state: 2 = Wi-Fi, 1 = mobile, -1 = not connected
		int networkState = Utils.checkNetwork(_context);

		// Page sizes are resource values, read here on every broadcast before any drawing or
		// loading below.
		mAppNumPerPage = _context.getResources().getInteger(
				R.integer.big_widget_app_num_per_page);

		mBannerNumPerPage = _context.getResources().getInteger(
				R.integer.big_widget_banner_count_per_page);

		// Builds the handler only once per process; later calls keep the existing one.
		createRotateHandler();

		// The terms-agree action is excluded because doActionTermsAgree picks loading or idle from
		// the network itself.
		if (!ACTION_TERMS_AGREE.equals(action)) {
			if (STATE_INIT == getWidgetState() && isAgree == true) {
				SSLog.i(TAG, "correct appwidget state!!");
				setWidgetState(STATE_INIT_IDLE, "onReceive()");
				drawInitIdleLayout(_context, true);
			}
		}

		// After TERM, the first update sets INIT_IDLE or INIT, so the checks below always see one
		// of those states.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
				&& STATE_TERM == getWidgetState()) {
			if (isAgree) {
				setWidgetState(STATE_INIT_IDLE, "onReceive() 1");
			} else {
				setWidgetState(STATE_INIT, "onReceive() 2");
			}
		}

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			SSLog.d(TAG, "onReceive() ACTION_APPWIDGET_ENABLED");
			doActionEnabled(networkState);
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			SSLog.e(TAG, "onReceive() ACTION_APPWIDGET_UPDATE");
			int state = getWidgetState();
			if (STATE_TERM == state || STATE_INIT == state
					|| STATE_INIT_IDLE == state) {
				// Wi-Fi with agreement moves to INIT_LOADING, and doActionUpdate then draws the
				// loading layout and starts a network load.
				if (networkState == Utils.NetworkState.CONNECTED_WIFI && isAgree) {
					SSLog.e(TAG, "connect wifi");
					setWidgetState(STATE_INIT_LOADING,
							"onReceive() ACTION_APPWIDGET_UPDATE 1");
				} else if (networkState == Utils.NetworkState.CONNECTED_3G
						&& mPref.getBoolean("3gAgree", false) == true
						&& mPref.getBoolean("dontShow3GAlert", false) == true
						&& isAgree) {
					SSLog.e(TAG, "connect 3G and agree");
					setWidgetState(STATE_INIT_LOADING,
							"onReceive() ACTION_APPWIDGET_UPDATE 2");
				} else if (((networkState == Utils.NetworkState.NOT_AVAILABLE) || (networkState == Utils.NetworkState.CONNECTED_3G && mPref
						.getBoolean("dontShow3GAlert", false) == false))
						&& mPref.getBoolean("agree", false) && isExistWidgetDataCache(_context)) {
					safeLoadData(_context, false, true);
					super.onReceive(_context, _intent);
					return;
				}
			}
			doActionUpdate(_context, networkState);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			SSLog.d(TAG, "onReceive() ACTION_APPWIDGET_DISABLED");
			doActionDisabled(_context);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			SSLog.d(TAG, "onReceive() ACTION_APPWIDGET_DELETED");
		} else if (action.equals(ACTION_CLICK_TITLE)) {
			SSLog.d(TAG, "onReceive() ACTION_CLICK_TITLE");
			doActionClickTitle(_context, networkState);
		} else if (ACTION_CLICK_RELOAD.equals(action)) {
			SSLog.d(TAG, "onReceive() ACTION_CLICK_RELOAD");
			doActionClickReload(_context, networkState);
		} else if (action.equals(ACTION_CLICK_APP)) {
			SSLog.d(TAG, "onReceive() ACTION_CLICK_APP");
			Bundle extras = _intent.getExtras();
			if (extras != null) {
				doActionClickApp(_context, networkState,
						(String) extras.get("AppIdx"));
			}
		} else if (action.equals(ACTION_CLICK_BANNER)) {
			SSLog.d(TAG, "onReceive() ACTION_CLICK_BANNER");
			doActionClickBanner(_context, networkState, _intent);
		} else if (action.equals(ACTION_TERMS_AGREE)) {
			SSLog.d(TAG, "onReceive() ACTION_TERMS_AGREE");
			doActionTermsAgree(_context, networkState);
		} else if (action.equals(ACTION_3G_AGREE)) {
			SSLog.d(TAG, "onReceive() ACTION_3G_AGREE");
			doAction3gAgree(_context);
		} else if (action.equals(ACTION_3G_DISAGREE)) {
			SSLog.d(TAG, "onReceive() ACTION_3G_DISAGREE");
		} else if (action.equals(ALARM_WIDGET_UPDATE)) {
			SSLog.d(TAG, "onReceive() ALARM_WIDGET_UPDATE");
			doActionAlarmUpdate(_context, networkState);
		}

		super.onReceive(_context, _intent);
	}

	/**
	 * Recycles every bitmap on the page shown and empties both page lists. The items are not
	 * returned to mWidgetVo, so they leave the rotation; it runs when new data replaces mWidgetVo
	 * and when the widget is disabled.
	 */
	private void cleanMemory() {
		SSLog.d(TAG, "cleanMemory()");
		// Same nesting order as setNextWidgetData, apps then banners.
		synchronized (mCurrentAppvoLock) {
			synchronized (mCurrentBannervoLock) {
				if (mCurrentAppvo != null) {
					for (AppVo vo : mCurrentAppvo) {
						if (vo.getIconBitmap() != null) {
							vo.getIconBitmap().recycle();
						}
					}
					mCurrentAppvo.clear();
				}
				if (mCurrentBannervo != null) {
					for (BannerVo vo : mCurrentBannervo) {
						if (vo.getImgBitmap() != null) {
							vo.getImgBitmap().recycle();
						}
					}
					mCurrentBannervo.clear();
				}
			}
		}
	}

	/**
	 * Opens the banner target from the ContentType and LinkURL extras that setOnclickAction put
	 * into the click intent. LinkURL fills two argument positions.
	 */
	private void clickBanner(Context _context, Intent _intent) {
		SSLog.d(TAG, "clickBanner()");
		Bundle extras = _intent.getExtras();
		if (extras != null) {
			Utils.connectContentInfo(_context,
					extras.getString("ContentType"),
					extras.getString("LinkURL"), null,
					extras.getString("LinkURL"), null,
					RouteCode.widgetBanner);
		}
	}

	/**
	 * Starts the Loading activity as a launcher would. NEW_TASK is required because a receiver
	 * Context is not an activity.
	 */
	private void startSSuggestLoading(Context _context) {
		SSLog.d(TAG, "startSSuggestLoading()");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(_context, Loading.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		_context.startActivity(intent);
	}

	/**
	 * Empty layout used before agreement. Every touch area sends the title action, which opens
	 * Loading when a network is present. The message depends on whether the device is Wi-Fi only.
	 */
	private void drawInitLayout(Context _context) {
		SSLog.d(TAG, "drawInitLayout()");
		RemoteViews emptyViews = new RemoteViews(_context.getPackageName(),
				getLayoutId(true));

		int strMsgResourceId = -1;

		if (DeviceInfo.sIsWifiOnlyDevice == true) {
			strMsgResourceId = R.string.IDS_GRC_BODY_THIS_WIDGET_WILL_RECOMMEND_POPULAR_APPLICATIONS_WHEN_CONNECTED_TO_WI_FI_NETWORK_ALL_RECOMMENDED_APPLICATIONS_ARE_GUARANTEED_TO_BE_COMPATIBLE;
		} else {
			strMsgResourceId = R.string.IDS_GRC_BODY_THIS_WIDGET_WILL_RECOMMEND_POPULAR_APPLICATIONS_WHEN_CONNECTED_TO_WI_FI_NETWORK_OR_MOBILE_NETWORKS_MSG;
		}

		// replaceAll takes a regular expression, and this pattern has no special characters, so
		// each literal occurrence is swapped.
		if (DeviceInfo.isSalesCodeChina()) {
			String strContent = _context.getString(strMsgResourceId);
			strContent = strContent.replaceAll("Wi-Fi", "WLAN");
			emptyViews.setTextViewText(R.id.txtNoResult, strContent);
		} else
			emptyViews.setTextViewText(R.id.txtNoResult,
					_context.getString(strMsgResourceId));

		setOnclickAction(_context, ACTION_CLICK_TITLE, emptyViews,
				R.id.widget_bottom);
		setOnclickAction(_context, ACTION_CLICK_TITLE, emptyViews,
				R.id.widget_top);
		setOnclickAction(_context, ACTION_CLICK_TITLE, emptyViews,
				R.id.widget_no_result);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(_context);
		ComponentName provider = new ComponentName(_context,
				WidgetProvider.class);

		if (emptyViews != null && appWidgetManager != null && provider != null
				&& !"".equals(provider)) {
			appWidgetManager.updateAppWidget(provider, emptyViews);
		}
	}

	/**
	 * Shows the spinner in place of the refresh button while the first load runs.
	 */
	private void drawInitLoadingLayout(Context _context) {
		SSLog.d(TAG, "drawInitLoadingLayout()");
		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(),
				getLayoutId(false));

		remoteViews.setViewVisibility(R.id.widget_loading, View.GONE);
		remoteViews.setViewVisibility(R.id.loadingProgress, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.btnRefresh, View.GONE);

		setOnclickAction(_context, ACTION_CLICK_TITLE, remoteViews,
				R.id.widget_title);
		setOnclickAction(_context, ACTION_CLICK_TITLE, remoteViews,
				R.id.widget_no_result);
		setOnclickAction(_context, ACTION_CLICK_RELOAD, remoteViews,
				R.id.btnRefresh);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(_context);
		ComponentName provider = new ComponentName(_context,
				WidgetProvider.class);

		if (remoteViews != null && appWidgetManager != null && provider != null
				&& !"".equals(provider)) {
			appWidgetManager.updateAppWidget(provider, remoteViews);
		}
	}

	/**
	 * Toggles between the spinner and the refresh button, and attaches the reload click only when
	 * the button shows. Each load's onPreExecute calls it with true, and a failed load or a reload
	 * start calls it with false.
	 */
	private void drawBtnProgress(Context _context, boolean _isProgress) {
		SSLog.d(TAG, "drawBtnProgress() : " + _isProgress);
		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(),
				getLayoutId(false));

		if (_isProgress) {
			remoteViews.setViewVisibility(R.id.loadingProgress, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.btnRefresh, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.loadingProgress, View.GONE);
			remoteViews.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
			setOnclickAction(_context, ACTION_CLICK_RELOAD, remoteViews,
					R.id.btnRefresh);

		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(_context);
		ComponentName watchWidget = new ComponentName(_context,
				WidgetProvider.class);

		if (remoteViews != null && appWidgetManager != null) {
			appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		}
	}

	/**
	 * Message panel before any successful load. When _hasEnoughDiskSpace is false, the failed
	 * load's disk check has set it and the low-space text replaces the network hint.
	 */
	private void drawInitIdleLayout(Context _context, boolean _hasEnoughDiskSpace) {
		SSLog.d(TAG, "drawInitIdleLayout()");

		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(),
				getLayoutId(false));

		remoteViews.setViewVisibility(R.id.widget_loading, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_middle, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_no_result, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.loadingProgress, View.GONE);

		int stringResourceId;
		if (_hasEnoughDiskSpace) {
			if (DeviceInfo.sIsWifiOnlyDevice == true) {
				stringResourceId = R.string.IDS_GRC_BODY_THIS_WIDGET_WILL_RECOMMEND_POPULAR_APPLICATIONS_WHEN_CONNECTED_TO_WI_FI_NETWORK_ALL_RECOMMENDED_APPLICATIONS_ARE_GUARANTEED_TO_BE_COMPATIBLE;
			} else {
				stringResourceId = R.string.IDS_GRC_BODY_THIS_WIDGET_WILL_RECOMMEND_POPULAR_APPLICATIONS_WHEN_CONNECTED_TO_WI_FI_NETWORK_OR_MOBILE_NETWORKS_MSG;
			}
		} else {
			stringResourceId = R.string.IDS_GRC_BODY_NOT_ENOUGH_DISK_SPACE_DELETE_ONE_OR_MORE_FILES_AND_TRY_AGAIN;
		}

		if (DeviceInfo.isSalesCodeChina()) {
			String strContent = _context.getString(stringResourceId);
			strContent = strContent.replaceAll("Wi-Fi", "WLAN");
			remoteViews.setTextViewText(R.id.txtNoResult, strContent);
		} else
			remoteViews.setTextViewText(R.id.txtNoResult,
					_context.getString(stringResourceId));

		setOnclickAction(_context, ACTION_CLICK_TITLE, remoteViews,
				R.id.widget_title);
		setOnclickAction(_context, ACTION_CLICK_TITLE, remoteViews,
				R.id.widget_no_result);
		setOnclickAction(_context, ACTION_CLICK_RELOAD, remoteViews,
				R.id.btnRefresh);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(_context);
		ComponentName watchWidget = new ComponentName(_context,
				WidgetProvider.class);

		if (remoteViews != null && appWidgetManager != null
				&& watchWidget != null && !"".equals(watchWidget)) {
			appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		}
	}

	private void drawLoadingLayout(Context _context) {
		_drawIdleLayout(_context, false, true, false);
	}

	private void drawIdleLayout(Context _context) {
		_drawIdleLayout(_context, true, false, false);
	}

	private void drawIdleLayout(Context _context, boolean _isDrawDate,
			boolean _isFirstDraw) {
		_drawIdleLayout(_context, _isDrawDate, false, _isFirstDraw);
	}

	/**
	 * Builds the full page from the current lists. With _isFirstDraw it uses the bitmaps already
	 * downloaded and pushes the views at once. Otherwise it sets placeholders and hands the views
	 * to AsyncTaskLoadImage, which downloads this page and pushes the result. Nothing is drawn
	 * while no data exists or a load is running, and _isDrawProgress is only passed on to the
	 * retry.
	 */
	private void _drawIdleLayout(Context _context, boolean _isDrawDate,
			boolean _isDrawProgress, boolean _isFirstDraw) {
		SSLog.d(TAG, "_drawIdleLayout()" + mWidgetVo);

		if (mWidgetVo == null || STATE_INIT_LOADING == getWidgetState()
				|| STATE_LOADING == getWidgetState()) {
			return;
		}

		SSLog.i(TAG, "_drawIdleLayout()");
		SSLog.i(TAG, "UPDATE_INTERVAL" + " : " + WidgetProvider.UPDATE_INTERVAL);

		RemoteViews remoteViews = new RemoteViews(_context.getPackageName(),
				getLayoutId(false));

		remoteViews.setViewVisibility(R.id.widget_loading, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_no_result, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_middle, View.VISIBLE);

		if (_isDrawDate) {
			try {
				// A null date is set to now, so the line always shows a time.
				if (mUpdateAppListDate == null) {
					mUpdateAppListDate = new Date();
				}

				String strDate = DateFormat.getDateFormat(_context)
						.format(mUpdateAppListDate).toString();
				String strTime = DateFormat.getTimeFormat(_context)
						.format(mUpdateAppListDate).toString();

				remoteViews.setTextViewText(R.id.date,
						_context.getResources().getString(
								R.string.IDS_GRC_BODY_UPDATED_M_LAST_UPDATED_ABB)
								+ " " + strDate + " " + strTime);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}

		setOnclickAction(_context, ACTION_CLICK_RELOAD, remoteViews,
				R.id.btnRefresh);
		setOnclickAction(_context, ACTION_CLICK_TITLE, remoteViews,
				R.id.widget_title);

		// Banner slots are filled only when the current page holds a full set. The slot index also
		// serves as the PendingIntent request code, so each slot keeps its own click intent.
		if (mCurrentBannervo != null
				&& mCurrentBannervo.size() >= mBannerNumPerPage) {
			for (int i = 0; i < mBannerNumPerPage; i++) {
				if (mCurrentBannervo.get(i) != null) {
					if (_isFirstDraw
							&& mCurrentBannervo.get(i).getImgBitmap() != null) {
						remoteViews.setImageViewBitmap(mBannerImage[i],
								mCurrentBannervo.get(i).getImgBitmap());
					} else {
						remoteViews.setImageViewResource(mBannerImage[i],
								R.drawable.default_banner);
					}
					setOnclickAction(_context, ACTION_CLICK_BANNER,
							remoteViews, mBannerImage[i], i);
				}
			}
		}

		// The size test applies to every slot, so a short list leaves all app slots untouched
		// rather than filling some.
		for (int i = 0; i < mAppNumPerPage; i++) {
			if (mCurrentAppvo != null && mAppNumPerPage <= mCurrentAppvo.size()
					&& mCurrentAppvo.get(i) != null) {
				if (_isFirstDraw && mCurrentAppvo.get(i).getIconBitmap() != null) {
					remoteViews.setImageViewBitmap(mAppIcon[i], mCurrentAppvo
							.get(i).getIconBitmap());
				} else {
					remoteViews.setImageViewResource(mAppIcon[i],
							R.drawable.default_icon);
				}
				remoteViews.setContentDescription(mAppIcon[i], mCurrentAppvo
						.get(i).getTitle());
				remoteViews.setTextViewText(mAppName[i], mCurrentAppvo.get(i)
						.getTitle());
				// Banner slots reuse request codes 0 to N-1, but their action differs, so the
				// PendingIntents stay separate.
				setOnclickAction(_context, ACTION_CLICK_APP, remoteViews,
						mAppIcon[i], i);
			}
		}

		if (_isFirstDraw) {
			remoteViews.setViewVisibility(R.id.loadingProgress, View.GONE);
			remoteViews.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
			setOnclickAction(_context, ACTION_CLICK_RELOAD, remoteViews,
					R.id.btnRefresh);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(_context);
			ComponentName watchWidget = new ComponentName(_context,
					WidgetProvider.class);

			try {
				appWidgetManager.updateAppWidget(watchWidget, remoteViews);
			} catch (Exception e) {
				e.printStackTrace();
				// Drawn once more without this page's bitmaps: the image task pushes them, and
				// only logs a failure of its own.
				_drawIdleLayout(_context, _isDrawDate, _isDrawProgress,
						false);
			}

		} else {
			try {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an earlier
				// pass from this instance never pushes its views.
				if (mLoadWidgetImgTask != null
						&& AsyncTask.Status.FINISHED != mLoadWidgetImgTask
								.getStatus()) {
					mLoadWidgetImgTask.cancel(true);
				}
				mLoadWidgetImgTask = new AsyncTaskLoadImage(_context,
						remoteViews);
				// The thread pool keeps this pass from waiting behind a data load queued on the
				// serial executor by execute().
				mLoadWidgetImgTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} catch (Exception e) {
				try {
					setWidgetState(STATE_INIT_IDLE, "_drawIdleLayout");
					drawInitIdleLayout(_context, true);
				} catch (Exception e1) {
				}
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Attaches a broadcast back to this provider with the action and, for app and banner slots,
	 * the data of item _index on the current page. With _index -1 it uses request code 0 and flags
	 * 0, which returns any matching PendingIntent as it is. Item slots use their index and
	 * FLAG_UPDATE_CURRENT, so after a rotation the same slot carries the new item's extras.
	 */
	private void setOnclickAction(Context _context, String _action,
			RemoteViews _rViews, int _rId, int _index) {
		SSLog.d(TAG, "setOnclickAction()");
		Intent intent = new Intent(_context, WidgetProvider.class);
		intent.setAction(_action);

		// Put Intent Extra With Action
		if (ACTION_CLICK_APP.equals(_action)) {
			intent.putExtra("AppIdx", mCurrentAppvo.get(_index).getIdx());
		} else if (ACTION_CLICK_BANNER.equals(_action)) {
			BannerVo vo = mCurrentBannervo.get(_index);
			String contentType = vo.getType();

			intent.putExtra("ContentType", contentType);

			// For Html banners the link is a detail page on the read server, built from the banner
			// index and device fields, with only the model URL-encoded. If encoding throws,
			// LinkURL is left unset.
			if ("Html".equals(contentType)) {
				// html type

				StringBuffer url = new StringBuffer();
				url.append(DeviceInfo.sReadServerAddr + "infodetail.jsp");
				url.append("?infoidx=" + vo.getIdx());
				url.append("&nation=" + DeviceInfo.sNation);
				url.append("&language=" + DeviceInfo.sLanguage);
				url.append("&mccmnc=" + DeviceInfo.sMccMnc);
				url.append("&os=" + DeviceInfo.sSdkVersion);
				url.append("&resolution=" + DeviceInfo.sResolution);
				url.append("&uuid=" + DeviceInfo.sUuid);
				try {
					url.append("&model="
							+ URLEncoder.encode(DeviceInfo.sModel, "utf-8"));

					intent.putExtra("LinkURL", url.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// web,app type
				intent.putExtra("LinkURL", vo.getLinkurl());
			}
		}

		PendingIntent pIntent = null;
		if (_index == -1) {
			pIntent = PendingIntent.getBroadcast(_context, 0, intent, 0);
		} else {
			pIntent = PendingIntent.getBroadcast(_context, _index, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		_rViews.setOnClickPendingIntent(_rId, pIntent);
	}

	private void setOnclickAction(Context _context, String _action,
			RemoteViews _rViews, int _rId) {
		SSLog.d(TAG, "setOnclickAction()");
		setOnclickAction(_context, _action, _rViews, _rId, -1);
	}

	/**
	 * getFileStreamPath points into the app's files directory, which is where openFileOutput
	 * writes the cache after a successful load.
	 */
	private boolean isExistWidgetDataCache(Context _context) {
		File file = _context.getFileStreamPath(WIDGET_DATA_CACHE_FILE_NAME);
		SSLog.e(TAG, file.exists() + "");
		return file.exists();
	}

	/**
	 * For each banner on the current page, gets a bitmap from the "widget" image cache or
	 * downloads it into the cache on a miss, then rounds its corners. Each success marks the
	 * banner loaded and stores its bitmap. The first banner that stays without a bitmap returns
	 * false, and later banners stay unmarked. It holds the banner lock for the whole pass, shared
	 * with the load task's thread and the image task's thread.
	 */
	public synchronized boolean downloadBannerImages(Context _context) {
		SSLog.d(TAG, "downloadBannerImages()");
		ImageCache cache = new ImageCache(_context, "widget");

		synchronized (mCurrentBannervoLock) {
			int index = 0;
			for (BannerVo vo : mCurrentBannervo) {
				String imgUrl = DeviceInfo.sImgRootServerAddr + vo.getImage();
				// The cache key is the full URL with slashes removed: a URL ending in img/a.png
				// gives a key ending in imga.png.
				String filename = imgUrl.replace("/", "");
				Bitmap bitmap = cache.getFromCache(filename);

				if (bitmap == null) {
					int repeatCount = 0;
					// At most three attempts: after the third, repeatCount is 3 and the loop ends
					// even with bitmap still null.
					do {
						cache.saveToCache(imgUrl, filename);
						bitmap = cache.getFromCache(filename);
						if (bitmap != null)
							SSLog.i(TAG, "Banner is loaded from cache...");
						++repeatCount;
					} while (bitmap == null && repeatCount < 3);
				}
				SSLog.seci(TAG, "Banner image Url : " + imgUrl);

				if (bitmap != null) {
					final int roundPx = _context.getResources().getInteger(
							R.integer.banner_roundConner);
					bitmap = getRoundedCornerBitmap(bitmap, roundPx);

					// Set Flag
					vo.setIsLoadingBanner(true);
				}

				if (bitmap == null) {
					return false;
				} else {
					// index follows the loop position, so get(index) is the same object as vo.
					mCurrentBannervo.get(index).setImgBitmap(bitmap);
				}
				index++;
			}
		}

		return true;
	}

	/**
	 * Same pass as downloadBannerImages, over the icons of the current app page, with the icon
	 * corner radius and the app lock.
	 */
	public synchronized boolean downloadAppImages(Context _context) {
		SSLog.d(TAG, "downloadAppImages()");
		ImageCache cache = new ImageCache(_context, "widget");

		synchronized (mCurrentAppvoLock) {
			int index = 0;
			for (AppVo vo : mCurrentAppvo) {
				String imgUrl = DeviceInfo.sImgRootServerAddr + vo.getIcon();
				String filename = imgUrl.replace("/", "");
				Bitmap bitmap = cache.getFromCache(filename);
				if (bitmap == null) {
					int repeatCount = 0;
					do {
						cache.saveToCache(imgUrl, filename);
						bitmap = cache.getFromCache(filename);
						if (bitmap != null)
							SSLog.i(TAG, "Icon is loaded from cache...");
						++repeatCount;
					} while (bitmap == null && repeatCount < 3);
				}
				SSLog.seci(TAG, "Icon image URL : " + imgUrl);

				if (bitmap != null) {
					// 라운드 처리
					final int roundPx = _context.getResources().getInteger(
							R.integer.app_icon_roundConner);
					bitmap = getRoundedCornerBitmap(bitmap, roundPx);

					// Set Flag
					vo.setIsLoadingIcon(true);
				}

				if (bitmap == null) {
					return false;
				} else {
					mCurrentAppvo.get(index).setIconBitmap(bitmap);
				}
				index++;
			}
		}
		return true;
	}

	/**
	 * Runs after an image pass fails. It removes from both pools every item whose image never
	 * loaded, then empties the page lists without recycling them, so the whole page shown leaves
	 * the rotation. Items already marked loaded stay marked.
	 */
	public boolean cleanWidgetErrorData() {
		SSLog.d(TAG, "cleanWidgetErrorDate()");
		synchronized (mWidgetVoLock) {
			ArrayList<BannerVo> bannerList = mWidgetVo.getBannerlist();
			ArrayList<BannerVo> deleteBannerList = new ArrayList<BannerVo>();

			for (BannerVo vo : bannerList) {
				if (vo.getIsLoadingBanner() == false) {
					deleteBannerList.add(vo);
				}
			}

			// Removal runs after the scan, since removing inside the for-each over the same list
			// would throw ConcurrentModificationException.
			for (BannerVo vo : deleteBannerList) {
				bannerList.remove(vo);
			}

			deleteBannerList.clear();

			synchronized (mCurrentBannervoLock) {
				mCurrentBannervo.clear();
			}

			// Queue.remove(Object) drops the first element equal to vo.
			Queue<AppVo> appList = mWidgetVo.getApplist();
			ArrayList<AppVo> deleteAppList = new ArrayList<AppVo>();

			for (AppVo vo : appList) {
				if (vo.getIsLoadingIcon() == false) {
					deleteAppList.add(vo);
				}
			}

			for (AppVo vo : deleteAppList) {
				appList.remove(vo);
			}
			deleteAppList.clear();

			synchronized (mCurrentAppvoLock) {
				mCurrentAppvo.clear();
			}

			return true;
		}
	}

	/**
	 * Advances one page. Items shown are recycled and appended to the tail of their pools, then
	 * the next page is taken from the head. Example: 20 apps at 8 per page; after the first call,
	 * current holds 1-8 and the pool 9-20; the next call gives a pool of 9-20,1-8 and a current
	 * page of 9-16. A pool shorter than a page leaves its current list empty.
	 */
	public boolean setNextWidgetData() {
		SSLog.d(TAG, "setNextWidgetDate()");
		synchronized (mWidgetVoLock) {
			synchronized (mCurrentAppvoLock) {
				synchronized (mCurrentBannervoLock) {
					if (mWidgetVo == null) {
						return false;
					}

					if (mCurrentBannervo != null
							&& mCurrentBannervo.size() > 0) {
						// Bitmaps are freed before the items return to the pool; the next image
						// pass for their page fetches them again from the image cache.
						for (BannerVo vo : mCurrentBannervo) {
							if (vo.getImgBitmap() != null) {
								vo.getImgBitmap().recycle();
							}
						}

						mWidgetVo.getBannerlist().addAll(mCurrentBannervo);
						mCurrentBannervo.clear();
					}

					if (mWidgetVo.getBannerlist().size() >= mBannerNumPerPage) {
						for (int i = 0; i < mBannerNumPerPage; i++) {
							mCurrentBannervo.add(mWidgetVo.getBannerlist()
									.remove(0));
						}
					}

					if (mCurrentAppvo != null && mCurrentAppvo.size() > 0) {
						// When filled here, mCurrentAppvo holds exactly mAppNumPerPage items,
						// which this index loop relies on.
						for (int i = 0; i < mAppNumPerPage; i++) {
							if (mCurrentAppvo.get(i).getIconBitmap() != null) {
								mCurrentAppvo.get(i).getIconBitmap().recycle();
							}
						}

						mWidgetVo.getApplist().addAll(mCurrentAppvo);
						mCurrentAppvo.clear();
					}

					if (mWidgetVo.getApplist().size() >= mAppNumPerPage) {
						for (int i = 0; i < mAppNumPerPage; i++) {
							mCurrentAppvo.add(mWidgetVo.getApplist().remove());
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Draws an opaque rounded rectangle on a transparent ARGB canvas, then draws the source with
	 * SRC_IN, so source pixels remain only inside that shape. Any opaque paint colour works as the
	 * mask. The input is not recycled, and on OutOfMemoryError or any other exception it is
	 * returned unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		SSLog.d(TAG, "getRoundedCornerBitmap()");

		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "getRounedConnerBitmap\n" + e.toString());
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}

		return output;
	}

	private int getWidgetState() {
		SSLog.d(TAG, "getWidgetState() : " + getWidgetStateString(mWidgetState));
		return mWidgetState;
	}

	/**
	 * _caller only labels the log line.
	 */
	private void setWidgetState(int _widgetState, String _caller) {
		SSLog.secd(TAG, "setWidgetState(" + getWidgetStateString(_widgetState)
				+ ") called by [" + _caller + "]");
		mWidgetState = _widgetState;
	}

	private String getWidgetStateString(int _widgetState) {
		String s;
		switch (_widgetState) {
		case STATE_INIT:
			s = "STATE_INIT";
			break;
		case STATE_INIT_LOADING:
			s = "STATE_INIT_LOADING";
			break;
		case STATE_INIT_IDLE:
			s = "STATE_INIT_IDLE";
			break;
		case STATE_LOADING:
			s = "STATE_LOADING";
			break;
		case STATE_IDLE:
			s = "STATE_IDLE";
			break;
		case STATE_TERM:
			s = "STATE_TERM";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}

	/**
	 * First widget placed: drops data left in the process and sets INIT or INIT_IDLE from
	 * agreement. Drawing is left to the update action.
	 */
	private void doActionEnabled(int _netState) {
		SSLog.d(TAG, "doActionEnabled()");

		// clear data
		mWidgetVo = null;

		if (mPref.getBoolean("agree", false)) {
			setWidgetState(STATE_INIT_IDLE, "doActionEnabled() 1");
		} else {
			setWidgetState(STATE_INIT, "doActionEnabled() 2");
		}
	}

	/**
	 * Draws the layout for the state and starts a load for the loading states. The branches use
	 * the state read before the Wi-Fi step, so a state moved to INIT_LOADING there is drawn as
	 * before and loaded on a later update.
	 */
	private void doActionUpdate(Context _context, int _networkState) {
		SSLog.d(TAG, "doActionUpdate()");

		if (mPref == null) {
			mPref = _context.getSharedPreferences("settings",
					Context.MODE_PRIVATE);
		}

		Boolean isAgree = mPref.getBoolean("agree", false);

		int state = getWidgetState();

		if (_networkState == Utils.NetworkState.CONNECTED_WIFI) {
			if (isAgree && (state == STATE_INIT || state == STATE_INIT_IDLE)) {
				setWidgetState(STATE_INIT_LOADING, "");
			}
		}

		if (state == STATE_INIT) {
			drawInitLayout(_context);
		} else if (state == STATE_INIT_IDLE) {
			drawInitIdleLayout(_context, true);
		} else if (state == STATE_INIT_LOADING) {
			drawInitLoadingLayout(_context);
			safeLoadData(_context, false);
		} else if (state == STATE_LOADING) {
			drawLoadingLayout(_context);
			safeLoadData(_context, false);
		} else if (state == STATE_IDLE) {
			drawIdleLayout(_context);
		} else {
			Log.e(TAG, "ERROR : Not supported state!");
		}
	}

	/**
	 * Periodic reload from the alarm: always on Wi-Fi, on mobile data only when both 3G flags are
	 * set, and not at all offline. The state is left unchanged.
	 */
	private void doActionAlarmUpdate(Context _context, int _networkState) {
		SSLog.d(TAG, "doActionAlarmUpdate()");

		if (_networkState == Utils.NetworkState.CONNECTED_WIFI) {
			safeLoadData(_context, false);
		} else if (_networkState == Utils.NetworkState.CONNECTED_3G) {
			if (mPref.getBoolean("3gAgree", false) == true
					&& mPref.getBoolean("dontShow3GAlert", false) == true) {
				safeLoadData(_context, false);
			}
		}
	}

	/**
	 * After mobile-data consent, starts a user reload from INIT_IDLE with the loading layout, or
	 * from IDLE by moving to LOADING. Other states ignore it.
	 */
	private void doAction3gAgree(Context _context) {
		SSLog.d(TAG, "doAction3gAgree()");

		if (STATE_INIT_IDLE == getWidgetState()) {
			setWidgetState(STATE_INIT_LOADING, "onReceive 3g agree 1");
			drawInitLoadingLayout(_context);
			safeLoadData(_context, true);
		} else if (STATE_IDLE == getWidgetState()) {
			setWidgetState(STATE_LOADING, "onReceive 3g agree 2");
			drawBtnProgress(_context, false);
			safeLoadData(_context, true);
		}
	}

	/**
	 * Does nothing with no placed widget or in TERM. On Wi-Fi or mobile data it loads at once
	 * without checking the 3G flags; offline it shows the idle panel.
	 */
	private void doActionTermsAgree(Context _context, int _networkState) {
		SSLog.d(TAG, "doActionTermsAgree()");

		AppWidgetManager awm = AppWidgetManager.getInstance(_context);
		int appWidgetIds[] = awm.getAppWidgetIds(new ComponentName(_context,
				WidgetProvider.class));
		if (appWidgetIds.length == 0) {
			return;
		}

		if (STATE_TERM != getWidgetState()) {
			if (Utils.NetworkState.CONNECTED_3G == _networkState || Utils.NetworkState.CONNECTED_WIFI == _networkState) {

				setWidgetState(STATE_INIT_LOADING, "onReceive terms agree 2");
				drawInitLoadingLayout(_context);
				safeLoadData(_context, false);
			} else {
				setWidgetState(STATE_INIT_IDLE, "onReceive terms agree 3");
				drawInitIdleLayout(_context, true);
			}
		}
	}

	/**
	 * Offline shows a toast. An empty sMccMnc resets the widget to INIT and opens Loading instead
	 * of the banner.
	 */
	private void doActionClickBanner(Context _context, int _networkState,
			Intent _intent) {
		SSLog.d(TAG, "doActionClickBanner()");

		if (_networkState == Utils.NetworkState.NOT_AVAILABLE) {
			Toast.makeText(_context,
					R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER,
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(DeviceInfo.sMccMnc)) {
			setWidgetState(STATE_INIT, "onReceive click banner 1");
			drawInitLayout(_context);
			startSSuggestLoading(_context);
		} else {
			clickBanner(_context, _intent);
		}
	}

	/**
	 * Same checks as the banner click; otherwise opens AppDetail for the index carried in the
	 * click intent, tagged with the widget route code.
	 */
	private void doActionClickApp(Context _context, int _networkState,
			String _appIndex) {
		SSLog.d(TAG, "doActionClickApp()");

		if (_networkState == Utils.NetworkState.NOT_AVAILABLE) {
			Toast.makeText(_context,
					R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER,
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(DeviceInfo.sMccMnc)) {
			setWidgetState(STATE_INIT, "onReceive click app 1");
			drawInitLayout(_context);
			startSSuggestLoading(_context);
		} else {
			SSLog.i(TAG, "AppIdx : " + _appIndex);
			Intent intent = new Intent(_context, AppDetail.class);
			intent.putExtra("AppIdx", _appIndex);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("RouteCode", RouteCode.widget);
			_context.startActivity(intent);
		}
	}

	/**
	 * Without agreement, shows the INIT layout and opens Loading. Otherwise it maps INIT_IDLE to
	 * INIT_LOADING and IDLE to LOADING and reloads on Wi-Fi, or on mobile data when both 3G flags
	 * are set. Mobile data without them opens Alert3GDialog instead.
	 */
	private void doActionClickReload(Context _context, int _networkState) {
		SSLog.d(TAG, "doActionClickReload()");

		if (mPref.getBoolean("agree", false) == false) {
			setWidgetState(STATE_INIT, "onReceive Reload 0");
			drawInitLayout(_context);
			startSSuggestLoading(_context);
		} else {
			int curState = getWidgetState();
			if (curState == STATE_INIT_IDLE) {
				curState = STATE_INIT_LOADING;
			} else if (curState == STATE_IDLE) {
				curState = STATE_LOADING;
			}

			if (Utils.NetworkState.CONNECTED_3G == _networkState) {
				if (mPref.getBoolean("3gAgree", false)
						&& mPref.getBoolean("dontShow3GAlert", false)) {
					setWidgetState(curState, "onReceive Reload 0");
					// The button drawn here is switched to the spinner by the load's onPreExecute.
					drawBtnProgress(_context, false);
					safeLoadData(_context, true);
				} else {
					Intent intent = new Intent(_context, Alert3GDialog.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					_context.startActivity(intent);
				}
			} else if (Utils.NetworkState.CONNECTED_WIFI == _networkState) {
				setWidgetState(curState, "onReceive Reload 1");
				drawBtnProgress(_context, false);
				safeLoadData(_context, true);
			} else {
				Toast.makeText(_context,
						R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void doActionClickTitle(Context _context, int _networkState) {
		SSLog.d(TAG, "doActionClickTitle()");

		if (Utils.NetworkState.NOT_AVAILABLE == _networkState) {
			Toast.makeText(_context,
					R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER,
					Toast.LENGTH_SHORT).show();
		} else {
			startSSuggestLoading(_context);
		}
	}

	/**
	 * Last widget removed: back to TERM, cancel the repeating alarm, stop rotation and free the
	 * page and its data. The PendingIntent rebuilt here has the same action and request code as in
	 * setUpdateWidgetAlarm, which is what cancel matches.
	 */
	private void doActionDisabled(Context _context) {
		SSLog.d(TAG, "doActionDisabled()");

		setWidgetState(STATE_TERM, "on Receive Disabled");
		// A process started after the alarm was set has no manager kept, but the alarm stands.
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) _context
					.getSystemService(Context.ALARM_SERVICE);
		}
		if (mAlarmManager != null) {
			Intent intent = new Intent(ALARM_WIDGET_UPDATE);
			PendingIntent pIntent = PendingIntent.getBroadcast(_context, 0,
					intent, 0);

			mAlarmManager.cancel(pIntent);
			mAlarmManager = null;
		}

		if (mHandler != null) {
			// Every rotation message is removed, whichever receiver's Context it carries.
			mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
		}

		cleanMemory();
		mHandler = null;
		mWidgetVo = null;
		mUpdateAppListDate = null;
	}

	private void safeLoadData(Context _context, boolean _isUserReload) {
		safeLoadData(_context, _isUserReload, false);
	}

	/**
	 * Starts a fresh load, cancelling one this instance started that has not finished. The reload
	 * flag travels as the string "true" or "false", and _loadFromCache skips the network request.
	 * execute() queues on AsyncTask's serial executor.
	 */
	private void safeLoadData(Context _context, boolean _isUserReload,
			boolean _loadFromCache) {
		SSLog.d(TAG, "safeLoadData()");
		if (mLoadWidgetDataTask != null) {
			if (mLoadWidgetDataTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoadWidgetDataTask.cancel(true);
			}
		}
		mLoadWidgetDataTask = new AsyncTaskLoadWidgetData(_context, _loadFromCache);

		try {
			mLoadWidgetDataTask.execute("" + _isUserReload);
		} catch (RejectedExecutionException e) {
			Log.w(TAG, "safeLoadData\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rotation message carries its Context in msg.obj. While the screen is off or the
	 * foreground package is not a home app, the page stays and the message is posted again ten
	 * seconds later. Otherwise AsyncTaskRotateContentTask advances the page, and its onPostExecute
	 * posts the next message. removeMessages before each send keeps at most one rotation pending.
	 */
	private void createRotateHandler() {
		SSLog.d(TAG, "createRotateHandler()");
		if (mHandler == null) {
			// The no-argument Handler binds to the looper of the calling thread, here the main
			// thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case HANDLER_MSG_WHAT_ROTATE_CONTENT:
						Context context = (Context) msg.obj;

						PowerManager pm = (PowerManager) context
								.getSystemService(Context.POWER_SERVICE);
						String runPkgName = Utils
								.getForegroundPackagename(context);

						try {
							if (!pm.isScreenOn()
									|| !isHomePackage(context, runPkgName)) {
								SSLog.i(TAG, "Current Package isn't Home");
								Message message = mHandler.obtainMessage(
										HANDLER_MSG_WHAT_ROTATE_CONTENT,
										context);
								mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
								mHandler.sendMessageDelayed(message,
										ROTATE_INTERVAL);
								return;
							}
							SSLog.i(TAG, "Current Package is Home");
							new AsyncTaskRotateContentTask(context)
									.execute(new Void[] {});
						} catch (Exception e) {
							e.printStackTrace();
							Message message = mHandler.obtainMessage(
									HANDLER_MSG_WHAT_ROTATE_CONTENT, context);
							mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
							mHandler.sendMessageDelayed(message,
									ROTATE_INTERVAL);
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}

	/**
	 * Reschedules only when the server interval differs from UPDATE_INTERVAL or no manager is
	 * held; && binds tighter than ||, so both halves need mWidgetVo. The first fire is one
	 * interval from now, and ELAPSED_REALTIME does not wake the device. Example: an interval of
	 * 3600000 ms fires an hour from now and hourly after.
	 */
	private void setUpdateWidgetAlarm(Context _context, boolean _isUserReload) {
		SSLog.d(TAG, "setUpdateWidgetAlarm()");
		Intent intent = new Intent(ALARM_WIDGET_UPDATE);
		PendingIntent pIntent = PendingIntent
				.getBroadcast(_context, 0, intent, 0);

		if (mWidgetVo != null && UPDATE_INTERVAL != mWidgetVo.getRequestInterval()
				|| (mWidgetVo != null && mAlarmManager == null)) {
			UPDATE_INTERVAL = mWidgetVo.getRequestInterval();

			mAlarmManager = (AlarmManager) _context
					.getSystemService(Context.ALARM_SERVICE);

			mAlarmManager.cancel(pIntent);
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + UPDATE_INTERVAL,
					UPDATE_INTERVAL, pIntent);
		}
	}

	/**
	 * Advances the page on a worker thread under the locks. On the main thread it then draws,
	 * which starts an image pass, and schedules the next rotation even if the advance failed.
	 */
	private class AsyncTaskRotateContentTask extends
			AsyncTask<Void, Void, Boolean> {
		private Context context = null;

		public AsyncTaskRotateContentTask(Context _context) {
			super();
			this.context = _context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				setNextWidgetData();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				drawIdleLayout(context);
			}
			if (mHandler != null) {
				Message message = mHandler.obtainMessage(
						HANDLER_MSG_WHAT_ROTATE_CONTENT, context);
				mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
				mHandler.sendMessageDelayed(message, ROTATE_INTERVAL);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * True only if the package provides an activity for MAIN with CATEGORY_HOME. A null or empty
	 * name, or any exception, gives false.
	 */
	private boolean isHomePackage(Context _context, String _curRunningPackage) {
		SSLog.d(TAG, "getHomePackage() " + _curRunningPackage);
		try {
			if (_context == null || _curRunningPackage == null
					|| "".equals(_curRunningPackage)) {
				return false;
			}

			Intent queryIntent = new Intent();
			queryIntent.addCategory(Intent.CATEGORY_HOME);
			queryIntent.setAction(Intent.ACTION_MAIN);

			PackageManager pm = _context.getPackageManager();

			if (pm != null) {
				String packageName = null;
				List<ResolveInfo> list = pm.queryIntentActivities(queryIntent,
						0);
				for (ResolveInfo resolve : list) {
					if (resolve.activityInfo.packageName != null) {
						packageName = resolve.activityInfo.packageName;
						if (packageName.equals(_curRunningPackage)) {
							return true;
						}
					}
				}
			}

		} catch (Exception e) {
			return false;
		}
		return false;

	}

	/**
	 * Chooses the empty or the full layout, each with a variant used when isVerizonAndTablet
	 * holds.
	 */
	private int getLayoutId(boolean isEmptyLayout) {
		if (isEmptyLayout) {
			return isVerizonAndTablet() ? R.layout.empty_widget_verizon_layout
					: R.layout.empty_widget_layout;
		} else {
			return isVerizonAndTablet() ? R.layout.widget_verizon_layout
					: R.layout.widget_layout;
		}
	}

	private boolean isVerizonAndTablet() {
		return Utils.isVerizon() && DeviceInfo.isTablet();
	}

	/**
	 * Checks free space, then fetches the XML unless loading from cache, and falls back to the
	 * cache file when the response is empty. It parses, swaps in mWidgetVo, fills the first page
	 * and downloads its images, and writes the response to the file only when every image loaded.
	 * onPostExecute draws and schedules rotation and the alarm on success, or restores an idle
	 * layout on failure.
	 */
	private class AsyncTaskLoadWidgetData extends NetBaseAsyncTask {

		private WidgetVo tempWidgetVo = null;

		private Context mContext = null;

		private boolean mHasEnoughDiskSpace = true;

		private boolean isUserReload = false;

		private boolean mLoadFromCache = false;

		private AsyncTaskLoadWidgetData(Context _context, boolean loadFromCache) {
			SSLog.d(TAG, "AsyncTaskLoadWidgetData AsyncTaskLoadWidgetData()");
			mContext = _context;
			mLoadFromCache = loadFromCache;
		}

		@Override
		protected void onPreExecute() {
			SSLog.d(TAG, "AsyncTaskLoadWidgetData onPreExecute()");
			if (mContext == null) {
				cancel(true);
			}

			// Removing pending rotations means none advances the page while this load runs.
			// onPostExecute posts one again on success, or on failure from LOADING.
			if (mHandler != null
					&& mHandler.hasMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT)) {
				mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
				SSLog.d(TAG, "removeMessage");
			}

			drawBtnProgress(mContext, true);
			tempWidgetVo = new WidgetVo();

			super.onPreExecute();
		}

		@Override
		protected void onCancelled(Boolean result) {
			SSLog.d(TAG, "AsyncTaskLoadWidgetData onCancelled()");
			super.onCancelled(result);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			SSLog.d(TAG, "AsyncTaskLoadWidgetData doInBackground()");
			Boolean result = true;
			NetBaseAsyncTask.NetReturn data = null;
			// params[0] is the reload flag string passed by safeLoadData.
			isUserReload = "true".equals(params[0]);

			try {
				StatFs stat = new StatFs(Environment.getDataDirectory()
						.getPath());
				// Both values are cast to long before multiplying, so the product does not
				// overflow int. Example: 51200 free blocks of 4096 bytes is 209715200 bytes, or
				// 200 MB, which passes the 100 MB check.
				long megAvailable = (long) stat.getFreeBlocks()
						* (long) stat.getBlockSize() / (1024 * 1024);

				SSLog.i(TAG, "Available Disk Space : " + megAvailable
						+ " MBytes");
				if (megAvailable < ENOUGH_DISK_SPACE) {
					mHasEnoughDiskSpace = false;
					return false;
				} else {
					mHasEnoughDiskSpace = true;
				}
				data = new NetBaseAsyncTask.NetReturn();
				// A cache load makes no request, and the file read below runs whenever mReturnStr
				// is null or empty.
				if (!mLoadFromCache) {
					OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
					String url = openApiHelper.getGetTypeWidgetListUrl("1");
					data = getHTTPGETData(url, 10000, 10000, 1, TAG
							+ " isUserReload[" + params[0] + "]");
				}

				if (data == null || data.mReturnStr == null
						|| "".equals(data.mReturnStr)) {
					try {
						FileInputStream fis = mContext
								.openFileInput(WIDGET_DATA_CACHE_FILE_NAME);

						// available() sizes the buffer for the file being read.
						int available = fis.available();
						byte[] widgetDataFromFile = new byte[available];

						while (fis.read(widgetDataFromFile) != -1) {
							// do nothing
						}
						fis.close();
						String widgetDataStr = new String(widgetDataFromFile);

						data.mReturnStr = widgetDataStr;
						SSLog.e(TAG, "Read from FileSystem");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Empty string or error occured,
				if (data == null || data.mReturnStr == null
						|| "".equals(data.mReturnStr)) {
					return false;
				}

				XMLReader xr = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				// Do not resolve external entities
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignore) {
				}
				WidgetSAXHandler xmlHandler = new WidgetSAXHandler();
				xr.setContentHandler(xmlHandler);
				xr.parse(new InputSource(new StringReader(data.mReturnStr)));
				tempWidgetVo = xmlHandler.getParsedVo();

				// Check data is correct
				final int appListSize = tempWidgetVo.getApplist().size();
				final int bannerListSize = tempWidgetVo.getBannerlist().size();
				// A response with fewer apps or banners than one page is rejected before mWidgetVo
				// is replaced, so setNextWidgetData always fills a full first page.
				if (tempWidgetVo == null || appListSize < mAppNumPerPage
						|| bannerListSize < mBannerNumPerPage) {
					return false;
				}

				// From here the earlier data is gone, even if the image downloads below fail.
				mWidgetVo = tempWidgetVo;

				// The page shown before is dropped, not added to the new data. The first page must be
				// filled before the downloads, because they iterate only the current page lists.
				cleanMemory();
				setNextWidgetData();

				// && stops at the first false, so icons are not fetched after a banner failure and
				// the cache file is not written.
				if (!(downloadBannerImages(mContext) && downloadAppImages(mContext))) {
					result = false;
				} else {
					try {
						FileOutputStream fos = mContext.openFileOutput(
								WIDGET_DATA_CACHE_FILE_NAME, Context.MODE_PRIVATE);
						// getBytes here and new String at the read both use the platform default
						// charset, so the file gives back the same text.
						fos.write(data.mReturnStr.getBytes());
						fos.close();
						SSLog.i(TAG, "Save to FileSystem");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Success sets IDLE, draws the first page, starts rotation and sets the alarm. Failure
		 * from INIT_LOADING returns to INIT_IDLE, with a toast only for user reloads. Failure from
		 * LOADING returns to IDLE, redraws and restarts rotation, and any other state only gets
		 * the refresh button back.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			SSLog.d(TAG, "AsyncTaskLoadWidgetData onPostExecute() result :"
					+ result);

			if (result) {
				// Get Date
				mUpdateAppListDate = new Date();

				setWidgetState(STATE_IDLE, "AsyncTaskLoadWidgetData 1");
				// _isFirstDraw true uses the bitmaps just downloaded instead of starting an image
				// pass.
				drawIdleLayout(mContext, true, true);

				// Setting rotate Handler
				if (mHandler != null) {
					mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);

					Message message = mHandler.obtainMessage(
							HANDLER_MSG_WHAT_ROTATE_CONTENT, mContext);
					mHandler.sendMessageDelayed(message, ROTATE_INTERVAL);
				}

				setUpdateWidgetAlarm(mContext, false);
			} else {
				drawBtnProgress(mContext, false);

				if (STATE_INIT_LOADING == getWidgetState()) {
					setWidgetState(STATE_INIT_IDLE,
							"AsyncTaskLoadWidgetData 4");
					drawInitIdleLayout(mContext, mHasEnoughDiskSpace);

					if (isUserReload) {
						// The network is checked again at failure time to choose between the
						// offline and server-error toast.
						if (Utils.NetworkState.NOT_AVAILABLE == Utils.checkNetwork(mContext)) {
							Toast.makeText(
									mContext,
									R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									mContext,
									R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (STATE_LOADING == getWidgetState()) {
					setWidgetState(STATE_IDLE, "AsyncTaskLoadWidgetData 5");

					drawIdleLayout(mContext);

					mHandler.removeMessages(HANDLER_MSG_WHAT_ROTATE_CONTENT);
					Message message = mHandler.obtainMessage(
							HANDLER_MSG_WHAT_ROTATE_CONTENT, mContext);
					mHandler.sendMessageDelayed(message, ROTATE_INTERVAL);
				}
			}
		}
	}

	/**
	 * Downloads the current page's images and pushes them into the RemoteViews from
	 * _drawIdleLayout, whose text and click intents are already set. On failure nothing is pushed,
	 * and cleanWidgetErrorData drops the items whose images never loaded.
	 */
	private class AsyncTaskLoadImage extends AsyncTask<Void, Void, Boolean> {

		private Context mContext = null;

		private RemoteViews mRemoteViews = null;

		public AsyncTaskLoadImage(Context _context, RemoteViews _remoteViews) {
			SSLog.d(TAG, "AsyncTaskLoadImage AsyncTaskLoadImage()");
			mContext = _context;
			mRemoteViews = _remoteViews;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SSLog.d(TAG, "AsyncTaskLoadImage doInBackground()");
			return downloadBannerImages(mContext) && downloadAppImages(mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			SSLog.d(TAG, "AsyncTaskLoadImage onPostExecute() result = "
					+ result);

			try {
				if (result) {
					for (int i = 0; i < mBannerNumPerPage; i++) {
						if (mCurrentBannervo.get(i).getImgBitmap() != null) {
							mRemoteViews.setImageViewBitmap(mBannerImage[i],
									mCurrentBannervo.get(i).getImgBitmap());
						}
					}

					for (int i = 0; i < mAppNumPerPage; i++) {
						if (mCurrentAppvo.get(i).getIconBitmap() != null) {
							mRemoteViews.setImageViewBitmap(mAppIcon[i],
									mCurrentAppvo.get(i).getIconBitmap());
						}
					}
					mRemoteViews.setViewVisibility(R.id.loadingProgress,
							View.GONE);
					mRemoteViews.setViewVisibility(R.id.btnRefresh,
							View.VISIBLE);
					// The reload click is set again because these views replace the whole widget
					// when pushed.
					setOnclickAction(mContext, ACTION_CLICK_RELOAD,
							mRemoteViews, R.id.btnRefresh);

					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(mContext);
					ComponentName provider = new ComponentName(mContext,
							WidgetProvider.class);

					if (mRemoteViews != null && appWidgetManager != null
							&& provider != null && !"".equals(provider)) {
						try {
							appWidgetManager.updateAppWidget(provider,
									mRemoteViews);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					cleanWidgetErrorData();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
}
