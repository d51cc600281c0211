/*
 * Static helpers shared across the app. They route a tapped content item to a detail screen, an
 * in-app page or an outside handler, and check network state and send POST requests whose XML
 * replies are parsed. They also reshape bitmaps, probe running services and tasks, map English
 * category keys and country codes to display strings or country codes, place hint toasts and pick
 * carrier-specific strings. Most methods keep no state of their own: getDeviceId writes the static
 * DEVICE_ID, while isVerizon, AlertDialogNotSupportFunction, actionIntentDialog and
 * getRoundedCornerBitmap read values kept in DeviceInfo, so DeviceInfo must be filled in before
 * those calls give meaningful answers.
 */
package com.valvivia.android.radar.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.adapter.ShareAppListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.xml.ResultSAXHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Public mutable process-wide values; any class can read or overwrite them, and getDeviceId is
	 * the writer of DEVICE_ID shown here.
	 */
	public static int VERSION_CODE;
	public static String DEVICE_ID = "";
	public static String MCC = "";
	public static String MNC = "";
	public static String PHONE_NUMBER = "";
	/**
	 * Sales code compared after lower-casing DeviceInfo.sSalesCode, so "VZW" and "vzw" both match
	 * in isVerizon.
	 */
	public static final String SP_VERIZON_CSC = "vzw";
	/**
	 * Six-digit MCC+MNC strings compared for exact equality against DeviceInfo.sMccMnc; a value
	 * with extra spaces or a different length never matches.
	 */
	public static final String[] SP_VERIZON_MCCMNC = {"310004", "310005", "310012", "311480", "311481", "311482", "311483", "311484", "311485", "311486", "311487", "311488", "311489"};

	// CATEGORY (Picks)
	private static final String PICK_TITLE_RECOMMENDED = "Recommended";
	/**
	 * Pick keys are compared case-sensitively in getPicksTitle; a key spelled differently, such as
	 * "guys", falls through and is shown unchanged.
	 */
	private static final String PICK_TITLE_GUYS = "Guys";
	private static final String PICK_TITLE_LADIES = "Ladies";
	private static final String PICK_TITLE_BUSINESS = "Business";
	private static final String PICK_TITLE_STUDENTS = "Students";
	private static final String PICK_TITLE_KIDS = "Kids";

	// CATEGORY
	private static final String CATEGORY_ALL = "All";
	/**
	 * Category and game keys below are matched exactly in getCategoryTitle; each must stay
	 * distinct, since "Sports" and "Sports & Health" are separate branches.
	 */
	private static final String CATEGORY_CAMERA_AND_PHOTO = "Camera & Photos";
	private static final String CATEGORY_PERSONALIZE_MY_PHONE = "Personalize my Phone";
	private static final String CATEGORY_EDUCATIONAL = "Educational";
	private static final String CATEGORY_BUSINESS_AND_FINANCE = "Business & Finance";
	private static final String CATEGORY_ENTERTAINMENT = "Entertainment";
	private static final String CATEGORY_KIDS = "Kids";
	private static final String CATEGORY_LIFESTYLE = "Lifestyle";
	private static final String CATEGORY_MAPS_AND_TRAVEL = "Maps & Travel";
	private static final String CATEGORY_MULTIMEDIA = "TV & Music";
	private static final String CATEGORY_NEWS = "News";
	private static final String CATEGORY_PRODUCTIVITY = "Productivity";
	private static final String CATEGORY_SOCIAL_NETWORK = "Social Networking";
	private static final String CATEGORY_SPORTS_AND_HEALTH = "Sports & Health";
	private static final String CATEGORY_UTILITIES = "Utilities";

	// CATEGORY (Games)
	private static final String GAMES_ACTION = "Action & Roleplaying";
	private static final String GAMES_ARCADE = "Arcade";
	private static final String GAMES_BOARD_GAMES = "Board Games";
	private static final String GAMES_BRAINTEASERS_AND_PUZZLES = "Brainteasers & Puzzles";
	private static final String GAMES_CARD_AND_CASINO = "Cards & Casino";
	private static final String GAMES_CASUAL = "Casual";
	private static final String GAMES_RACING = "Racing";
	private static final String GAMES_SPORTS = "Sports";

	/**
	 * Opens the screen for a tapped item, chosen by _contentType: "App" opens AppDetail with index
	 * extras, "Html" opens InfoDetail with a URL, and any other value, including null, offers
	 * _contentUrl to outside handlers. Every failure is logged and swallowed, so callers get no
	 * signal that nothing opened.
	 */
	public static void connectContentInfo(
			Context _context,
			String _contentType,
			String _contentIndex,
			String _categoryIndex,
			String _contentUrl,
			String _contentTitle,
			int _routeCode
		) {
		SSLog.i(TAG, "=========================================");
		SSLog.i(TAG, "_contentType : " + _contentType);
		SSLog.i(TAG, "_contentIndex : " + _contentIndex);
		SSLog.i(TAG, "_categoryIndex : " + _categoryIndex);
		SSLog.i(TAG, "_contentUrl : " + _contentUrl);
		SSLog.i(TAG, "_contentTitle : " + _contentTitle);
		SSLog.i(TAG, "_routeCode : " + _routeCode);
		SSLog.i(TAG, "=========================================");

		// Outer catch covers the "App" and "Html" branches; for example a null _contentIndex with
		// type "Html" throws at startsWith and ends here silently.
		try {
			// 1. 앱 상세
			if("App".equals(_contentType)) {
				Intent intent = new Intent(_context, AppDetail.class);

				// Null arguments become empty strings so AppDetail always finds the String extras
				// present.
				if(_contentIndex == null)
					intent.putExtra("AppIdx", "");
				else
					intent.putExtra("AppIdx", _contentIndex);

				if(_contentTitle == null)
					intent.putExtra("AppTitle", "");
				else
					intent.putExtra("AppTitle", _contentTitle);

				// Both branches store the same value; RouteCode is always put as an int, 0
				// included.
				if(_routeCode == 0)
					intent.putExtra("RouteCode", 0);
				else
					intent.putExtra("RouteCode",  _routeCode);

				// CategoryIdx and PickIdx both carry _categoryIndex, so the detail screen reads
				// the same value under either key.
				if(_categoryIndex == null)
					intent.putExtra("CategoryIdx", "");
				else
					intent.putExtra("CategoryIdx", _categoryIndex);

				if(_categoryIndex == null)
					intent.putExtra("PickIdx", "");
				else
					intent.putExtra("PickIdx", _categoryIndex);

				// NEW_TASK lets this start from a non-Activity context such as a service or
				// widget; CLEAR_TOP drops activities above an existing AppDetail instead of
				// stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_context.startActivity(intent);

			} else if("Html".equals(_contentType)) {
				// 2. HTML 배너
				String url;
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();

				// A value starting with "http" is used as the page URL as is; anything else is
				// treated as an index and turned into a URL by OpenApiHelper.
				if(_contentIndex.startsWith("http")) {
					url = _contentIndex;
				} else {
					url = openApiHelper.getGetTypeGetInfoDetail(_contentIndex);
				}

				Intent intent = new Intent(_context, InfoDetail.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("LoadURL", url);
				_context.startActivity(intent);

			} else {
				// 3.웹 배너
				try {
					// Uri.parse throws on a null _contentUrl; the inner catch turns that, or any
					// failure while resolving handlers, into a "no data" toast.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_contentUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Hands off to actionIntentDialog, which starts the only handler directly,
					// prefers certain packages, or shows a chooser titled with the connect label.
					actionIntentDialog(_context, intent, _context.getString(R.string.IDS_GRC_BUTTON_CONNECT));
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(_context,  R.string.IDS_GRC_POP_NO_DATA_AVAILABLE, Toast.LENGTH_SHORT).show();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the telephony device id into the static DEVICE_ID; needs the phone-state permission,
	 * and the stored value can be null when the device reports none.
	 */
	public static void getDeviceId(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICE_ID = tManager.getDeviceId();
	}

	/**
	 * Returns true when checkNetwork reports any connection; otherwise shows a long toast and
	 * returns false. An exception also yields false, but without the toast.
	 */
	public static boolean checkNetworkPopupToast(Context _context) {
		boolean result = false;

		try {
			int networkState = checkNetwork(_context);

			if(networkState == Utils.NetworkState.NOT_AVAILABLE) {
				Toast.makeText(_context, _context.getString(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN), Toast.LENGTH_LONG).show();
			} else {
				result = true;
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reports a click on an item or banner by requesting a URL from OpenApiHelper on a new
	 * background thread and returning at once. The response body is never read and nothing reaches
	 * the caller, so failures only show in the log.
	 */
	public static void sendItemAndBannerClickCout(final String _eventName, final String _Index) {

		try {
			Thread eventThread = new Thread() {
				@Override
				public void run() {
					InputStream is = null;

					try {
						OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
						String urlString = openApiHelper.getGetTypeSetItemAndBannerClickCnt(_eventName, _Index);
						SSLog.sece("Outlink",urlString);
						URL url = new URL(urlString);
						URLConnection con = url.openConnection();
						// Ten-second connect and read limits keep the thread from hanging on an
						// unresponsive server.
						con.setConnectTimeout(10000);
						con.setReadTimeout(10000);
						con.connect();
						
						is = con.getInputStream();
						if(is == null) {
							return;
						} 
						
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if(is != null) {
							try {is.close();} catch (Exception e2) {}
						}
					}
				}
			};
			eventThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Constants returned by checkNetwork; callers compare against them rather than against raw
	 * numbers.
	 */
	public static final class NetworkState {
		public static final int NOT_AVAILABLE = -1;
		public static final int CONNECTED_3G = 1;
		public static final int CONNECTED_WIFI = 2;
	}

	public static int checkNetwork(Context context) {
		// Any connected network that is not Wi-Fi, whether mobile or another type, reports
		// CONNECTED_3G.
		int result = NetworkState.CONNECTED_3G;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();

		// No active network, or one that is still connecting or disconnecting, counts as
		// unavailable; only a CONNECTED Wi-Fi network gives CONNECTED_WIFI.
		if( (info == null) || (info.getState() != NetworkInfo.State.CONNECTED) ) {
			result = NetworkState.NOT_AVAILABLE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI){
			result = NetworkState.CONNECTED_WIFI;
		}
		return result;
	}

	/**
	 * inJustDecodeBounds makes decodeFile read only the image header, so no pixel memory is
	 * allocated. When the file cannot be decoded, BitmapFactory leaves -1 in outWidth; 0 is
	 * returned only if an exception is thrown.
	 */
	public static int getWidthOfBitmap(String fileName) {
		int width = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			width  =  options.outWidth;
		} catch (Exception e) {
		}

		return width;
	}

	/**
	 * Same header-only decode as getWidthOfBitmap, returning outHeight instead; a separate call
	 * decodes the header again.
	 */
	public static int getHeightOfBitmap(String fileName) {
		int height = 0;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			height = options.outHeight;
		} catch (Exception e) {
		}

		return height;
	}

	/**
	 * Returns a new ARGB_8888 copy of aBitmap with rounded corners, or aBitmap itself when
	 * allocation or drawing fails, so callers must not assume they got a fresh bitmap. For a
	 * 100x100 input with aRadius 10, the output is 100x100 and each corner is clipped along a
	 * 10-pixel radius.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap aBitmap, float aRadius) {
		Bitmap output;

		try {
			output = Bitmap.createBitmap(aBitmap.getWidth(), aBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, aBitmap.getWidth(), aBitmap.getHeight());
			RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			// Clears the canvas to fully transparent so everything outside the rounded shape stays
			// transparent.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFF424242);
			// The rounded shape is drawn opaque; its color does not reach the output, because only
			// its alpha acts as the mask.
			canvas.drawRoundRect(rectF, aRadius, aRadius, paint);
			// SRC_IN keeps source pixels only where the mask is already opaque, so the bitmap
			// drawn next is cut to the rounded shape.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(aBitmap, rect, rect, paint);
		} catch (OutOfMemoryError er) {
			er.printStackTrace();
			output = aBitmap;
		} catch (Exception e) {
			e.printStackTrace();
			output = aBitmap;
		}
		return output;
	}

	/**
	 * Uses the device-wide radius stored in DeviceInfo.sAppIconRoundConner.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, DeviceInfo.sAppIconRoundConner);
	}

	/**
	 * Returns the shorter screen side in pixels, so the answer does not change with rotation:
	 * 720x1280 and 1280x720 both give 720.
	 */
	public static int getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Sends _params as a UTF-8 form POST on a new DefaultHttpClient and returns the raw response
	 * entity without checking the status code. The caller must consume the entity's content.
	 * Timeouts are in milliseconds, and any network error propagates as an exception.
	 */
	public static HttpEntity requestPostEntity(String _targetURL, List<BasicNameValuePair> _params, int _connectTimeout, int _sockTimeout) throws Exception {
		HttpClient client = new DefaultHttpClient();
		// Turning off expect-continue sends the body at once instead of first waiting for a
		// 100-continue reply.
		client.getParams().setParameter("http.protocol.expect-continue", false);
		client.getParams().setParameter("http.connection.timeout", _connectTimeout);
		client.getParams().setParameter("http.socket.timeout", _sockTimeout);
		HttpPost post = new HttpPost(_targetURL);
		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(_params, "UTF-8");
		post.setEntity(ent);
		HttpResponse responsePOST = client.execute(post);
		return responsePOST.getEntity();
	}

	/**
	 * Same POST as requestPostEntity, with an explicit form content type. The reply is parsed as
	 * XML through ResultSAXHandler, and its result field is returned, so the server must answer
	 * with XML that handler understands.
	 */
	public static String requestPostEntityForResult(String _targetURL, List<BasicNameValuePair> _params, int _connectTimeout, int _sockTimeout) throws Exception {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.expect-continue", false);
		client.getParams().setParameter("http.connection.timeout", _connectTimeout);
		client.getParams().setParameter("http.socket.timeout", _sockTimeout);
		HttpPost post = new HttpPost(_targetURL);
		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(_params, "UTF-8");
		post.setEntity(ent);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		HttpResponse responsePOST = client.execute(post);

		HttpEntity resEntity = responsePOST.getEntity();

		SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
		XMLReader xr = sp.getXMLReader();

		// Do not resolve external entities in the server response
		try {
			// Feature support varies by parser; if either call is refused, the failure is only
			// logged and parsing continues with the parser's defaults.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception e) {
			e.printStackTrace();
		}

		ResultSAXHandler xmlHandler = new ResultSAXHandler();
		xr.setContentHandler(xmlHandler);

		InputStream istream = resEntity.getContent();
		xr.parse(new InputSource(istream));
		istream.close();

		// Holds whatever ResultSAXHandler collected during the parse; it may be null if the reply
		// lacked the element it looks for.
		return xmlHandler.result;
	}

	/**
	 * Scans every running service and returns true if one has exactly the BackGroundService class
	 * name; the loop does not stop at the first hit.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean rtn = false;

		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE )) {
			if ("com.valvivia.android.radar.service.BackGroundService".equals(info.service.getClassName())) {
				rtn = true;
			}
		}

		return rtn;
	}

	/**
	 * Same exact-name scan, here for WidgetUpdateService; the 4x3 variant has a different name and
	 * is not matched.
	 */
	public static boolean isWidgetServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE );
		boolean rtn = false;

		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE )) {
			if ("com.valvivia.android.radar.service.WidgetUpdateService".equals(info.service.getClassName())) {
				rtn = true;
			}
		}

		return rtn;
	}

	/**
	 * Same exact-name scan, for WidgetUpdateService4x3 only.
	 */
	public static boolean isWidget4x3ServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE );
		boolean rtn = false;

		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE )) {
			if ("com.valvivia.android.radar.service.WidgetUpdateService4x3".equals(info.service.getClassName())) {
				rtn = true;
			}
		}

		return rtn;
	}

	/**
	 * Returns true if any running task's top activity class name matches the pattern; the
	 * unescaped dots in the regex match any character, not only literal dots.
	 */
	public static boolean isActivityRunning(Context _context) {
		ActivityManager manager = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean rtn = false;

		for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
			if (task.topActivity.getClassName().matches(".*com.valvivia.android.radar.activity.*")) {
				rtn = true;
			}
		}

		return rtn;
	}

	/**
	 * Returns the package of the top activity in the most recent task, or null when the context is
	 * null, the screen is off, or the package name is empty. If an exception is thrown before the
	 * name is read, the initial empty string is returned instead.
	 */
	public static String getForegroundPackagename(Context _context) {
		String result = null;
		String pkgName = "";

		if(_context != null) {
			try {
				PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = pm.isScreenOn();

				// With the screen off no app is treated as in the foreground, so the task list is
				// not queried.
				if(!isScreenOn) {
					return result;
				}

				ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);

				if(am != null) {
					// getRunningTasks(1) asks only for the newest task; an empty list throws here
					// and falls to the catch.
					ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
					pkgName = runningTaskInfo.topActivity.getPackageName();

					if(pkgName != null && !"".equals(pkgName)) {
						return pkgName;
					}
					pkgName = null;
				}
			} catch (Exception e) {
			}
			result = pkgName;
		}

		return result;
	}


	/**
	 * Returns true only when the package is installed and its ApplicationInfo has FLAG_SYSTEM set.
	 * A null context, a null or empty name, or an unknown package all give false.
	 */
	public static boolean isSystemApp(Context _context, String _packageName) {
		boolean result = false;

		if(_context != null) {
			if(_packageName != null && !"".equals(_packageName)) {
				PackageManager packageManager = _context.getPackageManager();

				try {
					ApplicationInfo appInfo = packageManager.getApplicationInfo(_packageName, 0);

					if( (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
						result = true;
					}
				} catch (Exception e) {
					result = false;
				}
			}
		}

		return result;
	}


	/**
	 * Returns true for any non-null, non-empty MCC+MNC except the single excluded code.
	 */
	public static boolean isSupportSNS(String _mccmnc) {
		if(_mccmnc != null && !"".equals(_mccmnc) && !"45204".equals(_mccmnc)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Shows a one-button dialog saying the feature is not available in some regions; the OK button
	 * only dismisses it.
	 */
	public static void AlertDialogNotSupportFunction(Context _context) {
		AlertDialog.Builder alert;

		// Phones on 4.0.x get the Holo Light theme explicitly; newer versions and tablets use the
		// builder's default theme.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
			// ICS Dialog Theme
			alert = new AlertDialog.Builder(_context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			// 4.1+ Dialog Theme / Tablet Dialog Theme
			alert = new AlertDialog.Builder(_context);
		}

		alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark);
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setMessage(R.string.IDS_GRC_BODY_THIS_FEATURE_IS_NOT_AVAILABLE_IN_SOME_REGIONS);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			// show needs a window token; with a non-Activity or finished context it throws, and
			// the dialog is silently skipped.
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Show Alert Share via List
	 */
	public static void actionIntentDialog(final Context _activity, final Intent _intent, String _title) {
		// Resolves the activities that can take _intent and acts on the count: none gives a toast,
		// exactly one starts directly, and more than one goes through the package preference below
		// or a label-sorted chooser.
		final PackageManager pm = _activity.getPackageManager();
		final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(_intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(resolveInfos.size() == 0) {
			Toast.makeText(_activity, R.string.IDS_GRC_POP_NO_DATA_AVAILABLE, Toast.LENGTH_SHORT).show();
		} else if(resolveInfos.size() == 1) {
			_activity.startActivity(_intent);
		} else {
			boolean existDefaultBrowser = false;
			boolean existYoutube = false;

			String browserPackageName = "com.android.browser";
			String youtubePackageName = "com.google.android.youtube";

			// With several handlers for a view intent, youtubePackageName wins over
			// browserPackageName. The intent is pinned with setPackage and started without showing
			// a chooser. Only when neither is installed does the sorted dialog below appear.
			if (Intent.ACTION_VIEW.equals(_intent.getAction()) && resolveInfos.size() > 0) {
			    for (ResolveInfo resolveInfo : resolveInfos) {
			        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;

			        if (pkgName.equals(browserPackageName)) {
	                    existDefaultBrowser = true;
	                }

	                if (pkgName.equals(youtubePackageName)) {
	                    existYoutube = true;
	                }
	            }

	            if (existYoutube) {
	                _intent.setPackage(youtubePackageName);
	                _activity.startActivity(_intent);
	                return;
	            } else if (existDefaultBrowser) {
	                _intent.setPackage(browserPackageName);
	                _activity.startActivity(_intent);
	                return;
	            }
			}

	        // Collation follows the current configuration locale, so labels sort in the user's
	        // alphabetical order rather than by raw character codes.
	        Locale locale = _activity.getResources().getConfiguration().locale;
	        final Collator collator = Collator.getInstance(locale);

			final Comparator<ResolveInfo> comparator = new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo lhs, ResolveInfo rhs) {
					int result = 0;

					// Null entries or null labels compare as equal, which leaves their relative
					// order to the sort.
					if(lhs != null && rhs != null) {
						String lhsLabel = (String) lhs.activityInfo.applicationInfo.loadLabel(pm);
						String rhsLabel = (String) rhs.activityInfo.applicationInfo.loadLabel(pm);

						if(lhsLabel != null && rhsLabel != null) {
							result = collator.compare(lhsLabel, rhsLabel);
						}
					}

					return result;
				}
			};

			// Sorting the same list the click handler indexes keeps the adapter rows and the
			// _which index in agreement; sorting a copy would launch the wrong app.
			Collections.sort(resolveInfos, comparator);

			ShareAppListAdapter shareAdapter = new ShareAppListAdapter(_activity, R.layout.share_item, resolveInfos);

			try {
				AlertDialog.Builder alert;
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
					// ICS Dialog Theme
			        alert = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_LIGHT);
			    } else {
			        // 4.1+ Dialog Theme / Tablet Dialog Theme
			        alert = new AlertDialog.Builder(_activity);
			    }

				// 제목 설정
				alert.setTitle(_title);

				// Adapter 설정
				alert.setAdapter(shareAdapter, new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						// _which is the row position in the sorted list, so this picks the app the
						// user tapped.
						ResolveInfo reInfo = resolveInfos.get(_which);
						String packageName = reInfo.activityInfo.applicationInfo.packageName;
						String className = reInfo.activityInfo.name;

						ComponentName componentName = new ComponentName(packageName, className);
						// Pinning the exact component stops the system from asking again;
						// setClassName sets the same component a second time.
						_intent.setComponent(componentName);
						_intent.setClassName(packageName, className);

						_activity.startActivity(_intent);
					}
				});

				// 보기
				alert.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps an English pick key to its localized string; an unknown key, or null, is returned
	 * unchanged.
	 */
	public static String getPicksTitle(Context _context, String _title) {
		// Resources
		Resources Res = _context.getResources();

		if(PICK_TITLE_RECOMMENDED.equals(_title)) {
			// @string/IDS_GRC_BODY_RECOMMENDED
			return Res.getString(R.string.IDS_GRC_BODY_RECOMMENDED);
		} else if(PICK_TITLE_GUYS.equals(_title)) {
			// @string/IDS_GRC_BODY_MEN
			return Res.getString(R.string.IDS_GRC_BODY_MEN);
		} else if(PICK_TITLE_LADIES.equals(_title)) {
			// @string/IDS_GRC_BODY_WOMEN
			return Res.getString(R.string.IDS_GRC_BODY_WOMEN);
		} else if(PICK_TITLE_BUSINESS.equals(_title)) {
			// @string/IDS_GRC_BODY_BUSINESS
			return Res.getString(R.string.IDS_GRC_BODY_BUSINESS);
		} else if(PICK_TITLE_STUDENTS.equals(_title)) {
			// @string/IDS_GRC_BODY_STUDENTS
			return Res.getString(R.string.IDS_GRC_BODY_STUDENTS);
		} else if(PICK_TITLE_KIDS.equals(_title)) {
			// @string/IDS_GRC_BODY_KIDS
			return Res.getString(R.string.IDS_GRC_BODY_KIDS);
		}

		return _title;
	}

	/**
	 * Maps an English category or game key to its localized string, else returns _title unchanged.
	 * "Kids" is matched here by CATEGORY_KIDS and gives the same string as the pick of that name.
	 */
	public static String getCategoryTitle(Context _context, String _title) {
		// Resources
		Resources Res = _context.getResources();

		if(CATEGORY_ALL.equals(_title)) {
			// @string/IDS_GRC_OPT2_ALL
			return Res.getString(R.string.IDS_GRC_OPT2_ALL);
		} else if(CATEGORY_CAMERA_AND_PHOTO.equals(_title)) {
			// @string/IDS_GRC_BODY_CAMERA_AND_IMAGE
			return Res.getString(R.string.IDS_GRC_BODY_CAMERA_AND_IMAGE);
		} else if(CATEGORY_PERSONALIZE_MY_PHONE.equals(_title)) {
			// @string/IDS_GRC_BODY_DECORATION
			return Res.getString(R.string.IDS_GRC_BODY_DECORATION);
		} else if(CATEGORY_EDUCATIONAL.equals(_title)) {
			// @string/IDS_GRC_BODY_EDUCATION_ABB
			return Res.getString(R.string.IDS_GRC_BODY_EDUCATION_ABB);
		} else if(CATEGORY_BUSINESS_AND_FINANCE.equals(_title)) {
			// @string/IDS_GRC_BODY_FINANCE_AND_BUSINESS
			return Res.getString(R.string.IDS_GRC_BODY_FINANCE_AND_BUSINESS);
		} else if(CATEGORY_ENTERTAINMENT.equals(_title)) {
			// @string/IDS_GRC_BODY_FUN
			return Res.getString(R.string.IDS_GRC_BODY_FUN);
		} else if(CATEGORY_KIDS.equals(_title)) {
			// @string/IDS_GRC_BODY_KIDS
			return Res.getString(R.string.IDS_GRC_BODY_KIDS);
		} else if(CATEGORY_LIFESTYLE.equals(_title)) {
			// @string/IDS_GRC_BODY_LIFESTYLE
			return Res.getString(R.string.IDS_GRC_BODY_LIFESTYLE);
		} else if(CATEGORY_MAPS_AND_TRAVEL.equals(_title)) {
			// @string/IDS_GRC_BODY_LOCATION
			return Res.getString(R.string.IDS_GRC_BODY_LOCATION);
		} else if(CATEGORY_MULTIMEDIA.equals(_title)) {
			// @string/IDS_GRC_BODY_MULTIMEDIA
			return Res.getString(R.string.IDS_GRC_BODY_MULTIMEDIA);
		} else if(CATEGORY_NEWS.equals(_title)) {
			// @string/IDS_GRC_BODY_NEWS
			return Res.getString(R.string.IDS_GRC_BODY_NEWS);
		} else if(CATEGORY_PRODUCTIVITY.equals(_title)) {
			// @string/IDS_GRC_BODY_PRODUCTIVITY
			return Res.getString(R.string.IDS_GRC_BODY_PRODUCTIVITY);
		} else if(CATEGORY_SOCIAL_NETWORK.equals(_title)) {
			// @string/IDS_GRC_BODY_SOCIAL_NETWORK
			return Res.getString(R.string.IDS_GRC_BODY_SOCIAL_NETWORK);
		} else if(CATEGORY_SPORTS_AND_HEALTH.equals(_title)) {
			// @string/IDS_GRC_BODY_SPORTS_AND_HEALTH
			return Res.getString(R.string.IDS_GRC_BODY_SPORTS_AND_HEALTH);
		} else if(CATEGORY_UTILITIES.equals(_title)) {
			// @string/IDS_GRC_BODY_UTILITIES
			return Res.getString(R.string.IDS_GRC_BODY_UTILITIES);
		} else if(GAMES_ACTION.equals(_title)) {
			// @string/IDS_GRC_BODY_ACTION
			return Res.getString(R.string.IDS_GRC_BODY_ACTION);
		} else if(GAMES_ARCADE.equals(_title)) {
			// @string/IDS_GRC_BODY_ARCADE
			return Res.getString(R.string.IDS_GRC_BODY_ARCADE);
		} else if(GAMES_BOARD_GAMES.equals(_title)) {
			// @string/IDS_GRC_BODY_BOARD
			return Res.getString(R.string.IDS_GRC_BODY_BOARD);
		} else if(GAMES_BRAINTEASERS_AND_PUZZLES.equals(_title)) {
			// @string/IDS_GRC_BODY_BRAINTEASERS_AND_PUZZLES
			return Res.getString(R.string.IDS_GRC_BODY_BRAINTEASERS_AND_PUZZLES);
		} else if(GAMES_CARD_AND_CASINO.equals(_title)) {
			// @string/IDS_GRC_BODY_CARD__N__CASINO
			return Res.getString(R.string.IDS_GRC_BODY_CARD__N__CASINO);
		} else if(GAMES_CASUAL.equals(_title)) {
			// @string/IDS_GRC_BODY_CASUAL
			return Res.getString(R.string.IDS_GRC_BODY_CASUAL);
		} else if(GAMES_RACING.equals(_title)) {
			// @string/IDS_GRC_BODY_RACING
			return Res.getString(R.string.IDS_GRC_BODY_RACING);
		} else if(GAMES_SPORTS.equals(_title)) {
			// @string/IDS_GRC_BODY_SPORTS
			return Res.getString(R.string.IDS_GRC_BODY_SPORTS);
		}

		return _title;
	}

	/**
	 * Returns the mobile country code for a lowercase two-letter country code, for example "kr"
	 * gives "450", or an empty string when the code is unknown or null. The chain is tested top to
	 * bottom and the first equal branch wins. Several countries share one MCC, such as "gp" and
	 * "mq" both giving "340", so the result cannot be mapped back to a single country.
	 */
	public static String getMCC(String _countryName) {
		String mcc = "";

		if("af".equals(_countryName)) { //아프카니스탄
			mcc = "412";
		} else if("a".equals(_countryName)) { //	올랜드 제도
			mcc = "276";
		} else if("dz".equals(_countryName)) { //알제리
			mcc = "603";
		} else if("as".equals(_countryName)) { //아메리칸 사모아
			mcc = "544";
		} else if("ad".equals(_countryName)) { //안도라
			mcc = "213";
		} else if("ao".equals(_countryName)) { //앙골라
			mcc = "631";
		} else if("ai".equals(_countryName)) { //안길라
			mcc = "365";
		} else if("ag".equals(_countryName)) { //안티구아
			mcc = "344";
		} else if("ar".equals(_countryName)) { //아르헨티나
			mcc = "722";
		} else if("am".equals(_countryName)) { //아르메니아
			mcc = "283";
		} else if("aw".equals(_countryName)) { //아루바
			mcc = "363";
		} else if("au".equals(_countryName)) { //오스트레일리아
			mcc = "505";
		} else if("at".equals(_countryName)) { //오스트리아
			mcc = "232";
		} else if("az".equals(_countryName)) { //아제르바이잔
			mcc = "400";
		} else if("bs".equals(_countryName)) { //바하마
			mcc = "364";
		} else if("bh".equals(_countryName)) { //바레인
			mcc = "426";
		} else if("bd".equals(_countryName)) { //방글라데시
			mcc = "470";
		} else if("bb".equals(_countryName)) { //바베이도스
			mcc = "342";
		} else if("by".equals(_countryName)) { //	벨라루스(벨로루시)
			mcc = "257";
		} else if("be".equals(_countryName)) { //벨기에
			mcc = "206";
		} else if("bz".equals(_countryName)) { //벨리즈
			mcc = "702";
		} else if("bj".equals(_countryName)) { //베냉
			mcc = "616";
		} else if("pr".equals(_countryName)) { //	푸에르토리꼬
			mcc = "330";
		} else if("bm".equals(_countryName)) { //버뮤다
			mcc = "350";
		} else if("bt".equals(_countryName)) { //부탄
			mcc = "402";
		} else if("bo".equals(_countryName)) { //볼리비아
			mcc = "736";
		} else if("ba".equals(_countryName)) { //보스니아
			mcc = "218";
		} else if("bw".equals(_countryName)) { //보츠와나
			mcc = "652";
		} else if("br".equals(_countryName)) { //브라질
			mcc = "724";
		} else if("vg".equals(_countryName)) { //버진아일랜드
			mcc = "348";
		} else if("bn".equals(_countryName)) { //브루나이
			mcc = "528";
		} else if("bg".equals(_countryName)) { //불가리아
			mcc = "284";
		} else if("bf".equals(_countryName)) { //부르키나파소
			mcc = "613";
		} else if("bi".equals(_countryName)) { //	부른디
			mcc = "642";
		} else if("kh".equals(_countryName)) { //캄보디아
			mcc = "456";
		} else if("cm".equals(_countryName)) { //카메룬
			mcc = "624";
		} else if("ca".equals(_countryName)) { //캐나다
			mcc = "302";
		} else if("cv".equals(_countryName)) { //카보 베르데
			mcc = "625";
		} else if("ky".equals(_countryName)) { //케이만
			mcc = "346";
		} else if("cf".equals(_countryName)) { //중앙 아프리카 공화국
			mcc = "623";
		} else if("td".equals(_countryName)) { //차드 차드
			mcc = "622";
		} else if("cl".equals(_countryName)) { //	칠레
			mcc = "730";
		} else if("cn".equals(_countryName)) { //중국
			mcc = "460";
		} else if("co".equals(_countryName)) { //콜롬비아
			mcc = "732";
		} else if("km".equals(_countryName)) { //코모로
			mcc = "654";
		} else if("cg".equals(_countryName)) { //콩고
			mcc = "629";
		} else if("ck".equals(_countryName)) { //쿠크 제도
			mcc = "548";
		} else if("cr".equals(_countryName)) { //코스타리카
			mcc = "712";
		} else if("ci".equals(_countryName)) { //코트디부아르
			mcc = "612";
		} else if("hr".equals(_countryName)) { //크로아티아
			mcc = "219";
		} else if("cu".equals(_countryName)) { //쿠바
			mcc = "368";
		} else if("cw".equals(_countryName)) { //큐라소
			mcc = "362";
		} else if("cy".equals(_countryName)) { //키프로스
			mcc = "280";
		} else if("cz".equals(_countryName)) { //체코
			mcc = "230";
		} else if("cd".equals(_countryName)) { //콩고민주공화국
			mcc = "630";
		} else if("dk".equals(_countryName)) { //덴마크
			mcc = "238";
		} else if("dj".equals(_countryName)) { //지부티
			mcc = "638";
		} else if("dm".equals(_countryName)) { //도미니카
			mcc = "366";
		} else if("do".equals(_countryName)) { //도미니카 공화국
			mcc = "370";
		} else if("kh".equals(_countryName)) { //캄보디아
			mcc = "514";
		} else if("ec".equals(_countryName)) { //에콰도르
			mcc = "740";
		} else if("eg".equals(_countryName)) { //이집트
			mcc = "602";
		} else if("sv".equals(_countryName)) { //엘살바도르
			mcc = "706";
		} else if("gq".equals(_countryName)) { //	적도 기니
			mcc = "627";
		} else if("er".equals(_countryName)) { //에리트레아
			mcc = "657";
		} else if("ee".equals(_countryName)) { //	에스토니아
			mcc = "248";
		} else if("et".equals(_countryName)) { //에티오피아
			mcc = "636";
		} else if("fk".equals(_countryName)) { //포클랜드 제도(스 페도)
			mcc = "750";
		} else if("fo".equals(_countryName)) { //	페로 제도
			mcc = "288";
		} else if("fj".equals(_countryName)) { //피지
			mcc = "542";
		} else if("fi".equals(_countryName)) { //핀란드
			mcc = "244";
		} else if("fr".equals(_countryName)) { //프랑스
			mcc = "208";
		} else if("gf".equals(_countryName)) { //프랑스령 기아나
			mcc = "742";
		} else if("pf".equals(_countryName)) { //프랑스령 폴리네시아
			mcc = "547";
		} else if("ga".equals(_countryName)) { //가봉
			mcc = "628";
		} else if("gm".equals(_countryName)) { //감비아
			mcc = "607";
		} else if("ge".equals(_countryName)) { //조지아(구르지아)
			mcc = "282";
		} else if("de".equals(_countryName)) { //독일
			mcc = "262";
		} else if("gh".equals(_countryName)) { //가나
			mcc = "620";
		} else if("gi".equals(_countryName)) { //	지브롤터
			mcc = "266";
		} else if("gr".equals(_countryName)) { //그리스
			mcc = "202";
		} else if("gl".equals(_countryName)) { //그린랜드
			mcc = "290";
		} else if("gd".equals(_countryName)) { //그레나다
			mcc = "352";
		} else if("gp".equals(_countryName)) { //과달루페
			mcc = "340";
		} else if("gu".equals(_countryName)) { //괌
			mcc = "535";
		} else if("gt".equals(_countryName)) { //과테말라
			mcc = "704";
		} else if("gn".equals(_countryName)) { //기니
			mcc = "611";
		} else if("gw".equals(_countryName)) { //기네비쏘
			mcc = "632";
		} else if("gy".equals(_countryName)) { //가이아나
			mcc = "738";
		} else if("ht".equals(_countryName)) { //하이티
			mcc = "372";
		} else if("hn".equals(_countryName)) { //온두라스
			mcc = "708";
		} else if("hk".equals(_countryName)) { //홍콩
			mcc = "454";
		} else if("hu".equals(_countryName)) { //헝가리
			mcc = "216";
		} else if("is".equals(_countryName)) { //아이스란드(아이슬라드)
			mcc = "274";
		} else if("in".equals(_countryName)) { //인도
			mcc = "404";
		} else if("id".equals(_countryName)) { //인도네시아
			mcc = "510";
		} else if("ir".equals(_countryName)) { //이란
			mcc = "432";
		} else if("iq".equals(_countryName)) { //이라크
			mcc = "418";
		} else if("ie".equals(_countryName)) { //아일랜드
			mcc = "272";
		} else if("il".equals(_countryName)) { //이스라엘
			mcc = "425";
		} else if("it".equals(_countryName)) { //이탈리아
			mcc = "222";
		} else if("jm".equals(_countryName)) { //자마이카(자메이가)
			mcc = "338";
		} else if("jp".equals(_countryName)) { //일본
			mcc = "440";
		} else if("jo".equals(_countryName)) { //요르단(約旦)
			mcc = "416";
		} else if("kz".equals(_countryName)) { //카자흐스탄
			mcc = "401";
		} else if("ke".equals(_countryName)) { //케냐
			mcc = "639";
		} else if("ki".equals(_countryName)) { //키리바시
			mcc = "545";
		} else if("kp".equals(_countryName)) { //조선 민주주의 인민 공화국
			mcc = "467";
		} else if("kr".equals(_countryName)) { //대한민국
			mcc = "450";
		} else if("kw".equals(_countryName)) { //쿠웨이트
			mcc = "419";
		} else if("kg".equals(_countryName)) { //기르기스스탄
			mcc = "437";
		} else if("la".equals(_countryName)) { //라오스
			mcc = "457";
		} else if("lv".equals(_countryName)) { //라트비아
			mcc = "247";
		} else if("lb".equals(_countryName)) { //레바논
			mcc = "415";
		} else if("ls".equals(_countryName)) { //레소토
			mcc = "651";
		} else if("lr".equals(_countryName)) { //라이베리아
			mcc = "618";
		} else if("ly".equals(_countryName)) { //리비아
			mcc = "606";
		} else if("li".equals(_countryName)) { //리히텐쉬테인
			mcc = "295";
		} else if("lt".equals(_countryName)) { //리투아니아
			mcc = "246";
		} else if("lu".equals(_countryName)) { //룩셈부르크
			mcc = "270";
		} else if("mo".equals(_countryName)) { //마카오
			mcc = "455";
		} else if("mk".equals(_countryName)) { //	마케도니아
			mcc = "294";
		} else if("mg".equals(_countryName)) { //마다가스카르
			mcc = "646";
		} else if("mw".equals(_countryName)) { //말라위
			mcc = "650";
		} else if("my".equals(_countryName)) { //말레이지아
			mcc = "502";
		} else if("mv".equals(_countryName)) { //몰디브
			mcc = "472";
		} else if("ml".equals(_countryName)) { //말리
			mcc = "610";
		} else if("mt".equals(_countryName)) { //몰타
			mcc = "278";
		} else if("mh".equals(_countryName)) { //마샬 군도
			mcc = "551";
		} else if("mq".equals(_countryName)) { //	마르 제니크
			mcc = "340";
		} else if("mr".equals(_countryName)) { //모리아니아
			mcc = "609";
		} else if("mu".equals(_countryName)) { //모리셔스
			mcc = "617";
		} else if("mx".equals(_countryName)) { //멕시코
			mcc = "334";
		} else if("fm".equals(_countryName)) { //마크로네시아
			mcc = "550";
		} else if("md".equals(_countryName)) { //몰도바
			mcc = "259";
		} else if("mc".equals(_countryName)) { //모나코
			mcc = "212";
		} else if("mn".equals(_countryName)) { //몽고
			mcc = "428";
		} else if("me".equals(_countryName)) { //몬테네그로
			mcc = "297";
		} else if("ms".equals(_countryName)) { //몬세랫
			mcc = "354";
		} else if("ma".equals(_countryName)) { //모로코
			mcc = "604";
		} else if("mz".equals(_countryName)) { //모잠비크
			mcc = "643";
		} else if("mm".equals(_countryName)) { //미얀마
			mcc = "414";
		} else if("na".equals(_countryName)) { //나미비아
			mcc = "649";
		} else if("nr".equals(_countryName)) { //나우루
			mcc = "536";
		} else if("np".equals(_countryName)) { //네팔
			mcc = "429";
		} else if("nl".equals(_countryName)) { //네덜란드
			mcc = "204";
		} else if("nc".equals(_countryName)) { //누벨칼레도니
			mcc = "546";
		} else if("nz".equals(_countryName)) { //뉴질랜드
			mcc = "530";
		} else if("ni".equals(_countryName)) { //니카라과
			mcc = "710";
		} else if("ne".equals(_countryName)) { //니제르
			mcc = "614";
		} else if("ng".equals(_countryName)) { //나이지리아
			mcc = "621";
		} else if("mp".equals(_countryName)) { //북마리아나군도
			mcc = "534";
		} else if("no".equals(_countryName)) { //노르웨이
			mcc = "242";
		} else if("om".equals(_countryName)) { //오만
			mcc = "422";
		} else if("pk".equals(_countryName)) { //파키스탄
			mcc = "410";
		} else if("pw".equals(_countryName)) { //파라우
			mcc = "552";
		} else if("ps".equals(_countryName)) { //팔레스타인
			mcc = "425";
		} else if("pa".equals(_countryName)) { //파나마
			mcc = "714";
		} else if("pg".equals(_countryName)) { //파푸아뉴기니아
			mcc = "537";
		} else if("py".equals(_countryName)) { //파라구아이
			mcc = "744";
		} else if("pe".equals(_countryName)) { //페루
			mcc = "716";
		} else if("ph".equals(_countryName)) { //필리핀
			mcc = "515";
		} else if("pl".equals(_countryName)) { //폴란드
			mcc = "260";
		} else if("pt".equals(_countryName)) { //포트 르투갈
			mcc = "268";
		} else if("pr".equals(_countryName)) { //	푸에르토리꼬
			mcc = "330";
		} else if("qa".equals(_countryName)) { //카타르
			mcc = "427";
		} else if("re".equals(_countryName)) { //르웨니온
			mcc = "647";
		} else if("ro".equals(_countryName)) { //	루마니아
			mcc = "226";
		} else if("ru".equals(_countryName)) { //러시아
			mcc = "250";
		} else if("rw".equals(_countryName)) { //르완다
			mcc = "635";
		} else if("kn".equals(_countryName)) { //	세인트크리스토퍼 네비스 섬
			mcc = "356";
		} else if("lc".equals(_countryName)) { //세인트 루시아(성노서아)
			mcc = "358";
		} else if("pm".equals(_countryName)) { //세인트피에루미 클롱
			mcc = "308";
		} else if("vc".equals(_countryName)) { //세인트빈센트
			mcc = "360";
		} else if("ws".equals(_countryName)) { //사모아
			mcc = "549";
		} else if("sm".equals(_countryName)) { //산마리노
			mcc = "292";
		} else if("st".equals(_countryName)) { //상투메 푸린시페
			mcc = "626";
		} else if("sa".equals(_countryName)) { //사우디아라비아
			mcc = "420";
		} else if("sn".equals(_countryName)) { //세네갈
			mcc = "608";
		} else if("rs".equals(_countryName)) { //세르비아
			mcc = "220";
		} else if("sc".equals(_countryName)) { //세이셸
			mcc = "633";
		} else if("sl".equals(_countryName)) { //시에라 레온
			mcc = "619";
		} else if("sg".equals(_countryName)) { //싱가포르
			mcc = "525";
		} else if("sk".equals(_countryName)) { //슬로바키아
			mcc = "231";
		} else if("si".equals(_countryName)) { //슬로베니아
			mcc = "293";
		} else if("sb".equals(_countryName)) { //솔로몬 제도
			mcc = "540";
		} else if("so".equals(_countryName)) { //소말리아
			mcc = "637";
		} else if("za".equals(_countryName)) { //남아프리카 공화국
			mcc = "655";
		} else if("es".equals(_countryName)) { //스페인
			mcc = "214";
		} else if("lk".equals(_countryName)) { //스리랑카
			mcc = "413";
		} else if("sd".equals(_countryName)) { //수단
			mcc = "634";
		} else if("sr".equals(_countryName)) { //수리남
			mcc = "746";
		} else if("sz".equals(_countryName)) { //에스와티니(구 스와질랜드)
			mcc = "653";
		} else if("se".equals(_countryName)) { //스웨덴
			mcc = "240";
		} else if("ch".equals(_countryName)) { //스위스
			mcc = "228";
		} else if("sy".equals(_countryName)) { //시리아
			mcc = "417";
		} else if("tw".equals(_countryName)) { //대만
			mcc = "466";
		} else if("tj".equals(_countryName)) { //타지키스타
			mcc = "436";
		} else if("tz".equals(_countryName)) { //탄자니아
			mcc = "640";
		} else if("th".equals(_countryName)) { //	태국
			mcc = "520";
		} else if("tg".equals(_countryName)) { //토고
			mcc = "615";
		} else if("to".equals(_countryName)) { //통가
			mcc = "539";
		} else if("tt".equals(_countryName)) { //트리니다드토바고
			mcc = "374";
		} else if("tn".equals(_countryName)) { //튀니지
			mcc = "605";
		} else if("tr".equals(_countryName)) { //터키
			mcc = "286";
		} else if("tm".equals(_countryName)) { //투르크메니스타
			mcc = "438";
		} else if("tc".equals(_countryName)) { //터크스케
			mcc = "376";
		} else if("ug".equals(_countryName)) { //	우간다
			mcc = "641";
		} else if("ua".equals(_countryName)) { //우크라이나
			mcc = "255";
		} else if("ae".equals(_countryName)) { //아랍에미리트연합
			mcc = "424";
		} else if("gb".equals(_countryName)) { //	영국
			mcc = "234";
		} else if("us".equals(_countryName)) { //	미국
			mcc = "310";
		} else if("us".equals(_countryName)) { //	미국
			mcc = "316";
		} else if("vi".equals(_countryName)) { //	버진아일
			mcc = "332";
		} else if("uy".equals(_countryName)) { //우루과이
			mcc = "748";
		} else if("uz".equals(_countryName)) { //우즈베키스탄
			mcc = "434";
		} else if("vu".equals(_countryName)) { //바누아투
			mcc = "541";
		} else if("va".equals(_countryName)) { //바티칸
			mcc = "225";
		} else if("ve".equals(_countryName)) { //베네주엘라
			mcc = "734";
		} else if("vn".equals(_countryName)) { //베트남
			mcc = "452";
		} else if("wf".equals(_countryName)) { //월리스 만섬
			mcc = "543";
		} else if("ye".equals(_countryName)) { //예맨
			mcc = "421";
		} else if("zm".equals(_countryName)) { //	잠비아
			mcc = "645";
		} else if("zw".equals(_countryName)) { //	짐바브웨
			mcc = "648";
		}

		return mcc;
	}

	/*
	 * Hide SoftKeyBoard
	 * 
	 */
	public static void hideSoftKeyBoard(Context _context, View _view, int _flags) {
		// The keyboard closes only if _view is attached to the window that has focus; a detached
		// view gives a null token, and the call may do nothing.
		try {
			InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_view.getWindowToken(), _flags);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Show SoftKeyBoard
	 * 
	 */
	public static void showSoftKeyBoard(Context _context, View _view, int _flags) {
		// Forces the keyboard open for _view, which should be focusable and focused for the
		// request to take effect.
		try {
			InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_view, InputMethodManager.SHOW_FORCED);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the string resource and passes it on; a bad id throws from getString before the
	 * null-safe overload runs.
	 */
	public static void showMenuDescription(Activity _activity, View _view, int _messageId) {
		if(_activity != null && _view != null) {
			showMenuDescription(_activity, _view, _activity.getString(_messageId));
		}
	}
	
	/**
	 * Shows _message as a short toast beside _view, using the activity's visible frame to turn
	 * window coordinates into positions below the status bar. Null arguments or an empty message
	 * show nothing.
	 */
	public static void showMenuDescription(Activity _activity, View _view, String _message) {
		if(_activity != null && _view != null) {
			if(_message != null && !"".equals(_message)) {
				try {
					int[] loc = new int[2];
					Rect rect = new Rect();
					
					_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					
					_view.getLocationInWindow(loc);
					
					int viewLocX = loc[0];
					// Subtracting the visible frame's top removes the status bar height, so the y
					// value matches the toast's gravity coordinates.
					int viewLocY = loc[1] - rect.top;
					
					Toast toast = Toast.makeText(_activity, _message, Toast.LENGTH_SHORT);
					
					// Measuring with UNSPECIFIED specs gives the toast view its natural size,
					// which is needed to place it by its own width and height before it is shown.
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					
					toast.getView().measure(widthMeasureSpec, heightMeasureSpec);
					int toastViewW = toast.getView().getMeasuredWidth();
					int toastViewH = toast.getView().getMeasuredHeight();
					
					// A view closer to the top than its own height gets the toast below it;
					// otherwise the toast goes above. With viewLocY 40 and height 60, y is 100;
					// with viewLocY 500 and a toast 80 high, y is 420. In both cases x is viewLocX
					// minus the toast width.
					if(viewLocY < _view.getHeight()) {
						toast.setGravity(Gravity.TOP | Gravity.LEFT, viewLocX - toastViewW, viewLocY + _view.getHeight());
					} else {
						toast.setGravity(Gravity.TOP | Gravity.LEFT, viewLocX - toastViewW, viewLocY - toastViewH);
					}
					
					toast.show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the title string id for the mobile data warning, with a Verizon-specific wording
	 * when isVerizon is true.
	 */
	public static int get3gAlertTitleStrId() {
		// @string/IDS_GRC_HEADER_CONNECT_VIA_MOBILE_NETWORKS_ABB
		int titleStrId = R.string.IDS_GRC_HEADER_CONNECT_VIA_MOBILE_NETWORKS_ABB;
		
		if(isVerizon()) {
			// @string/IDS_GRC_HEADER_DATA_USAGE_APPLIES_ABB_VZW
			return R.string.IDS_GRC_HEADER_DATA_USAGE_APPLIES_ABB_VZW;
		}
		
		return titleStrId;
	}
	
	/**
	 * Returns the body string id for the same warning, switching to the Verizon wording under the
	 * same test as the title so the two always match.
	 */
	public static int get3gAlertContentStrId() {
		// @string/IDS_GRC_POP_WI_FI_NETWORK_IS_NOT_AVAILABLE_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_ADDITIONAL_CHARGES_MSG
		int contentStrId = R.string.IDS_GRC_POP_WI_FI_NETWORK_IS_NOT_AVAILABLE_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_ADDITIONAL_CHARGES_MSG;
		
		if(isVerizon()) {
			// @string/IDS_GRC_POP_YOU_ARE_NOT_CONNECTED_TO_WI_FI_NETWORK_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_EXTRA_CHARGES_DEPENDING_ON_YOUR_PLAN_CONTINUE_Q_TEMP
			return R.string.IDS_GRC_POP_YOU_ARE_NOT_CONNECTED_TO_WI_FI_NETWORK_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_EXTRA_CHARGES_DEPENDING_ON_YOUR_PLAN_CONTINUE_Q_TEMP;
		}
		
		return contentStrId;
	}
	
	/**
	 * True when DeviceInfo.sSalesCode lower-cased equals "vzw", or when DeviceInfo.sMccMnc equals
	 * one entry of SP_VERIZON_MCCMNC. For example, sales code "VZW" returns at once, while an
	 * empty sales code with sMccMnc "311480" matches at index 3.
	 */
	public static boolean isVerizon() {
		boolean result = true;
		if(DeviceInfo.sSalesCode != null && !"".equals(DeviceInfo.sSalesCode)) {
			String lowerCaseSalesCode = DeviceInfo.sSalesCode.toLowerCase();
			
			if(SP_VERIZON_CSC.equals(lowerCaseSalesCode)) {
				return true;
			}
		}
		// Each non-matching entry sets result to false, and a match sets true and breaks. So the
		// starting value of true survives only if the array were empty, and a null sMccMnc ends
		// false.
		for(int i=0; i<SP_VERIZON_MCCMNC.length; i++) {
			if(SP_VERIZON_MCCMNC[i].equals(DeviceInfo.sMccMnc)) {
				result = true;
				break;
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * Account type under which the Facebook app registers its login with AccountManager.
	 */
	public static final String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";

	/**
	 * True when AccountManager holds at least one account of that type; newer platforms may only
	 * list accounts this app can see, giving false even when the user is logged in elsewhere.
	 */
	public static boolean isLoggedInFacebook(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(FACEBOOK_ACCOUNT_TYPE);
		return (accounts != null) && (accounts.length > 0);
	}
}
