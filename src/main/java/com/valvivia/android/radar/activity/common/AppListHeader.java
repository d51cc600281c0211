/*
 * Builds the header shown above an app list, with a paid/free toggle, a sort-order dialog and up
 * to two banner images. The constructor reads the saved sort order from the "settings"
 * preferences, using the key that matches the list type. It passes that order to the parent, which
 * must be an AppsCategoryList, then calls init() to inflate the layout and attach the click
 * listeners. setBanner() adds banners to the list and starts a thread that loads images for at
 * most two randomly chosen, distinct banners, then draws them through mHandler. That thread shares
 * mBannerPosition with the banner click handlers, and recycle() frees the bitmaps and drops the
 * list.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.category.AppsCategoryList;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.BannerVo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/*************
 * 전체, 무료/유로, 정렬 기준, Banner가 포함되어 있는 Header Layout
 *************/
public class AppListHeader extends RelativeLayout {
	private Activity mParent = null;
	private LinearLayout mBannerGroup;
	private ArrayList<BannerVo> mBannerList;
	/**
	 * Two banner slots. mBannerPosition[i] is the index in mBannerList shown in slot i; the loader
	 * thread in setBanner writes it and viewBannerDetail reads it.
	 */
	private ImageButton[] mBanner = new ImageButton[2];
	private int[] mBannerPosition = new int[2];
	private SharedPreferences mPref = null;
	private SharedPreferences.Editor mPrefEdit = null;
	private Button mBtnPaid;
	private ImageButton mBtnSortBy;
	//상단 타이틀
	private TextView mCategoryTitle;
	/**
	 * Index of the checked row in the sort dialog, 0 to 3, in the order of the strings built in
	 * displaySrotingAlert.
	 */
	private int mSortOption = 0;
	/**
	 * Used when the sort key for this list type is missing; a missing or stored -1 becomes 0.
	 */
	private int mDefaultSortOption = 0;
	private String mType = "";
	private LinearLayout mLoadingProgress;
	private RelativeLayout mContentLayout;
	/**
	 * Price Type
	 */
	private int mPriceType = 0;
	//중복클릭방지 관련.
	private long mEntryTime = 0;
	//리소스 객체
	private Resources mRes = null;
	//메인 쓰레드 Handler 객체
	private final Handler mHandler = new Handler();
	/**
	 * The parent is cast to AppsCategoryList here and in the listeners, so any other Activity
	 * throws ClassCastException. The parent gets the sort option before init() runs.
	 */
	public AppListHeader(Activity _context, String _type) {
		super(_context);
		mBannerList = new ArrayList<BannerVo>();
		mParent = _context;
		mRes = mParent.getResources();
		mPref = getContext().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		mPrefEdit = mPref.edit();
		this.mDefaultSortOption = mPref.getInt("DefaultSortOption", -1);
		if (mDefaultSortOption == -1) {
			mDefaultSortOption = 0;
		}
		this.mType = _type;
		// "" has its own key, as in the sort dialog. "normal" uses the category keys and every
		// other type the game keys.
		if ("".equals(mType)) {
			mSortOption = mPref.getInt("SortOption", mDefaultSortOption);
		} else if("normal".equals(mType)) {
			mSortOption = mPref.getInt("CategorySortOption", mDefaultSortOption);
		} else {
			mSortOption = mPref.getInt("GameSortOption",
					mDefaultSortOption);
		}
		((AppsCategoryList)mParent).setSortOption(mSortOption);
		init();
	}
	/**
	 * 버튼 활성화 여부 설정
	 * @param enabled
	 */
	public void setButtonEnable(boolean enabled){
		mBtnPaid.setEnabled(enabled);
		mBtnSortBy.setEnabled(enabled);
	}
	/**
	 * 리소스해제
	 */
	public void recycle() {
		// Recycles every loaded banner bitmap and then sets the list to null; the banner click
		// listeners check for null, so clicks after this do nothing.
		if(mBannerList != null) {
			Iterator<BannerVo> iteratorList = mBannerList.iterator();
			BannerVo bannerVo = null;
			while (iteratorList.hasNext()) {
				bannerVo = iteratorList.next();
				if(bannerVo.getImgBitmap() != null) {
					bannerVo.getImgBitmap().recycle();
				}
			}
			mBannerList.clear();
			mBannerList = null;
		}
		// After this, _drawBannerItem skips the null slots, so a late post from the loader thread
		// changes nothing.
		if(mBanner[0] != null && mBanner[1] != null) {
			mBanner[0].setImageBitmap(null);
			mBanner[1].setImageBitmap(null);
			mBanner[0] = null;
			mBanner[1] = null;
		}
	}
	/**
	 * Inflates the header layout into this view and looks up the child views that the other
	 * methods use, so it must run before any of them.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.tab_apps_list_header, this);
		mBannerGroup = (LinearLayout) findViewById(R.id.bannerGroup);
		mBanner[0] = (ImageButton) findViewById(R.id.banner1);
		mBanner[1] = (ImageButton) findViewById(R.id.banner2);
		mCategoryTitle = (TextView) findViewById(R.id.categoryTitle);
		mLoadingProgress = (LinearLayout) findViewById(R.id.loadProgress);
		mContentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		// In landscape the two banners sit side by side; otherwise they are stacked. refreshView
		// repeats the same check.
		int currentOrientation = mParent.getResources().getConfiguration().orientation;
		if(Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
			mBannerGroup.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			mBannerGroup.setOrientation(LinearLayout.VERTICAL);
		}

		mBtnPaid = (Button) findViewById(R.id.btnPaid);
		// For the price filter, "normal" uses the category key and every other type, "" included,
		// uses the game key. The sort option is different, because "" has its own key there.
		if ("normal".equals(mType)) {
			mPriceType = mPref.getInt("categoryPaymentSortOption",
					mPriceType);
		} else {
			mPriceType = mPref.getInt("GamePaymentSortOption",
					mPriceType);
		}

		// A stored 0 shows the paid label and any other value shows the free label. The first
		// click then turns a non-zero value into 0.
		if (mPriceType == 0) {
			mBtnPaid.setText(R.string.IDS_GRC_BUTTON_PAID);
		} else {
			mBtnPaid.setText(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		}

		mBtnPaid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between 0 and 1 and saves the result under the same key that init read.
				// The value is committed before priceFiltering() is called.
				if (mPriceType == 0) {
					mPriceType = 1;
					mBtnPaid.setText(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
				} else {
					mPriceType = 0;
					mBtnPaid.setText(R.string.IDS_GRC_BUTTON_PAID);
				}
				if ("normal".equals(mType)) {
					mPrefEdit.putInt("categoryPaymentSortOption",
							mPriceType);
				} else {
					mPrefEdit.putInt("GamePaymentSortOption",
							mPriceType);
				}
				mPrefEdit.commit();
				((AppsCategoryList)mParent).priceFiltering();
			}
		});

		mBtnSortBy = (ImageButton) findViewById(R.id.btnSort);
		mBtnSortBy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//중복 클릭을 방지한다.
				if(mEntryTime == 0){
					mEntryTime = System.currentTimeMillis();
				}else{
					// Example: a click accepted at t=5000 ms; a click at 5800 returns and leaves
					// mEntryTime at 5000; a click at 6100 opens the dialog and sets mEntryTime to
					// 6100.
					if(System.currentTimeMillis()-mEntryTime < 1000){
						return;
					}
					mEntryTime = System.currentTimeMillis();
				}
				displaySrotingAlert();
			}

		});

		mBanner[0].setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Ignores the click once recycle() has dropped the list.
				if(mBannerList != null) {
					viewBannerDetail(0);
				}
			}
		});
		mBanner[1].setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(mBannerList != null) {
					viewBannerDetail(1);
				}
			}
		});
	}
	/**
	 * Turns the clicked slot into the banner index the loader chose, then opens that banner's link
	 * URL with Utils.connectContentInfo. The call also passes the slot's route code from
	 * RouteCode.categoryBanner.
	 */
	public void viewBannerDetail(int _position) {
		int position = mBannerPosition[_position];
		if (mBannerList.size() > _position && mBannerList.get(position) != null) {
			String contentType = mBannerList.get(position).getType();
			Utils.connectContentInfo(getContext(),
					contentType,
					mBannerList.get(position).getLinkurl(),
					null, mBannerList.get(position).getLinkurl(),
					null,
					RouteCode.categoryBanner[_position]);
		}
	}

