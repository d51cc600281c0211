/*
 * Asks the user whether to upgrade, then downloads a package file from the URI given in the
 * launching intent, stores it in app-private storage, checks it against the running app and hands
 * it to the package installer. onCreate reads the "downloadURI" and "contentSize" extras and shows
 * a confirmation dialog; OK starts DownLoad_TASK on the thread pool, while Cancel or Back finishes
 * the activity. The task streams the response to SSuggest.apk, publishing percentage progress, and
 * returns "success", "networkError" or "fail". onPostExecute then installs, shows a network
 * dialog, or toasts an error; mFile carries the written file from the worker thread to
 * onPostExecute.
 */
package com.sec.ssuggest.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;

import fingraph.android.FingraphAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class SelfUpgradeActivity extends Activity
{
	final String urlPrefix = "as";
	final String appDomain = "samsungapps";
	final String scheme = "http";
	
	final String subDomain = "hub";
	final String topDomain = "com";
	final String serviceName = "odc";
	final String serviceCode = "ods";
	final String environment = "qa";
	
	static final String TAG = SelfUpgradeActivity.class.getName();
	public static final int BUFF_SIZE = 2048;
	public static final int INSTALL_START = 0;
	public static final int INSTALL_COMPLETE = 1;
	public static final String REQUEST_UPDATE_URL="upgrade";
	public static final String REQUEST_INSTALL="install";
	public static final String Attr_Name = "name";
	public static final String Attr_Name_NumParam = "numParam";
	public static final String Attr_Name_TransactionID = "transactionId";
	public static final String Entry_Request = "request";
	public static final String Entry_Param = "param";
	public static final String Attr_Id = "id";
	public static final String WHOAMI = "odc";
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public boolean isFakeUpgrade=false;

	/**
	 * Assigned in doInBackground and read in onPostExecute; it stays null unless an HTTP 200
	 * response with a positive content size arrives.
	 */
	private File mFile=null;

	private String m_downLoadURI;
	/**
	 * Expected byte count as text, parsed with Integer.decode, so decimal and "0x"-prefixed hex
	 * both parse; it must be positive or the task returns "fail".
	 */
	private String m_contentSize;
	private DownLoad_TASK m_InstallTask;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);
	
	    // With no extras both fields stay null, and the task can never report success because the
	    // content-size check needs m_contentSize.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {
	    	m_downLoadURI = extras.getString("downloadURI");
	    	m_contentSize = extras.getString("contentSize");
	    }
	
	    ShowDownLoadDialog();

	}
	
	private void ShowDownLoadDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(null);
		alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark);
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setMessage(R.string.IDS_GRC_POP_NEW_VERSION_OF_S_SUGGEST_AVAILABLE_UPGRADE_Q);
		alert.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
				try {
				// A fresh task is built on every click because an AsyncTask instance can only be
				// executed once.
				m_InstallTask=new DownLoad_TASK();
				// The thread pool throws RejectedExecutionException when it cannot accept the
				// task; that case is only logged.
				m_InstallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,REQUEST_INSTALL);
				} catch (RejectedExecutionException e) {
				Log.w(TAG, "ShowDownLoadDialog\n" + e.toString());
				} catch (Exception e) {
				e.printStackTrace();
			}
		}

		});

		alert.setNegativeButton(android.R.string.cancel,
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
		}

		});

		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the down event of Back is consumed; the matching up event falls through and returns
		// false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		dialog.dismiss();
		finish();
		return true;
		}
		}
		return false;
		}
		});

		// show() throws BadTokenException when the activity's window cannot host a dialog; the
		// activity then finishes with an error toast.
		try {
		AlertDialog alertToshow = alert.create();
		alertToshow.show();
		alertToshow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} 
		catch(WindowManager.BadTokenException exception) {
			exception.printStackTrace();
			Toast.makeText(this, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
			finish();
		} 
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void showNetworkNotAvailableDialog()
	{
		AlertDialog.Builder alert;

		// Phones on Ice Cream Sandwich MR1 or older get the Holo Light theme explicitly; tablets
		// and newer releases use the default theme.
		if(android.os.Build.VERSION.SDK_INT<= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
		alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
		alert = new AlertDialog.Builder(this);
		}

		alert.setView(null);
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setMessage(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN);
		alert.setPositiveButton(android.R.string.ok,
		new
		DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
		}

		});
		try {
		AlertDialog alertToshow =alert.create();
		alertToshow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		alertToshow.show();
		} catch (WindowManager.BadTokenException e) {
		Log.w(TAG, "alertAirPlaneMode\n" + e.toString());
		} catch (Exception e) {
		e.printStackTrace();
		}

	}

	/**
	 * The install callback ignores its result, so the activity never learns whether the reflective
	 * install succeeded.
	 */
	private class PackageInstallObserver extends
	IPackageInstallObserver.Stub {
		public void packageInstalled(String packageName, int returnCode) {
		}
	}

	/**
	 * Returns true only when the archive parses, has the running app's package name and at least
	 * one signature, and its signature set equals the installed one. Sets ignore order and
	 * duplicates: archive [A,B] matches installed [B,A], but [A] does not match [A,B]. Any
	 * exception yields false.
	 */
	private boolean isSignedUpgradeOfThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void doInstall(Uri uri) {
		try{
		PackageInstallObserver observer = new PackageInstallObserver();
		// The hidden installPackage(Uri, IPackageInstallObserver, int, String) is found by
		// reflection; if lookup or invoke throws, the catch below runs. INSTALL_REPLACE_EXISTING
		// lets it overwrite the installed copy.
		PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class)
				.invoke(getPackageManager(), uri, observer,
		PackageManager.INSTALL_REPLACE_EXISTING, null);
		} catch (Exception e) {
		// Silent install not permitted: fall back to the system installer UI
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		// The installer runs in its own task, kept out of recents, because the activity finishes
		// right after doInstall returns.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);		
		startActivity(intent);		
		}

	}

	/**
	 * Inner class, so it reads m_downLoadURI and m_contentSize and writes mFile on the activity;
	 * param[0] must be REQUEST_INSTALL or the result is "fail".
	 */
	class DownLoad_TASK extends AsyncTask<String, String, String> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			if(android.os.Build.VERSION.SDK_INT<= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1&&!DeviceInfo.isTablet()) {
		    mProgressDialog = new ProgressDialog(SelfUpgradeActivity.this,AlertDialog.THEME_HOLO_LIGHT);
		    } else {
			mProgressDialog = new ProgressDialog(SelfUpgradeActivity.this);
			}
							
			mProgressDialog.setMessage(getString(R.string.IDS_GRC_POP_DOWNLOADING_ING));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCanceledOnTouchOutside(false);   
			// Although cancelable, Back is handled by the key listener below, which cancels the
			// task rather than just dismissing.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener () {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					// First presses of Menu and Search are swallowed; Back on key-up cancels the
					// task, leading to onCancelled; every other key returns false for default
					// handling.
					boolean result = true;			
			if (keyCode == KeyEvent.KEYCODE_MENU&& event.getRepeatCount() == 0) {
				result = true;
			}
			
			else if (keyCode == KeyEvent.KEYCODE_SEARCH&& event.getRepeatCount() == 0) {
				result = true;
			}
			
			else if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0&& event.getAction() == KeyEvent.ACTION_UP) {
				DownLoad_TASK.this.cancel(true);
			}			
				else {
					result = false;
				}
				
				return result;
				}
			});

		     try {
		    	 mProgressDialog.show(); 
		     } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected String doInBackground(String... param) {		
	    // Stays "fail" unless the network check or the final verification overwrites it.
	    String result="fail";

		if (!isCancelled() && param[0].equals(REQUEST_INSTALL)) {

		int statusCode=0;
		HttpResponse response =null;
		HttpEntity entity=null;
		StatusLine statusLine=null;
		Header[] contentTypeHeader = new Header[10];

		RestClient restClient = new RestClient(m_downLoadURI);

		try {
		// If Execute throws, response stays null, statusCode stays 0 and the task returns "fail".
		response=restClient.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
		e.printStackTrace();
		}

		InputStream is = null;
		if (response != null)
		{
		entity = response.getEntity();
		if (entity != null)
		{
		try {
		is = entity.getContent();
		} catch (IllegalStateException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}
			statusLine = response.getStatusLine();
			if (statusLine != null )
			{
			statusCode = statusLine.getStatusCode();
			}
		}

		// Only status 200 proceeds; any other code, including redirects, returns "fail".
		if (statusCode==HttpStatus.SC_OK) {

		if (is == null) {
		try{
		throw new Exception("Response content is null.");
		}  catch (Exception e) {
			e.printStackTrace();
		}
				
		}

		// Without a content size the download cannot be measured or checked: it fails.
		if (is != null && m_contentSize != null && Integer.decode(m_contentSize) > 0) {

		// Replaces the 10-element placeholder array with the real headers, which may be empty.
		contentTypeHeader=response.getHeaders("Content-Type");

		String downloadPath = "/sdcard/ssuggest";

		File downloadDir = new File(downloadPath);
		if(!downloadDir.exists()){
		downloadPath=SelfUpgradeActivity.this.getFilesDir().getAbsolutePath();
		downloadDir= new File(downloadPath);		  
		downloadDir.mkdirs();
		}
				
		// getFileStreamPath resolves the name inside the files directory where openFileOutput
		// writes, so mFile names the file being written.
		mFile= new File(SelfUpgradeActivity.this.getFileStreamPath("SSuggest.apk").getAbsolutePath());
		// A content type other than application/octet-stream deletes any earlier file first;
		// openFileOutput without MODE_APPEND truncates it in either case.
		if(contentTypeHeader.length != 0 && contentTypeHeader[0].getValue()!=null && !contentTypeHeader[0].getValue().equals("application/octet-stream")){
		mFile.delete();
		}

		BufferedInputStream bis =new BufferedInputStream(is,BUFF_SIZE); 
		ByteBuffer bb = ByteBuffer.allocate(BUFF_SIZE);
		byte[] buf = bb.array();
		int numRead=-1;
		FileOutputStream fos=null;
		long transferTotal=0;
		try {
		// World-readable so the package installer can read the downloaded APK
		fos=SelfUpgradeActivity.this.openFileOutput(mFile.getName(), Context.MODE_WORLD_READABLE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Already checked positive above, so the divisions below never divide by zero.
		int totalIn = Integer.decode(m_contentSize);
        try {
                while ((numRead = bis.read(buf, 0, BUFF_SIZE)) != -1) {
                        if(isCancelled())
                                break;
                        transferTotal += numRead;
                        fos.write(buf, 0, numRead);  
                        fos.flush(); 
                        // Percent uses long arithmetic: 1024 of 4096 bytes gives "25"; it can pass
                        // 100 if the server sends more than the announced size.
                        publishProgress("" + (int)(((transferTotal * 100))/totalIn));
                        
                        // Connectivity is checked after every chunk; losing it stops the loop with
                        // "networkError".
                        int connState = Utils.checkNetwork(SelfUpgradeActivity.this);
        				if(connState == Utils.NetworkState.NOT_AVAILABLE ){
        					result = "networkError";
        					break;
        				}
                }
			
			fos.close();
				
			// transferTotal is cast to int and divided as integers, so 4095 of 4096 gives 0 and
			// 4096 of 4096 gives 1; only 1 passes the check below.
			float percentage = (int) transferTotal / totalIn;
			
			// Success needs the full size received and a signature match; a cancelled or cut-off
			// download stays "fail" or "networkError".
			if(percentage == 1.0 && isSignedUpgradeOfThisApp(mFile))
                result = "success";                    

			return result;

		} catch (IOException e) {
			e.printStackTrace();
	    }

	  }
	   }
	  }
	  return result;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
	    // The string percent is turned back into an int; the dialog's default maximum is 100.
	    mProgressDialog.setProgress(Integer.parseInt(progress[0]));
			
	}

	@Override
	protected void onPostExecute(String result) {
			
		if(mProgressDialog != null){
		if (mProgressDialog.isShowing()){
		try
		{
			// Dismissal is skipped while the activity is finishing, to avoid touching a window
			// being torn down.
			if(!isFinishing()){
			mProgressDialog.dismiss();
		}
		}
		catch (Exception e)
		{
		e.printStackTrace();
		}
		}
		}

		// On success the install is started and the activity finishes; any exception from building
		// the Uri or installing is swallowed.
		if ("success".equals(result)) {
			
		try {
		Uri uri =Uri.fromFile(mFile.getAbsoluteFile());

		doInstall(uri);
		  } catch (Exception e) {
		}

		finish();
		} else if ("networkError".equals(result))
		{
		// The network dialog's OK button finishes the activity.
		showNetworkNotAvailableDialog();
		} else {
		Toast.makeText(SelfUpgradeActivity.this, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
		finish();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	
	if(mProgressDialog != null){
	if (mProgressDialog.isShowing()){
	try
		{
		if(!isFinishing()){

		mProgressDialog.dismiss();
		}
		}
		catch (Exception e)
		{
		e.printStackTrace();
		}
		}
		}
	finish();
	}
   }
 }
