/*
 * Shows the signed-in user's name and profile picture with two privacy checkboxes, all backed by
 * the private "settings" SharedPreferences. Construction inflates a tablet or phone layout and
 * reads the stored flags and name. It then shows either an anonymous label with a default image,
 * or the name with a picture fetched through CacheManager; an uncached picture arrives later
 * through mLoadedListener, matched by an ID. Each checkbox click cancels the running task of its
 * kind and starts a new one that sends the choice by HTTP GET and expects an XML reply of "ok".
 * Back on the UI thread the task either stores the flag or reverts the box and shows a toast.
 */
package com.valvivia.android.radar.activity.friend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.customview.SNSImageView;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.xml.ResultSAXHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host code drives the count and guide views through the public setters, and calls recycle to drop
 * the cache reference and any pending image lookups.
 */
public class MyInfo extends LinearLayout {
	private static final String TAG = MyInfo.class.getSimpleName();
	
	/******* mem *******/
	
    private final HashMap<Long, SNSImageView> mImageViewsToLoad = new HashMap<Long, SNSImageView>();    /* 現在画像ダウンロード中のImageView */

    /**
     * Obtained in init from CacheManager.getInstance; recycle sets it back to null.
     */
    private CacheManager mCache = null;

    /**
     * Copy of the "snsname" preference, refreshed by init and setMyNameAndPic; the anonymity task
     * puts it back in txtName when anonymity is turned off.
     */
    private String myName = "";

    /**
     * Toast text for a reply that is not "ok" and for any exception in a task's background work.
     */
    private static final int MSG_SERVER_ERROR = R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER;
	
	/******* child view *******/
    
	private TextView txtName;
	private CheckBox checkHideName;
	private CheckBox checkOpenApps;
	private SNSImageView imgProfile;
	private Context mContext;
	private TextView txtDefaultFriend;
	private TextView friendCountView = null;
	private LinearLayout noFriendGuide;
	
	
	/******* async *******/
	
	private AsyncTaskSetAnonymous setAnonymousTask = new AsyncTaskSetAnonymous();
	/**
	 * Both task fields are replaced on every click, so the instances created here are never
	 * executed; they only give the first click a non-null task to check.
	 */
	private AsyncTaskSetShare setShareTask = new AsyncTaskSetShare();
	
	
	/******* shared pref *******/
	
	private SharedPreferences mPref = null;
	/**
	 * One editor shared by both tasks' onPostExecute; commit writes synchronously on the UI
	 * thread.
	 */
	private SharedPreferences.Editor mEdit = null;
	
	
	// コンストラクタ
	public MyInfo(Context context) {
		super(context);
		
		mContext = context;
		// init reads preferences through mContext, so mContext must be assigned before this call.
		init();
	}
	
