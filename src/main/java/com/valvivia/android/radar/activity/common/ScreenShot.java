/*
 * Shows the screenshots passed in the "screenshot" extra in a sliding gallery, opening at the
 * index given by "position". Tapping any item closes the activity, and selection changes are
 * copied into mSelectedPosition. With no extras, or a null or empty list, the gallery is hidden
 * and the no-result layout is shown instead.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.ScreenOriginalAdapter;
import com.valvivia.android.radar.customview.SliderGallery;
import com.valvivia.android.radar.vo.ScreenShotVo;

import fingraph.android.FingraphAgent;

import java.util.ArrayList;

public class ScreenShot extends Activity {
	private ArrayList<ScreenShotVo> mScreenShotList = new ArrayList<ScreenShotVo>();
	private ScreenOriginalAdapter mAdapter = null;
	private SliderGallery mGallery = null;
	private LinearLayout mNoResult = null;
	/**
	 * Follows the gallery's selection; set to 0 when the requested start index is out of range.
	 */
	private int mSelectedPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FingraphAgent.onPageView(this);
		
		setContentView(R.layout.screenshot);
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			mScreenShotList = extra.getParcelableArrayList("screenshot");
			// Bundle.getInt returns 0 when the key is missing, so the gallery then opens at the
			// first shot.
			mSelectedPosition = extra.getInt("position");

			if (mScreenShotList != null && mScreenShotList.size() > 0) {
				mGallery = (SliderGallery) findViewById(R.id.gallery);
				mAdapter = new ScreenOriginalAdapter(this, R.layout.screenshot_item, mScreenShotList);

				mGallery.setAdapter(mAdapter);
				// With 5 shots and position 7, or a negative position, setSelection is skipped and
				// the index becomes 0.
				if (mSelectedPosition >= 0 && mScreenShotList.size() > mSelectedPosition) {
					mGallery.setSelection(mSelectedPosition);
				} else {
					mSelectedPosition = 0;
				}

				mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ScreenShot.this.finish();
					}
				});
				mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						mSelectedPosition = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			} else {
				displayNoResultLayout();
			}
		} else {
			displayNoResultLayout();
		}
	}

	/**
	 * Looks the gallery up itself, because this runs on paths where the adapter branch never set
	 * mGallery.
	 */
	private void displayNoResultLayout() {
		mGallery = (SliderGallery) findViewById(R.id.gallery);
		mNoResult = (LinearLayout) findViewById(R.id.NoResult);

		mGallery.setVisibility(View.GONE);
		mNoResult.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// The adapter is null when no list was shown, so recycle runs only after the gallery was
		// filled.
		if (mAdapter != null) {
			mAdapter.recycle();
		}
		super.onDestroy();
	}

}
