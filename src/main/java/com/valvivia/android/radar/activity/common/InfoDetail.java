/*
 * Shows the page named by the "LoadURL" extra in a WebView with JavaScript, caching, wide viewport
 * and zoom turned off, plus a progress dialog that shows a percentage. onCreate sets up the view,
 * init wires the touch and progress handlers and creates the dialog, then loadUrl attaches the
 * dialog and starts loading. init has to run first, because loadUrl adds mSpb to the layout and
 * the progress callback writes to it. Until progress reaches 100, move gestures are consumed so
 * the page cannot be scrolled. onDestroy resets the shared upgrade status to its initial value.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.ssuggest.upgrade.SelfUpgrade;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.customview.SimpleProgressDialog;
import com.valvivia.android.radar.manager.DeviceInfo;

import fingraph.android.FingraphAgent;

public class InfoDetail extends Activity {

	private RelativeLayout mContentLayout = null;

	private TextView mPageTitle = null;
	private WebView mWebView = null;
	private WebSettings mWebsettings = null;
	private SimpleProgressDialog mSpb = null;

	/**
	 * Set once progress reaches 100; nothing in this class sets it back to false.
	 */
	private boolean mIsEndLoading = false;

	private String mLoadURL = "";

	private ImageButton mBtnBack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FingraphAgent.onPageView(this);

		if (DeviceInfo.isTablet()) {
			setContentView(R.layout.tab_info_detail);
		} else {
			setContentView(R.layout.info_detail);
		}

		mPageTitle = (TextView) findViewById(R.id.txt_page_title);
		if (mPageTitle != null) {
			mPageTitle.setText(R.string.IDS_GRC_HEADER_INFO);
		}

		mBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoDetail.this.finish();
			}
		});

		Intent i = getIntent();
		if (i != null) {
			// Null when the extra is absent; that value is passed on to loadUrl unchanged.
			mLoadURL = i.getStringExtra("LoadURL");
			new SelfUpgrade(this, DeviceInfo.sMccMnc);
		}

		mContentLayout = (RelativeLayout) findViewById(R.id.content_layout);
		mWebView = (WebView) findViewById(R.id.magazine_webview);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebsettings = mWebView.getSettings();
		mWebsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebsettings.setAppCacheEnabled(false);
		mWebsettings.setJavaScriptEnabled(false);
		mWebsettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		mWebsettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebsettings.setSupportMultipleWindows(false);
		mWebsettings.setUseWideViewPort(false);
		mWebsettings.setLoadWithOverviewMode(true);

		mWebsettings.setSupportZoom(false);

		mWebsettings.setBuiltInZoomControls(false);

		init();
		loadUrl(mLoadURL);

	}

	public void init() {
		mWebView.setOnTouchListener(new WebView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes only ACTION_MOVE, so taps and other events still reach
				// the WebView during loading.
				if (!mIsEndLoading) {
					// 로딩 끝나기 전까진 스크롤 입력을 받지 않음
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
				return false;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// mSpb exists here because it is created at the end of init, before loadUrl starts
				// any load.
				mSpb.setTitle(newProgress + "%");
				mSpb.setProgress(newProgress);

				if (newProgress == 100) {
					mSpb.setVisible(false);
					mIsEndLoading = true;
				}
			}

		});

		mSpb = new SimpleProgressDialog(this, false);
		mSpb.setTitle("0%");
		mSpb.setMax(100);

	}

	public void loadUrl(String url) {
		try {
			mWebView.clearView();
			// The dialog is added to the content layout on each call; any exception from these
			// steps is caught and dropped.
			mContentLayout.addView(mSpb);
			mWebView.loadUrl(url);
			mSpb.setVisible(true);
		} catch (Exception e) {
		}
	}

	public void clearCache(boolean includeDiskFiles) {
		mWebView.clearCache(includeDiskFiles);
	}

	@Override
	protected void onDestroy() {
		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
		System.gc();
		super.onDestroy();
	}

}
