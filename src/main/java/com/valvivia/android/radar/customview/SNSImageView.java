package com.valvivia.android.radar.customview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;

/**
 * This class is to change bitmap of sns.
 */
public class SNSImageView extends ImageButton {

	private String userId = "";
	private String linkUrl = "";
	private Context context = null;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The profile is opened only when the network check returns true.
			if (Utils.checkNetworkPopupToast(context))
				showActionView();
		}
	};

	/**
	 * Default Constructor
	 * 
	 * @param context
	 *            The Context
	 * @param attrs
	 *            The AttributeSet
	 */
	public SNSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setScaleType(ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
	}

	public SNSImageView(Context context, String userId) {
		super(context);
		this.context = context;
		this.userId = userId;
		setScaleType(ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Create SNS url.
	 * 
	 * @return the String of sns url.
	 */
	private String createSNSUrl() {

		// The url is rebuilt on every click, so a userId set after construction is used.
		if (DeviceInfo.isMccChina()) {
			linkUrl = String.format("http://weibo.com/%s/profile",
					this.userId);
		} else {
			linkUrl = String
					.format("http://www.facebook.com/profile.php?id=%s&sk=wall", this.userId);
		}

		return linkUrl;
	}

	/**
	 * Sets a user id.
	 * 
	 * @param userId
	 *            The user Id String value.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Gets a user id.
	 * 
	 * @return the String of userId.
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Sets a anonymous in overview view progress.
	 * 
	 * @param value
	 *            The value to display sns button
	 * 
	 */
	public void setAnonymous(String value) {
		// Only null or "1" disables the button and removes its listener. Any other value, even an
		// empty string, makes it clickable.
		if (value == null || "1".equals(value)) {
			setEnabled(false);
			setClickable(false);
			setOnClickListener(null);
		} else {
			setEnabled(true);
			setClickable(true);
			setOnClickListener(clickListener);
		}
	}

	/**
	 * Show actionView this SNS url.
	 */
	private void showActionView() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(createSNSUrl()));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Utils.actionIntentDialog(context, intent, context
				.getString(R.string.IDS_GRC_BUTTON_CONNECT));
	}

	/**
	 * Sets a bitmap.
	 * 
	 * @param sourceBitmap
	 *            The Bitmap object to display.
	 * 
	 */
	public void setBackgroundBitmap(Bitmap sourceBitmap) {
		// Any failure, such as an empty source whose scaled size truncates to 0, is swallowed and
		// the current background is left unchanged.
		try {
			BitmapDrawable bd = new BitmapDrawable(context.getResources(),
					cropBitmap(sourceBitmap));

			setBackgroundDrawable(bd);
		} catch (Exception e) {

		}
	}

	/**
	 * Crop bitmap. It is fixed properly to cut size 80x80.
	 * 
	 * @param sourceBitmap
	 *            The Bitmap to scale and crop
	 * @return the centered 80x80 Bitmap
	 * @throws Exception
	 *             if scaling or cropping fails
	 */
	private Bitmap cropBitmap(Bitmap sourceBitmap) throws Exception {
		float width = 80.0F;
		float height = 80.0F;
		int ow = sourceBitmap.getWidth();
		int oh = sourceBitmap.getHeight();
		// Scales the shorter side to 80 and keeps the aspect ratio. For example, 200x100 becomes
		// 160x80, 100x200 becomes 80x160, and a square source becomes 80x80.
		if (ow > oh) {
			width = ow * (height / oh);
		} else {
			height = oh * (width / ow);
		}

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
				(int) width, (int) height, false);

		int x = 0;
		int y = 0;

		if (width > 80.0F) {
			// This centres the 80x80 crop. For example, a scaled width of 160 gives x = (160 - 80)
			// / 2 = 40.
			x = ((int) width - 80) / 2;
		}

		if ((int) height > 80) {
			y = ((int) height - 80) / 2;
		}

		return Bitmap.createBitmap(scaledBitmap, x, y, 80, 80);
	}

}
