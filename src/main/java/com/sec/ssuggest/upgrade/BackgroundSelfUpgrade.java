/*
 * Checks a remote update service for a newer build of this app, downloads it and installs it if
 * its signatures match the installed package. The constructor starts SelfUpgrade_TASK, whose
 * background step builds an XML request (requestSelfUpgradeEx), posts it (requestSelfUpgradeURL)
 * and parses the reply into m_upgrade, m_downLoadURI and m_contentSize (SelfUpgradefromXML). When
 * the parsed upgrade value is "1", the check task's onPostExecute starts DownLoad_TASK, which
 * streams the file into app storage, verifies signatures and calls doInstall. DeviceInfo's upgrade
 * status is set to PROGRESS at construction, END when a download starts, and INIT when no update
 * is needed or the check is cancelled. The download task reads fields written by the parse, so it
 * must only start after the check task has finished.
 */
package com.sec.ssuggest.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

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

/**
 * Each instance runs one check: creating it starts the network work at once, and the instance
 * holds the state both tasks share.
 */
public class BackgroundSelfUpgrade {

    private static final String TAG = BackgroundSelfUpgrade.class.getSimpleName();
   
    /**
     * Reads the whole reply into one string, then pull-parses it and fills the three reply fields
     * from Value elements whose name attribute matches. For example, an element Value with name
     * "upgrade" and text "1" sets m_upgrade to "1". Names that match nothing are ignored. Any
     * exception is printed and swallowed, so fields not yet reached keep their old values, which
     * start as null. The stream is closed in the finally block.
     */
    public void SelfUpgradefromXML(InputStream ins) throws XmlPullParserException {
       
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        String resultString = "";
        XmlPullParser parser = factory.newPullParser();

        try
        {       
            String tagName = "";
        
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            BufferedReader br = new BufferedReader(new InputStreamReader(ins));
            while (true) {
                String s = br.readLine();
                if (s==null)
                    break;
                resultString += s;
            }

            br.close();
            parser.setInput(new StringReader(resultString));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        
                        if ("Value".equalsIgnoreCase(tagName)) {
                            String valueName = parser.getAttributeValue(null, Attr_Name);
                            // Moves to the event right after the start tag, so only text directly
                            // inside the element is captured.
                            parser.next();
                            String valueText = parser.getText();
                            // Names are matched case-insensitively; REQUEST_UPDATE_URL doubles
                            // here as the name of the "upgrade needed" value.
                            if(REQUEST_UPDATE_URL.equalsIgnoreCase(valueName)) {
                                m_upgrade = valueText;                              
                            }else if("downLoadURI".equalsIgnoreCase(valueName)){
                                m_downLoadURI  = valueText;
                            }else if("contentSize".equalsIgnoreCase(valueName)){
                                m_contentSize  = valueText;
                            }
                        }   
                        break;
                }
                eventType = parser.next();
            }
        }catch(Exception e) {
             e.printStackTrace();
        } finally {
            try {
               ins.close();
            } catch (IOException e) {
            }
         }       
    }
   
    /**
     * Returns null when the package manager cannot find this app's own package; the request
     * builder turns that into an empty version.
     */
    private PackageInfo getMyPackageInfo() {
    PackageInfo pkgInfo = null;
    PackageManager pkgMgr = mContext.getPackageManager();
    try {
        pkgInfo = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) { };
    return pkgInfo;
    }

    /**
     * Accepts the downloaded archive only if it declares this app's package name and has exactly
     * the same set of signatures as the installed package. The comparison uses sets, so signature
     * order and duplicates do not matter. Any missing info, including an unreadable archive or no
     * signatures on either side, gives false.
     */
    private boolean isSignedAsInstalledPackage(File apk) {
        PackageManager pkgMgr = mContext.getPackageManager();
        PackageInfo archiveInfo = pkgMgr.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        PackageInfo installedInfo;
        try {
            installedInfo = pkgMgr.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (installedInfo == null || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
    }
   /**
    * Marks the upgrade as in progress and starts the check on the thread-pool executor. If the
    * executor refuses the task, the exception is logged and not rethrown.
    */
   public BackgroundSelfUpgrade(Context aContext)
   {
       Log.e("UpdateCheck", "started...");       
       this.mContext = aContext;
       m_mccmnc = DeviceInfo.sMccMnc;
        // The mere presence of this file turns on isFakeUpgrade; test values are only sent if
        // DeviceInfo.sTestSelfupgrade is also "true".
        final String PROPERTY_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ssuggest.properties";
        File profile = new File(PROPERTY_FILE);
        if (profile.exists())
            isFakeUpgrade = true;
       DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_PROGRESS);
              
       m_asyncTask = new SelfUpgrade_TASK();       
       try
       {           
    	   m_asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  REQUEST_UPDATE_URL);
       } catch (RejectedExecutionException e){
           Log.w(TAG, "BackgroundSelfUpgrade constructor RejectedExecutionException");
       } catch (IllegalStateException e) {
           Log.w(TAG, "BackgroundSelfUpgrade constructor IllegalStateException");
       } catch (Exception e) {
       e.printStackTrace();
       }          
   }
 
    /**
     * Serializes the check request: a root element carrying language, device model, network type,
     * mcc, mnc, csc and API version, then one request element with two param children, imei and
     * applist. Returns null if any serializer call throws, because the catch swallows the
     * exception.
     */
    private String requestSelfUpgradeEx(Context context)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        String result = null;
       
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);           
            serializer.startTag("", "SamsungProtocol");
            serializer.attribute("", "version", "1.0");
            serializer.attribute("", "lang" , Utils.getLanguage(context));
            // The test model name is used only when both the properties file exists and the test
            // flag equals "true"; otherwise the real device name is sent.
            if (isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade))
                serializer.attribute("", "deviceModel", "TST-PG-WVGA");            
            else                
                serializer.attribute("", "deviceModel", Utils.getDeviceName());
            serializer.attribute("", "networkType", Integer.toString(Utils.getCurrentNetworkType(context)));            

            // Splits the operator code into its first three characters and the rest: "45005" gives
            // mcc "450" and mnc "05", "450" gives mnc "00", and null or fewer than three
            // characters give the defaults below.
            String mcc = "999";           
            String mnc = "00";
            if(m_mccmnc == null || m_mccmnc.length() < 3){
                mcc = "999";
                mnc = "00";
            }else if (m_mccmnc.length() == 3){
                mcc = m_mccmnc;
                mnc = "00";
            }else {
                mcc = m_mccmnc.substring(0, 3);
                mnc = m_mccmnc.substring(3, m_mccmnc.length());                    
            }
              
            serializer.attribute("", "mcc", mcc);            
            serializer.attribute("", "mnc", mnc);
            serializer.attribute("", "csc", Utils.getCSC());
            serializer.attribute("", "openApiVersion", Utils.getOpenAPIVersion());            
            serializer.startTag("", Entry_Request);
            serializer.attribute("", Attr_Id, "2346");
            serializer.attribute("", Attr_Name, "updateCheck");
            // The count "2" must match the two param elements written below (imei and applist).
            serializer.attribute("", Attr_Name_NumParam, "2");
            serializer.attribute("", Attr_Name_TransactionID, "15");
            
            serializer.startTag("", Entry_Param);
            serializer.attribute(null, Attr_Name, "imei");
            
            //- for test 
            if (isFakeUpgrade &&  DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade))
                serializer.text("000000000000000");
            else{
                // A null or empty IMEI is sent as the same fixed zero-filled value used in test
                // mode.
                if(DeviceInfo.sImei == null || DeviceInfo.sImei.equals(""))
                    serializer.text("000000000000000");
                else
                    serializer.text(DeviceInfo.sImei);
            }
            //- for test 
            serializer.endTag("", Entry_Param);
            
            serializer.startTag("", Entry_Param);
            serializer.attribute(null, Attr_Name, "applist");
            String version;
            PackageInfo pkgInfo = getMyPackageInfo();
            if (pkgInfo == null) {
                version = "";
            } else {
                version = pkgInfo.versionName;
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
     * Posts the request over HTTPS and parses the reply only on status 200 with a body. Socket and
     * connect timeouts are rethrown as new exceptions of the same type carrying only the message.
     * Any other failure is printed and leaves the response null. A non-200 reply has its body
     * closed without being read.
     */
    public void requestSelfUpgradeURL() throws SocketTimeoutException,
            ConnectTimeoutException {
        final String HTTPS = "https://";

        final String HUB_URL = "mkt-odc.samsungapps.com/";
        final String ODS = "ods.as";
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
            e.printStackTrace();
        }

        // Zero stands for "no status received", so a failed request falls through to the non-200
        // branch.
        int statusCode = 0;
        InputStream content = null;

        if (httpResponse != null) {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                try {
                    content = httpEntity.getContent();

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine != null) {
                statusCode = statusLine.getStatusCode();
            }
        }

        if (statusCode == HttpStatus.SC_OK) {
            if (content == null) {
                try {
                    // Throwing and catching at once only prints a stack trace; the null check
                    // below then skips parsing.
                    throw new Exception(
                            "Response content is null.");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (content != null) {
                try {
                    SelfUpgradefromXML(content);
                } catch (XmlPullParserException e){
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
   
    /**
     * Starts the download task with REQUEST_INSTALL on the thread pool; a rejected start is
     * logged, and nothing is retried.
     */
    private void downloadSSuggestAPK()
    {        
        m_InstallTask = new DownLoad_TASK();
        try{
            m_InstallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  REQUEST_INSTALL);
        } catch (RejectedExecutionException e){
            Log.w(TAG, "downloadSSuggestAPK RejectedExecutionException");
        } catch (IllegalStateException e) {
            Log.w(TAG, "downloadSSuggestAPK IllegalStateException");
        } catch (Exception e) {
        e.printStackTrace();
        }           
    }        
    
    
    /**
     * Downloads the file named in the reply and installs it. doInBackground returns "success" or
     * "fail", and onPostExecute acts on that value on the main thread.
     */
    class DownLoad_TASK extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result  = "fail";        
            
            if(isCancelled())
            {
                return result;
            }
        
            // Only the REQUEST_INSTALL parameter triggers a download; any other parameter returns
            // "fail".
            if(params[0].equals(REQUEST_INSTALL))
            {
                HttpResponse httpResponse = null;
                // The download URI comes from the parsed reply, so this task depends on
                // SelfUpgradefromXML having run first.
                RestClient client = new RestClient(m_downLoadURI);
                
                try
                {
                  httpResponse = client.Execute(RestClient.RequestMethod.GET);
                } catch (Exception e){
                  e.printStackTrace();
                }
                
                int statusCode = 0;
                InputStream content = null;
                
                if (httpResponse != null){                                     
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (httpEntity != null) {
                      try {
                        content = httpEntity.getContent();                        
                      } catch (IllegalStateException e) {
                       e.printStackTrace();
                      } catch (java.io.IOException e) {
                       e.printStackTrace();
                      }
                    }

                    StatusLine statusLine = httpResponse.getStatusLine();
                    if (statusLine != null) {
                      statusCode = statusLine.getStatusCode();
                    }               
                }        
                        
                if (statusCode == HttpStatus.SC_OK) {
                
                    if (content == null) {                                        
                        try{
                            throw new Exception("Response content is null.");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                
                    }
                
                    // Without a content size the download cannot be measured or checked: it fails.
                    if (content != null && m_contentSize != null && Integer.decode(m_contentSize).intValue() > 0) {
                        // Integer.decode also accepts "0x" hex and leading-zero octal forms, so
                        // "0x400" means 1024 bytes and "010" means 8.
                        Header[] typehdr = httpResponse.getHeaders("Content-Type");
                        String path = "/sdcard/ssuggest";
                        File file= new File("/sdcard/ssuggest");
                        if(!file.exists())
                        {                
                            path = mContext.getFilesDir().getAbsolutePath();
                            new File(path).mkdirs();         
                        }
                        String filename = "SSuggest.apk";
                        
                        // getFileStreamPath and openFileOutput below both resolve the same name
                        // inside the app's private files directory, so mFile points at the file
                        // being written.
                        mFile = new File(mContext.getFileStreamPath(filename).getAbsolutePath());
                                                
                        // When the response type is not application/octet-stream, any previous
                        // file is deleted; the write below still runs and creates it again.
                        if( typehdr.length != 0 && typehdr[0].getValue() != null ){                                                        
                            if (!typehdr[0].getValue().equals("application/octet-stream")) {                            
                               mFile.delete();       
                            }   
                        }    
                        
                        
                        
                        BufferedInputStream bis = new BufferedInputStream(content, BUFF_SIZE);
                        // The ByteBuffer's backing array serves as a reusable read buffer of
                        // BUFF_SIZE bytes.
                        ByteBuffer buff = ByteBuffer.allocate(BUFF_SIZE);
                        byte[] buffer = buff.array();
                        
                        int len = 0;                        
                        long total = 0;
                        FileOutputStream fos = null;
                        try {                    
                            fos = mContext.openFileOutput(mFile.getName(),Context.MODE_WORLD_READABLE);
                        } catch(FileNotFoundException e) {
                            e.printStackTrace();
                        }    
                        // The declared size is decoded again here for the percentage and the
                        // completion test.
                        int contentSize = Integer.decode(m_contentSize).intValue();
                        
                        try {
                            while( (len = bis.read(buffer, 0, buffer.length)) != -1) {
                                total += len;                  
                                fos.write(buffer, 0, len);
                                fos.flush();
                                // Percentage of the declared size, computed in long to avoid int
                                // overflow: 512 bytes of 2048 gives "25".
                                publishProgress("" + (int) (total*100 / contentSize));                            
                            }                        
                        
                            fos.close();                                            
                            // Integer division gives 1 when the byte count is at least the
                            // declared size and below twice that size: with a declared size of
                            // 1000, a total of 1000 succeeds and 999 fails.
                            if( ((int) total)/contentSize == 1 ) result  = "success";                                                         
                          } catch (IOException e) {                             
                          e.printStackTrace();                        
                          } 
                    }                    
                }            
            
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if ( "success".equals(result)){
                    try{
                      Uri path = Uri.fromFile(mFile.getAbsoluteFile());
                      Log.e(TAG, "new APK download success......");
                      if (!isSignedAsInstalledPackage(mFile.getAbsoluteFile())) {
                          Log.e(TAG, "Install Fail");
                          mFile.delete();
                          return;
                      }
                      doInstall(path);
                    } catch(Exception e) {                       
                    }
            }               
        }

       @Override
       protected void onCancelled(){
           super.onCancelled();           
      }
    }
    
    /**
     * Tries the PackageManager method installPackage by reflection, with the replace-existing flag
     * and a null installer name, so the install can run without prompting the user. If the method
     * is missing or the call fails, it falls back to an ACTION_VIEW intent with the APK MIME type,
     * which opens the system installer. NEW_TASK is needed because mContext may not be an
     * Activity.
     */
    private void doInstall(Uri aUri) {
    try {
      PackageInstallObserver observer = new PackageInstallObserver();
      int installFlags = PackageManager.INSTALL_REPLACE_EXISTING;
      PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class)
              .invoke(mContext.getPackageManager(), aUri, observer, installFlags, null);
    } catch (Exception e) { // 호출할 수 없을때
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(aUri, "application/vnd.android.package-archive");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      try{
          mContext.startActivity(intent);
      } catch (Exception e2) {
          e.printStackTrace();
      }
    }
    }
   
 /**
  * Receives the result callback from the reflective install and only logs success or failure.
  */
 private class PackageInstallObserver extends
      IPackageInstallObserver.Stub {
   public void packageInstalled(String packageName, int returnCode) {
     switch (returnCode) {
     case PackageManager.INSTALL_SUCCEEDED: {
       Log.e(TAG, "Install Success");
     }         
     break;
     default: {
        Log.e(TAG, "Install Fail");
     }
     break;
     }
   }
 }
   
   
    /**
     * Runs the update check in the background and decides in onPostExecute whether to download.
     * The result passed on is m_upgrade, which is null if the reply lacked the value or parsing
     * failed.
     */
    public class SelfUpgrade_TASK extends AsyncTask<String, String, String> {

       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           Log.e("UpdateCheck", "SelfUpgrade_TASK stated...");
       }
   
 
    @Override
      protected String doInBackground(String... params) {
         
         // A cancelled task still returns the current m_upgrade, without sending any request.
         if(isCancelled())
            return m_upgrade;

         // Any other parameter skips the network request and returns m_upgrade unchanged.
         if(REQUEST_UPDATE_URL.equals(params[0])){
            try
            {
               requestSelfUpgradeURL();
            } catch (SocketTimeoutException e) {
               e.printStackTrace();
            } catch (ConnectTimeoutException e) {
               e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
         }
         return m_upgrade;
      }

        @Override
        protected void onProgressUpdate(String... values) {

        }

   
 
    @Override
       protected void onPostExecute(String parsedText) {
         // Only the exact string "1" starts a download; null or any other value resets the status
         // to INIT.
         if("1".equals(parsedText))
         {
            if( mContext != null )
            {
               // The status becomes END before the cancellation check, so a cancelled run is set
               // back to INIT just after.
               DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_END);
               if(isCancelled())
               {
                  Log.e(TAG, "UpdateProcess is cancelled........");
                  DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
                  return;
               }
               Log.e(TAG, "UpdateProcess is necessary........");
               Log.e(TAG, "new APK download stating........");                              
               downloadSSuggestAPK();
            }
         }
         else
         {
            Log.e(TAG, "Update is not necessary........");
            DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
         }
      }
    
      /**
       * A cancelled check resets the upgrade status to INIT.
       */
      @Override
       protected void onCancelled(){
           super.onCancelled();
           DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
      }
   
   }

    public static final String WHOAMI = "odc";

    public static final int INSTALL_START = 0;
    public static final int INSTALL_COMPLETE = 1;
   
    public static final String REQUEST_INSTALL = "install";
   
    /**
     * Used both as the check task's parameter and as the Value name that carries the upgrade flag
     * in the reply.
     */
    public static final String REQUEST_UPDATE_URL = "upgrade";
    final String asPart = "as";
    private SelfUpgrade_TASK m_asyncTask;
    private DownLoad_TASK m_InstallTask;
    /**
     * Upgrade flag text from the reply; "1" means a newer build is available.
     */
    private String m_upgrade;

    final String samsungAppsPart = "samsungapps";
    final String scheme = "http";
    final String hubPart = "hub";
    final String comPart = "com";
    final String odcPart = "odc";
    final String odsPart = "ods";
    final String qaPart = "qa";
   
    private Context mContext;
    private File mFile = null;   
   
    public static final String Attr_Id = "id";
    public static final String Attr_Name = "name";
    public static final String Attr_Name_NumParam = "numParam";
    public static final String Attr_Name_TransactionID = "transactionId";
   
    /**
     * Download location from the reply, read by DownLoad_TASK.
     */
    private String m_downLoadURI;
        
    /**
     * Set by the constructor when the external-storage properties file exists; it gates the test
     * values in the request.
     */
    public boolean isFakeUpgrade = false;        
    private String m_mccmnc = "";
    /**
     * Declared download size as text from the reply; it must decode to a positive number or the
     * download is not written.
     */
    private String m_contentSize;

    public static final String Entry_Param = "param";
    public static final String Entry_Request = "request";
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Size in bytes of both the stream buffer and the read array used in DownLoad_TASK.
     */
    public static final int BUFF_SIZE = 2048;
   
}
