/*
 * Runs the startup screen that checks connectivity, confirms the device's country with a server,
 * and makes sure the terms have been agreed before opening ManageTab. The chain starts in
 * checkNetwork: it shows one of three alert dialogs or continues to selectNationORsupportCheck.
 * That method either asks the user for a country through NationSelect or runs CheckSupportTask in
 * the background. The task's result leads to checkTermAndCondition, which either posts the start
 * message to mHandler or opens TermsConditions, whose result comes back through onActivityResult.
 * mState and the handler message are shared, so pressing Back cancels any pending launch.
 */
package com.valvivia.android.radar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.service.BackGroundService;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.xml.NationExclusiveSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Each dialog's cancel path and each failure path call finish(), so the user never stays on this
 * screen after an error.
 */
public class Loading extends Activity {
    
    static final String TAG = Loading.class.getSimpleName();
    
    /**
     * Only mHandler reacts to this message id. onBackPressed removes it from the queue, so a
     * queued launch can be withdrawn.
     */
    private static final int HANDLER_MSG_START_PICKS = 393217;
    
    /**
     * mState holds one of these two values. Only onBackPressed switches it to FORCE_FINISH, and
     * nothing switches it back. The handler and checkTermAndCondition both check it before opening
     * another screen.
     */
    static final int LOADING_STATE_RUNNING = 1;
    static final int LOADING_STATE_FORCE_FINISH = 2;

    private SharedPreferences mPref = null;
    private int mState = LOADING_STATE_RUNNING;
    
    /**
     * Reassigned whenever a support check starts, so onDestroy can only cancel the most recent
     * task.
     */
    private CheckSupportTask mCheckSupportTask = null;
    
    /**
     * The Handler is created with the activity, so handleMessage and the delayed NationSelect
     * runnable run on the main thread.
     */
    private final Handler mHandler = new Handler(){
       @Override
        public void handleMessage(Message msg) {
           switch (msg.what) {
               case HANDLER_MSG_START_PICKS:
                   // Drops any duplicate start messages still queued, so ManageTab is launched at
                   // most once even if the message was sent twice.
                   mHandler.removeMessages(HANDLER_MSG_START_PICKS);
                   if(LOADING_STATE_RUNNING == getState()){
                       Intent i = new Intent(Loading.this, ManageTab.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a ManageTab already in the task and
                        // clears the activities above it, instead of stacking a new copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);   
                        finish();  
                   }
               break;
           }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FingraphAgent.onPageView(this);
        // mPref must be set before checkNetwork runs, because the network and terms checks read
        // flags from this "settings" file.
        mPref = getSharedPreferences("settings", MODE_PRIVATE);
        try{
            setContentView(R.layout.loading);
        }catch(Exception e){
            e.printStackTrace();
            finish();
        }
        // Fills DeviceInfo before isTablet, sVersionname and sMccMnc are read below and later in
        // the chain.
        DeviceInfo.setDeviceInfo(this);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceInfo.isTablet()){
            findViewById(R.id.txt_version).setVisibility(View.GONE);
        }
        setVersionText();
        
        // Starts the whole loading chain. Every later step runs from dialog callbacks, the
        // handler, activity results or the task's onPostExecute.
        checkNetwork();
        
        // startService is called on a separate thread and any exception it throws is ignored, so a
        // failed service start never stops the loading flow.
        final Intent i = new Intent(getApplicationContext(), BackGroundService.class);
        new Thread() {
            public void run() {
                try {
                    startService(i);
                } catch (Exception e) {
                }
            }
        }.start();
        // This is logged as soon as the thread is started, without waiting for startService to
        // run.
        SSLog.i(TAG, "BackGroundService is started...");
    }



    @Override
    public void onBackPressed() {
        // Removing the message and setting FORCE_FINISH first means a support check that finishes
        // later cannot open ManageTab or TermsConditions after the user has left.
        mHandler.removeMessages(HANDLER_MSG_START_PICKS);
        setState(LOADING_STATE_FORCE_FINISH);
        super.onBackPressed();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is inflated again, so the version label is a new view: on a phone in
        // landscape it is hidden, otherwise its text is set again.
        setContentView(R.layout.loading);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceInfo.isTablet()){
            findViewById(R.id.txt_version).setVisibility(View.GONE);
        }else{
            setVersionText();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Only a task that is still pending or running is cancelled. cancel(true) also asks for
        // the worker thread to be interrupted.
        if(mCheckSupportTask != null && AsyncTask.Status.FINISHED != mCheckSupportTask.getStatus()) {
            mCheckSupportTask.cancel(true);
        }
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }




    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        super.onActivityResult(_requestCode, _resultCode, _intent);
        // If terms are accepted, the launch message is posted and the agreement is broadcast. Any
        // other result code closes the loading screen.
        if(ConstantManager.REQUEST_TERMS_AND_CONDITION_AGREE == _requestCode){
            if(RESULT_OK == _resultCode){
                mHandler.sendEmptyMessage(HANDLER_MSG_START_PICKS);
                Intent intent = new Intent("com.valvivia.android.radar.widget.TERMS_AGREE");
                sendBroadcast(intent);
            }else{
                finish();
            }
        }else if(ConstantManager.REQUEST_NATION_CHOICE == _requestCode){
            if(RESULT_OK == _resultCode){
                String mccmnc = "";
                if(_intent != null){
                    mccmnc = _intent.getStringExtra("MCCMNC"); 
                }
                mCheckSupportTask = new CheckSupportTask(mccmnc);
                mCheckSupportTask.execute();
            }else{
                finish();
            }
        }
    }

