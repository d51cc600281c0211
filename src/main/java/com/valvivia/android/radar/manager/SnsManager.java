/*
 * Keeps one shared social-network login for the app, using Weibo when DeviceInfo reports a China
 * MCC and Facebook otherwise. setActivity must supply an Activity and a Handler first, because
 * preference reads, dialogs, toasts and result messages all go through them. loginConnect either
 * opens the terms screen or starts the network's authorize dialog. Its listener stores the token
 * in the "settings" preferences, sets mSnsCode and starts AsyncTaskGetFriends. That task fetches
 * the profile and friend IDs, saves the account and posts user, friend and app lists as XML to the
 * write server. Results reach the caller as Handler messages, and logout removes the stored keys.
 */
package com.valvivia.android.radar.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.TermsConditionsForSNS;
import com.valvivia.android.radar.db.DBHelper;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboError;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnsManager
{
	/**
	 * Codes stored in the "snscode" preference and sent in the <sns> element; which network is
	 * used is decided by MCC, not by these values.
	 */
	static final int SNS_CODE_FACEBOOK = 1;
	static final int SNS_CODE_WEIBO = 3;

	private static final String TAG = SnsManager.class.getSimpleName();
	/**
	 * Eagerly created single instance; it keeps the last Activity and Handler passed to
	 * setActivity until that method is called again.
	 */
	private static SnsManager mInstance = new SnsManager( );
	private Activity mActivity = null;
	private Handler mHandler = null;
	private boolean mIsLogin = false;

	/**
	 * One Weibo and one Facebook client are shared by isLogin, loginConnect and the tasks; the
	 * tokens set on them are what later requests send.
	 */
	private Weibo mWeibo = Weibo.getInstance( );
	private Facebook mFacebook = new Facebook( ConstantManager.FACEBOOK_APP_ID );
	
	/**
	 * Starts as Facebook and is overwritten by whichever authorize path completes, before the
	 * friend task reads it.
	 */
	private int mSnsCode = SNS_CODE_FACEBOOK;
	
	private SnsManager( )
	{
		
	}
	
	public static SnsManager getInstance( )
	{
		return mInstance;
	}
	
	/**
	 * Must run before any method that uses mActivity, which covers preferences, dialogs, toasts
	 * and network requests.
	 */
	public void setActivity( Activity _activity, Handler _handler )
	{
		mActivity = _activity;
		mHandler = _handler;
	}
	
	/**
	 * Restores the stored token of the MCC-chosen network into its client. It reports login only
	 * if that token exists and the SNS agreement is still current, and caches the answer in
	 * mIsLogin.
	 */
	public boolean isLogin( )
	{
		SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
		
		// 웨이보로 로그인을 했는지 확인한다.
		if ( DeviceInfo.isMccChina( ) )
		{
			String weiboAccessToken = pref.getString( "weibo_access_token", "" );
			String weiboAccessTokenSecret = pref.getString( "weibo_access_token_secret", "" );
			
			// An empty stored token sets null on the client, so the session check below sees no
			// token rather than one left from earlier.
			if ( !( "".equals( weiboAccessToken ) ) )
			{
				AccessToken accessToken = new AccessToken( weiboAccessToken, weiboAccessTokenSecret );
				mWeibo.setAccessToken( accessToken );
			}
			else
				mWeibo.setAccessToken( null );
			
			if( mWeibo.isSessionValid( ) )
				mIsLogin = true;
			else
				mIsLogin = false;
		}
		
		// 페이스북으로 로그인을 했는지 확인한다.
		else
		{
			// Restore session
			String facebookAccessToken				= pref.getString( "facebook_access_token", "" );
			long facebookExpires	= pref.getLong(   "access_expires", 0 );
			
			// Token and expiry are restored only when stored, so after logout the Facebook client
			// keeps its last values; login here depends only on the stored token's length.
			if( !"".equals( facebookAccessToken ) )
			{
				mFacebook.setAccessToken( facebookAccessToken );
			}
			
			if( facebookExpires != 0 )
			{
				mFacebook.setAccessExpires( facebookExpires );
			}
			
			if( facebookAccessToken.length( ) > 0 )
				mIsLogin = true;
			else
				mIsLogin = false;
		}
		
		// A stored token is not enough: a missing or expired agreement forces false, so the caller
		// must go back through loginConnect and the terms screen.
		if( mIsLogin == true )
		{
			// SNS 동의 유효기간 검사
			if( isAgreementExpried( ) == true )
			{
				mIsLogin = false;
			}
		}
		
		return mIsLogin;
	}
	
	
	/**
	 * Returns true when sns_agree is false, no date is stored, or the date lies in the future or
	 * more than 7,776,000,000 ms in the past. Example: date 1,000 and now 5,000 give period 4,000,
	 * so not expired if agreed; now 500 gives -500, expired.
	 */
	public boolean isAgreementExpried( )
	{
		long currTime = System.currentTimeMillis( );
		boolean agreeIsExpired = false;
		
		// SNS 동의 유효기간 검사
		SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
		boolean snsAgree = pref.getBoolean( "sns_agree", false );
		long snsAgreeDate = pref.getLong( "sns_agree_date", 0 );
		long period = currTime - snsAgreeDate;
		if( period < 0 || period > 7776000000L )
		{
			agreeIsExpired = true;
		}

		if( snsAgree == false || snsAgreeDate == 0 || agreeIsExpired == true )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * When true, this flag makes loginConnect show the terms screen even while the agreement is
	 * valid; nothing in this class sets it.
	 */
	public boolean showSnsAgree( )
	{
		SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
		return pref.getBoolean( "show_sns_agree", false );
	}
	
	
	/**
	 * Shows the terms screen when the agreement needs renewing, otherwise starts the authorize
	 * dialog; the attached listener continues the flow once the user finishes.
	 */
	public void loginConnect( )
	{
		if ( isAgreementExpried( ) == true || showSnsAgree( ) == true )
		{
			Intent intent = new Intent( mActivity, TermsConditionsForSNS.class );
			// The calling Activity receives this result under
			// REQUEST_SNS_TERMS_AND_CONDITION_AGREE; this class starts no login for it, so only a
			// later loginConnect call does.
			mActivity.startActivityForResult( intent, ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE );
		}
		else
		{
			if ( DeviceInfo.isMccChina( ) )
			{
				mWeibo.authorize( mActivity, new WeiboAuthorizeListener( ) );
			}
			else
			{
				try
				{
					// All permissions are passed as one comma-separated string in a single array
					// element.
					final String[] permission = { "publish_stream,offline_access,user_photos,email,read_friendlists" };
					// Exceptions from authorize are only printed, so a failed start shows the user
					// nothing and leaves no login.
					mFacebook.authorize( mActivity, permission, new AuthorizeListener( ) );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}
			}
		}
	}
	
	
	/**
	 * With true, skips the agreement check and terms screen and opens the authorize dialog even
	 * when already logged in; with false it behaves like loginConnect().
	 */
	public void loginConnect ( boolean _forceShowLogin )
	{
		//강제로 로그인 창을 띄우는 모드, 로그인되어 있어도 로그인창 보임
		if( _forceShowLogin == true )
		{
			if ( DeviceInfo.isMccChina( ) )
			{
				mWeibo.authorize( mActivity, new WeiboAuthorizeListener( ) );
			}
			else
			{
				try
				{
					final String[] permission = { "publish_stream,offline_access,user_photos,email,read_friendlists" };
					mFacebook.authorize( mActivity, permission, new AuthorizeListener( ) );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}
			}
		}
		else
		{
			if ( isAgreementExpried( ) == true || showSnsAgree( ) == true )
			{
				Intent intent = new Intent( mActivity, TermsConditionsForSNS.class );
				mActivity.startActivityForResult( intent, ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE );
			}
			else
			{
				if ( DeviceInfo.isMccChina( ) )
				{
					mWeibo.authorize( mActivity, new WeiboAuthorizeListener( ) );
				}
				else
				{
					try
					{
						final String[] permission = { "publish_stream,offline_access,user_photos,email,read_friendlists" };
						mFacebook.authorize( mActivity, permission, new AuthorizeListener( ) );
					}
					catch ( Exception e )
					{
						e.printStackTrace( );
					}
				}
			}	
		}
	}
	
	
	/**
	 * A rejected task is only logged, so the handler gets neither a success nor an error message
	 * in that case.
	 */
	public void executeProcessFriendsTask( boolean showProgressDlg )
	{
		try
		{
			new AsyncTaskGetFriends( showProgressDlg ).execute( );
		}
		catch( RejectedExecutionException e )
		{
			Log.w( TAG, "executeProcessFriendsTask() 1\n" + e.toString( ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	/**
	 * Same as above without a progress dialog; both authorize paths start the upload this way.
	 */
	public void executeProcessFriendsTask( )
	{
		try
		{
			new AsyncTaskGetFriends( ).execute( );
		}
		catch( RejectedExecutionException e )
		{
			Log.w( TAG, "executeProcessFriendsTask() 2\n" + e.toString( ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	
	/**
	 * Get User Information in Weibo
	 * @return 웨이보 로그인 사용자 정보
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws WeiboException
	 */
	private String getMyUserInfo( ) throws MalformedURLException, IOException, WeiboException
	{
		// Fetches the logged-in Weibo account as JSON with the token on mWeibo; doInBackground
		// reads the same "id" and "name" keys it reads from the Facebook "me" response.
		String url = "https://api.t.sina.com.cn/account/verify_credentials.json";
        WeiboParameters bundle = new WeiboParameters( );
        bundle.add( "source", Weibo.APP_KEY );
        return mWeibo.request( mActivity, url, bundle, "GET", mWeibo.getAccessToken( ) );
	}
	
	/**
	 * 웨이보 로그아웃.
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws WeiboException
	 */
	public String weiboLogout( ) throws MalformedURLException, IOException, WeiboException
	{
		// Ends the session on the server only; the stored preference keys are removed by logout,
		// not here.
		String url = "https://api.t.sina.com.cn/account/end_session.json";
	    WeiboParameters bundle = new WeiboParameters( );
	    bundle.add( "source", Weibo.APP_KEY );
	    return mWeibo.request( mActivity, url, bundle, "GET", mWeibo.getAccessToken( ) );
	}
	
	
	/**
	 * get friends list from weibo
	 */
	private String getFriendsList( ) throws MalformedURLException, IOException, WeiboException
	{
		// The JSON's "ids" value is a bracketed array of friend IDs; doInBackground strips the
		// brackets and splits it on commas.
		String url = Weibo.SERVER + "friends/ids.json";
	    WeiboParameters bundle = new WeiboParameters( );
	    bundle.add( "source", Weibo.APP_KEY );
	    return mWeibo.request( mActivity, url, bundle, "GET", mWeibo.getAccessToken( ) );
	}
	
	
	/**
	 * Builds the set_sns_info.jsp body by concatenation; only the user name is escaped, other
	 * values go in as given and a null one becomes the text null. Example: name "A&B" is written
	 * as A&amp;B.
	 */
	public String generateSnsUserInfo( String _snsUserId, String _snsCode, String _snsUserName, String _gender )
	{
		StringBuffer xml = new StringBuffer( );
		
		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		xml.append( "<sns_info>" );
		
		xml.append( "<nation>"		+ DeviceInfo.sNation			+ "</nation>" );
		
		xml.append( "<snsuserid>"			+ _snsUserId						+ "</snsuserid>" );
		xml.append( "<sns>" 		+ _snsCode		+ "</sns>" );
		// 사용자 이름은 XML 특수문자를 이스케이프한다.
		xml.append( "<snsusername>"			+ ( _snsUserName == null ? null : TextUtils.htmlEncode( _snsUserName ) )	+ "</snsusername>" );
		
		xml.append( "<deviceid>"	+ DeviceInfo.sSerial			+ "</deviceid>" );
		xml.append( "<imei>"		+ DeviceInfo.sImei			+ "</imei>" );
		xml.append( "<uuid>"		+ DeviceInfo.sUuid			+ "</uuid>" );
		
		xml.append( "<gender>"	+ _gender			+ "</gender>" );

		xml.append( "<locale>"		+ DeviceInfo.sLanguage		+ "</locale>" ); // locale
		
		xml.append( "</sns_info>" );
		
		return xml.toString( );
	}
	
	/**
	 * Returns null for a null array, an empty string for an empty one, and otherwise a single
	 * <friendid> holding each ID followed by a semicolon. Example: {"7","9"} with user 3 gives
	 * <friendid>7;9;</friendid> and <snsuserid>3</snsuserid>.
	 */
	public String generateFriendListXml( String[ ] _friends, String _snsUserId )
	{
		if( _friends == null )
			return null;
		
		StringBuffer xml = new StringBuffer( );

		try
		{
			if ( _friends.length > 0 )
			{
				xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
				xml.append( "<friend_list>" );
				xml.append( "<friendid>" );
				for ( String friend : _friends )
				{
					xml.append( friend + ";" );
				}
				xml.append( "</friendid>" );
				xml.append( "<login_yn>1</login_yn>" );
				xml.append( "<snsuserid>" + _snsUserId + "</snsuserid>" );
				xml.append( "</friend_list>" );

				xml.toString( ).replace( "'", "\"" );
			}
		}
		catch ( Exception e )
		{
			Log.e( "friends list db", e.toString( ) );
			e.printStackTrace( );
		}
		
		return xml.toString( );
	}

	
	/**
	 * Lists every package name from tb_install_app and tb_delete_app after the device fields. On a
	 * database error, the XML built so far is returned, and the finally block closes cursor,
	 * database and helper.
	 */
	private String generateAppListXml( String _snsCode, String _snsUserId )
	{
		DBHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		String strSql;

		StringBuffer xml = new StringBuffer( );

		try
		{
			dbHelper = new DBHelper( mActivity );
			db = dbHelper.getReadableDatabase( );

			xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
			xml.append( "<app_list>" );

			xml.append( "<nation>"	+ DeviceInfo.sNation		+ "</nation>" );
			xml.append( "<os>"					+ DeviceInfo.sSdkVersion		+ "</os>" );
			xml.append( "<serial>"	+ DeviceInfo.sSerial			+ "</serial>" );
			xml.append( "<imei>"		+ DeviceInfo.sImei			+ "</imei>" );
			xml.append( "<resolution>"			+ DeviceInfo.sResolution	+ "</resolution>" );
			xml.append( "<uuid>"		+ DeviceInfo.sUuid				+ "</uuid>" );
			xml.append( "<snsuserid>"			+ _snsUserId						+ "</snsuserid>" );
			xml.append( "<sns>" 	+ _snsCode		+ "</sns>" );

			xml.append( "<install_apps>" );
			strSql = "select packagename from tb_install_app";
			cursor = db.rawQuery( strSql, null );
			while ( cursor.moveToNext( ) )
			{
				String packageName = cursor.getString( cursor.getColumnIndex( "packagename" ) );
				xml.append( "<packagename>" + packageName + "</packagename>" );
			}
			// Closed here because cursor is reassigned to the second query and the finally block
			// can only reach the last one.
			if ( cursor != null )
				cursor.close( );
			xml.append( "</install_apps>" );

			xml.append( "<delete_apps>" );
			strSql = "select packagename from tb_delete_app";
			cursor = db.rawQuery( strSql, null );
			while ( cursor.moveToNext( ) )
			{
				String packageName = cursor.getString( cursor.getColumnIndex( "packagename" ) );
				xml.append( "<packagename>" + packageName + "</packagename>" );
			}
			if ( cursor != null )
				cursor.close( );
			xml.append( "</delete_apps>" );

			xml.append( "</app_list>" );
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		finally
		{
			if ( cursor != null )
				cursor.close( );
			if ( db != null )
				db.close( );
			if ( dbHelper != null )
				dbHelper.close( );
		}

		return xml.toString( );
	}

	/**
	 * Runs the post-login work off the UI thread; when asked, it shows a non-cancelable dialog
	 * that onPostExecute dismisses.
	 */
	private class AsyncTaskGetFriends extends AsyncTask<Void, Void, Void>
	{
		private boolean mShowProgressDlg = false;
		private ProgressDialog mProgressDlg = null;
		
		public AsyncTaskGetFriends( )
		{
			
		}
		
		public AsyncTaskGetFriends( boolean _showProgressDlg )
		{
			mShowProgressDlg = _showProgressDlg;
		}
		
		@Override
		protected void onPreExecute( )
		{
			if ( mShowProgressDlg == true )
			{
				mProgressDlg = new ProgressDialog( mActivity );
				// Phones below API 16 get the light Holo theme; tablets and newer versions get the
				// default dialog.
				if( Build.VERSION.SDK_INT <= 15 && DeviceInfo.isTablet( ) == false )
					mProgressDlg = new ProgressDialog ( mActivity, ProgressDialog.THEME_HOLO_LIGHT );
				else
					mProgressDlg = new ProgressDialog( mActivity );
				
				mProgressDlg.setCancelable( false );
				mProgressDlg.setMessage( mActivity.getString( R.string.IDS_GRC_POP_REGISTERING_ING ) );
				
				// A failed show is only printed, and the task still runs without a visible dialog.
				try
				{
					mProgressDlg.show( );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}
			}
			super.onPreExecute( );
		}
		
		@Override
		protected Void doInBackground( Void... params )
		{
			// Steps run in this order: read the profile, save the account, build the XML, post
			// user info, post the friend list only if that returned "ok", then post the app list
			// only if the last result is "ok".
			try
			{
				String strMe;
				// Both networks' profile responses are parsed as JSON with the same "id" and
				// "name" keys.
				if ( DeviceInfo.isMccChina( ) )
				{
					strMe = getMyUserInfo( );
				}
				else
				{
					strMe = mFacebook.request( "me" );
				}
				JSONObject me = new JSONObject( strMe );

				String myId = me.getString( "id" );
				String myName = me.getString( "name" );

				// 로그인한 정보를 저장한다.
				SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
				if( myId != null && !"".equals( myId ) )
				{
					SharedPreferences.Editor edit = pref.edit( );

					String prevId = pref.getString( "prevUserSnsid", null );
					// checkHideName and checkOpenApps keep their values only when the same ID logs
					// in again; a different ID resets both to false.
					if( myId.equals( prevId ) )
					{
						edit.putBoolean( "checkHideName", pref.getBoolean( "checkHideName", false ) );
						edit.putBoolean( "checkOpenApps", pref.getBoolean( "checkOpenApps", false ) );
					}
					else
					{
						edit.putBoolean( "checkHideName", false );
						edit.putBoolean( "checkOpenApps", false );
					}
					
					edit.putString( "prevUserSnsid",	myId );
					edit.putString( "snscode",			mSnsCode + "" );
					edit.putString( "snsid",			myId );
					edit.putString( "snsname",			myName );
					edit.commit( );
					
					// Sent before any upload, so the handler can receive this and later an error
					// message from the outer catch.
					Message message = Message.obtain( mHandler, ConstantManager.SNS_LOGIN_SUCCESS );
					message.sendToTarget( );
				}
				else
				{
					// An empty id logs out and reports an error, but the steps below still run
					// afterwards.
					logout( "AsyncTaskGetFriends::doInBackground() #1" );
					Message message = Message.obtain( mHandler, ConstantManager.SNS_FRIEND_PROC_ERROR );
					message.sendToTarget( );
				}
				
				// id, name and gender must all be present. A missing key throws JSONException
				// here, after the success code above has already been sent, and the outer catch
				// then logs out and sends SNS_FRIEND_PROC_ERROR.
				String userInfoXml = generateSnsUserInfo( me.getString( "id" ), mSnsCode + "", me.getString( "name" ), me.getString( "gender" ) );
				
				// make friendlist xml
				String[ ] friends = null;

				if ( DeviceInfo.isMccChina( ) )
				{
					String strFriends = getFriendsList( );
					JSONObject json = new JSONObject( strFriends );
					String fs = json.getString( "ids" );
					// Example: "[11,22]" is cut to "11,22" and split into {"11","22"}; a value
					// without brackets leaves friends null, so no friend list is posted.
					if ( fs != null && fs.startsWith( "[" ) && fs.endsWith( "]" ) )
					{
						fs = fs.substring( 1, fs.length( ) - 1 );

						friends = fs.split( "," );
					}
				}
				else
				{
					String strFriends = mFacebook.request( "me/friends" );
					JSONObject json = new JSONObject( strFriends );
					JSONArray fslist = json.getJSONArray( "data" );
					String fs = "";
					if ( fslist != null )
					{
						// Example: friends 5 and 8 give "5,8,", which is trimmed to "5,8" and
						// split; an empty list leaves fs empty and friends null.
						for ( int i = 0; i < fslist.length( ); i++ )
						{
							JSONObject friend = (JSONObject) fslist.get( i );
							fs += friend.getString( "id" ) + ",";
						}

						if ( fs.length( ) > 0 )
						{
							fs = fs.substring( 0, fs.length( ) - 1 );
							friends = fs.split( "," );
						}
					}
				}

				String friendListXml = generateFriendListXml( friends, me.getString( "id" ) );
				// The app list is read from the database before any request, so it reflects the
				// tables at this moment.
				String appListXml = generateAppListXml( mSnsCode + "", me.getString( "id" ) );

				// 1. set SNS User Info
				String result = "";

				List<BasicNameValuePair> query = new ArrayList<BasicNameValuePair>( );
				try
				{
					query.add( new BasicNameValuePair( "contents", userInfoXml ) );

					// 10000 is passed as both timeout arguments. An exception leaves result empty,
					// so the friend and app posts are both skipped.
					result = Utils.requestPostEntityForResult( DeviceInfo.sWriteServerAddr + "set_sns_info.jsp", query, 10000, 10000 );
					if ( "ok".equals( result ) )
					{

					}
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}

				// 2. set Friend List (optional)

				if ( "ok".equals( result ) )
				{
					// Skipped when friendListXml is null or empty; result then keeps the "ok" from
					// step 1, so the app list is still sent.
					if ( friendListXml != null && friendListXml.length( ) > 0 )
					{
						try
						{
							result = "";
							
							SSLog.i( TAG, "friendList : " + friendListXml );
							
							query.clear( );
							query.add( new BasicNameValuePair( "contents", friendListXml ) );

							result = Utils.requestPostEntityForResult( DeviceInfo.sWriteServerAddr + "set_friend_list.jsp", query, 10000, 10000 );
							if ( "ok".equals( result ) )
							{

							}
						}
						catch ( Exception e )
						{
							e.printStackTrace( );
						}
					}
				}

				// 3. set App List

				if ( !"ok".equals( result ) )
				{
					// Returning here still runs onPostExecute, which reports
					// SNS_FRIEND_PROC_SUCCESS.
					return null;
				}

				try
				{
					query.clear( );
					// Device fields go as separate form values next to the XML body; an error
					// while adding them is ignored, so the app list is still posted.
					query.add( new BasicNameValuePair( "requestpage", "sns" ) );

					try
					{
						query.add( new BasicNameValuePair( "os", DeviceInfo.sSdkVersion + "" ) );
						query.add( new BasicNameValuePair( "resolution", DeviceInfo.sResolution + "" ) );
						query.add( new BasicNameValuePair( "mccmnc", DeviceInfo.sMccMnc ) );
						query.add( new BasicNameValuePair( "model", DeviceInfo.sModel ) );
						query.add( new BasicNameValuePair( "uuid", DeviceInfo.sUuid ) );
					}
					catch ( Exception e )
					{
						// 무시.
					}

					query.add( new BasicNameValuePair( "contents", appListXml ) );

					result = Utils.requestPostEntityForResult( DeviceInfo.sWriteServerAddr + "set_app_list.jsp", query, 10000, 10000 );
					if ( "ok".equals( result ) )
					{
						// ok
						// all process are done.
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace( );
				
				// Any failure while fetching the profile or friends clears the current SNS login
				// and sends SNS_FRIEND_PROC_ERROR.
				if( mHandler != null )
				{
					logout( "AsyncTaskGetFriends::doInBackground() #2" );
					Message message = Message.obtain( mHandler, ConstantManager.SNS_FRIEND_PROC_ERROR );
					message.sendToTarget( );
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			super.onPostExecute( result );

			Log.i( "", "end getting friend list from facebook..." );
			
			// The dialog exists only when requested; isShowing avoids dismissing one whose show
			// failed.
			if ( mProgressDlg != null && mProgressDlg.isShowing( ) )
			{
				mProgressDlg.dismiss( );
			}
			
			if ( mHandler != null )
			{
				// Sent on each completion, including after SNS_FRIEND_PROC_ERROR or the early
				// return, so the handler gets this message last.
				Message message = Message.obtain( mHandler, ConstantManager.SNS_FRIEND_PROC_SUCCESS );
				message.sendToTarget( );
			}
		}
	}
	
	
	/**
	 * Exchanges the stored OAuth verifier for a Weibo token off the UI thread; mAccessToken
	 * carries the token from doInBackground to onPostExecute.
	 */
	private class AsyncTaskWeiboAccessToken extends AsyncTask<String, Void, String> 
	{
		private AccessToken mAccessToken = null;

		@Override
		protected void onPreExecute( )
		{
			super.onPreExecute( );
		}

		@Override
		protected void onPostExecute( String result )
		{
			super.onPostExecute( result );
			// Null means the exchange failed or returned no token; the user sees a toast and
			// nothing is stored, so isLogin stays false.
			if( result == null )
			{
				Toast.makeText( mActivity, R.string.IDS_GRC_POP_FAILED_TO_LOG_IN, Toast.LENGTH_SHORT ).show( );
				return;
			}
			
			SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
			SharedPreferences.Editor edit = pref.edit( );
			// The exchanged token is set on mWeibo again, since an isLogin during the exchange found
			// none stored and cleared it, and saved, so that isLogin can restore it later.
			mWeibo.setAccessToken( mAccessToken );
			edit.putString( "weibo_access_token", mWeibo.getAccessToken( ).getToken( ) );
			edit.putString( "weibo_access_token_secret", mWeibo.getAccessToken( ).getSecret( ) );
			edit.commit( );
			
			// Set before the friend task starts, so that task stores and uploads 3.
			mSnsCode = SNS_CODE_WEIBO;
			//엑세스 토큰 받은 후 친구정보 가져오기
			executeProcessFriendsTask( );
		}

		@Override
		protected String doInBackground( String... params )
		{
			String result = "ok";
			try
			{
				 // Keeps the token in the field as well, so onPostExecute can read it after this
				 // background step returns.
				 AccessToken accessToken = mAccessToken = mWeibo.generateAccessToken( mActivity, null );
		    	 if( accessToken == null ) 
		    	 {
		    		 result = null;
		    	 }
			}
			catch ( WeiboException weiboError )
			{
				// On failure the Weibo client is logged out and any error from that is ignored;
				// the null result makes onPostExecute show the failure toast.
				try
				{
					mWeibo.logout( mActivity );
				}
				catch ( Exception e )
				{
				}
				result = null;
				Log.e( "login check", weiboError.toString( ) );
				weiboError.printStackTrace( );
			}
			catch ( Exception e )
			{
				try
				{
					mWeibo.logout( mActivity );
				}
				catch ( Exception e2 )
				{
				}
				result = null;
				e.printStackTrace( );
			}
			return result;
		}

	}
	
    /**
     * Only onComplete stores anything and starts the upload; the two error callbacks show a toast
     * and cancel does nothing.
     */
    private class AuthorizeListener implements Facebook.DialogListener 
    {
    	@Override
		public void onComplete( Bundle values )
		{
    		// Function to handle complete event
    		// Edit Preferences and update facebook acess_token
    		SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
    		SharedPreferences.Editor edit = pref.edit( );
    		// Token and expiry are read from mFacebook rather than from values, and are saved
    		// under the keys isLogin restores them from.
    		edit.putString( "facebook_access_token",		mFacebook.getAccessToken( ) );
    		edit.putLong( "access_expires",	mFacebook.getAccessExpires( ) );
    		edit.commit( );
    		// The code is set before the friends task starts, so that task stores and uploads 1.
    		mSnsCode = SNS_CODE_FACEBOOK;
    		//엑세스 토큰 받은 후 친구정보 가져오기
    		executeProcessFriendsTask( );
		}

		@Override
		public void onFacebookError( FacebookError e )
		{
			Toast.makeText( mActivity, e.getLocalizedMessage( ), Toast.LENGTH_SHORT).show( );
		}

		@Override
		public void onError( DialogError e )
		{
			Toast.makeText( mActivity, e.getLocalizedMessage( ), Toast.LENGTH_SHORT).show( );
		}

		@Override
		public void onCancel( ) 
		{
		}

	}
	
	/**
	 * On completion, hands the verifier to mWeibo and starts the token exchange, whose
	 * onPostExecute then starts the friend task.
	 */
	private class WeiboAuthorizeListener implements Weibo.WeiboDialogListener 
	{
		@Override
		public void onComplete( Bundle values )
		{
			Log.e( "WeiboAuthorizeListener", "onComplete is called" );
    		values.getString( "oauth_token" );
    		String oauth_verifier = values.getString( "oauth_verifier" );
    		try
    		{
    			// The verifier is stored on the shared client before the exchange task starts,
    			// because that task calls generateAccessToken on the same client.
    			mWeibo.addOauthverifier( oauth_verifier );
    			//엑세스 토큰 받은 후 친구정보 가져오기
    			new AsyncTaskWeiboAccessToken( ).execute( );
    		}
    		catch( RejectedExecutionException re )
    		{
    			// A rejected exchange task is only logged, so the user sees no toast in that case.
    			Log.w( TAG, "WeiboAuthorizeListener\n" + re.toString( ) );
    		}
    		catch( Exception e )
    		{
    			Toast.makeText( mActivity, R.string.IDS_GRC_POP_FAILED_TO_LOG_IN, Toast.LENGTH_SHORT).show( );
    			e.printStackTrace( );
    		}
		}

		@Override
		public void onWeiboError( WeiboError e )
		{
			Toast.makeText( mActivity, e.getMessage( ), Toast.LENGTH_SHORT ).show( );
		}

		@Override
		public void onError( com.weibo.net.DialogError e )
		{
			Toast.makeText( mActivity, e.getMessage( ), Toast.LENGTH_SHORT ).show( );
		}

		@Override
		public void onCancel( )
		{
			
		}
	}
	
	
	/**
	 * Removes the token keys of the MCC-chosen network plus snscode, snsid and snsname.
	 * prevUserSnsid and the agreement keys stay, the in-memory clients are not changed, and
	 * _caller only labels the log line.
	 */
	public void logout( String _caller )
	{
		SSLog.sece( TAG, "logout() is called in " + _caller );
		
		try
		{
			// weibo와 facebook logout
			if ( DeviceInfo.isMccChina( ) )
			{
				SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
				SharedPreferences.Editor edit = pref.edit( );
				edit.remove( "weibo_access_token" );
				edit.remove( "weibo_access_token_secret" );
				edit.remove( "snscode" );
				edit.remove( "snsid" );
				edit.remove( "snsname" );
				edit.commit( );
			}
			else
			{
				SharedPreferences pref = mActivity.getSharedPreferences( "settings", Activity.MODE_PRIVATE );
				SharedPreferences.Editor edit = pref.edit( );
				edit.remove( "facebook_access_token" );
				edit.remove( "access_expires" );
				edit.remove( "snscode" );
				edit.remove( "snsid" );
				edit.remove( "snsname" );
				edit.commit( );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	public void connectSucess( final int requestCode, final int resultCode, final Intent data )
	{
		// Forwards an Activity result to mFacebook so it can finish an authorize call started by
		// loginConnect.
		mFacebook.authorizeCallback( requestCode, resultCode, data );
	}
}
