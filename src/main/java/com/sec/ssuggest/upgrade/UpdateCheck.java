/*
 * Checks a remote server for a newer build of this app and, when one is offered, opens
 * SelfUpgradeActivity with its download details. The constructor marks the shared upgrade status
 * in DeviceInfo as in progress and runs SelfUpgrade_TASK on the thread pool. The task's background
 * step calls requestSelfUpgradeURL, which POSTs the XML body built by requestSelfUpgradeEx and, on
 * HTTP 200, hands the reply to SelfUpgradefromXML. That parser stores the upgrade flag, download
 * URI and content size in instance fields, which onPostExecute then reads on the main thread. When
 * the task finishes or is cancelled, the status is set to end or reset to init.
 */
package com.sec.ssuggest.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.valvivia.android.radar.manager.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Constructing an instance starts the check at once; there is no separate start call.
 */
public class UpdateCheck{

	public static final String WHOAMI				= "odc";

	public static final String REQUEST_UPDATE_URL	= "upgrade";
	public static final String REQUEST_INSTALL		= "install";

	public static final String Entry_Request 			= "request";
	public static final String Entry_Param				= "param";

	public static final String Attr_Id 					= "id";

	public static final String Attr_Name				= "name";

	public static final String Attr_Name_NumParam 		= "numParam";
	public static final String Attr_Name_TransactionID 	= "transactionId";

	public static final int BUFF_SIZE			= 1024 * 2;

	final String appPrefix 		= "as";
	final String appStoreName 	= "samsungapps";
	final String scheme 		= "http";
	final String hubName 		= "hub";
	final String domainTld 		= "com";
	final String odcName 		= "odc";
	final String odsName 		= "ods";
	final String qaName 		= "qa";

	/**
	 * Caller's context, read on the worker thread to build the request and on the main thread to
	 * start the upgrade activity.
	 */
	private Context mContext;
	
	private SelfUpgrade_TASK m_asyncTask;

	/**
	 * Set only by SelfUpgradefromXML from the server reply; m_upgrade stays null when there is no
	 * reply or it has no upgrade value, and the task treats that as failure.
	 */
	private String m_upgrade;
	private String m_downLoadURI;
	private String m_contentSize;
	/**
	 * Set in the constructor when the properties file exists on external storage. Together with
	 * DeviceInfo.sTestSelfupgrade equal to "true", it makes the request send a test device model
	 * and a fixed IMEI text.
	 */
	public boolean isFakeUpgrade = false;
	// INSTALL process message
	public static final int INSTALL_START 		= 0;
	public static final int INSTALL_COMPLETE 	= 1;

	// Dialog ID
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    private static final String TAG = UpdateCheck.class.getSimpleName();
    
    /**
     * Carrier code copied from DeviceInfo at construction and split into mcc and mnc when the
     * request is built.
     */
    private String m_mccmnc = "";

