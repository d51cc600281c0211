/*
 * Shows banner images in a CoverFlow gallery with a row of indicator dots underneath, advances the
 * gallery every five seconds, and opens a banner's content when it is tapped. With more than two
 * banners the adapter reports Integer.MAX_VALUE items and maps each position back onto the banner
 * list by modulo, which makes the gallery endless; otherwise the count equals the number of
 * banners and auto-slide does nothing. initBanner builds the views and must run before the other
 * calls; among the constructors only the one taking a context and a list calls it. ImageAdapter
 * and the indicator code share mImages, whose length sets the indicator count.
 */
package com.valvivia.android.radar.banners;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.BannerVo;

import java.util.ArrayList;

public class Banner extends LinearLayout {

    private static final String TAG = "Banners";

    /**
     * Filled from the constructor list; the getView, click and indicator code all index into it.
     */
    private ArrayList<BannerVo> mBannerList = new ArrayList<BannerVo>();
    /**
     * One cached view per banner, allocated by the ImageAdapter constructor, so the adapter must
     * exist before initIndex reads the length.
     */
    private ImageView[] mImages;
    private Context context;
    /**
     * Either Integer.MAX_VALUE (endless mode) or the banner count; the adapter's getCount returns
     * it.
     */
    private int MAX_BANNER_SIZE;
    private ProgressBar bannerProgress;
    private ImageView[] indicator;
    private LinearLayout mIndexLayout;

    private CoverFlow mCoverFlow = null;
    private ImageAdapter coverImageAdapter = null;

    /**
     * Raw gallery position of the last selection, before any modulo.
     */
    private int mPosition = 0;

    /**
     * Keeps the list but builds no views; initBanner must be called afterwards.
     */
    public Banner(Context context, AttributeSet attrs, ArrayList<BannerVo> poList) {
        super(context, attrs);

        this.context = context;
        mBannerList.addAll(poList);
    }

