/*
 * Activity whose only content is an alert dialog asking the user to accept mobile-data use; it
 * reports the answer by broadcast and then finishes. Agreeing stores 3gAgree, and optionally
 * dontShow3GAlert, in the private settings preferences before broadcasting the agree action.
 * Cancel, Back or Home broadcast the disagree action without writing preferences, and a plain
 * dialog cancel just finishes with no broadcast.
 */
package com.valvivia.android.radar.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;

public class Alert3GDialog extends Activity {
	static final String TAG = Alert3GDialog.class.getName();
	
	private SharedPreferences mPref = null;
	private SharedPreferences.Editor mPrefEdit = null;
	
	private AlertDialog.Builder mAlert = null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On API level 15 or lower, non-tablet devices get the light Holo dialog theme; every
		// other case uses the activity's default dialog theme.
		if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
			mAlert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			mAlert = new AlertDialog.Builder(this);
		}
		
		mPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// One editor is held for the activity's life, and only the positive button writes through
		// it and commits.
		mPrefEdit = mPref.edit();
		
		mAlert.setView(null);
		mAlert.setTitle(Utils.get3gAlertTitleStrId());
	      
		mAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		View alertView = getLayoutInflater().inflate(R.layout.agreement_3g, null);
		
		// For China sales codes the message text is replaced by the same resource with every
		// "Wi-Fi" turned into "WLAN".
		if (DeviceInfo.isSalesCodeChina()) {
			TextView content = (TextView) alertView.findViewById(R.id.txt_content);
			String strContent = getString(R.string.IDS_GRC_POP_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_ADDITIONAL_CHARGES).replaceAll("Wi-Fi", "WLAN");
			content.setText(strContent);
		}
		
		mAlert.setView(alertView);
		
	      final CheckBox dontShow = (CheckBox) alertView.findViewById(R.id.chkAgreement);
	      
	      dontShow.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	         }
	      });
	      
	      // The disagree broadcast carries 3gAgree=false, but nothing is saved to preferences.
	      mAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					boolean agreed = false;
					Intent intent = new Intent("com.valvivia.android.radar.widget.3G_DISAGREE");
					intent.putExtra("3gAgree", agreed);
					sendBroadcast(intent);
					finish();
				}

			});
	      
	      mAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					boolean agreed = true;
					mPrefEdit.putBoolean("3gAgree", agreed);
					
					// The don't-show flag is written only when agreeing; an unchecked box leaves
					// any earlier stored value in place.
					if (dontShow.isChecked()) {
						mPrefEdit.putBoolean("dontShow3GAlert", true);
					}
					// commit writes synchronously, so the stored values are already in place when
					// the agree broadcast goes out.
					mPrefEdit.commit();
					
					Intent intent = new Intent("com.valvivia.android.radar.widget.3G_AGREE");
					intent.putExtra("3gAgree", agreed);
					sendBroadcast(intent);
					finish();
				}
			});
	      

		mAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean agreed = false;
					boolean consumed = false;
					
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_HOME:
						// Only the ACTION_DOWN event acts, so one key press sends one broadcast;
						// returning consumed=true stops the dialog's default handling of that key.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							dialog.dismiss();
							consumed = true;
							
							Intent intent = new Intent("com.valvivia.android.radar.widget.3G_DISAGREE");
							intent.putExtra("3gAgree", agreed);
							Alert3GDialog.this.sendBroadcast(intent);
							finish();
						}
						break;
						
					default:
						break;
					}
					
					return consumed;
				}
			});

		// show() creates the dialog from the builder, so every setting above must come before this
		// call.
		mAlert.show();
	}
}
