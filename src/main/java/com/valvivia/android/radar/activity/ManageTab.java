/*
 * Builds the main tabbed screen with one tab per section: picks, categories, games, friends and
 * info, plus an optional exclusive tab and, on tablets, a search-results tab whose indicator is
 * shrunk to zero size. After each tab switch it moves the tab strip, slides the content in and
 * clears the memory cache. The menu key, search key, option button and popup menu all lead to the
 * same actions: open search, broadcast a refresh for the current tab, open notices, or log in or
 * out of the social network through SnsManager and a background task. mCallBackTab remembers the
 * last visible tab so Back and closing the search view can leave the hidden search tab. onCreate
 * also starts a self-upgrade check that POSTs an XML description of the device, parses the reply,
 * and on a positive answer closes this screen and opens SelfUpgradeActivity.
 */
package com.valvivia.android.radar.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.sec.ssuggest.upgrade.RestClient;
import com.sec.ssuggest.upgrade.SelfUpgradeActivity;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.category.AppsCategoryList;
import com.valvivia.android.radar.activity.exclusive.Exclusive;
import com.valvivia.android.radar.activity.friend.FriendsList;
import com.valvivia.android.radar.activity.help.NoticeList;
import com.valvivia.android.radar.activity.info.Info;
import com.valvivia.android.radar.activity.picks.PicksList;
import com.valvivia.android.radar.activity.search.SearchList;
import com.valvivia.android.radar.activity.search.SearchListForTab;
import com.valvivia.android.radar.customview.CustomPopupMenu;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.HoverUtils;
import com.valvivia.android.radar.util.Utils;
import com.weibo.net.Weibo;

import fingraph.android.FingraphAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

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
 * Acts as click listener for the option and home buttons and as query and close listener for the
 * tablet SearchView; mSearchView, mBtnHome, mHomeMargin and mImm are assigned only on tablets and
 * stay null on phones.
 */
public class ManageTab extends TabActivity implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener { 
	private static final String TAG = ManageTab.class.getSimpleName(); 
	
	/**
	 * These indexes follow the order of the setupTab calls in onCreate and must change together
	 * with it; HIDDEN_TAB_SEARCH is the sixth tab, which only tablets add.
	 */
	public static final int TAB_PICKS = 		0; 
	public static final int TAB_CATEGORY = 		1; 
	public static final int TAB_GAME = 			2; 
	public static final int TAB_FRIEND = 		3; 
	public static final int TAB_INFO = 			4;
	public static final int HIDDEN_TAB_SEARCH = 5;
	
	/**
	 * Private message codes for mHandler; the keyboard code is defined as the next value so the
	 * two cannot collide.
	 */
	private static final int HANDLER_MSG_SHOW_SEARCH = 393217;
	private static final int HANDLER_MSG_HIDE_KEYBOARD = HANDLER_MSG_SHOW_SEARCH + 1;
	
	/**
	 * Used only by AsyncTaskLogOff, which logs out of whichever of these two networks applies to
	 * the device's region.
	 */
	private Facebook mFacebook = new Facebook(ConstantManager.FACEBOOK_APP_ID);
	private Weibo mWeibo = Weibo.getInstance();
	
	private TabHost mTabHost;	
	/**
	 * Index of the tab shown before the latest switch; it is compared with the new index to choose
	 * the slide direction.
	 */
	private int mBeforeTabIdx = 0;
    /**
     * Scroller width saved for onConfigurationChanged, which restores it and then records the
     * newly measured width for the next change.
     */
    private int	mBeforeScrollWidth = 0;
    /**
     * Last tab other than the hidden search tab; goBack and onClose switch back to it. It holds -1
     * until a tab change or a search records a tab.
     */
    private int mCallBackTab = -1;
    private ImageButton mBtnOption;
    private ImageButton mBtnHome;
    private HorizontalScrollView mHorizontalScroll;
    private CustomPopupMenu mOptionMenu = null;
    /**
     * One title TextView per tab, appended by createTabView in the order tabs are added, so entry
     * i is the title of tab i.
     */
    private ArrayList<TextView> mTabTextView = new ArrayList<TextView>();
    private SearchView mSearchView;
    private InputMethodManager mImm;
    private SnsManager mSnsManager = SnsManager.getInstance();
    private View mHomeMargin;
    
    /**
     * Runs on the main thread and receives the delayed search and keyboard messages posted here,
     * as well as the SNS result codes; onClickLogOff passes this handler to SnsManager.setActivity
     * before starting a login.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case ConstantManager.SNS_LOGIN_SUCCESS:
        		{
        			Toast.makeText(ManageTab.this, 
        				getString(R.string.IDS_GRC_POP_LOGGED_IN), 
            			Toast.LENGTH_SHORT).show();
        			break;
        		}
        		case HANDLER_MSG_SHOW_SEARCH:
        		{
        			// On tablets, the first request expands the collapsed SearchView; a request
        			// while it is already expanded submits its current text instead.
        			if(DeviceInfo.isTablet()) {
        				if(mSearchView != null && mSearchView.isIconified()) {
        					mSearchView.setIconified(false);
        				} else {
        					searchForTab();
        				}
        			} else {
        				// On phones, search is a separate activity; CLEAR_TOP with SINGLE_TOP
        				// reuses an existing SearchList instance instead of stacking another one,
        				// and the empty keyword opens it with no query.
        				Intent intent = new Intent(ManageTab.this, SearchList.class);
        				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        				intent.putExtra("Keyword", "");
        				startActivity(intent);
        			}
        			
        			break;
        		}
        		case HANDLER_MSG_HIDE_KEYBOARD:
        		{
        			// Both checks are needed because mImm and mSearchView are set only on tablets.
        			if(mImm != null) {
        				if(mSearchView != null) {
        					mImm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        				}
        			}
        			
	        		break;
        		}
        		
				// A successful friend step needs no UI; only the error case shows the user a
				// message.
				case ConstantManager.SNS_FRIEND_PROC_SUCCESS:
				{
					Log.d(TAG, "SNS_FRIEND_PROC_SUCCESS");
					
	        		break;
				}
				case ConstantManager.SNS_FRIEND_PROC_ERROR:
				{
					Log.d(TAG, "SNS_FRIEND_PROC_ERROR");
					
					Toast.makeText(ManageTab.this, 
            				getString(R.string.IDS_GRC_POP_FAILED_TO_LOG_IN), 
            				Toast.LENGTH_SHORT).show();
				
        			break;
				}
        	}
        }
    };	
		
	/**
	 * Sends SNS activity results back to SnsManager; the parent implementation is called
	 * afterwards in every case.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){ 
			case ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE:
				// After the terms are accepted, a new login is always started; an existing session
				// is logged out first, so loginConnect always runs from the logged-out state.
				if (resultCode == RESULT_OK) {
					// log out and log in again
					if(!mSnsManager.isLogin()) {
						mSnsManager.loginConnect(true);
					} else {
						mSnsManager.logout("ManageTab::onActivityResult()");
						mSnsManager.loginConnect(true);
					}
					break;
        		}
				// not OK: falls through to the connect result handling
			case ConstantManager.FACEBOOK_AUTH_CODE:
				// Reached for Facebook authorization results and also, by falling through, for a
				// terms result other than RESULT_OK; both are passed to connectSucess with the
				// original codes.
				mSnsManager.connectSucess(requestCode, resultCode, data);
				break;
		} 
		 
		super.onActivityResult(requestCode, resultCode, data);        	
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Starts the analytics session that onDestroy ends.
		FingraphAgent.onStartSession(this, ConstantManager.FINGRAPH_APP_KEY);
		
		/** Get Self Upgrade **/  
		Thread t = new Thread() 
		{ 
		public void run() 
		    { 
				SelfUpgradeCheck(); 
		    } 
		}; 
		