	public void setBanner(ArrayList<BannerVo> _bannerList) {
		if (_bannerList != null && _bannerList.size() > 0) {
			// New banners are added to the earlier ones, so repeated calls build up the list, and
			// indices are chosen from the whole combined list.
			mBannerList.addAll(_bannerList);
			// The loader thread reads its own copy, which recycle() or a later call can't change.
			final ArrayList<BannerVo> bannerList = new ArrayList<BannerVo>(mBannerList);
			new Thread(){
				public void run(){
					try {
						ImageCache imageCache = new ImageCache(getContext(), "banner");
						Bitmap bannerImg = null;
						int bannerSize = bannerList.size();
						String imgurl = "";
						String filename = "";
						// Loads at most two banners, one for each slot. With a single banner only
						// slot 0 is drawn and slot 1 keeps its layout background.
						if(bannerSize >= 2) {
							bannerSize = 2;
						}
						for (int i = 0; i < bannerSize; i++) {
							// For i=0 any index in [0, size) can be chosen. With two banners, slot
							// 1 must get the other index.
							mBannerPosition[i] = generateRandomNumer(bannerList.size(), i);
							imgurl = DeviceInfo.sImgRootServerAddr
							+ bannerList.get(mBannerPosition[i]).getImage();
							// The cache file name is the full image URL with every slash removed.
							filename = imgurl.replace("/", "");
							bannerImg = imageCache.getFromCache(filename);
							// On a cache miss the image is downloaded into the cache and read
							// again. If it is still null, _drawBannerItem shows default_banner.
							if (bannerImg == null) {
								imageCache.saveToCache(imgurl, filename);
								bannerImg = imageCache.getFromCache(filename);
							}
							final int indexCnt = i;
							final Bitmap innerBannerImg = bannerImg;
							// The bitmap is drawn on the Handler's thread rather than on the
							// loader thread. The loop index and bitmap are copied into final
							// locals so the Runnable can use them.
							mHandler.post(new Runnable(){
								public void run(){
									_drawBannerItem(indexCnt, innerBannerImg);
								}
							});
						}
						imageCache = null;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	/**
	 * Sets the image as the button background. A null bitmap uses default_banner, and an
	 * out-of-range index or a slot cleared by recycle() is skipped.
	 */
	private void _drawBannerItem(int _indexCnt, Bitmap _bannerImg) {
		try {
			if(mBanner != null && mBanner.length-1 >= _indexCnt) {
				if (mBanner[_indexCnt] != null) {
					if (_bannerImg != null) {
						mBanner[_indexCnt].setBackgroundDrawable(new BitmapDrawable(mRes, _bannerImg));
					} else {
						mBanner[_indexCnt].setBackgroundResource(R.drawable.default_banner);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// 앞서 선택된 배너 위치와 겹치지 않는 임의의 위치를 구한다.
	private int generateRandomNumer(int _range, int _index) {
		// Picks values again until the number differs from every mBannerPosition[0.._index-1].
		// setBanner caps the count at the list size, so _index is always below _range and a free
		// value exists.
		Random random = new Random();
		int number = 0;
		boolean isContinue = false;
		do {
			isContinue = false;
			number = random.nextInt(_range);
			for (int i = 0; i < _index; i++) {
				if (mBannerPosition[i] == number || number >= _range) {
					isContinue = true;
				}
			}
		} while (isContinue);
		return number;
	}

	public void setCategoryTitle(String categoryTitle){
		mCategoryTitle.setText(categoryTitle);
	}
	/***************
	 *  로딩 프로그래스바 설정및 해제
	 *  @param _showProgress : true  - 표시 , false - 표시 해제
	 ***************/
	public void showProgress(boolean _showProgress){
		// Only one of the content area and the progress bar is visible at a time.
		if(_showProgress){
			mContentLayout.setVisibility(View.GONE);
			mLoadingProgress.setVisibility(View.VISIBLE);
		}else{
			mContentLayout.setVisibility(View.VISIBLE);
			mLoadingProgress.setVisibility(View.GONE);
		}
	}

	/********************
	 * 배너 이미지뷰의 레이아웃
	 ********************/
	public void refreshView(){
		// Applies the orientation again and gives both banners the same fixed width, height and
		// equal margins from dimension resources.
		int currentOrientation = mParent.getResources().getConfiguration().orientation;
		if(Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
			mBannerGroup.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			mBannerGroup.setOrientation(LinearLayout.VERTICAL);
		}
		Resources re = getContext().getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				re.getDimensionPixelSize(R.dimen.applist_banner_item_width),
				re.getDimensionPixelSize(R.dimen.applist_banner_item_height));
		int dimensionPixelSize = re.getDimensionPixelSize(R.dimen.applist_banner_margin);
		params.topMargin = dimensionPixelSize;
		params.bottomMargin = dimensionPixelSize;
		params.rightMargin = dimensionPixelSize;
		params.leftMargin = dimensionPixelSize;
		mBanner[0].setLayoutParams(params);
		mBanner[1].setLayoutParams(params);
	}
	/***********
	 * 정렬기준
	 *  Dialog를 표시합니다.
	 ***********/
	private void displaySrotingAlert() {
		// The position of each string is the sort value that gets stored and passed to the parent.
		CharSequence[] strSortBy = {
									mParent.getString(R.string.IDS_GRC_BODY_ACTIVATION),
									mParent.getString(R.string.IDS_GRC_BUTTON_INSTALLED),
									mParent.getString(R.string.IDS_GRC_BODY_POPULARITY),
									mParent.getString(R.string.IDS_GRC_BODY_RELEASE_DATE) };
		AlertDialog.Builder alertSortBy;
		// The Holo light theme is used only on API 15 or lower on non-tablet devices.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
			alertSortBy = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
		} else {
			alertSortBy = new AlertDialog.Builder(getContext());
		}
		alertSortBy.setTitle(R.string.IDS_GRC_OPT2_SORT_BY);
		// Reads the saved value again so the dialog checks the current choice, using the same keys
		// as the constructor.
		if ("".equals(mType)) {
			mSortOption = mPref.getInt("SortOption", mDefaultSortOption);
		} else {
			if("normal".equals(mType)){
				mSortOption = mPref.getInt("CategorySortOption", mDefaultSortOption);
			}else{
				mSortOption = mPref.getInt("GameSortOption", mDefaultSortOption);
			}
		}
		alertSortBy.setSingleChoiceItems(strSortBy, mSortOption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Only a different choice is saved, sent to the parent and followed by a reload
				// through safeAppListLoadTask(true, true). Choosing the current item just closes
				// the dialog.
				if (mSortOption != item) {
					mSortOption = item;
					if ("".equals(mType)) {
						mPrefEdit.putInt("SortOption", item);
					} else {
						if("normal".equals(mType)){
							mPrefEdit.putInt("CategorySortOption", item);
						}else{
							mPrefEdit.putInt("GameSortOption", item);
						}
					}

					mPrefEdit.commit();
					((AppsCategoryList)mParent).setSortOption(mSortOption);
					((AppsCategoryList)mParent).safeAppListLoadTask(true, true);
					dialog.dismiss();
				} else {
					dialog.dismiss();
				}
			}
		});

		alertSortBy.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// BadTokenException, thrown when the window token is no longer valid, is logged as a
		// warning instead of ending the app.
		try {
			alertSortBy.show();
		} catch (WindowManager.BadTokenException e) {
			Log.w(AppListHeader.class.getSimpleName(),"displaySrotingAlert()\n" + e.toString());
		} catch (Exception e){
			e.printStackTrace();
		}

	}
	}