    public Banner(Context context, ArrayList<BannerVo> poList) {
        super(context);

        this.context = context;
        mBannerList.addAll(poList);
        initBanner();
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    /**
     * Stops auto-slide, clears drawables from banner and indicator views and recycles every banner
     * bitmap, so nothing may be drawn from them afterwards.
     */
    public void recycleView() {
        stopSlide();

        if (mImages != null && indicator != null) {
            for (int i = 0; i < mImages.length; i++) {
                if (mImages[i] != null) {
                    mImages[i].setImageDrawable(null);
                }

                if (indicator[i] != null) {
                    indicator[i].setImageDrawable(null);
                }
            }
        }

        if (this.mBannerList != null) {
            for (int i = 0; i < this.mBannerList.size(); i++) {
                if (this.mBannerList.get(i) != null && this.mBannerList.get(i).getImgBitmap() != null) {
                    this.mBannerList.get(i).getImgBitmap().recycle();
                }
            }
        }
    }

    /**
     * Adds a spinner as a child; initBanner's removeAllViews also removes it.
     */
    public void showProgress() {
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.bannerProgress = new ProgressBar(this.context);
        this.bannerProgress.setLayoutParams(param);
        this.addView(bannerProgress);
    }

    public void dismissProgress() {
        if (this.bannerProgress != null) {
            this.removeView(this.bannerProgress);
        }
    }

    public void initBanner() {
        // Clears any earlier gallery or spinner so calling initBanner again does not stack views.
        removeAllViews();

        // More than two banners turns on endless mode.
        if (mBannerList.size() > 2) {
            MAX_BANNER_SIZE = Integer.MAX_VALUE;
        } else {
            MAX_BANNER_SIZE = mBannerList.size();
        }

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mCoverFlow = new CoverFlow(context);
        coverImageAdapter = new ImageAdapter(context);
        mCoverFlow.setAdapter(coverImageAdapter);
        mCoverFlow.setContentDescription(" ");

        mCoverFlow.setSpacing(context.getResources().getDimensionPixelSize(R.dimen.main_banner_item_space));
        addView(mCoverFlow);

        mIndexLayout = new LinearLayout(context);
        addView(mIndexLayout);
        initIndex();

        if (mBannerList != null && mBannerList.size() > 0 && indicator != null && indicator.length > 0) {
            // Starts near the middle on a position that maps to banner 0: with 4 banners,
            // MAX_VALUE/2 is 1073741823, minus 1073741823 % 4 = 3 gives 1073741820, and 1073741820
            // % 4 = 0; in finite mode with 2 banners it gives 1 - 1 = 0.
            int first = MAX_BANNER_SIZE / 2 - MAX_BANNER_SIZE / 2 % mBannerList.size();
            mCoverFlow.setSelection(first, true);

            selectIndicator(first);
        }

        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int pos = position;

                if (MAX_BANNER_SIZE == Integer.MAX_VALUE) {
                    // If the endless gallery reaches either end, it jumps back to the matching
                    // item in the middle, keeping the same banner under the modulo.
                    if (position < 1 || position >= MAX_BANNER_SIZE - 1) {
                        int mod = position % mBannerList.size();
                        pos = MAX_BANNER_SIZE / 2 - MAX_BANNER_SIZE / 2 % mBannerList.size() + mod;
                        setSelection(pos);
                    }
                }

                selectIndicator(pos);

                // The stored value is the position reported by the gallery, not the one jumped to.
                mPosition = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 등록된 배너를 클릭할 경우
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Does nothing unless the network check passes.
                if (Utils.checkNetworkPopupToast(context)) {
                    int pos = position % mBannerList.size();

                    String contentType = mBannerList.get(pos).getType();
                    String contentUrl;
                    // For "Html" banners the index is passed as the content address; other types
                    // pass the link URL.
                    if ("Html".equals(contentType)) {
                        contentUrl = mBannerList.get(pos).getIdx();
                    } else {
                        contentUrl = mBannerList.get(pos).getLinkurl();
                    }

                    Utils.connectContentInfo(getContext(), contentType, mBannerList.get(pos).getLinkurl(), null,
                            contentUrl, null, RouteCode.banner[pos]);
                    Utils.sendItemAndBannerClickCout("PickBanner", pos + "");
                }
            }

        });

        // A touch pauses auto-slide and releasing or cancelling restarts it; returning false
        // leaves the event to the gallery.
        mCoverFlow.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopSlide();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    startSlide();
                }

                return false;
            }
        });

        startSlide();
    }

    private final int SCROLL_INTERVAL = 5000;
    private Handler mSlideHandler = new Handler();
    /**
     * Moves the gallery one item right by sending a DPAD-right key press, with click sounds muted,
     * then schedules itself again, so it repeats until stopSlide removes it.
     */
    private Runnable mSlideRunnable = new Runnable() {
        public void run() {
            mCoverFlow.setSoundEffectsEnabled(false);
            mCoverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            startSlide();
        }
    };

    /**
     * 자동 슬라이드를 시작한다.
     */
    public void startSlide() {
        if (MAX_BANNER_SIZE == Integer.MAX_VALUE) {
            // A slide already scheduled is replaced, so only one runnable is ever queued.
            mSlideHandler.removeCallbacks(mSlideRunnable);
            mSlideHandler.postDelayed(mSlideRunnable, SCROLL_INTERVAL);
        }
    }

    /**
     * 자동 슬라이드를 중지한다.
     */
    public void stopSlide() {
        // Before initBanner there is no gallery, and nothing is scheduled.
        if (mSlideRunnable != null && mCoverFlow != null) {
            mCoverFlow.setSoundEffectsEnabled(true);
            mSlideHandler.removeCallbacks(mSlideRunnable);
        }
    }

    /**
     * 현재 선택된 아이템 위치를 반환한다.
     */
    public int getPosition() {
        return this.mPosition;
    }

    /**
     * Animated selection on the gallery.
     */
    public void setSelection(int position) {
        mCoverFlow.setSelection(position, true);
    }

    /**
     * Serves the gallery one cached ImageView per banner; a view tagged false is a placeholder and
     * is replaced by a real image on a later call if getImageView then succeeds.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        int mGalleryItemBackground;

        public ImageAdapter(Context c) {
            mContext = c;
            mImages = new ImageView[mBannerList.size()];
        }

        public int getCount() {
            return MAX_BANNER_SIZE;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int pos;
            if (MAX_BANNER_SIZE == Integer.MAX_VALUE) {
                // In endless mode, position 1073741825 with 4 banners serves banner 1.
                pos = position % mImages.length;
            } else {
                pos = position;
            }
            if (mImages[pos] == null) {
                mImages[pos] = getImageView(pos);
                if (mImages[pos] == null) {
                    mImages[pos] = new ImageView(mContext);
                    mImages[pos].setBackgroundResource(R.drawable.default_banner);
                    setBannerLayoutParameter(mImages[pos]);

                    mImages[pos].setTag(false);
                } else {
                    mImages[pos].setTag(true);
                }
            } else {
                if (!(Boolean) (mImages[pos].getTag())) {
                    ImageView imgView = getImageView(pos);
                    if (imgView != null) {
                        mImages[pos] = imgView;
                        mImages[pos].setTag(true);
                    }
                }
            }
            // Keyboard focus on a banner pauses auto-slide and losing focus restarts it.
            mImages[pos].setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        stopSlide();
                    } else {
                        startSlide();
                    }
                }
            });
            return mImages[pos];
        }

        /**
         * Uses the banner's bitmap, or decodes the default banner drawable when it has none;
         * returns null if anything throws, and getView then keeps or creates a placeholder.
         */
        public ImageView getImageView(int _position) {
            ImageView view = null;
            try {
                Bitmap originalImage = mBannerList.get(_position).getImgBitmap();
                if (originalImage == null) {
                    originalImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_banner);
                }

                view = new ImageView(mContext);
                view.setBackgroundDrawable(new BitmapDrawable(getResources(), originalImage));
                setBannerLayoutParameter(view);
            } catch (Exception ex) {
                ex.printStackTrace();
                view = null;
            }
            return view;
        }

        public void setBannerLayoutParameter(ImageView _imgView) {
            Resources res = getResources();
            // Each item is 1.2 times the banner dimension resources in both width and height.
            int resultWidth = (int) (res.getDimensionPixelSize(R.dimen.main_banner_width) * 1.2f);
            int resultHeight = (int) (res.getDimensionPixelSize(R.dimen.main_banner_height) * 1.2f);

            Gallery.LayoutParams lp = new Gallery.LayoutParams(resultWidth, resultHeight);
            _imgView.setLayoutParams(lp);
            _imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The bitmap is the background and the selector image is drawn over it.
            _imgView.setImageResource(R.drawable.banner_background_selector);
            _imgView.setFocusable(true);
            _imgView.setFocusableInTouchMode(false);
        }

        public float getScale(boolean focused, int offset) {
            // Halves the scale for each step from the centre: offset 0 gives 1, offset 1 gives
            // 0.5, offset -2 gives 0.25.
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }

    }

    private void initIndex() {
        // One dot per banner, since mImages was sized from the banner list.
        int size = mImages.length;
        indicator = new ImageView[size];
        LayoutParams indicatorParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        indicatorParam.gravity = Gravity.CENTER;
        indicatorParam.leftMargin = 7;
        indicatorParam.rightMargin = 7;

        for (int i = 0; i < size; i++) {
            indicator[i] = new ImageView(context);
            indicator[i].setImageResource(R.drawable.indicator_default);
            indicator[i].setLayoutParams(indicatorParam);
            mIndexLayout.addView(indicator[i]);
        }

        selectIndicator(0);

        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The dot row is a quarter of the banner height, scaled by 1.2, and the negative top
        // margin pulls it 20 pixels up over the gallery.
        param.height = (int) ((getResources().getDimensionPixelSize(R.dimen.main_banner_height) / 4) * 1.2f);
        param.gravity = Gravity.CENTER;
        param.topMargin = -20;
        mIndexLayout.setLayoutParams(param);
    }

    private void selectIndicator(int position) {
        clearIndicators();
        if (MAX_BANNER_SIZE == Integer.MAX_VALUE) {
            // Folds an endless-mode position onto a dot index.
            position = position % indicator.length;
        }
        // A position with no matching banner is logged and no dot is highlighted; with zero
        // banners the length check leaves every dot cleared.
        if (position < mBannerList.size()) {
            if (indicator.length > 0) {
                indicator[position].setImageResource(R.drawable.indicator_focused);
            }
        } else {
            SSLog.e(TAG, "out of index mBannerList.size : " + mBannerList.size() + "   access index : " + position);
        }
    }

    private void clearIndicators() {
        // Uses mImages.length as the dot count, equal to the indicator array length set in
        // initIndex.
        int size = mImages.length;
        for (int i = 0; i < size; i++) {

            indicator[i].setImageResource(R.drawable.indicator_default);
        }

    }

}