		// SelfUpgradeCheck runs on this plain thread: it checks a file on external storage and
		// starts m_asyncTask, whose onPostExecute may later finish this activity and open the
		// upgrade screen.
		t.start(); 
		
		SnsManager.getInstance().setActivity(this, null);
		
        // Tablets and phones use different layouts; both must provide the scroller and option
        // button, and the tablet layout must also provide the SearchView, home button and home
        // margin looked up below.
        if(DeviceInfo.isTablet()) {
        	// init for search
        	mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        	setContentView(R.layout.tab_manage_tab);
        } else {
        	setContentView(R.layout.manage_tab);
        }
        
        mTabHost = getTabHost();
		mHorizontalScroll = (HorizontalScrollView)findViewById(R.id.scroll);

        // init option menu
		mBtnOption = (ImageButton)findViewById(R.id.btnOption);
		// The tag holds the tooltip text that HoverUtils.wrapInfoPreview shows; a long press shows
		// the same description through Utils.
		mBtnOption.setTag(getString(R.string.IDS_GRC_OPT_MORE_OPTIONS));	// set tooltip
		HoverUtils.wrapInfoPreview(mBtnOption);
		mBtnOption.setOnClickListener(this);
		mBtnOption.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Utils.showMenuDescription(ManageTab.this, v, R.string.IDS_GRC_OPT_MORE_OPTIONS);
				return true;
			}
		});
	
		// Both branches are identical, so on tablets and phones alike the option button is visible
		// only when a navigation bar is present.
		if(!DeviceInfo.isTablet()) {
			// set button visible
			if(DeviceInfo.hasNavigationBar(this)) {
				mBtnOption.setVisibility(View.VISIBLE);
			} else {
				mBtnOption.setVisibility(View.GONE);
			}
		} else {
			// set button visible
			if(DeviceInfo.hasNavigationBar(this)) {
				mBtnOption.setVisibility(View.VISIBLE);
			} else {
				mBtnOption.setVisibility(View.GONE);
			}
		}
		
		// The SearchView starts collapsed because it is iconified by default; the search key, a
		// menu long press, a handler message or its own icon expands it.
		if(DeviceInfo.isTablet()) {
			//init search view
			mSearchView = (SearchView)findViewById(R.id.btnSearch);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setOnCloseListener(this);
			mSearchView.setIconifiedByDefault(true);
			
			//init home button
			mBtnHome = (ImageButton)findViewById(R.id.btnHome);
			mBtnHome.setOnClickListener(this);
			mHomeMargin = findViewById(R.id.homeMargin);
			// The home button starts disabled because Picks, tab 0, is shown first; the tab
			// listener enables it on every other tab.
			mBtnHome.setClickable(false);
			
			// Walks the SearchView's child views to cap the query field at 30 characters and
			// customise the first ImageView found; countImageView must still be 0 for the right
			// view to be chosen.
			traverseView(mSearchView, 0); 
		}
        
        // The order of these calls fixes the tab indexes: on tablets the invisible "Search" tab is
        // index 5 and the optional exclusive tab is index 6, while phones have no search tab. Each
        // title is also the tab tag, and AsyncTaskLogOff and onClickLogOff find the friends tab by
        // that tag.
        if(DeviceInfo.isTablet()) {
	        setupTab(getString(R.string.IDS_GRC_BUTTON_PICKS), 		new Intent(this, PicksList.class));
	        setupTab(getString(R.string.IDS_GRC_SK3_CATEGORIES), 	new Intent(this, AppsCategoryList.class).putExtra("Type", "normal"));
	        setupTab(getString(R.string.IDS_GRC_BODY_GAMES), 		new Intent(this, AppsCategoryList.class).putExtra("Type", "game"));
	        setupTab(getString(R.string.IDS_GRC_BODY_FRIENDS), 		new Intent(this, FriendsList.class));
	        setupTab(getString(R.string.IDS_GRC_HEADER_INFO), 		new Intent(this,Info.class));
	        setupTab("Search", new Intent(this, SearchListForTab.class));
	        // The exclusive tab is added only when DeviceInfo holds exclusive data marked for
	        // display, and its title comes from that data.
	        if(DeviceInfo.sExclusive != null && DeviceInfo.sExclusive.isDisplay()) { 
	        	setupTab(DeviceInfo.sExclusive.getTitle(), 	new Intent(this, Exclusive.class));
        	}
        } else {
	        setupTab(getString(R.string.IDS_GRC_BUTTON_PICKS), 		R.drawable.btn_picks_selector, 			new Intent(this, PicksList.class));
	        setupTab(getString(R.string.IDS_GRC_SK3_CATEGORIES), 	R.drawable.btn_categoryies_selector, 	new Intent(this, AppsCategoryList.class).putExtra("Type", "normal"));
	        setupTab(getString(R.string.IDS_GRC_BODY_GAMES), 		R.drawable.btn_games_selector, 			new Intent(this, AppsCategoryList.class).putExtra("Type", "game"));
	        setupTab(getString(R.string.IDS_GRC_BODY_FRIENDS), 		R.drawable.btn_friends_selector, 		new Intent(this, FriendsList.class));
	        setupTab(getString(R.string.IDS_GRC_HEADER_INFO), 		R.drawable.btn_info_selector, 			new Intent(this,Info.class));
	        if(DeviceInfo.sExclusive != null && DeviceInfo.sExclusive.isDisplay()) { 
	        	setupTab(DeviceInfo.sExclusive.getTitle(), 	R.drawable.btn_exclusive_selector, new Intent(this, Exclusive.class));
        	}
        }
		
        // Runs after every tab switch, including those made in code by the home button, search,
        // Back and onClose. It keeps the header buttons, title shadows, slide animation, cache and
        // scroll position in step with the new tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        		public void onTabChanged(String tabId) {			
			
        		final View curView = mTabHost.getCurrentTabView();
        		
        		// The click sound plays only on phones, and only when the tab view has focus.
        		if(curView.hasFocus() && !DeviceInfo.isTablet()) {
        			curView.playSoundEffect(SoundEffectConstants.CLICK);        			
        		}
        		
        		int currentTab = mTabHost.getCurrentTab();
        		if(DeviceInfo.isTablet()) {
        			// On the hidden search tab the home button becomes a back arrow and its margin
        			// is hidden; a visible tab clears and collapses any open SearchView and
        			// restores the home icon and margin.
        			if(currentTab == HIDDEN_TAB_SEARCH) {
        				if(mBtnHome != null) {
        					mBtnHome.setImageResource(R.drawable.btn_back_normal);
        					mHomeMargin.setVisibility(View.GONE);
        				}
        			} else {
        				if(mSearchView != null && !mSearchView.isIconified()) {
        					// Setting an empty query with submit false clears the text without
        					// calling onQueryTextSubmit.
        					mSearchView.setQuery("".subSequence(0, 0), false);
        					mSearchView.setIconified(true);
        				}
        				
        				if(mBtnHome != null) {
        					mBtnHome.setImageResource(R.drawable.btn_home_normal);
        					mHomeMargin.setVisibility(View.VISIBLE);        					
        				}
        			}
        		}

        		// Only visible tabs are remembered, so leaving search returns to the tab the user
        		// came from.
        		if(currentTab != HIDDEN_TAB_SEARCH) {
        			mCallBackTab = currentTab;
        		}
        		
        		if(DeviceInfo.isTablet()) {
        			if(mBtnHome != null) {
        				// Picks is the tab the home button leads to, so the button is disabled
        				// while Picks is shown.
        				if(currentTab == TAB_PICKS) {
        					mBtnHome.setClickable(false);
        				} else {
        					mBtnHome.setClickable(true);
        				}
        			}
        		}
        		
        		// set shadow
    			for(TextView tv : mTabTextView) {
    				// Every title first gets the normal shadow; then the current tab's title gets
    				// a slightly larger radius, 2.75 against 2.5, to mark it.
    				tv.setShadowLayer(2.5f, 1.0f, 1.0f, Color.WHITE);
    			}
    			
    			if(mTabTextView.get(currentTab) != null) {
    				mTabTextView.get(currentTab).setShadowLayer(2.75f, 1.0f, 1.0f, Color.WHITE);
    			}
				
				// A lower index slides the content in from the left and a higher one from the
				// right; selecting the same index plays nothing. For example, going from Info (4)
				// to Picks (0) slides in from the left.
				if (currentTab < mBeforeTabIdx) {
					// Left To Right 
					PlayAnim(mTabHost.getTabContentView(), getBaseContext(), R.anim.slide_in_from_left, 0);
				} else if (currentTab > mBeforeTabIdx) {
					// Right To Left 
					PlayAnim(mTabHost.getTabContentView(), getBaseContext(), R.anim.slide_in_from_right, 0);
				}	

				mBeforeTabIdx = currentTab;			
				
				// Empties CacheManager's memory cache on every switch and then requests a garbage
				// collection; System.gc is only a hint to the runtime.
				CacheManager cache = CacheManager.getInstance(ManageTab.this);
				cache.clearMemoryCache();
				System.gc();
				
				// horizontal scroll moving
		        if(DeviceInfo.isTablet()) {
		        	
		        	// Centres the selected tab. The widget width divided by the visible tab count
		        	// (all children minus the hidden search tab) gives one tab's width, and
		        	// nStartPosition is the selected tab's left edge. Example: width 1200 with 6
		        	// children gives 5 tabs of 240; tab 2 starts at 1200 - 240*3 = 480, and with
		        	// an 800-pixel scroller and a 240-pixel tab_width the offset is 280, so the
		        	// scroller moves to 200.
		        	TabWidget widget = mTabHost.getTabWidget();
		        	if(currentTab != HIDDEN_TAB_SEARCH) {
	        			int TotalVisibleTabCount = widget.getChildCount() - 1;
	        			int nStartPosition = widget.getWidth() - widget.getWidth() / (TotalVisibleTabCount) * (TotalVisibleTabCount - currentTab);
	        			
	        			int nScrollPosition = (int)((mHorizontalScroll.getWidth() - getResources().getDimensionPixelSize(R.dimen.tab_width)) / 2);
	        			mHorizontalScroll.scrollTo(nStartPosition - nScrollPosition, 0);
	        		}
		        }else{
		        	// Phones have no hidden tab, so every child counts. Example: width 600 with 5
		        	// tabs gives 120 per tab; tab 3 starts at 600 - 120*2 = 360, and the scroller
		        	// moves to 360 minus (tab_width + 2), leaving about one tab's width before the
		        	// selected tab.
		        	int curTab;
	        		curTab = mTabHost.getCurrentTab();
	        		
	        		TabWidget widget = mTabHost.getTabWidget();
		        	int TotalTabCount = widget.getChildCount();
		        	
		        	int nStartPosition = widget.getWidth() - (widget.getWidth() / (TotalTabCount) * (TotalTabCount - curTab));
		    		mHorizontalScroll.scrollTo(nStartPosition - (getResources().getDimensionPixelSize(R.dimen.tab_width)+2), 0);
		    		
		        }
				
			}
		});
		
		// Records the scroller's right edge as the starting width that onConfigurationChanged
		// restores.
		mBeforeScrollWidth = mHorizontalScroll.getRight();
		
		// On phones, after the first layout pass, a tab strip wider than the display jumps to its
		// right end and then smooth-scrolls back to the start 500 ms later, so the strip visibly
		// moves across the tabs that were off screen.
		if(!DeviceInfo.isTablet()) {
			final WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
		
			mHorizontalScroll.post(new Runnable() {
				@Override
				public void run() {
					int startX = mTabHost.getTabWidget().getWidth();
					if (display.getWidth() < startX) {
						mHorizontalScroll.scrollTo(startX - display.getWidth(), 0);
						
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								mHorizontalScroll.smoothScrollTo(0, 0);
							}
						}, 500);
					}
				}
				
			});
		}
	}
 
    @Override
    protected void onDestroy() {
    	// Frees the cache's recyclable memory and ends the analytics session before the parent's
    	// teardown.
    	CacheManager cache = CacheManager.getInstance(this);
    	cache.clearRecycleMemoryCache();
    	
    	System.gc();
    	
    	FingraphAgent.onEndSession(this);
    	
    	super.onDestroy();
    }
    
	/**
	 * Starts the given animation on dstView after start_offset milliseconds and returns it; when
	 * dstView is null it returns null and nothing is animated.
	 */
	public Animation PlayAnim(View dstView, Context context, int anim ,int start_offset) {
		Animation posAnimation = null;
		
		if (dstView != null) {
			posAnimation = AnimationUtils.loadAnimation(context, anim);
			posAnimation.setStartOffset(start_offset);
			dstView.startAnimation(posAnimation);
		}
		
		return posAnimation;
	}
    
    /**
     * Set when a menu long press has opened the search view on a tablet without a navigation bar,
     * so that the matching key-up is swallowed and the flag reset.
     */
    boolean isMenuKeyLongPressed = false;
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
        // Back, Menu and Search are handled here; a case that returns does not pass the event to
        // the parent, while a case that breaks falls through to super.dispatchKeyEvent.
        switch (event.getKeyCode()) {
        	case KeyEvent.KEYCODE_BACK:
        	{
        		// Back acts only on key-up; when goBack has nothing to undo, the event goes to the
        		// parent, which normally finishes the activity.
        		if(event.getAction() == KeyEvent.ACTION_UP) {
		       		if (goBack() == true) {
		       			return true;
		       		}
	       		}
	       		break;
        	}
            case KeyEvent.KEYCODE_MENU:
            {
            	// Tablets with a navigation bar open the custom popup on key-up; tablets without
            	// one open search with a long press instead.
            	if(DeviceInfo.isTablet()) {
		            if(DeviceInfo.hasNavigationBar(this)) {
            			if(event.getAction() == KeyEvent.ACTION_UP) {
            				onClickOptionMenu(mBtnOption);
            				return true;
            			}
		            } else {
			            if(event.getAction() == KeyEvent.ACTION_UP) {
			            	if(isMenuKeyLongPressed) {
			            		isMenuKeyLongPressed = false;
			            		return true;
			            	} else {
			            		
			            		// A short press on a tablet without a navigation bar returns false
			            		// here, without reaching the parent.
			            		return false;
			            	}
			            } else {
			            	// Menu key
			            	if(event.isLongPress()) {
			            		isMenuKeyLongPressed = true;
			            		mSearchView.setIconified(false);
			            		return true;
			            	}
			            }
		            }
            	} else {
            		// Menu key
		            if(event.isLongPress()) {
		            	// On phones only a long press is handled, and it opens SearchList; every
		            	// other menu event returns false below.
		            	Intent intent = new Intent(ManageTab.this, SearchList.class);
						intent.putExtra("Keyword", "");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
		            	return true;
		            }	
            	}
            	
            	return false;
            }
            case KeyEvent.KEYCODE_SEARCH:
            {
            	// On tablets the search key opens search on key-up through a handler message
            	// delayed 100 ms, and key-down returns false; phones pass the key to the parent.
            	if(DeviceInfo.isTablet()) {
            		if(event.getAction() == KeyEvent.ACTION_UP) {
            			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_SHOW_SEARCH, 100);
            			return true;
            		} 
            		return false;
                }
            	break;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
		// On API 11 and later the scroller's right edge is set directly; older versions restore
		// the width through its layout params.
		if(DeviceInfo.sSdkVersion >= Build.VERSION_CODES.HONEYCOMB) {		// api level 11
			mHorizontalScroll.setRight(mBeforeScrollWidth);
		} else {
			ViewGroup.LayoutParams params = mHorizontalScroll.getLayoutParams();
        	params.width = mBeforeScrollWidth;
        	mHorizontalScroll.setLayoutParams(params);
       }
		
		int curTab;
		curTab = mTabHost.getCurrentTab();

		TabWidget widget = mTabHost.getTabWidget();
		if(curTab != HIDDEN_TAB_SEARCH) {
			// Uses a fixed count of 5 tabs. Example: widget width 1000 gives 200 per tab, so tab 3
			// starts at 1000 - 200*2 = 600; half of the saved width minus tab_width is then
			// subtracted, and no scroll happens while the saved width is still 0.
			int nStartPosition = widget.getWidth() - widget.getWidth() / 5 * (5 - curTab);
			
			int nScrollPosition = (int)((mBeforeScrollWidth - getResources().getDimensionPixelSize(R.dimen.tab_width)) / 2);
			if(mBeforeScrollWidth != 0) {
				mHorizontalScroll.scrollTo(nStartPosition - nScrollPosition, 0);
			}
		}
		
		// Stores the width measured now, so the next configuration change restores it.
		mBeforeScrollWidth = mHorizontalScroll.getMeasuredWidth();
    }

	/**
	 * Tablet variant with a text-only indicator; the title also serves as the tab tag, and lookups
	 * by tag, such as the friends tab, depend on it.
	 */
	private void setupTab(String _tag, Intent _intent) {
		View tabview = createTabView(mTabHost.getContext(), _tag, -1);
		
		TabHost.TabSpec spec = mTabHost.newTabSpec(_tag).setIndicator(tabview).setContent(_intent);  
        mTabHost.addTab(spec);  
	}
	
	/**
	 * Phone variant: the same as above, but with a selector drawable as the tab icon.
	 */
	private void setupTab(String _tag, int _iconId, Intent _intent) {
		View tabview = createTabView(mTabHost.getContext(), _tag, _iconId);
		
		TabHost.TabSpec spec = mTabHost.newTabSpec(_tag).setIndicator(tabview).setContent(_intent);  
        mTabHost.addTab(spec);  
	}
		
	/**
	 * Builds a tab indicator. The text "Search" selects an empty layout with a blank, transparent
	 * title, and on tablets shrinks it to 0 by 0 so it takes no space. Every call, the search tab
	 * included, appends its title view to mTabTextView, which keeps that list aligned with the tab
	 * indexes.
	 */
	private View createTabView(final Context _context, final String _text, int _iconId) {
		
		// This placeholder is always replaced by one of the layouts inflated below.
		View tab = new View(_context);
		
		if(!"Search".equals(_text)) {
			tab = LayoutInflater.from(_context).inflate(R.layout.tab_layout, null);
		} else {
			tab = LayoutInflater.from(_context).inflate(R.layout.empty_tab_layout, null);
			
			if(DeviceInfo.isTablet()) {
				ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
				tab.setLayoutParams( params );
			}
		}
		
		if(tab != null) {
			TextView tv = ((TextView)tab.findViewById(R.id.tab_title));
			if("Search".equals(_text)) {
				tv.setText("");
				tv.setTextColor(Color.TRANSPARENT);
			} else {
				tv.setText(_text );
			}
			mTabTextView.add(tv);
		
			ImageView iv = ((ImageView)tab.findViewById(R.id.tab_icon));
			// An icon id of -1 means no icon, and the icon view is then hidden; the null check
			// allows a layout without tab_icon in that case.
			if( _iconId != -1 ) {
				iv.setImageResource(_iconId);
			}else {
				if( iv != null ) {
					iv.setVisibility(View.GONE);
				}
			}
		}
		
		return tab; 
	}
	
	/**
	 * Loads the tablet or phone menu resource; both must define every item id that
	 * onPrepareOptionsMenu looks up with findItem.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu){ 
		boolean result = super.onCreateOptionsMenu(menu); 
		    
		MenuInflater inflater = getMenuInflater(); 
		if(DeviceInfo.isTablet()) {
			inflater.inflate(R.menu.popup_for_tab, menu); 
		} else {
			inflater.inflate(R.menu.popup, menu); 
		}
		
		return result; 
	} 

	/**
	 * Runs before the system menu is shown: it sets the login item's title from SnsManager's state
	 * and the refresh item's visibility from the current tab.
	 */
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {			
		int currentTab;
		SnsManager snsManager = null;

		snsManager = SnsManager.getInstance();
		
		currentTab = mTabHost.getCurrentTab();
	
		//LoginOut
		for(int i=0; i<menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			switch (item.getItemId()) { 
				case R.id.Logoff: 
				{
					if(snsManager.isLogin()) {
						item.setTitle(R.string.IDS_GRC_BODY_LOG_OUT);
						item.setTitleCondensed(getString(R.string.IDS_GRC_BODY_LOG_OUT));
					} else {
						item.setTitle(R.string.IDS_GRC_SK_LOG_IN);
						item.setTitleCondensed(getString(R.string.IDS_GRC_SK_LOG_IN));
					}
					break;
				}
			}
		}
		
		//Refresh
		switch(currentTab) {
			// Refresh is always shown on Picks, on Categories and Games only on tablets, on
			// Friends only while logged in, and never on Info or on any higher index such as the
			// hidden search or exclusive tab.
			case TAB_PICKS:
				menu.findItem(R.id.RefreshData).setVisible(true);
				break;
			case TAB_CATEGORY:
			{
				if(DeviceInfo.isTablet()) {
					menu.findItem(R.id.RefreshData).setVisible(true);
				} else {
					menu.findItem(R.id.RefreshData).setVisible(false);
				}
				break;
				
			 }
			 case TAB_GAME:
			 {
				 if(DeviceInfo.isTablet()) {
						menu.findItem(R.id.RefreshData).setVisible(true);
					} else {
						menu.findItem(R.id.RefreshData).setVisible(false);
					}
				 break;
				 
			 }
			case TAB_FRIEND:
			{
				// check SNS
				if(snsManager.isLogin()) {
					menu.findItem(R.id.RefreshData).setVisible(true);
				} else {
					menu.findItem(R.id.RefreshData).setVisible(false);
				}
				
				break;
			}
			case TAB_INFO:
				menu.findItem(R.id.RefreshData).setVisible(false);
				break;
			default:
				menu.findItem(R.id.RefreshData).setVisible(false);
				break;
		}
		
		//Option Icon
		if(DeviceInfo.isUsingBlackIconDevice(this)) {
			// Devices reported as using black icons get dark versions of the four item icons.
			menu.findItem(R.id.Search).setIcon(R.drawable.opt_search_ico_black);
			menu.findItem(R.id.RefreshData).setIcon(R.drawable.ic_menu_refresh_black);
			menu.findItem(R.id.optionNotice).setIcon(R.drawable.opt_help_ico_black);
			menu.findItem(R.id.Logoff).setIcon(R.drawable.opt_login_ico_black);
		}
		
		return super.onPrepareOptionsMenu(menu); 
	} 
	
	/**
	 * Latest query text seen by onQueryTextChange.
	 */
	private String mTempQuery = "";
	
	/**
	 * Returns true for the items handled here and false for unknown ids, so the parent can take
	 * them. Refresh sends one broadcast action per tab; Categories and Games send the same action,
	 * and Info or search send nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		Intent intent;
		boolean isEvent = true; 
		
		switch (item.getItemId()) { 
			case R.id.Search:
			{
				// Search goes through mHandler after 100 ms, so the menu, the popup and the search
				// key share the HANDLER_MSG_SHOW_SEARCH path.
				mHandler.sendEmptyMessageDelayed(HANDLER_MSG_SHOW_SEARCH, 100);
				
				break;
			}
			case R.id.RefreshData:
			{
				int currentTab = mTabHost.getCurrentTab();
				switch (currentTab) {
		            case TAB_PICKS: {
		            	intent = new Intent(ConstantManager.PICKSLIST_REFRESH);
						sendBroadcast(intent);
						
						break;
					}
		                
		             case TAB_CATEGORY: {
		            	intent = new Intent(ConstantManager.APPSCATEGORYLIST_REFRESH);
						sendBroadcast(intent);
		            	 
						break;
		            }	
					case TAB_GAME: {
						intent = new Intent(ConstantManager.APPSCATEGORYLIST_REFRESH);
						sendBroadcast(intent);
							
						break;
					 	
					}
					case TAB_FRIEND: {
		            	intent = new Intent(ConstantManager.FRIENDSLIST_REFRESH);
						sendBroadcast(intent);
		            	 
		            	break;
		            }
				}
				
				break;
			}
			case R.id.optionNotice: {
				intent = new Intent(this,NoticeList.class);
				startActivity(intent);
				break; 
			}	
			case R.id.Logoff:
			{				 
				onClickLogOff();
				break;
			}
			default: 
			{
				isEvent = false; 
			}
		}

		return isEvent; 
	}
    
	/**
	 * Logs out of the social network on a background thread while a non-cancelable progress dialog
	 * is shown; as an inner class it uses this activity's clients, tab host and activity manager.
	 * An AsyncTask instance runs once, so onClickLogOff creates a new one for each logout.
	 */
	public class AsyncTaskLogOff extends AsyncTask<Void, Void, Boolean> {
    	private ProgressDialog dlg = null;
    	
    	@Override
    	protected void onPreExecute() {
    		try {
    			// SDK 15 or lower on phones passes the Holo Light theme; everything else uses the
    			// default theme.
    			if(android.os.Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
    				dlg = new ProgressDialog(ManageTab.this, AlertDialog.THEME_HOLO_LIGHT);
    			} else {
    				dlg = new ProgressDialog(ManageTab.this);
    			}
				dlg.setMessage(getString(R.string.IDS_GRC_POP_LOG_OUT_ING_YOTA));
				dlg.setCancelable(false);
				dlg.show();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		
        	super.onPreExecute();
    	}
         
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		boolean result = true;
    		
    		try {
    	    	// Devices with a China MCC log out of Weibo, first through SnsManager, whose
    	    	// errors are only printed, then through the Weibo client; all other devices log
    	    	// out of Facebook. Only an exception from the outer calls makes the result false.
    	    	if(DeviceInfo.isMccChina()) {
    	    		// china : simple sns
    	    		try {
    	    			SnsManager snsManager = SnsManager.getInstance();
    	    			snsManager.weiboLogout();
    	    		} catch (Exception e) {
    	    			e.printStackTrace();
    	    		}
    	    		mWeibo.logout(ManageTab.this);
    	    	} else {
    	    		// global : facebook
    	    		mFacebook.logout(ManageTab.this);
    	    	}
    		} catch (Exception e) {
    			e.printStackTrace();
    			result = false;
    		}
			
			return result;
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		try {
    			// The dialog is dismissed first, whatever the result; any exception in this method
    			// is printed and swallowed.
    			dlg.dismiss();
    			
    			if(result == true) {
	    			// On success SnsManager is bound to this activity again without a handler, and
	    			// its own login state is cleared.
	    			SnsManager snsManager = SnsManager.getInstance();
	    			snsManager.setActivity(ManageTab.this, null);
	    			snsManager.logout("ManageTab::AsyncTaskLogOff");
		    		
		    		// The friends tab's activity, by its tag (the tab title); null if it was never shown.
		    		FriendsList friend = (FriendsList)getLocalActivityManager().getActivity(getString(R.string.IDS_GRC_BODY_FRIENDS));
		    		// On the friends tab the login screen is shown at once; on any other tab a
		    		// friends activity that already exists is marked as not loaded.
		    		if(TAB_FRIEND == mTabHost.getCurrentTab()) {
		    			friend.DisplayLoginScreen();
		    		} else if(friend != null) {
		    			friend.setmAlreadyLoaded(false);
		    		}
    			} else {
    				Toast.makeText(ManageTab.this, R.string.IDS_GRC_POP_LOGOUT_FAILED_TRY_LATER, Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		super.onPostExecute(result);
    	}
    	
    }
	
	/**
	 * Called from both the system menu and the popup. Regions without SNS support get an alert; a
	 * logged-in user must confirm before AsyncTaskLogOff runs; a logged-out user is sent to login,
	 * through FriendsList's own flow when that tab is current.
	 */
	private void onClickLogOff() {
		
		if(!Utils.isSupportSNS(DeviceInfo.sMccMnc)) {
			Utils.AlertDialogNotSupportFunction(this);
		} else {
			SnsManager snsManager = SnsManager.getInstance();
			
			if(snsManager.isLogin()) {
				// SDK 15 or lower on phones uses the Holo Light dialog theme; apart from that, the
				// two branches build the same confirmation, with the social network name placed
				// into the message.
				if(android.os.Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
					alert.setTitle(android.R.string.dialog_alert_title);
					alert.setMessage(String.format(getString(R.string.IDS_GRC_BODY_YOU_MUST_BE_CONNECTED_TO_YOUR_PS_ACCOUNT_TO_WRITE_COMMENTS_AND_SEE_YOUR_FRIENDS_APP_LIST_DISCONNECT_Q), getString(R.string.IDS_GRC_BODY_SOCIAL_NETWORK)));
					
					alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
			            	{
			            		dialog.dismiss();
			            		try {
			            			AsyncTaskLogOff task = new AsyncTaskLogOff();
			            			task.execute();
			            		} catch (RejectedExecutionException e) {
		        		    		// execute throws this when the executor cannot take the task;
		        		    		// the exception is only logged, and no logout happens.
		        		    		Log.w(TAG, toString() + "  alert.setPositiveButton onClick  " + e.getClass().toString());
			            		} catch (Exception e) {
			            			e.printStackTrace();
			            		}
			            	}
			        	});
					
					alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.dismiss();
						  }
					});
					
					alert.show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					  alert.setTitle(android.R.string.dialog_alert_title);
					  
					  alert.setMessage(String.format(getString(R.string.IDS_GRC_BODY_YOU_MUST_BE_CONNECTED_TO_YOUR_PS_ACCOUNT_TO_WRITE_COMMENTS_AND_SEE_YOUR_FRIENDS_APP_LIST_DISCONNECT_Q), getString(R.string.IDS_GRC_BODY_SOCIAL_NETWORK)));

					  alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						  	public void onClick(DialogInterface dialog, int whichButton)
		            	{
		            		dialog.dismiss();
		            		try {
		            			AsyncTaskLogOff task = new AsyncTaskLogOff();
		            			task.execute();
		            		} catch (RejectedExecutionException e) {
	        		    		Log.w(TAG, toString() + "  alert.setPositiveButton onClick  " + e.getClass().toString());
		            		} catch (Exception e) {
		            			e.printStackTrace();
		            		}
		            	}
		        	});
					  
		        	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.dismiss();
						  }
					});
		        	alert.show();
				}
			} else {
		    	// On the friends tab the current child activity is that FriendsList, which runs
		    	// the login itself.
		    	if(mTabHost.getCurrentTabTag().equals( getString(R.string.IDS_GRC_BODY_FRIENDS) )) {
		    		FriendsList friend = (FriendsList)getLocalActivityManager().getCurrentActivity();
		    		friend.showSnsLoginConnect();
		    	} else {
		    		// On other tabs the login starts here, with mHandler registered so that its
		    		// login-success and friend-result cases can be reached.
		    		mSnsManager = SnsManager.getInstance();
		    		mSnsManager.setActivity(this, mHandler);
		    		mSnsManager.loginConnect();
		    	}
			}
		}
	}
	

	/**
	 * The option button opens the popup; the home button, present only on tablets, returns to
	 * Picks, which also runs the tab change listener.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnOption:
			{
				onClickOptionMenu(v);
				break;
			}
			case R.id.btnHome:
			{
				mTabHost.setCurrentTab(TAB_PICKS);
				break;
			}
		}
	}
	
	
	/**
	 * Submits the SearchView's current trimmed text; this path is used when search is requested
	 * while the view is already expanded.
	 */
	private void searchForTab() {
		if(mSearchView != null) {
			String strQuery = mSearchView.getQuery().toString().trim();
			searchForTab(strQuery);
		}
	}
	
	private void searchForTab(String _query) {
		if(mSearchView != null) {
			// Queries shorter than 2 characters only show a toast stating the minimum. Example:
			// "a" is refused, while "ab" saves the current tab, switches to the hidden search tab,
			// runs the search and hides the keyboard 100 ms later.
			if (_query.length() >= 2) { 
				if(mTabHost.getCurrentTab() != HIDDEN_TAB_SEARCH) {
					mCallBackTab = mTabHost.getCurrentTab();
					mTabHost.setCurrentTab(HIDDEN_TAB_SEARCH);
				}
				
				// After setCurrentTab, the current child activity is the search tab's
				// SearchListForTab, which receives the trimmed query.
				SearchListForTab activity = (SearchListForTab)getCurrentActivity();
				activity.Search(_query.trim());		
				
				mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_KEYBOARD, 100);
			} else {
				Toast.makeText(this, 
					String.format(getString(R.string.IDS_GRC_POP_ENTER_AT_LEAST_PD_CHARACTERS_TO_SEARCH), 2)
					, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Builds a new CustomPopupMenu, anchored at v, on every press. It applies the same
	 * refresh-visibility and login-title rules as onPrepareOptionsMenu and the same item actions
	 * as onOptionsItemSelected, so a change to one menu needs the matching change in the other.
	 */
	private void onClickOptionMenu(View v) {
		SnsManager snsManager = SnsManager.getInstance();
		snsManager.setActivity(this, null);
		
		mOptionMenu = new CustomPopupMenu(this, v);
		
		int currentTab;
    	
		if(DeviceInfo.isTablet()) {
			mOptionMenu.getMenuInflater().inflate(R.menu.popup_for_tab, mOptionMenu.getMenu());
		} else {
			mOptionMenu.getMenuInflater().inflate(R.menu.popup, mOptionMenu.getMenu());
		}
		
    	currentTab = mTabHost.getCurrentTab(); 	
		
    	//Refresh
    	switch(currentTab) {
			case TAB_PICKS:
				mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(true);
				break;
			case TAB_CATEGORY:
			{
				if(DeviceInfo.isTablet()) {
					mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(true);
				} else {
					mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(false);
				}
				break;
			 }
			 case TAB_GAME:
			 {
				 if(DeviceInfo.isTablet()) {
						mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(true);
					} else {
						mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(false);
					}
				 break;
			 }
			 case TAB_FRIEND:
			 {
				if(snsManager.isLogin()) {
					mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(true);
				} else {
					mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(false);
				}
				
				break;
			 }
			 case TAB_INFO: 
			 {
				mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(false);
				break;
			 }
			 default:
			 {
				mOptionMenu.getMenu().findItem(R.id.RefreshData).setVisible(false);	
				break;
			 }
		}
    	
    	//LoginOut
    	if(snsManager.isLogin()) {
    		// Only the title is changed here; the system menu also sets the condensed title.
    		mOptionMenu.getMenu().findItem(R.id.Logoff).setTitle(R.string.IDS_GRC_BODY_LOG_OUT);
    	} else {
    		mOptionMenu.getMenu().findItem(R.id.Logoff).setTitle(R.string.IDS_GRC_SK_LOG_IN);
    	}
    	
		mOptionMenu.setOnMenuItemClickListener(new CustomPopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent;
				
				switch (item.getItemId()) { 
					case R.id.Search:
					{
						mHandler.sendEmptyMessageDelayed(HANDLER_MSG_SHOW_SEARCH, 100);
						
						break;
					}
					case R.id.RefreshData:
					{
						int currentTab = mTabHost.getCurrentTab();
						switch (currentTab) {
				            case TAB_PICKS: {
				            	intent = new Intent(ConstantManager.PICKSLIST_REFRESH);
								sendBroadcast(intent);
								
								break;
							}
				                
				             case TAB_CATEGORY: {
				            	intent = new Intent(ConstantManager.APPSCATEGORYLIST_REFRESH);
								sendBroadcast(intent);
				            	 
								break;
				            }	
							case TAB_GAME: {
								intent = new Intent(ConstantManager.APPSCATEGORYLIST_REFRESH);
								sendBroadcast(intent);
									
								break;
							 	
							}
							case TAB_FRIEND: {
				            	intent = new Intent(ConstantManager.FRIENDSLIST_REFRESH);
								sendBroadcast(intent);
				            	 
				            	break;
				            }
						}
						
						break;
					}
					case R.id.optionNotice: {
						intent = new Intent(ManageTab.this,NoticeList.class);
						startActivity(intent);
						break; 
					}	
					case R.id.Logoff:
					{				 
						onClickLogOff();
						break;
					}
				}
				
				// Every item counts as handled, including ids with no case.
				return true;
			}
		});
		
		mOptionMenu.show();
	}
	
	/**
	 * Returns true when Back was used up: on tablets it leaves the hidden search tab for the
	 * remembered tab, or else clears and collapses an open SearchView. Phones always get false, so
	 * Back reaches the parent.
	 */
	public boolean goBack() {
		boolean result = false;
		
		if(DeviceInfo.isTablet()) {
			if(mTabHost.getCurrentTab() == HIDDEN_TAB_SEARCH) {
				mTabHost.setCurrentTab(mCallBackTab);
				result = true;
			} else {
				if(mSearchView != null && !mSearchView.isIconified()) {
					mSearchView.setQuery("".subSequence(0, 0), false);
					mSearchView.setIconified(true);
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Caps the query at 30 characters: a 35-character text is replaced by its first 30 characters,
	 * with submit false. Returning false leaves the SearchView's own handling in place.
	 */
	public boolean onQueryTextChange(String newText) {
		mTempQuery = newText; 
        if(mTempQuery.length() > 30) {
        	mSearchView.setQuery((mTempQuery.subSequence(0, 30)), false);
        }
        
		return false;
	}

	/**
	 * searchForTab does the work; false tells the SearchView that the listener did not fully
	 * handle the submit.
	 */
	public boolean onQueryTextSubmit(String query) {
		searchForTab(query.trim());
		return false;
	}

	/**
	 * Closing the view while the hidden search tab is shown returns to the remembered tab; false
	 * lets the SearchView collapse as usual.
	 */
	public boolean onClose() {
		if(mTabHost.getCurrentTab() == HIDDEN_TAB_SEARCH) {
			mTabHost.setCurrentTab(mCallBackTab);
		}
			
		return false;
	}
	
	/**
	 * Counts the ImageViews traverseView finds over the whole walk, so only the first one found
	 * gets the custom icon and tooltip.
	 */
	private int countImageView = 0;
	
	/**
	 * Depth-first walk: a ViewGroup only recurses into its children, and a leaf gets a
	 * 30-character length filter if it is an AutoCompleteTextView or is counted if it is an
	 * ImageView. Any exception is printed and ends the walk at the level where it was thrown.
	 */
	private void traverseView(View view, int nDepth) {
	    try {
			if(view instanceof ViewGroup) {
				ViewGroup v = (ViewGroup) view;
				
	            for(int i=0; i < v.getChildCount(); i++) {
	            	traverseView(v.getChildAt(i), i);
	            }
	            
	            return;
			}
			
	    	if(view instanceof AutoCompleteTextView) {
	    		AutoCompleteTextView keyword = (AutoCompleteTextView) view;
				final int maxLength = 30;
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(maxLength);
				keyword.setFilters(filterArray);
	    	} else if(view instanceof ImageView) {
	    		countImageView++;
	    		ImageView searchButton = (ImageView) view;
	    		if(countImageView == 1) {
	    			searchButton.setTag(getString(R.string.IDS_GRC_BODY_SEARCH));	// set tooltip
					HoverUtils.wrapInfoPreview(searchButton);
	    			searchButton.setImageResource(R.drawable.searchview_icon);
	    			searchButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						boolean result = false;
						
	    				try {
	    					// The content description is cast to String; a value of another type
	    					// throws, is only printed, and the listener returns false.
	    					CharSequence content = v.getContentDescription();
	    					String msg = (String) content;
	    					Utils.showMenuDescription(ManageTab.this, v, msg);
	    					result = true;
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				
	    				return result;
	    			}});
	    		}    	
	    	}
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}

////////////////////////////////////////////////START/////////////////////////////////////////////////////////
	
	public static final String Attr_Id = "id";
	public static final String Attr_Name = "name";
	public static final String Attr_Name_NumParam = "numParam";
	public static final String Attr_Name_TransactionID = "transactionId";
	public static final String Entry_Param = "param";
	public static final String Entry_Request = "request";
	
	/**
	 * Values used by the self-upgrade check; REQUEST_UPDATE_URL is the only task parameter that
	 * doInBackground acts on.
	 */
	public static final String WHOAMI = "odc";
	public static final String REQUEST_UPDATE_URL = "upgrade";
	public static final String REQUEST_INSTALL = "install";
	
	public static final int INSTALL_START = 0;
	public static final int INSTALL_COMPLETE = 1;
	
	/**
	 * Written by SelfUpgradeCheck and SelfUpgradefromXML on background threads and read in
	 * SelfUpgrade_TASK.onPostExecute; m_upgrade stays null when no reply was parsed.
	 */
	private String m_mccmnc = "";
	private String m_upgrade;
	private String m_downLoadURI;
	private String m_contentSize;
	/**
	 * Set when a test property file exists on external storage; when DeviceInfo.sTestSelfupgrade
	 * is also "true", the request's device model and identifier are replaced by fixed test values.
	 */
	public boolean isFakeUpgrade = false;
	
	
	/**
	 * Created with the activity; an AsyncTask runs at most once, so a second SelfUpgradeCheck on
	 * the same instance ends in the IllegalStateException catch.
	 */
	private SelfUpgrade_TASK m_asyncTask = new SelfUpgrade_TASK();
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int BUFF_SIZE = 2048;
	
	final String asName = "as";
	final String samsungAppsDomain = "samsungapps";
	final String scheme = "http";
	final String hubName = "hub";
	final String topLevelDomain = "com";
	final String odc = "odc";
	final String odsName = "ods";
	final String qaTag = "qa";
	
	/**
	 * Called from the thread started in onCreate: it reads the MCC+MNC, sets the upgrade status to
	 * in progress and starts m_asyncTask on the shared pool executor. A failure to start is only
	 * logged, and the status stays at in progress.
	 */
	public void SelfUpgradeCheck() {
		m_mccmnc = DeviceInfo.sMccMnc;
		final String PROPERTY_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ssuggest.properties";
		
		File profile = new File(PROPERTY_FILE);
		if (profile.exists()) {
			isFakeUpgrade = true;
		}
		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_PROGRESS);
		
		try {
			m_asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{REQUEST_UPDATE_URL});
		} catch (RejectedExecutionException e) {
			Log.w(TAG,"SelfUpgradeCheck RejectedExecutionException");
		} catch (IllegalStateException e) {
			Log.w(TAG,"SelfUpgradeCheck IllegalStateException");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/**
 * Reads the whole reply into one string, then walks it with a namespace-aware pull parser. For
 * each Value element it takes the name attribute and the text of the next event, and stores
 * upgrade, downLoadURI and contentSize, matched without regard to case. Other names and tags are
 * ignored, errors are printed, and content is closed in every case.
 */
public void SelfUpgradefromXML(InputStream content) throws XmlPullParserException {
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		XmlPullParser parser = factory.newPullParser();
		
		try {
			String resultString = "";
			// readLine drops line breaks, so the lines are joined with nothing between them and
			// the parser sees a single line.
			BufferedReader br = new BufferedReader(new InputStreamReader(content));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				resultString = resultString + line;
			}
			br.close();
	
			parser.setInput(new StringReader(resultString));
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
	
					if ("Value".equalsIgnoreCase(name)) {
						String mValueTagName = parser.getAttributeValue(null, "name");
						// The value comes from the event right after the start tag; for an empty
						// element that event is the end tag, whose text is null.
						parser.next();
						String mValueTagText = parser.getText();
						
						if ("upgrade".equalsIgnoreCase(mValueTagName)) {
							m_upgrade = mValueTagText;
						} else if("downLoadURI".equalsIgnoreCase(mValueTagName)) {
							m_downLoadURI = mValueTagText;
						} else if(("contentSize").equalsIgnoreCase(mValueTagName)) {
							m_contentSize = mValueTagText;
						}
					}
					break;
					
				default: break;
				}
				eventType = parser.next();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				content.close(); 
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Returns this app's PackageInfo, or null when the package manager cannot find it.
	 */
	private PackageInfo getMyPackageInfo() {
		PackageManager pkgMgr = this.getPackageManager();
		
		PackageInfo pkgInfo = null;
		
		try {
			pkgInfo = pkgMgr.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return pkgInfo;
	}
    
    /**
     * Serializes the upgrade-check request as XML. The root element carries protocol version,
     * language, device model, network type, MCC, MNC, CSC and API version, and it holds one
     * request element with two param children: a device identifier and this app's
     * package@version@1 entry. Any exception makes the result null.
     */
    private String requestSelfUpgradeEx(Context context) throws IllegalArgumentException, IllegalStateException, IOException {
    	String result = null;
    	
    	try {
    		final XmlSerializer serializer = Xml.newSerializer();
    	
    		final StringWriter writer = new StringWriter();
    		serializer.setOutput(writer);
    	
    		serializer.startDocument("UTF-8", true);
    		serializer.startTag("", "SamsungProtocol");
    		serializer.attribute("", "version", "1.0");
    		serializer.attribute("", "lang", com.sec.ssuggest.upgrade.Utils.getLanguage(context));
    		if(isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade)) {
    			serializer.attribute("", "deviceModel", "TST-PG-WVGA");
    		} else {
    			serializer.attribute("", "deviceModel", com.sec.ssuggest.upgrade.Utils.getDeviceName());
    		}
    		serializer.attribute("", "networkType", Integer.toString(com.sec.ssuggest.upgrade.Utils.getCurrentNetworkType(context)));
    		String mcc = "";
    		String mnc = "";
    		// The first three characters are the MCC and the rest the MNC. Examples: "45005" gives
    		// 450 and 05, "450" gives 450 and 00, and null or fewer than three characters gives
    		// 999 and 00.
    		if(m_mccmnc == null || m_mccmnc.length() < 3) {
    			mcc = "999";
    			mnc = "00";
    		} else {
    			if(m_mccmnc.length() == 3) {
    				mcc = m_mccmnc.substring(0, 3);
    				mnc = "00";
    			} else {
    				mcc = m_mccmnc.substring(0, 3);
    				mnc = m_mccmnc.substring(3, m_mccmnc.length());
    			}
    		}
    		
    		serializer.attribute("", "mcc", mcc); 
    		serializer.attribute("", "mnc", mnc);
    		String csc = com.sec.ssuggest.upgrade.Utils.getCSC();
    		serializer.attribute("", "csc", csc); 
    		
    		final String openApiVersion = com.sec.ssuggest.upgrade.Utils.getOpenAPIVersion();
    		serializer.attribute("", "openApiVersion", openApiVersion);
    		
    		serializer.startTag("", "request");
    		serializer.attribute("", "id", "2346");
    		serializer.attribute("", "name", "updateCheck");
    		// numParam matches the two param elements written below.
    		serializer.attribute("", "numParam", "2");
    		serializer.attribute("", "transactionId", "15");
    		
    		serializer.startTag("", "param");
    		serializer.attribute(null, "name", "imei");
    		
    		// Identifier order: the test value in test mode, then the IMEI, then the serial
    		// number, each skipped when null, empty or "0", and finally a fixed fallback.
    		if(isFakeUpgrade && DeviceInfo.sTestSelfupgrade != null && "true".equals(DeviceInfo.sTestSelfupgrade)) {
    			serializer.text("000000000000000");
    		} else if(DeviceInfo.sImei != null && !DeviceInfo.sImei.equals("") && !DeviceInfo.sImei.equals("0")) {
    			serializer.text(DeviceInfo.sImei);
    		} else if(DeviceInfo.sSerial != null && !DeviceInfo.sSerial.equals("") && !DeviceInfo.sSerial.equals("0")) {
    			serializer.text(DeviceInfo.sSerial);
    		} else {
    			serializer.text("000000000000000");
    		}
    		serializer.endTag("", "param");
    		serializer.startTag("", "param");
    		serializer.attribute(null, "name", "applist");
    		
    		final PackageInfo pkgInfo = getMyPackageInfo();
    		String mVersion = "";
    		
    		// Without package info the version part is empty, which gives
    		// com.valvivia.android.radar@@1.
    		if(pkgInfo == null) {
    			mVersion = "";
    		} else {
    			mVersion = pkgInfo.versionName;
    		}
    		
    		serializer.text("com.valvivia.android.radar" + "@" + mVersion + "@1");
    		serializer.endTag("", "param");
    	
    		serializer.endTag("", "request");    		
    		serializer.endTag("", "SamsungProtocol");
    		serializer.endDocument();
    		
    		result = writer.toString();
    	} catch(Exception ex) {
    		
    	}
		return result;
    }
    
    /**
     * POSTs the request XML through RestClient and passes a 200 reply to SelfUpgradefromXML.
     * Timeouts reach the caller as new exceptions with the same message; any other request error
     * is printed and leaves the status at 0, so nothing is parsed.
     */
    public void requestSelfUpgradeURL() throws SocketTimeoutException, ConnectTimeoutException {
    	final String HTTP = "https://"; 
    	final String HUB_URL = "mkt-odc.samsungapps.com/"; 
    	final String ODS = "ods.as";
    	
        HttpResponse httpResponse = null;
    	    	
    	RestClient client = new RestClient(HTTP + HUB_URL + ODS);
	
		try {
			client.AddParamXMLtype(requestSelfUpgradeEx(ManageTab.this));
			
			httpResponse = client.Execute(RestClient.RequestMethod.POST);
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException(e.getMessage());
		} catch (ConnectTimeoutException e) {
			throw new ConnectTimeoutException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpEntity httpEntity = null;
		InputStream content = null;
		
		int httpStatus = 0;
			
		if (httpResponse != null) {
			httpEntity = httpResponse.getEntity();
			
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
				httpStatus = statusLine.getStatusCode();
			}
		}    
		
		// Only a 200 reply is parsed; a 200 reply without a body just prints a stack trace.
		if (httpStatus == HttpStatus.SC_OK) {
			if (content == null) {
				try {
					throw new Exception("Response content is null.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (content != null) {    
				try {
					SelfUpgradefromXML(content);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		} else if (content != null) {
			// SelfUpgradefromXML closes the body of a 200 reply; any other reply's body is closed here.
			try {
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Runs the upgrade check on a background thread and passes m_upgrade to onPostExecute on the
     * main thread.
     */
    public class SelfUpgrade_TASK extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before it starts returns the current m_upgrade without sending any
            // request.
            if(isCancelled()) return m_upgrade;
            
            // send the update check request and parse the response
            if (REQUEST_UPDATE_URL.equals(params[0])) {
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

            return m_upgrade;
        }

        @Override
        protected void onPostExecute(String parsedText) {
        	// Only the value "1" means an upgrade: the status becomes ended, this activity
        	// finishes, and SelfUpgradeActivity starts with the download URI and size, with
        	// NO_HISTORY keeping it off the back stack. Any other value, null included, leaves the
        	// status as SelfUpgradeCheck set it.
        	if("1".equals(parsedText)) {
        		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_END);
        		
        		if(!isCancelled()) {
        			ManageTab.this.finish();
        			final Intent intent = new Intent(ManageTab.this, SelfUpgradeActivity.class);
	                intent.putExtra("downloadURI", m_downLoadURI);
	                intent.putExtra("contentSize", m_contentSize);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                try {
	                	ManageTab.this.startActivity(intent);
	                } catch(Exception e) {
	                	e.printStackTrace();
	                }
        		} else {
        			DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
        		}
        	}
        }
        
        /**
         * Cancelling resets the upgrade status to its initial value.
         */
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
        }
    }
	
////////////////////////////////////////////////END/////////////////////////////////////////////////////////
}
