/*
 * Checks an update server for a newer build of this app and, if one is offered and the user
 * accepts, downloads and installs it. The constructor starts SelfUpgrade_TASK, which builds an XML
 * request in requestSelfUpgradeEx, posts it in requestSelfUpgradeURL and parses the reply in
 * SelfUpgradefromXML into m_upgrade, m_downLoadURI and m_contentSize. When m_upgrade is "1",
 * ShowDownLoadDialog asks the user, and OK starts DownLoad_TASK, which streams the package to a
 * private file, checks its size and signatures, then calls doInstall. Progress is recorded through
 * DeviceInfo's upgrade status, and an optional external handler is told when the check ends
 * without a download dialog.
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
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SelfUpgrade {
    private static final String TAG = SelfUpgrade.class.getSimpleName();

    /**
     * Receives HANDLER_MSG_END_UPDATE_PROCESS when the check finishes without showing the download
     * dialog; it is read only when the check task completes, so it has to be set before then, and
     * null means no notice is sent.
     */
    private Handler   mExternalHandler = null;
    /**
     * Supplies the package manager, dialogs and private files, and is finished when the user
     * declines, cancels the download or after an install attempt.
     */
    private Activity  mContext;
    /**
     * Filled by SelfUpgradefromXML on the background thread and read later on the main thread;
     * null until the reply names a matching value.
     */
    private String    m_downLoadURI;
    private String    m_upgrade;
    /**
     * Parsed with Integer.decode, so decimal, "0x" hex and leading-zero octal forms are all
     * accepted.
     */
    private String    m_contentSize;

    /**
     * Set by DownLoad_TASK to the downloaded package in the app's private files directory and read
     * by its onPostExecute to build the install Uri.
     */
    private File      mFile = null;
    private DownLoad_TASK m_InstallTask;
    /**
     * Operator code whose first three characters become mcc and the rest mnc in the request.
     */
    private String    m_mccmnc="";

    final  String    partAs = "as";
    final  String    partSamsungApps = "samsungapps";
    final  String    partHttp = "http";
    final  String    partHub = "hub";
    final  String    partCom = "com";
    final  String    partOdc = "odc";
    final  String    partOds = "ods";
    final  String    partQa = "qa";

    public static final int INSTALL_START = 0;
    public static final int INSTALL_COMPLETE = 1;

    /**
     * Passed as the check task's parameter and also matched, ignoring case, as the reply's Value
     * name that carries the update flag.
     */
    public static final  String REQUEST_UPDATE_URL = "upgrade";
    /**
     * Parameter that DownLoad_TASK requires before it downloads anything.
     */
    public static final  String REQUEST_INSTALL = "install";

    /**
     * Element and attribute names used when serializing the request XML.
     */
    public static final String Entry_Request = "request";
    public static final String Entry_Param = "param";

    public static final  String Attr_Id       = "id";
    public static final  String Attr_Name     = "name";
    public static final  String Attr_Name_NumParam    = "numParam";
    public static final  String Attr_Name_TransactionID= "transactionId";
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Size of both the BufferedInputStream buffer and each chunk read in the download loop.
     */
    static    public  final  int BUFF_SIZE = 2048;

    /**
     * Kept so destroyUpgradeTask can cancel the check while it runs.
     */
    private SelfUpgrade_TASK m_asyncTask;
    /**
     * True when the properties file exists on external storage; combined with
     * DeviceInfo.sTestSelfupgrade it switches the request to fixed device values.
     */
    public boolean isFakeUpgrade=false;

    static    public  final  String WHOAMI = "odc";
    
    /**
     * Starts the update check immediately, so the caller gets results only through the status in
     * DeviceInfo, the dialog or the external handler.
     */
    public SelfUpgrade(Activity _activity, String _mccmnc)  {
        mContext = _activity;
        m_mccmnc = _mccmnc;
        
        String PROPERTY_FILE=Environment.getExternalStorageDirectory().getAbsolutePath()+"/ssuggest.properties";

        File f  = new File(PROPERTY_FILE);
        if(f.exists()){
            isFakeUpgrade=true;
        }
        // Status stays PROGRESS until the check task sets END (dialog shown) or INIT (no update,
        // or cancelled).
        DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_PROGRESS);
        
        m_asyncTask = new SelfUpgrade_TASK();

        try {
            // Runs on the thread pool instead of the default serial executor, so this check does
            // not wait behind other AsyncTasks; a rejected submission is only logged and no check
            // runs.
            m_asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_UPDATE_URL);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "SelfUpgrade SelfUpgrade\n" + e.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setExternalHandler(Handler handler) {
        mExternalHandler = handler;
    }
    
    /**
     * Cancels only the check task with interruption, which routes it to onCancelled instead of
     * onPostExecute; a running download task is not touched.
     */
    public void destroyUpgradeTask() {
        if (m_asyncTask != null) {
            if (!(m_asyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                m_asyncTask.cancel(true);
            }
        }
    }
    
    /**
     * Reads the whole stream into one string, joining lines without separators, then pull-parses
     * it; for each Value element the name attribute selects the field and the following event's
     * text becomes its value. Example: <Value name="upgrade">1</Value> sets m_upgrade to "1".
     * Unknown names are ignored, a repeated name keeps the last value, and the stream is closed in
     * the finally block.
     */
    public void SelfUpgradefromXML(InputStream content)throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();


        try {
            String resultString="";
            BufferedReader br = new BufferedReader(new InputStreamReader(content));
            
            String line;
            while((line = br.readLine()) != null){
                    resultString+=line;
            }
            br.close();

            try {
                xpp.setInput(new StringReader(resultString));

                int eventType = xpp.getEventType();
                String valueName = null;
                String valueText = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                            if("Value".equalsIgnoreCase(xpp.getName())) {
                                valueName = xpp.getAttributeValue(null, "name");
                                // Steps to the event inside the element; for an empty Value this
                                // is END_TAG, whose text is null, so the field becomes null.
                                eventType = xpp.next();
                                valueText = xpp.getText();
                                if(REQUEST_UPDATE_URL.equalsIgnoreCase(valueName)) {
                                    m_upgrade = valueText;
                                } else if("downLoadURI".equalsIgnoreCase(valueName)) {
                                    m_downLoadURI = valueText;
                                } else if("contentSize".equalsIgnoreCase(valueName)) {
                                    m_contentSize = valueText;
                                }
                            }

                            break;
                        }
                    // Advances after every event, including the one consumed above, so parsing
                    // continues past each Value.
                    eventType = xpp.next();
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                content.close();
             }catch (IOException e) {
                }
        }
    }

    /**
     * Serializes the updateCheck request: a root element with language, device model, network
     * type, mcc, mnc, csc and API version, holding one request with two params, imei and applist.
     * Any exception while serializing is swallowed and the method returns null.
     */
    private String requestSelfUpgradeEx( Context context) throws IllegalArgumentException, IllegalStateException, IOException {
        
        String result = null;
        
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            // samsung protocol
            serializer.startTag("", "SamsungProtocol");
            serializer.attribute("", "version", "1.0");
            serializer.attribute("", "lang", Utils.getLanguage(context));

            // Test values are used only when the properties file exists and
            // DeviceInfo.sTestSelfupgrade is exactly "true".
            if(isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade) ) {
                serializer.attribute("", "deviceModel", "TST-PG-WVGA");
            } else {
                serializer.attribute("", "deviceModel", Utils.getDeviceName());
            }

            serializer.attribute("", "networkType", Integer.toString(Utils.getCurrentNetworkType(context)));
            
            String mcc = null;
            String mnc = null;
            
            // Example: "45005" gives mcc "450" and mnc "05"; "450" gives mcc "450" and mnc "00";
            // null or shorter than three characters gives mcc "999" and mnc "00".
            if (m_mccmnc != null && m_mccmnc.length() >= 3) {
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

            serializer.attribute("", "openApiVersion", Utils.getOpenAPIVersion());

            serializer.startTag("", Entry_Request);
            serializer.attribute("", Attr_Id, "2346");
            serializer.attribute("", Attr_Name, "updateCheck");
            serializer.attribute("", Attr_Name_NumParam, "2");
            serializer.attribute("", Attr_Name_TransactionID, "15");

            serializer.startTag("", Entry_Param);
            serializer.attribute(null, Attr_Name, "imei");
            if(isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade) ) {
                serializer.text("000000000000000");
            } else {
                if (DeviceInfo.sImei != null) {
                    serializer.text(DeviceInfo.sImei);
                } else {
                    // default imei if phone has no imei
                    serializer.text("000000000000000");
                }
            }
            serializer.endTag("", Entry_Param);

            serializer.startTag("", Entry_Param);
            serializer.attribute(null, Attr_Name, "applist");
            
            // A missing package info yields an empty version rather than failing the request.
            PackageInfo packageInfo = this.getMyPackageInfo();
            String version = null;
            if (packageInfo == null) {
                version = "";
            } else {
                version = packageInfo.versionName;
            }
            
            serializer.text("com.valvivia.android.radar@" + version + "@1");

            serializer.endTag("", Entry_Param);
            serializer.endTag("", Entry_Request);

            serializer.endTag("", "SamsungProtocol");
            serializer.endDocument();

            result = writer.toString();
        } catch (Exception e) {
            
        }

        return result;
    }

    /**
     * Returns null when the running package cannot be found, leaving the caller to choose a
     * default.
     */
    private PackageInfo getMyPackageInfo() {
        PackageInfo packageInfo = null;
        PackageManager packageManager = mContext.getPackageManager();
        
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return packageInfo;
    }

    /**
     * Posts the request to the fixed https endpoint and, on HTTP 200 with a body, parses the reply
     * into the upgrade fields. Timeouts are rethrown as the same types so the caller can tell them
     * apart; any other error is printed, the response stays null, and the fields keep their
     * earlier values.
     */
    public void requestSelfUpgradeURL() throws SocketTimeoutException, ConnectTimeoutException
    {
        String HTTPS = "https://";
        String HUB_URL = "mkt-odc.samsungapps.com/";
        String ODS = "ods.as";
        
        String requestURI = HTTPS+HUB_URL+ODS;

        HttpResponse response = null;
        RestClient client = new RestClient(requestURI);
        
        try {
            // The request body may be null when serialization failed; it is passed on as is.
            client.AddParamXMLtype(requestSelfUpgradeEx(mContext));
            response = client.Execute(RestClient.RequestMethod.POST);  
        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException(e.getMessage());
        } catch (ConnectTimeoutException e) {
            throw new ConnectTimeoutException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream content = null;
        // Stays 0 when no status line is present, which then counts as not OK.
        int responseHttpStatus = 0;
        
        if (response != null) {
            HttpEntity httpEntity = response.getEntity();
            if(httpEntity != null) {
                try {
                    content = httpEntity.getContent();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
            }

            StatusLine responseStatusLine = response.getStatusLine();
            if(responseStatusLine != null) {
                responseHttpStatus = responseStatusLine.getStatusCode();
            }

            // Only a 200 reply is parsed; SelfUpgradefromXML closes the stream itself, so only the
            // non-200 branch closes it here.
            if(responseHttpStatus == HttpStatus.SC_OK) {
                if (content != null) {
                    try {
                        SelfUpgradefromXML(content);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        throw new Exception("Response content is null.");
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Runs the check off the main thread and returns m_upgrade; onPostExecute treats only the
     * string "1" as an offered update.
     */
    public class SelfUpgrade_TASK extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // A task cancelled before it starts, or given another parameter, skips the network and
            // returns whatever m_upgrade already holds.
            if (!this.isCancelled() && REQUEST_UPDATE_URL.equals(params[0])) {
                try {
                    requestSelfUpgradeURL();
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (ConnectTimeoutException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns the field rather than a local, so the result is whatever the reply parsing
            // stored, or null if nothing was parsed.
            return  m_upgrade;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Example: "1" sets status END and shows the dialog; null, "0" or any other value
            // resets status to INIT and notifies the handler.
            if ("1".equals(result)) {
                if(mContext != null) {
                    DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_END);

                    if(!this.isCancelled()){    
                        ShowDownLoadDialog();
                    } else {
                        DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
                        if (mExternalHandler != null) {
                            Message notice = new Message();
                            notice.what = ConstantManager.HANDLER_MSG_END_UPDATE_PROCESS;
                            mExternalHandler.sendMessage(notice);
                        }
                    }
                }
            } else {
                DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
                if (mExternalHandler != null) {
                    Message notice = new Message();
                    notice.what = ConstantManager.HANDLER_MSG_END_UPDATE_PROCESS;
                    mExternalHandler.sendMessage(notice);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the status on cancellation without sending the handler message.
            super.onCancelled();
            DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
        }
    }

    /**
     * Asks the user whether to upgrade: OK starts the download task, while Cancel or the Back key
     * finishes the activity. If the dialog window cannot be shown, a connection error toast
     * appears and the activity is finished.
     */
    private void ShowDownLoadDialog(){

        AlertDialog internalDialog;

        AlertDialog.Builder alert;
        // Devices at API level 15 or below that are not tablets get the holo light theme
        // explicitly; others use the default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
            alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alert = new AlertDialog.Builder(mContext);
        }

        alert.setView(null);
        alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark);
        alert.setTitle(android.R.string.dialog_alert_title);
        alert.setMessage(R.string.IDS_GRC_POP_NEW_VERSION_OF_S_SUGGEST_AVAILABLE_UPGRADE_Q);
        
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                m_InstallTask  = new DownLoad_TASK();

                try {
                    // Uses the thread pool as the check task does; a rejected download is only
                    // logged and the activity stays open.
                    m_InstallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_INSTALL);
                } catch (RejectedExecutionException e) {
                    Log.w(TAG, "showDownLoadDialog\n" + e.toString());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.finish();
            }
        });

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                boolean result = false;
                // Acts only on ACTION_DOWN of Back and returns true so the dialog's own Back
                // handling does not run as well.
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    mContext.finish();
                    result = true;
                }
                return result;
            }
        });
        
        try {
            internalDialog = alert.create();
            internalDialog.show();
            // Keeps the soft keyboard hidden while the dialog is shown.
            internalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (WindowManager.BadTokenException bte) {
            bte.printStackTrace();
            Toast.makeText(mContext, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
            mContext.finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER, Toast.LENGTH_SHORT).show();
            mContext.finish();
        }
        return;
    }

    /**
     * Downloads the offered package while a progress dialog is shown, and returns "success" only
     * when the whole file arrived and is signed like the installed app, otherwise "fail". Back on
     * the dialog cancels the task, which leads to onCancelled dismissing the dialog and finishing
     * the activity.
     */
    class DownLoad_TASK extends AsyncTask<String, String, String> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same theme choice as ShowDownLoadDialog.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
                mProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
            } else {
                mProgressDialog = new ProgressDialog(mContext);
            }
            
            mProgressDialog.setMessage(mContext.getString(R.string.IDS_GRC_POP_DOWNLOADING_ING));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Touches outside do not dismiss the dialog; Back is handled by the key listener below
            // so that it also cancels the download.
            mProgressDialog.setCancelable(true);

            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    boolean result = false;
                    // The first press of Menu or Search is consumed so it does nothing; Back on
                    // its first ACTION_UP cancels the task with interruption.
                    if ( (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) &&
                          event.getRepeatCount() == 0 ) {
                        result = true;
                    } else if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 &&
                          event.getAction() == KeyEvent.ACTION_UP) {
                        DownLoad_TASK.this.cancel(true);
                        result = true;
                    }
                    return result;
                }
            });

            // Shown only if the activity is still alive and the task was not cancelled before it
            // started.
            if(mContext!=null && !mContext.isFinishing() && !isCancelled()){
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Every path other than a complete, verified download leaves this as "fail".
            String result = "fail";
            if(!this.isCancelled() && params[0].equals(REQUEST_INSTALL) ) {
                Header[] typehdr = new Header[10] ;

                // Downloads from the URI taken from the check reply.
                RestClient client = new RestClient(m_downLoadURI);

                HttpResponse response = null;

                try {
                    response = client.Execute(RestClient.RequestMethod.GET);  
                } catch (Exception e) {
                    e.printStackTrace();
                }

                InputStream content = null;
                int responseHttpStatus = 0;

                if (response != null) {
                    HttpEntity httpEntity = response.getEntity();
                    if(httpEntity != null) {
                        try {
                            content = httpEntity.getContent();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    StatusLine responseStatusLine = response.getStatusLine();
                    if(responseStatusLine != null) {
                        responseHttpStatus = responseStatusLine.getStatusCode();
                    }
                }

                // Anything other than 200, including a missing response (status 0), leaves the
                // result as "fail".
                if(responseHttpStatus == HttpStatus.SC_OK) {
                    if (content == null) {
                        try {
                            throw new Exception("Response content is null.");
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Without a content size the download cannot be measured or checked: it fails.
                    if (content != null && m_contentSize != null && Integer.decode(m_contentSize).intValue() > 0) {
                        typehdr = response.getHeaders("Content-Type");
                        File rootDirectory = null;
                        String  homeDirectory = "/sdcard/ssuggest";

                        rootDirectory = new File(homeDirectory);
                        if (!rootDirectory.exists() ){
                            homeDirectory = mContext.getFilesDir().getAbsolutePath();
                            rootDirectory = new File(homeDirectory);
                            rootDirectory.mkdirs();
                        }

                        // The package always goes to the app's private files directory under this
                        // fixed name; openFileOutput below opens the same file by that name.
                        mFile = new File(mContext.getFileStreamPath("SSuggest.apk").getAbsolutePath());

                        // An earlier copy is deleted when the server reports a Content-Type other
                        // than application/octet-stream; the download still goes ahead.
                        if (typehdr.length != 0) {
                            if( (typehdr[0]).getValue() != null  && !((typehdr[0]).getValue()).equals("application/octet-stream") ) {
                                    mFile.delete();
                            }
                        }

                        BufferedInputStream bis = new BufferedInputStream(content,BUFF_SIZE);
                        // Reads into the buffer's backing array, BUFF_SIZE bytes per chunk.
                        ByteBuffer buff = ByteBuffer.allocate(BUFF_SIZE);
                        byte[] chunk = buff.array();

                        FileOutputStream os= null;
                        try {
                            // the package installer has to be able to read the downloaded file
                            os = mContext.openFileOutput(mFile.getName(), Context.MODE_WORLD_READABLE);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }

                        long numwritetotal = 0;
                        int numwrite = 0;

                        // Expected byte count from the check reply, used for the percentage and
                        // the completeness check.
                        int nContentSize = Integer.decode(m_contentSize).intValue();

                        try {
                            while(true){
                                numwrite=bis.read(chunk, 0, BUFF_SIZE);
                                // Stops at end of stream or as soon as the task is cancelled,
                                // leaving a partial file that the size check below rejects.
                                if(numwrite==-1 || this.isCancelled()) {
                                    break;
                                }
                                numwritetotal += numwrite;
                                os.write(chunk, 0, numwrite);
                                os.flush();

                                // Percentage of the expected size, computed in long so the product
                                // does not overflow; example: 4096 of 8192 bytes gives
                                // 4096*100/8192 = 50.
                                publishProgress(""+(int)((numwritetotal*100)/nContentSize));
                            }
                            // Closed before the signature check so the archive is complete on disk
                            // when the package manager reads it.
                            os.close();

                            // Integer division yields 1 when the written total lies between the
                            // expected size and just under twice it; with 8192 expected, 8192 or
                            // 10000 bytes pass while 8000 gives 0.
                            if(((int)numwritetotal/nContentSize)==1 && isSignedLikeThisPackage(mFile)) {
                                result = "success";
                            }

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the main thread with the percentage sent by publishProgress; the dialog's
         * default maximum is 100.
         */
        protected void onProgressUpdate(String... progress) {
               mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }

            // Only a verified download is installed; the activity is finished even when the
            // install call throws, while on "fail" it stays open with the dialog dismissed.
            if ("success".equals(result)) {
                try {
                    Uri path = Uri.fromFile(mFile.getAbsoluteFile());
                    doInstall(path);
                } catch(Exception e) {
                }
                mContext.finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation, from Back or from an interrupted download, dismisses the dialog and
            // finishes the activity.
            super.onCancelled();

            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }

            if(mContext!=null){
                mContext.finish();
            }
        }
    }
    
    /**
     * Returns true only when the downloaded archive parses, declares the same package name as the
     * running app, carries at least one signature, and its set of signatures equals the installed
     * app's set; order is ignored and duplicates collapse in the sets.
     */
    private boolean isSignedLikeThisPackage(File apk) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
                || archive.signatures.length == 0 || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archive.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    }

    /**
     * Calls the hidden PackageManager.installPackage through reflection with replace-existing
     * flags and a null installer package name. Any exception, such as the method being absent or
     * the permission missing, falls back to the system installer through an ACTION_VIEW intent on
     * the package file.
     */
    private void doInstall(Uri uri) {
        
        // try silent installation.
        // If silent installation fails, try normal installation.
        
        try {
            PackageInstallObserver observer = new PackageInstallObserver();
            int installFlags = PackageManager.INSTALL_REPLACE_EXISTING;
            PackageManager pm = mContext.getPackageManager();
            PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class)
                    .invoke(pm, uri, observer, installFlags, null);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer opens in its own task, reset if already present, and is kept out of
            // the recent apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent);
        }
    }

    /**
     * Passed to installPackage only to satisfy its signature; the install result it receives is
     * ignored.
     */
    private class PackageInstallObserver extends IPackageInstallObserver.Stub {

        public void packageInstalled(String packageName, int returnCode) {
        }
    } 
                
}