	public UpdateCheck(Context context) {
		
		Log.e("UpdateCheck", "started...");

		mContext = context;
		m_mccmnc = DeviceInfo.sMccMnc;
		
		final String PROPERTY_FILE = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/ssuggest.properties";
        File profile = new File(PROPERTY_FILE);
        if(profile.exists())
            isFakeUpgrade = true;
        // The status is set before the task is queued, so other code sees the check as running
        // while it waits. onPostExecute or onCancelled later moves the status on.
        DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_PROGRESS); 
        try{
			m_asyncTask = new SelfUpgrade_TASK();
			// The single parameter selects the update branch in doInBackground; a rejected
			// executor is only logged.
			m_asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_UPDATE_URL);
		} catch (RejectedExecutionException e){
			Log.w(TAG, "UpdateCheck\n" + e.toString());
        } catch (Exception e){
	        e.printStackTrace();
        }
	}

	
	/**
	 * Reads the whole stream into memory and pull-parses it. For each Value element, whose tag
	 * name is matched ignoring case, the text is copied into the field chosen by its name
	 * attribute, also ignoring case; other elements and names are skipped. An error while reading
	 * or parsing is printed and ends the loop, keeping values already stored, and the finally
	 * block closes the stream.
	 */
	public void SelfUpgradefromXML(InputStream stream) throws XmlPullParserException {

		XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		
		try {
			String line = "";
			String resultString = "";
			String valueName = "";
			String valueText = "";
			
			
			// Read the whole response into a string before parsing it
			BufferedReader br = new BufferedReader(new InputStreamReader(stream)); 
			// readLine drops line breaks, so lines are joined with no separator; a value split
			// over two lines reaches the parser as one run of text.
			while ((line = br.readLine()) != null){
				resultString +=line;
			}
			br.close();

			parser.setInput(new StringReader( resultString));
			
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("Value".equalsIgnoreCase(tagName)) {
						valueName = parser.getAttributeValue(null, "name");
						// Steps to the event after the start tag, whose text is the element
						// content; for example <Value name="upgrade">1</Value> yields "1".
						parser.next();
						valueText = parser.getText();

						if ("upgrade".equalsIgnoreCase(valueName)) {
							m_upgrade = valueText;
						}
						else if ("downLoadURI".equalsIgnoreCase(valueName)) {
							m_downLoadURI = valueText;
						}
						else if ("contentSize".equalsIgnoreCase(valueName)) {
							m_contentSize = valueText;
						}
					}
					
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}		
		} catch (Exception e) {
			e.printStackTrace ();
		}
		finally {
			try {
				stream.close();
			} catch (IOException e1) {
			}
		}
	}
	
	/**
	 * Runs the request off the main thread and turns the stored upgrade flag into UI action. It
	 * reads and writes the outer instance fields, which AsyncTask makes visible to onPostExecute
	 * after doInBackground returns.
	 */
	public class SelfUpgrade_TASK extends AsyncTask<String /*doInBackground Parameter*/, String /*onProgressUpdate Parameter*/, String /*onPostExecute Parameter & doInBackground return value*/> {
		@Override
	        protected void onPreExecute () {
	            super.onPreExecute();
	            Log.e("UpdateCheck", "SelfUpgrade_TASK stated...");
		}

		@Override
		protected String doInBackground(String... params) {

			// Only the update request string triggers network work; any other parameter returns
			// m_upgrade unchanged, which is null on a fresh instance.
			if (!isCancelled () && REQUEST_UPDATE_URL.equals(params[0]))
			{
				try {
					requestSelfUpgradeURL();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace ();
				}
			}
					
			// Exceptions above are printed, not rethrown, so the result is whatever the parser
			// stored, possibly null.
			return m_upgrade;
		}

		@Override
	    protected void onProgressUpdate (final String... args) {
	    }

		@Override
		protected void onPostExecute (final String parsedText)
			{
				// Only the exact string "1" counts as an available upgrade; null or any other
				// value takes the failure branch and resets the status to init.
				if ("1".equals(parsedText))
				{
					if (mContext != null) {
						DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_END);
					    if (!isCancelled ()){
					        Intent intent = new Intent(mContext, SelfUpgradeActivity.class);
					        intent.putExtra("downloadURI", m_downLoadURI);
					        intent.putExtra("contentSize", m_contentSize); 
					        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
					        // Activity. The other flags keep one instance on top and out of the
					        // back stack history.
					        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        
					        try {
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    }else {
					    	Log.e(getClass().getSimpleName(), "UpdateProcess is end by Success........");
					    	DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
					    }
					}
				}else {
					Log.e(getClass().getSimpleName(), "UpdateProcess is end by Fail........");
					DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
				}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled ();
			// Cancellation resets the status so a later check can start from init.
			DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
		}
	}
	
	/**
	 * Looks up this app's own package and returns null when the lookup fails; the caller turns
	 * that into an empty version.
	 */
	private PackageInfo getMyPackageInfo() {
		PackageInfo pkgInfo = null;
		PackageManager pkgMgr = mContext.getPackageManager();

		try {
			pkgInfo = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		
		return pkgInfo;
	}

	/**
	 * Builds the update-check XML body: a root tag with device, network and carrier attributes,
	 * then one request holding two param elements, the IMEI and the app list. result is assigned
	 * only after endDocument, so any exception while serializing returns null.
	 */
	private String requestSelfUpgradeEx(Context context) throws IllegalArgumentException, IllegalStateException, IOException {

		String result = null;

		try {

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "SamsungProtocol");
			serializer.attribute("", "version", "1.0a");
			
			serializer.attribute("", "lang", Utils.getLanguage (context));
			if (isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade))
				serializer.attribute("", "deviceModel", "TST-PG-WVGA");
			else serializer.attribute("", "deviceModel", Utils.getDeviceName ());
			serializer.attribute("", "networkType", Integer.toString(Utils.getCurrentNetworkType (context)));
			String mcc; 
			String mnc;
			// Splits the carrier code into a three-digit country part and the rest. For example
			// "310260" gives mcc 310 and mnc 260, "310" gives 310 and 00, and null or a shorter
			// string such as "31" falls back to 999 and 00.
			if (m_mccmnc == null){
				mcc = "999";
				mnc = "00";
			} else if (m_mccmnc.length() >= 3) {
				if (m_mccmnc.length() == 3) {
					mcc = m_mccmnc;
					mnc = "00";
				} else {
					mcc = m_mccmnc.substring(0, 3);
					mnc = m_mccmnc.substring(3, m_mccmnc.length());
				}
			} else {
				mcc = "999";
				mnc = "00";
			}
			serializer.attribute("", "mcc", mcc);
			serializer.attribute("", "mnc", mnc);
			serializer.attribute("", "csc", Utils.getCSC());
			serializer.attribute("", "openApiVersion", Utils.getOpenAPIVersion ());
			
			serializer.startTag("", "request");	
	            	// Fixed request header values; numParam matches the two param elements written
	            	// below.
	            	serializer.attribute("", "id", "2346");
	            	serializer.attribute("", "name", "updateCheck");
	            	serializer.attribute("", "numParam", "2");
	            	serializer.attribute("", "transactionId", "15");

	            	serializer.startTag("", "param");
	                	serializer.attribute(null, "name", "imei");
	                	// The same fixed digit string is sent in test mode and when no IMEI is
	                	// known.
	                	if (isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade))
	                		serializer.text("123456789123456");
	                	else if((DeviceInfo.sImei == null) || DeviceInfo.sImei.equals(""))
	                		serializer.text("123456789123456");
	                	else serializer.text(DeviceInfo.sImei);
	            	serializer.endTag("", "param");

	            	serializer.startTag("", "param");
	                	serializer.attribute(null, "name", "applist");
	                	PackageInfo pkgInfo = getMyPackageInfo();
	                	String version = pkgInfo == null ? "" : pkgInfo.versionName;
	                	serializer.text("com.valvivia.android.radar@" + version + "@1");
	            	serializer.endTag("", "param");
	            
	            serializer.endTag("", "request");

			serializer.endTag("", "SamsungProtocol");
			serializer.endDocument();

			result = writer.toString();

		} catch (Exception e) {
		}
		
		return result;
	}
	/**
	 * Posts the XML body and, on HTTP 200 with content, parses the reply into the instance fields.
	 * Timeouts are rethrown as new exceptions of the same type with the same message, so
	 * doInBackground still sees them. Any other failure leaves httpResponse null and statusCode 0,
	 * so nothing is parsed.
	 */
	public void requestSelfUpgradeURL()  throws SocketTimeoutException, ConnectTimeoutException {
		
		String HTTPS = "https://";
		String HUB_URL = "mkt-odc.samsungapps.com/";
		String ODS = "ods.as";
		
		HttpResponse httpResponse = null;
		RestClient client = new RestClient(HTTPS + HUB_URL + ODS);
		
		try {
			client.AddParamXMLtype(requestSelfUpgradeEx(mContext));
			httpResponse = client.Execute(RestClient.RequestMethod.POST);
			
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException(e.getMessage());
		} catch (ConnectTimeoutException e) {
			throw new ConnectTimeoutException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		// Zero stands for no response, so it never matches SC_OK.
		int statusCode = 0;
		
		InputStream cntStream = null;
		
		if (httpResponse != null) {
			HttpEntity entity = httpResponse.getEntity();
			
			if (entity != null) {
				try {
					cntStream = entity.getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace ();
				} catch (IOException e) {
					e.printStackTrace ();
				}
			}
			
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine != null)
				statusCode = statusLine.getStatusCode();
		}
		
		if (statusCode == HttpStatus.SC_OK) {
			
			// A 200 reply without content only produces a printed stack trace and is not parsed.
			if (cntStream == null) {
				try {
					throw new Exception("Response content is null.");
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}

			if (cntStream != null) {
				try {
					// SelfUpgradefromXML closes the stream itself in its finally block.
					SelfUpgradefromXML(cntStream);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		} else if (cntStream != null) {
			try {
				cntStream.close();
			} catch (IOException e) {
			}
		}
	}
}