    private int getState() {
        return mState;
    }


    private void setState(int mState) {
        this.mState = mState;
    }

    /**
     * Shows the version label followed by a space and DeviceInfo.sVersionname. Any failure, such
     * as the view missing, is only printed.
     */
    private void setVersionText(){
        try{
            ((TextView)findViewById(R.id.txt_version)).setText(getString(R.string.IDS_GRC_BODY_VERSION) + " " + DeviceInfo.sVersionname);
        }catch(NullPointerException ne){
            ne.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void checkNetwork(){
        int network_state = Utils.checkNetwork(this);
        // Wi-Fi goes straight on. A mobile connection first shows the mobile-network alert unless
        // the user chose not to see it again. Any other value is treated as no connection.
        if(Utils.NetworkState.CONNECTED_WIFI == network_state){
            selectNationORsupportCheck();
        }else if(Utils.NetworkState.CONNECTED_3G == network_state){
            if(!mPref.getBoolean("dontShow3GAlert", false)){
                alert3gNetworkConnected();
            }else{
                selectNationORsupportCheck();
            }
        }else{
            // AIRPLANE_MODE_ON reads 1 when airplane mode is on, and the default 0 means a missing
            // setting counts as off. This only chooses which no-connection dialog to show.
            boolean isAirPlaneMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            if(isAirPlaneMode){
                alertAirPlaneMode();
            }else{
                alertNetworkNotAvailable();
            }
        }
    }


    private void selectNationORsupportCheck(){
        // A null or empty stored MCC/MNC means the country is unknown, so the user picks one in
        // NationSelect after a 500 ms delay. The pick comes back as REQUEST_NATION_CHOICE.
        if(DeviceInfo.sMccMnc == null || DeviceInfo.sMccMnc.equals("")){
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    try{
                        Intent i = new Intent(Loading.this, NationSelect.class);
                        startActivityForResult(i, ConstantManager.REQUEST_NATION_CHOICE);
                    }catch(Exception e){
                        
                    }
                }
            }, 500);
        }else{
        	// RejectedExecutionException is caught separately from other exceptions, but both give
        	// the same toast with "(900)" appended and then close the screen.
        	try{
	            mCheckSupportTask = new CheckSupportTask();
	            mCheckSupportTask.execute();
        	}catch(RejectedExecutionException re){
                Log.w(TAG, "selectNationORsupportCheck 1\n" + re.toString());
                Toast.makeText(Loading.this, getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER) + "(900)", Toast.LENGTH_LONG).show();
                finish();
            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(Loading.this, getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER) + "(900)", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    private void checkTermAndCondition(){
        boolean agree = false;
        boolean agreeIsExpired = false;
        
        // A missing "agree_date" reads as 0, which the check below treats as never agreed.
        agree = mPref.getBoolean("agree", false);
        long agreeDate = mPref.getLong("agree_date", 0L);
        boolean showAgree = mPref.getBoolean("show_agree", true);
        
        long currTime = System.currentTimeMillis();
        long period = currTime - agreeDate;
        // agreement expires after 90 days
        if(period < 0L || period > 7776000000L){
            agreeIsExpired = true;
        }
        // The terms screen is skipped only if all four conditions hold. For example, agree=true,
        // show_agree=false, and a date 30 days ago give a period of 2,592,000,000 ms, which is
        // under the limit, so ManageTab opens directly.
        if(agree && !showAgree && 0L != agreeDate && !agreeIsExpired){
            mHandler.sendEmptyMessage(HANDLER_MSG_START_PICKS);
        }else if(LOADING_STATE_RUNNING == getState()){
            Intent intent = new Intent(this, TermsConditions.class);
            startActivityForResult(intent, ConstantManager.REQUEST_TERMS_AND_CONDITION_AGREE);
        }
    }


    /**
     * Stores the server's default sort option if it is between 0 and 3 and differs from the stored
     * one. Otherwise nothing is written. A missing key reads as -1, so any valid value is written
     * the first time.
     */
    private void setDefaultSortOption(int _sortOption){

        if(null == mPref){
            mPref = getSharedPreferences("settings", MODE_PRIVATE);
        }
        int beforeOption = mPref.getInt("DefaultSortOption", -1);
        if(_sortOption >= 0 && _sortOption <= 3 &&
                beforeOption != _sortOption){
            //valid sort option
            SharedPreferences.Editor edit = mPref.edit();
            edit.putInt("DefaultSortOption", _sortOption);
            edit.commit();
        }
    }

    private void alertNotSupportNation(){
        AlertDialog.Builder alert;
        // Phones (not tablets) on API level 15 or lower get the Holo Light dialog theme. All other
        // devices use the default theme.
        if(android.os.Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()){
            alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }else{
            alert = new AlertDialog.Builder(this);
        }
        
        setCancelAndKeyEventForAlertDialog(alert);
        alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark);
        alert.setTitle(android.R.string.dialog_alert_title);
        alert.setMessage(R.string.IDS_GRC_POP_THIS_COUNTRY_NOT_SUPPORTED);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // BadTokenException is thrown when the activity's window can no longer host a dialog, for
        // example while it is finishing. It is only logged, so no dialog appears.
        try{
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "alertNotSupportNation\n" + e.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void alert3gNetworkConnected(){
        AlertDialog .Builder alert;
        if(Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()){
            alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }else{
            alert = new AlertDialog.Builder(this);
        }
        alert.setView(null);
        // This setView(null) is replaced by the inflated view set further down before the dialog
        // is created.
        alert.setTitle(Utils.get3gAlertTitleStrId());
        
        setCancelAndKeyEventForAlertDialog(alert);
        View alertView = getLayoutInflater().inflate(R.layout.agreement_3g, null);
        
        final CheckBox dontShow = (CheckBox)alertView.findViewById(R.id.chkAgreement);
        // The click listener does nothing. The checkbox state is read only when the positive
        // button is pressed.
        dontShow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // nothing
            }
        });
        