	// コンストラクタ
	public MyInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		init();
	}
	
	
	// メモリー削除処理
	public void recycle() {
		if (mCache != null) {
			mCache = null;
		}
		
		if (mImageViewsToLoad != null) {
			// Once the map is cleared, a download that finishes later finds no view and
			// mLoadedListener ignores it.
			mImageViewsToLoad.clear();
		}
	}
	

	// 初期化
	public void init() {
		// タブレット用とスマートフォン用でレイアウトを変える
		if (DeviceInfo.isTablet()) {
			// Inflating into this view makes the layout's children reachable by the findViewById
			// calls below.
			LayoutInflater.from(getContext()).inflate(R.layout.tab_sns_my_info, this);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.sns_my_info, this);
		}
		
		mCache = CacheManager.getInstance(getContext());	//キャッシュのインスタンスを取得
		
		txtName = (TextView) findViewById(R.id.txtName);
		txtDefaultFriend = (TextView) findViewById(R.id.txtDefaultFriend);
		checkHideName = (CheckBox) findViewById(R.id.checkHideName);
		checkOpenApps = (CheckBox) findViewById(R.id.checkOpenApps);
		imgProfile = (SNSImageView) findViewById(R.id.imgProfile);
		friendCountView = (TextView)findViewById(R.id.friendCount);
		noFriendGuide = (LinearLayout) findViewById(R.id.txt_no_Friends_quide);
		
		//自分のデータ読み込み
		mPref = mContext.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		mEdit = mPref.edit();
		// A missing key reads as false, so a first run shows both boxes unchecked.
		checkHideName.setChecked(mPref.getBoolean("checkHideName", false));
		checkOpenApps.setChecked(mPref.getBoolean("checkOpenApps", false));
		myName = mPref.getString("snsname", "");
		
		//ユーザ情報のセット
		setMyNameAndPic();
		
		//イベントハンドラの設定
		checkHideName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// The click has already toggled the box, so this is the newly requested state.
				boolean isChecked = checkHideName.isChecked();
				
				if (setAnonymousTask != null) {
					if (setAnonymousTask.getStatus() != AsyncTask.Status.FINISHED) {
						// A cancelled AsyncTask does not run onPostExecute, so only the task
						// started below updates the box and preferences.
						setAnonymousTask.cancel(true);
					}
				}
				
				// An AsyncTask instance can be executed only once, so every click needs a new one.
				setAnonymousTask = new AsyncTaskSetAnonymous();
				if (isChecked) {
					try {
						// "1" asks the server to hide the name and "0" to show it.
						setAnonymousTask.execute(new String[] {"1"} );
					} catch (RejectedExecutionException e) {
						// If the executor refuses the task it never runs, so the box stays enabled
						// and the stored flag stays unchanged.
						Log.w(TAG, "checkHideName.setOnClickListener 1\n" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						setAnonymousTask.execute(new String[] {"0"} );
					} catch (RejectedExecutionException e) {
						Log.w(TAG, "checkHideName.setOnClickListener 2\n" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		checkOpenApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isChecked = checkOpenApps.isChecked();
				
				if (setShareTask != null) {
					if (setShareTask.getStatus() != AsyncTask.Status.FINISHED) {
						setShareTask.cancel(true);
					}
				}
				
				setShareTask = new AsyncTaskSetShare();
				if (isChecked) {
					try {
						// The sent value is the inverse of the box: checked sends "0" and
						// unchecked sends "1".
						setShareTask.execute(new String[] {"0"} );
					} catch (RejectedExecutionException e) {
						Log.w(TAG, "checkOpenApps.setOnClickListener 1\n" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						setShareTask.execute(new String[] {"1"} );
					} catch (RejectedExecutionException e) {
						Log.w(TAG, "checkOpenApps.setOnClickListener 2\n" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	
	/**
	 * プロフィール画像ビューに匿名状態とユーザIDをセット
	 */
	private void setProfileImageButton(boolean isAnonymous) {
		if (isAnonymous) {
			imgProfile.setAnonymous("1");
		} 
		else {
			imgProfile.setAnonymous("0");
		}
		// An empty string is passed when no "snsid" has been stored.
		imgProfile.setUserId(mPref.getString("snsid", ""));
	}
	
	
	public void setFriendCount(int count){
		// A count of 0 hides the label; 5 shows "(5)". Any other value, a negative one included,
		// is shown as is.
		if(count == 0){
			friendCountView.setVisibility(View.GONE); 
		}else{
			friendCountView.setVisibility(View.VISIBLE) ;
			friendCountView.setText("("+count+")");
		}
	}
	
	public void setOpenAppsGuideVisible(boolean visible){
		if(visible == true){
			txtDefaultFriend.setVisibility(View.VISIBLE);
		}else{
			txtDefaultFriend.setVisibility(View.GONE);
		}	
	}
	
	public void setNoFriendGuideVisible(boolean visible){
		if(visible == true){
			noFriendGuide.setVisibility(View.VISIBLE);
		}else{
			noFriendGuide.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * ユーザ情報セット
	 */
	public void setMyNameAndPic() {
		// Re-read here so the name reflects any change made to the preference since init.
		myName = mPref.getString("snsname", "");
		
		// チェックボックス設定
		boolean isAnonymous = mPref.getBoolean("checkHideName", false);
		setProfileImageButton(isAnonymous);
		
		// ユーザ情報セット
		if (isAnonymous) {
			// 匿名
			txtName.setText(getContext().getResources().getString(R.string.IDS_GRC_BODY_ANONYMOUS));
			// On the anonymous path no picture is requested, and the default image replaces any
			// picture shown before.
			imgProfile.setBackgroundResource(R.drawable.img_profile_default);
		} else {
			// 非匿名
			txtName.setText(myName);
			setProfilePic();
		}
	}
	
	
	/**
	 * プロフ作り（非匿名時のセット）
	 */
	private void setProfilePic() {
		// 非同期画像処理 プロフィール画像表示
		imgProfile.setBackgroundResource(R.drawable.img_profile_default);

		try {
			String strUrl;
			// One of two image hosts is chosen by the device's country code; both URLs embed the
			// stored "snsid".
			if (DeviceInfo.isMccChina()) {
				strUrl = "http://tp3.sinaimg.cn/" + mPref.getString("snsid", "") + "/50/0/1";
			} else {
				strUrl = "http://graph.facebook.com/" + mPref.getString("snsid", "") + "/picture?type=large";
			}
			
			// Each request gets a fresh ID, stored as the view's tag, so a late callback from an
			// older request can be told apart from the current one.
			long imageID = mCache.getNewID();
			imgProfile.setTag(imageID);
			// Width and height come from the same dimension, so the requested picture is square.
			int width =  mContext.getResources().getDimensionPixelSize(R.dimen.apps_list_appicon_size);
			int height = mContext.getResources().getDimensionPixelSize(R.dimen.apps_list_appicon_size);
			// A cached bitmap is returned at once; otherwise this returns null and later passes
			// the bitmap to mLoadedListener with this ID.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(strUrl), width, height, false, true, mLoadedListener);	// キャッシュ無い場合は非同期でダウンロード
			
			if (bitmap != null) {
				imgProfile.setBackgroundBitmap(bitmap);
			} else {
				// Keeps the view until the listener delivers the bitmap for this ID.
				mImageViewsToLoad.put(imageID, imgProfile);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//ダウンロードが終わったら画像をImageViewに設定するための処理
    private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
		@Override
		public void onLoad(long _id, Uri _imgUri, Bitmap _bitmap) {
			SNSImageView iv = mImageViewsToLoad.get(_id);

			if (iv != null) {
        		// If setProfilePic has run again since this request, the tag holds the newer ID
        		// and the older bitmap is dropped. The entry is removed either way.
        		if ((Long)iv.getTag() == _id) {
        			iv.setBackgroundBitmap(_bitmap);
        		}
        		mImageViewsToLoad.remove(_id);
        	}
		}
    };
	
	
	/**
	 * 非匿名化・匿名化更新タスク
	 */
	private class AsyncTaskSetAnonymous extends NetBaseAsyncTask {
		private ProgressDialog progress;
		private String eMsg = "";

		@Override
		protected void onPreExecute() {
			// Disabled so that no further click can happen until onPostExecute re-enables it.
			checkHideName.setEnabled(false);
			
			// プログレスダイアログ生成（API15以下のスマートフォンはテーマ指定）
			if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
				progress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progress = new ProgressDialog(mContext);
			}
			
			//プログレスダイアログ表示
			progress.setMessage(mContext.getString(R.string.IDS_GRC_POP_REGISTERING_ING));
			progress.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			String anonymousChk = params[0];
			
			SharedPreferences pref = mContext.getSharedPreferences("settings", Activity.MODE_PRIVATE);
			try {
				String snscode = pref.getString("snscode", "");
				String snsuserid = pref.getString("snsid", "");
				String url;
				OpenApiHelper openApiHelper;
				openApiHelper = OpenApiHelper.getInstance();
				url = openApiHelper.getGetTypeSetAnonymousInfoUrl(snsuserid, snscode, anonymousChk);
				
				NetReturn data = super.getHTTPGETData(url, 10000, 10000, 3, TAG);
				String strResult = null;
				// For an empty or missing reply, the message comes from data.getErrString, with
				// the error number appended in parentheses when it is not zero.
				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr)) {
					int mesID = data.getErrString();
					
					if(data.mErrNo!=0){
						eMsg = mContext.getString(mesID)+"("+data.mErrNo+")";
					}else{
						eMsg = mContext.getString(mesID);
					}
					
					if(data.mException != null){	// エラーログ出力
						data.mException.printStackTrace();
					}
					result = false;
				} else {
					// XMLの解析
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						// External entities are switched off; a parser that does not support these
						// features throws SAXException, which is ignored, and parsing goes on with
						// its defaults.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// 未対応のパーサではそのまま続行
					}
					ResultSAXHandler xmlHandler = new ResultSAXHandler();
					xr.setContentHandler(xmlHandler);
					InputSource is = new InputSource(new StringReader(data.mReturnStr));
					xr.parse(is);
					strResult = xmlHandler.result;
					
					// Any value other than exactly "ok", including no result at all, counts as
					// failure.
					if(strResult == null || !"ok".equals(strResult)) {
						eMsg = mContext.getString(MSG_SERVER_ERROR);
						result = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse errors and every other exception end here with the generic server message.
				eMsg = mContext.getString(MSG_SERVER_ERROR);
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (progress != null && progress.isShowing()) {
				try {
					progress.dismiss();	//ダイアログ閉じる
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The box still holds the state the user requested by clicking.
			boolean isChecked = checkHideName.isChecked();
			if (result) {				
				setProfileImageButton(isChecked);
				
				// The flag is written only after the server has confirmed the change.
				mEdit.putBoolean("checkHideName", isChecked);
				mEdit.commit();
				
				if (isChecked) {
					imgProfile.setBackgroundResource(R.drawable.img_profile_default);
					txtName.setText(R.string.IDS_GRC_BODY_ANONYMOUS);
				} else {
					txtName.setText(myName);
					setProfilePic();
				}
			} else {
				// On failure the box is set back to its state before the click, e.g. checked
				// returns to unchecked, and the stored flag is left unchanged.
				checkHideName.setChecked(!isChecked);
				Toast.makeText(mContext, eMsg, Toast.LENGTH_SHORT).show();
			}
			checkHideName.setEnabled(true);
		}
	}
	
	/**
	 * アプリ公開設定更新タスク
	 */
	private class AsyncTaskSetShare extends NetBaseAsyncTask {
		private ProgressDialog progress;
		private FriendsList friendsListActivity = null;
		private String eMsg = "";

		@Override
		protected void onPreExecute() {
			// プログレスダイアログ生成（API15以下のスマートフォンはテーマ指定）
			if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
				progress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progress = new ProgressDialog(mContext);
			}
			
			progress.setMessage(mContext.getString(R.string.IDS_GRC_POP_REGISTERING_ING));
			progress.show();

			// 呼び出し元アクティビティ情報
			friendsListActivity = (FriendsList) mContext;
			
			// チェックボックス操作不可
			checkOpenApps.setEnabled(false);
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				SharedPreferences pref = mContext.getSharedPreferences("settings", Activity.MODE_PRIVATE);
				String shareChk = params[0];
				String snscode = pref.getString("snscode", "");
				String snsuserid = pref.getString("snsid", "");
				String url;
				OpenApiHelper openApiHelper;
				openApiHelper = OpenApiHelper.getInstance();
				url = openApiHelper.getGetTypeSetShareInfoUrl(snsuserid, snscode, shareChk);
				
				NetReturn data = super.getHTTPGETData(url, 10000, 10000, 3, TAG);
				String strResult = null;
				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr)) {
					int mesID = data.getErrString();
					if(data.mErrNo!=0){
						eMsg = mContext.getString(mesID)+"("+data.mErrNo+")";
					}else{
						eMsg = mContext.getString(mesID);
					}
					if(data.mException != null){	// エラーログ出力
						data.mException.printStackTrace();
					}
					result = false;
				} else {
					// XMLの解析
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// 未対応のパーサではそのまま続行
					}
					ResultSAXHandler xmlHandler = new ResultSAXHandler();
					xr.setContentHandler(xmlHandler);
					InputSource is = new InputSource(new StringReader(data.mReturnStr));
					xr.parse(is);
					strResult = xmlHandler.result;
					
					// "ok".equals on a null result is false, so a missing result also fails here.
					if(!"ok".equals(strResult)) {
						eMsg = mContext.getString(MSG_SERVER_ERROR);
						result = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				eMsg = mContext.getString(MSG_SERVER_ERROR);
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Unlike the anonymity task, this calls dismiss without checking isShowing; any
			// exception from dismiss is caught and printed.
			if (progress != null) {
				try {
					progress.dismiss();	//ダイアログ閉じる
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			boolean isChecked = checkOpenApps.isChecked();
			
			if (result) {
				mEdit.putBoolean("checkOpenApps", isChecked);
				mEdit.commit();
				// After the new flag is stored, the host activity's footers are removed and its
				// friend list is displayed again.
				friendsListActivity.removeAllFooterView();
				friendsListActivity.DisplayFriendList(false);
			} else {
				// The box is reverted to its state before the click and the error is shown; the
				// stored flag is left unchanged.
				checkOpenApps.setChecked(!isChecked);
				Toast.makeText(mContext, eMsg, Toast.LENGTH_SHORT).show();
			}
			checkOpenApps.setEnabled(true);
		}
	}
	
}
