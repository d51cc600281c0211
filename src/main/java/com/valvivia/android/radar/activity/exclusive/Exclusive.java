package com.valvivia.android.radar.activity.exclusive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;

import fingraph.android.FingraphAgent;

/**
 * @desc exclusive web page
 */
public class Exclusive extends Activity {

    final private String FAKE_IMEI = "c1690a0d1c12345";

    private String MOBILE_URL = "http://exclusives.example/hub/exclusives/imei_handler.php";
    private String TABLET_URL = "http://exclusives.example/hub/exclusives/imei_handler.php";

    // 웹 클라이언트
    WebView mWebView;

    private ProgressDialog mProgDialog;

    private String _Imeival = "";

    /**
     * webview loading in progress dialog
     */
    private void showProgressDialog(){
        try {
            if ((Build.VERSION.SDK_INT > 15) || DeviceInfo.isTablet()) {
                mProgDialog = new ProgressDialog(this);
            } else {
                // API레벨이 15이하에 PROGRESS_DIALOG_STYLE 값을 3 으로 하여 AlertDialog에 프로그래스 출력
                mProgDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            }

            mProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDialog.setMessage(getString(R.string.IDS_GRC_POP_LOADING_ING));
            mProgDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // window no longer valid, dialog is not shown
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        if (mProgDialog != null && mProgDialog.isShowing()) {
            mProgDialog.dismiss();
            mProgDialog = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        FingraphAgent.onPageView(this);

        setContentView(R.layout.exclusive_main);

        // use server-provided urls when available
        if(DeviceInfo.sExclusive != null) {
            if( ! DeviceInfo.sExclusive.getPhone_url().equals("")){
                MOBILE_URL = DeviceInfo.sExclusive.getPhone_url();
            }
            if( ! DeviceInfo.sExclusive.getTablet_url().equals("")){
                TABLET_URL = DeviceInfo.sExclusive.getTablet_url();
            }
        }

        // get webview object
        mWebView = (WebView)findViewById(R.id.myWebView);

        // setting webview state
        WebSettings websetting = mWebView.getSettings();
        // javascript 사용
        websetting.setJavaScriptEnabled(true);
        // ZoomControl 안보이게 하기
        websetting.setBuiltInZoomControls(false);

        // zoom 기능 비활성화
        websetting.setSupportZoom(false);
        // enable light touch
        websetting.setLightTouchEnabled(true);
        websetting.setAppCacheEnabled(false);
        //No zoom in smart phone
        if(!DeviceInfo.isTablet()) {
            websetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        // scroll bars drawn inside the content
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // javascript interface exposed as "jsi"
        mWebView.addJavascriptInterface(new JSInterface(this), "jsi");

        // URL 로딩
        if(DeviceInfo.isTablet()) {

            mWebView.loadUrl(TABLET_URL);
        }
        else {

            mWebView.loadUrl(MOBILE_URL);
        }

        // Webview 에서 새로운 URL 이동시 이벤트 처리를 위해 WebViewClient 를 설정
        // 동작1: onPageStarted => onPageFinished
        // 동작2: onPageStarted => shouldOverrideUrlLoading => onPageFinished
        mWebView.setWebViewClient(new WebViewClient() {

            // 웹페이지 로딩 진행
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                // show progress dialog
                showProgressDialog();
            }

            @Override
            // 웹페이지를 클릭 할 때(링크를 클릭 할 때) 호출 되는 메소드
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                dismissProgressDialog();

                return false;
            }


            // 웹로딩 완료
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // remove progress dialog
                dismissProgressDialog();
            }

            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

                // remove progress dialog
                dismissProgressDialog();
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                dismissProgressDialog();
            }
        });
    }


    // back key navigates webview history first
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }


    // get device imei
    public void getImei() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {

            _Imeival = tm.getDeviceId();
        }
        // Device 에 따라서 imei 값을 가져오지 못할 경우 지정한 값 사용
        // imei is null or empty
        if ((_Imeival == null || "".equals(_Imeival)))
        {
            // use serial number instead imei
            _Imeival = DeviceInfo.sSerial;
        }
        // serial is null or empty
        if ((_Imeival == null || "".equals(_Imeival))) {

            // use fake imei
            _Imeival = FAKE_IMEI;
        }

        // setting value to text_field id, on the UI thread: the page calls this on the bridge thread
        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:document.getElementById('text_field').innerHTML = '<p>" + _Imeival + "</p>'");
            }
        });
    }

    @Override
    protected void onPause() {
        if(!DeviceInfo.isTablet() && DeviceInfo.sResolution == 720) {
            Exclusive.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(!DeviceInfo.isTablet() && DeviceInfo.sResolution == 720) {
            Exclusive.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }
}