        TextView content = (TextView)alertView.findViewById(R.id.txt_content);
        content.setText(Utils.get3gAlertContentStrId());
        
        // For China sales codes, the content is replaced by a fixed string with every "Wi-Fi"
        // changed to "WLAN".
        if(DeviceInfo.isSalesCodeChina()){
            String strContent = getString(R.string.IDS_GRC_POP_WI_FI_NETWORK_IS_NOT_AVAILABLE_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_ADDITIONAL_CHARGES_MSG);
            strContent = strContent.replaceAll("Wi-Fi", "WLAN");
            content.setText(strContent);
        }
        alert.setView(alertView);
        
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }});
        
        int connectButtonStrId = R.string.IDS_GRC_BUTTON_OK;
        alert.setPositiveButton(connectButtonStrId, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Saves "3gAgree" and, if the box is ticked, "dontShow3GAlert". checkNetwork reads
                // the latter on the next launch to skip this dialog. commit() writes synchronously
                // before the check continues.
                SharedPreferences.Editor edit = mPref.edit();
                edit.putBoolean("3gAgree", true);
                if(dontShow.isChecked()){
                    edit.putBoolean("dontShow3GAlert", true);
                }
                edit.commit();
                selectNationORsupportCheck();
            }
        });
        
        try{
            AlertDialog alertToshow = alert.create();
            // The soft input mode can only be set after create(), once the dialog has a window. It
            // keeps the keyboard hidden when the dialog opens.
            alertToshow.getWindow().setSoftInputMode(
                      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            alertToshow.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "alert3gNetworkConnected\n" + e.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void alertAirPlaneMode(){
        AlertDialog .Builder alert;
        if(Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()){
            alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }else{
            alert = new AlertDialog.Builder(this);
        }
        alert.setView(null);
        alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_dark);
        alert.setTitle(android.R.string.dialog_alert_title);
        
        setCancelAndKeyEventForAlertDialog(alert);
        String unableLaunchMessage = getString(R.string.IDS_GRC_POP_UNABLE_TO_LAUNCH_APPLICATION_WHILE_FLIGHT_MODE);
        // For China sales codes, the same message is read again with every "Flight" replaced by
        // "Airplane".
        if(DeviceInfo.isSalesCodeChina()){
            unableLaunchMessage = getString(R.string.IDS_GRC_POP_UNABLE_TO_LAUNCH_APPLICATION_WHILE_FLIGHT_MODE);
            unableLaunchMessage = unableLaunchMessage.replaceAll("Flight", "Airplane");
        }
        alert.setMessage(unableLaunchMessage);
        
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        
        try{
            AlertDialog alertToshow = alert.create();
            alertToshow.getWindow().setSoftInputMode(
                      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            alertToshow.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "alertAirPlaneMode\n" + e.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void alertNetworkNotAvailable(){
        AlertDialog .Builder alert;
        
        if(Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()){
            alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }else{
            alert = new AlertDialog.Builder(this);
        }
        alert.setView(null);
        
        alert.setTitle(android.R.string.dialog_alert_title);
        
        setCancelAndKeyEventForAlertDialog(alert);
        alert.setMessage(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        
        try{
            AlertDialog alertToshow = alert.create();
            alertToshow.getWindow().setSoftInputMode(
                      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            alertToshow.show();
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "alertNetworkNotAvailable\n" + e.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Gives every alert the same behaviour: cancelling it (for example with Back) closes the
     * loading screen. The menu key is consumed so it has no effect while a dialog is shown, and
     * every other key gets default handling.
     */
    private void setCancelAndKeyEventForAlertDialog(AlertDialog.Builder _alert){
        _alert.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }});
        _alert.setOnKeyListener(new DialogInterface.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_MENU){
                    return true;
                }else{
                    return false;
                }
            }
        });
    }
    /**
     * Fetches the support-check XML on a background thread and then acts on the result on the main
     * thread. The four fields carry results from doInBackground to onPostExecute.
     */
    private class CheckSupportTask extends NetBaseAsyncTask{
        private String mMccMnc = "";
        private String mErrMsg = "";
        private String mResultCode = "";
        private int mDefaultSortOption = 0;
        
        /**
         * Copies DeviceInfo.sMccMnc at construction time, so later changes to it do not affect
         * this run.
         */
        CheckSupportTask (){
            mMccMnc = DeviceInfo.sMccMnc;
        }
        
        CheckSupportTask(String _mccmnc){
            mMccMnc = _mccmnc;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try{
                if(mMccMnc == null || "".equals(mMccMnc)){
                    mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                }else{
                    OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
                    String url = openApiHelper.getGetTypeSupportCheckUrl(mMccMnc);
                    
                    NetReturn data = getHTTPGETData(url, 10000, 10000, 3, Loading.TAG);
                    
                    // An empty or missing response keeps result false. The message comes from
                    // data.getErrString(), or the generic message if data is null. A nonzero
                    // mErrNo is added in parentheses, so an mErrNo of 5 shows as the message
                    // followed by "(5)".
                    if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr)){
                        int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();
                        if(data != null && data.mErrNo != 0){
                            mErrMsg = getString(mesID) + "(" + data.mErrNo + ")";
                        }else{
                            mErrMsg = getString(mesID);
                        }
                        if(data != null && data.mException != null){
                            data.mException.printStackTrace();
                        }
                    }else{
                        NationExclusiveSAXHandler checkHandler = new NationExclusiveSAXHandler();
                        
                        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                        
                        XMLReader xr = sp.getXMLReader();
                        // never resolve external entities from the server response
                        xr.setEntityResolver(new EntityResolver(){
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // Every external entity or DTD in the response is replaced by
                                // empty input, so parsing never loads anything the document points
                                // to.
                                return new InputSource(new StringReader(""));
                            }
                        });
                        xr.setContentHandler(checkHandler);
                        xr.parse(new InputSource(new StringReader(data.mReturnStr)));
                        
                        // Parsing the whole response fills the handler. Both the support value and
                        // the default sort option are read from it whatever the outcome.
                        mResultCode = checkHandler.getSupportCheck();
                        mDefaultSortOption = checkHandler.getDefaultSortOption();
                        // Only "ok" stores the parsed data in DeviceInfo.sExclusive. Any other
                        // value, including null, still returns true, which is how onPostExecute
                        // tells an unsupported country apart from a failed request.
                        if(mResultCode != null && "ok".equals(mResultCode)){
                            DeviceInfo.sExclusive = checkHandler.getParsedVo();
                            result = true;
                        }else{
                            //not supported nation
                            result = true;
                            SSLog.sece(Loading.TAG, "CheckSupportTask result : " + data.mReturnStr);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                result = false;
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean _result) {
            // True with "ok" saves the MCC/MNC, applies the sort option, and continues to the
            // terms check. True without "ok" shows the country-not-supported alert. False shows
            // mErrMsg as a toast and closes the screen.
            if(_result){
                if("ok".equals(mResultCode)){
                    DeviceInfo.setMccMnc(getApplicationContext(), mMccMnc);
                    setDefaultSortOption(mDefaultSortOption);
                    checkTermAndCondition();
                }else{
                    alertNotSupportNation();
                }
            }else{
                Toast.makeText(Loading.this, mErrMsg, Toast.LENGTH_LONG).show();
                finish();
            }
            super.onPostExecute(_result);
        }
        
    }

}
