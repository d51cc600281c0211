/*
 * Shows a grid of apps for one category, loaded page by page from the server by an AsyncTask
 * subclass that parses an XML reply and appends each page to mAppList, the list the grid adapter
 * also reads. The first page loads in onCreate, and more pages load when scrolling stops at the
 * last item while the first item's total count exceeds the list size. Sort option and free/paid
 * choice are stored in the "settings" preferences under separate keys for "app" and other types,
 * and changing either reloads from page 1. mInLoading is set from onPreExecute until the task ends
 * and blocks new loads. onDestroy cancels a running task and leaves memory cleanup to onCancelled
 * through mCheckClear.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.AppListAdapter;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.xml.AppListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This Activity class is used to show an App list.
 *
 * @see Activity
 * @see View.OnClickListener
 */
public class AppsList extends Activity implements View.OnClickListener{
	/**
	 * Used as the log tag and also passed to getHTTPGETData.
	 */
	private static final String TAG = AppsList.class.getSimpleName();
	private GridView mGridView;
	/**
	 * Shared with mAdapter (see onCreate), so appending here and calling notifyDataSetChanged
	 * shows new pages; cleared on every reload, and set to null by clearMemory.
	 */
	private ArrayList<AppVo> mAppList = new ArrayList<AppVo>();
	private AppListAdapter mAdapter = null;
	/**
	 * Index of the last tapped item, used by onStart to copy ConstantManager.likeCount back into
	 * that item.
	 */
	private int mSelectedAppPosition = 0;
	private LinearLayout mNoResultLayout;
	private LinearLayout mProgressLayout;
	private LinearLayout mMorelayout;
	private LinearLayout mPageTitleBtnLayout;
	private TextView mPageTitle;
	private TextView mSortBy;
	/**
	 * 2 in portrait, 3 in landscape, as computed by getColumnNumber.
	 */
	private int mColNum=2;
	
	/**
	 * Next page to request, starting at 1; displayAppList raises it after each non-empty page, so
	 * a value above 1 means at least one page is shown.
	 */
	private int mCurrentPage = 1;
	private int mPriceType = PRICETYPE_FREE;
	private int mSortOption = 0;
	private int mDefaultSortOption = 0;
	private final static int PRICETYPE_FREE = 0;
	private final static int PRICETYPE_PAID = 1;
	/**
	 * Guard for safeAppListLoadTask: true from onPreExecute until onPostExecute or onCancelled, so
	 * it starts no second load while one runs.
	 */
	private boolean mInLoading = false;
	
	/**
	 * "app" selects the Category/category preference keys; any other value selects the Game keys.
	 */
	private String mType = "";
	private String mCategoryIdx = "";
	private String mCategoryTitle = "";
	
	private Button btnPaid;
	private ImageButton btnBack;
	private ImageButton btnOption;
	private ViewGroup optionGroup;
	
	private SharedPreferences mPref = null;
    private SharedPreferences.Editor mPrefEdit = null;
    /**
     * Set by onDestroy when a task is still running, so onCancelled calls clearMemory instead.
     */
    private boolean mCheckClear = false;
    private PopupMenu popSortBy = null;
    private AsyncTaskLoadAppList loadAppListTask = null;
    /**
     * Passed on to the adapter and to AppDetail.
     */
    private int routeCode = 0;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean r = super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.sortby, menu);

		return r;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Tablets hide this item and reach sorting through the btnOption popup; phones hide
		// btnOption instead (see onCreate).
		if(DeviceInfo.isTablet()) {
			menu.findItem(R.id.SortBy).setVisible(false);
		}

		if(DeviceInfo.isUsingBlackIconDevice(this)) {
			menu.findItem(R.id.RefreshData).setIcon(R.drawable.ic_menu_refresh_black);
			menu.findItem(R.id.SortBy).setIcon(R.drawable.opt_sortby_ico_black);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This is callback method send result when you click any item on menu
	 * @param item Menu Item you select
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.RefreshData:
				// Refresh passes false, so the request bypasses the cache, unlike page loads from
				// scrolling or sort changes.
				updateDataAndView(false);
				break;
			case R.id.SortBy:
				displaySortingAlert();
				break;
			default:
				// Returning false lets the system handle items not listed here.
				result = false;
				break;
		}

		return result;
	}
	
	public void updateDataAndView(boolean _useCache) {
		// Clearing mInLoading here lets safeAppListLoadTask start even if a load is running; it
		// then cancels that task before starting the new one.
		mAppList.clear();
		mCurrentPage = 1;
		mInLoading = false;
		safeAppListLoadTask(_useCache, true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Example: landscape gives 3 columns, anything else 2.
		mColNum = getColumnNumber(newConfig.orientation);
		mGridView.setNumColumns(mColNum);
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// While the task runs, memory is cleared in onCancelled after cancel; otherwise it is
		// cleared at once, which nulls mAdapter so the recycle below is skipped.
		if((loadAppListTask != null) && (loadAppListTask.getStatus() != AsyncTask.Status.FINISHED)){
        	mCheckClear = true;
        	loadAppListTask.cancel(true);
		} else{
			clearMemory();
		}
		
		if(mAdapter != null)
			mAdapter.recycle();
		
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * After this runs mAppList and mAdapter are null, so later code that uses them must check for
	 * null first.
	 */
	synchronized void clearMemory(){
        if(mAppList != null){
        	mAppList.clear();
        	mAppList = null;
        }
        
        if(mAdapter != null){
        	mAdapter.recycle();
        	mAdapter.clear();
        	mAdapter = null;
        }
        
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	public boolean hasNavigationBar() {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		if (dm.heightPixels != 1184) {
		    if (dm.widthPixels == 1196) {
		    }
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);

		setContentView(R.layout.apps_list);
		//Retrieve Data
		Bundle extra = getIntent().getExtras();

		// Holds the default sort, the per-type sort option and the per-type price type.
		mPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		mPrefEdit = mPref.edit();

		// -1 marks a missing key; the default then becomes the first sort choice, 0.
		mDefaultSortOption = mPref.getInt("DefaultSortOption", -1);
		if(mDefaultSortOption == -1) {
			//Activation
			mDefaultSortOption = 0;
		}

		if(extra != null){
			mType = extra.getString("Type");
			mCategoryIdx = extra.getString("CategoryIdx");
			mCategoryTitle = extra.getString("CategoryTitle");

			// With a null or empty type, mSortOption stays 0 and the stored per-type choice is not
			// read.
			if(mType != null && !"".equals(mType)) {
				if(mType.equals("app")) {
					mSortOption = mPref.getInt("CategorySortOption", mDefaultSortOption);
                } else{
                    mSortOption = mPref.getInt("GameSortOption", mDefaultSortOption);
                }
			}
            if(Integer.toString(extra.getInt("RouteCode")) != null) {
                routeCode = extra.getInt("RouteCode");
            }
		}
		
		mPageTitleBtnLayout = (LinearLayout)findViewById(R.id.applist_button_layout);
		mPageTitleBtnLayout.setVisibility(View.VISIBLE);
		
		mPageTitle = (TextView)findViewById(R.id.txt_page_title);
		mNoResultLayout = (LinearLayout)findViewById(R.id.NoResult);
		
		mGridView = (GridView)findViewById(R.id.appsGridView);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Handling when the last list item is moving
					if(mCurrentPage > 1) {
						// The first item's total count is the server's total; e.g. total 50 with
						// 20 loaded and last visible position 19 (>= 19) requests the next page,
						// using the cache and the small "more" bar.
						if(mAppList.get(0).getTotal_count() > mAppList.size() && mInLoading == false) {
							int position = view.getLastVisiblePosition();
							int lastItem = mAppList.size() - 1;

							if (position >= lastItem ) {
								safeAppListLoadTask(true, false);
							}
						}
					}
					break;
				default:
					break;
				}
				
				
				
			}
			
			@Override
			public void onScroll(AbsListView _view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {
				//do nothing
			}
		});
		
		mProgressLayout = (LinearLayout)findViewById(R.id.ProgressLayout);
		mMorelayout	= (LinearLayout)findViewById(R.id.more_layout);		
		
		btnBack		= (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnOption	= (ImageButton)findViewById(R.id.btnOption);
		btnOption.setOnClickListener(this);
		
		optionGroup	= (ViewGroup)findViewById(R.id.optionGroup);
		
		// On phones sorting is reached through the options menu or the SortBy text in optionGroup.
		if(!DeviceInfo.isTablet()) {
			btnOption.setVisibility(View.GONE);
			findViewById(R.id.divider2).setVisibility(View.GONE);
		}
		
		btnPaid		= (Button)findViewById(R.id.btnPaid);
		// Needs mPref, so it must run after the preferences are opened above.
		setInitalBtnPaid(mType);
		
		//Set Title
		mPageTitle.setText(Utils.getCategoryTitle(this, mCategoryTitle));

		//Set listener
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				if(Utils.checkNetworkPopupToast(AppsList.this)) {
					// The position is kept only when the network check passes and AppDetail is
					// opened.
					mSelectedAppPosition = position;
					final Intent intent = new Intent(AppsList.this, AppDetail.class);
					intent.putExtra("CategoryIdx", mCategoryIdx);
					intent.putExtra("CategoryTitle", mCategoryTitle);
					intent.putExtra("AppIdx", mAppList.get(position).getIdx());
					intent.putExtra("AppTitle", mAppList.get(position).getTitle());
                    intent.putExtra("RouteCode",routeCode);
					startActivity(intent);
				}
			}
		});
		
		// The adapter gets mAppList itself, so later addAll calls reach the grid after
		// notifyDataSetChanged.
		mAdapter= new AppListAdapter(getApplicationContext(), R.layout.apps_list_item, mAppList, routeCode);
		mGridView.setAdapter(mAdapter);
		//Load Data
		if(mCurrentPage == 1 && mInLoading == false) {
			// The first load uses the cache and the full-page progress view.
			safeAppListLoadTask(true, true);
		}
		
		mSortBy = (TextView)findViewById(R.id.SortBy);
		mSortBy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the inline option group before the dialog appears.
				optionGroup.setVisibility(View.GONE);
				
				displaySortingAlert();
			}
		});
	}
	
	private void setInitalBtnPaid(String _categoryType) {
		// Price type is read from a key that depends on whether the type is "app", keeping the
		// current value (free) when absent.
		if("app".equals(_categoryType)) {
			mPriceType = mPref.getInt("categoryPaymentSortOption", mPriceType);
		} else {
			mPriceType = mPref.getInt("GamePaymentSortOption", mPriceType);
		}	
		
		// The button names the other choice: while free it reads "paid", and while paid it reads
		// "free".
		if(mPriceType == PRICETYPE_FREE) {
			btnPaid.setText(R.string.IDS_GRC_BUTTON_PAID);
		} else{
			btnPaid.setText(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		}
		
		btnPaid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.checkNetworkPopupToast(AppsList.this.getApplicationContext())) {
					// Toggles and stores the price type, then reloads from page 1, which clears
					// the current list in onPreExecute.
					setPriceType(_categoryType);
					safeAppListLoadTask(true, true);
				}
			}
		});
	}
	
	private void setPriceType(String _categoryType) {
		if(mPriceType == PRICETYPE_FREE) {
			mPriceType = PRICETYPE_PAID;
			btnPaid.setText(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY);
		} else {
			mPriceType = PRICETYPE_FREE;
			btnPaid.setText(R.string.IDS_GRC_BUTTON_PAID);
		}
		if("app".equals(_categoryType)) {
			mPrefEdit.putInt("categoryPaymentSortOption", mPriceType);
		} else {
			mPrefEdit.putInt("GamePaymentSortOption", mPriceType);
		}

		// commit writes the preferences synchronously, so the choice is stored before the reload
		// starts.
		mPrefEdit.commit();
	}
	
	private void safeAppListLoadTask(boolean _useCache, boolean _showPageProgress) {
		// _useCache goes to the HTTP call; _showPageProgress true resets to page 1 with the full
		// progress view, false appends a page with the "more" bar.
		if(mInLoading == false) {
			try {
				if((loadAppListTask != null) && (loadAppListTask.getStatus() != AsyncTask.Status.FINISHED)){
					loadAppListTask.cancel(true);
				}
				loadAppListTask = new AsyncTaskLoadAppList(_useCache, _showPageProgress);
			    loadAppListTask.execute();
			} catch(RejectedExecutionException e) {
				// execute can throw this when the executor refuses the task; it is logged and no
				// load starts.
				Log.w(TAG, "safeAppListLoadTask\n"+e.toString());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onStart() {
		// -1 means there is no like count to apply; the size check protects the index and a list
		// nulled by clearMemory.
		if(ConstantManager.likeCount != -1 
				&& mAppList != null
				&& mAppList.size() > mSelectedAppPosition) {
			if(mAppList.get(mSelectedAppPosition).getLike() != ConstantManager.likeCount) {
				mAppList.get(mSelectedAppPosition).setLike(ConstantManager.likeCount);
				// Only the selected item changes, so the grid redraws without a reload.
				mAdapter.notifyDataSetChanged();
			}
		}
		
		if(mPageTitle != null) {
			mPageTitle.setText(Utils.getCategoryTitle(this, mCategoryTitle));
		}

		super.onStart();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btnOption:
			// PopupMenu needs Honeycomb or later; older versions toggle the inline optionGroup
			// instead.
			if(DeviceInfo.sSdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				popSortBy = new PopupMenu(this, v);
				MenuInflater inflater = popSortBy.getMenuInflater();
				inflater.inflate(R.menu.sortby, popSortBy.getMenu());
				popSortBy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean result = true;
						if(item.getItemId() == R.id.SortBy) {
							displaySortingAlert();
						} else {
							result = false;
						}
						return result;
					}
				});
				popSortBy.show();
			} else {
				if(optionGroup.getVisibility() == View.VISIBLE) {
					optionGroup.setVisibility(View.GONE);
				} else{
					optionGroup.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void displaySortingAlert() {
		// Order matters: each item's index is the sort value sent to the server.
		final CharSequence[] strSortBy = {
				getString(R.string.IDS_GRC_BODY_ACTIVATION),
				getString(R.string.IDS_GRC_BUTTON_INSTALLED),
				getString(R.string.IDS_GRC_BODY_POPULARITY),
				getString(R.string.IDS_GRC_BODY_RELEASE_DATE)
		};

		AlertDialog.Builder alertSortBy;
		// Phones on SDK 15 or lower get the holo light dialog theme.
		if(Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet()) {
			alertSortBy = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else{
			alertSortBy = new AlertDialog.Builder(this);
		}

		alertSortBy.setTitle(R.string.IDS_GRC_OPT2_SORT_BY);

		// Re-reads the stored option so the dialog checks the saved choice for this type.
		if(mType != null && !"".equals(mType)) {
			if("app".equals(mType)) {
				mSortOption = mPref.getInt("CategorySortOption", mDefaultSortOption);
			} else {
				mSortOption = mPref.getInt("GameSortOption", mDefaultSortOption);
			}
		}

		alertSortBy.setSingleChoiceItems(strSortBy, mSortOption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				//Reload by selected Sort Option
				if(mSortOption != item) {
					mSortOption = item;
					// With a null type the choice is not stored but the reload still happens; an
					// empty type stores under the Game key.
					if(mType != null) {
						if("app".equals(mType)) {
							mPrefEdit.putInt("CategorySortOption", mSortOption);
						} else {
							mPrefEdit.putInt("GameSortOption", mSortOption);
						}	
						mPrefEdit.commit();
					}
					safeAppListLoadTask(true, true);
					dialog.dismiss();
				} else {
					dialog.dismiss();
				}
			}
		});

		alertSortBy.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
            }
        });

		// show can throw BadTokenException when the activity window is gone; it is logged and no
		// dialog appears.
		try {
			alertSortBy.show();
		} catch(WindowManager.BadTokenException e) {
			Log.w(TAG, "displaySortingAlert()\n"+e.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads one page of the app list from the server.
	 */
	private class AsyncTaskLoadAppList extends NetBaseAsyncTask {
		/**
		 * Error text set in doInBackground and shown as a toast in onPostExecute.
		 */
		private String eMsg = "";
		/**
		 * Page parsed in doInBackground; stays empty when the reply cannot be used.
		 */
		private ArrayList<AppVo> morelist = null;
		private boolean showPageProgress = false;
		private boolean useCache = true;
		
		public AsyncTaskLoadAppList(final boolean _useCache, final boolean _showPageProgress) {
			super();
			
			useCache = _useCache;
			showPageProgress = _showPageProgress;
		}
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			morelist = new ArrayList<AppVo>();
			// Buttons stay disabled until onPostExecute, so price type and sort options cannot
			// change during a load.
			mInLoading = true;
			btnPaid.setEnabled(false);
			btnOption.setEnabled(false);
			
			if(showPageProgress) {				
				// A full reload empties the shared list and restarts at page 1 before the request
				// URL is built.
				mAppList.clear();
				mCurrentPage = 1;
				mProgressLayout.setVisibility(View.VISIBLE);
				mNoResultLayout.setVisibility(View.GONE);
			} else{
				//Show More Progress Bar
				mMorelayout.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onCancelled(){
			// Runs instead of onPostExecute after cancel; resetting mInLoading lets the next
			// safeAppListLoadTask start.
			if(mCheckClear){
				clearMemory();
			}
			
			if((mMorelayout != null) && (mMorelayout.getVisibility() == View.VISIBLE)){
				mMorelayout.setVisibility(View.GONE);
			}

			mInLoading = false;
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();

				//Get URL
				String url = openApiHelper.getGetTypeAppListUrl(mType, "" + mSortOption, "" + mCategoryIdx, "" + mCurrentPage, "" + mPriceType, null);
				NetBaseAsyncTask.NetReturn data = getHTTPGETData(url, 10000, 10000, 3, useCache, AppsList.TAG);
				
				if(data == null || data.mReturnStr == null || "".equals(data.mReturnStr)) {
					// A null reply uses the generic connection message; otherwise the reply
					// supplies its own message id.
					int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();
					
					// A non-zero error number is appended in parentheses after the message.
					if(data != null && data.mErrNo != 0) {
						eMsg = getString(mesID)+"("+data.mErrNo+")";
					} else {
						eMsg = getString(mesID);
					}
					
					return false;
				} else {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Do not resolve external entities in the server response
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// parser does not support these features
					}
					AppListSAXHandler xmlHandler = new AppListSAXHandler();
					xr.setContentHandler(xmlHandler);
					xr.parse(new InputSource(new StringReader(data.mReturnStr)));
					morelist = xmlHandler.getParsedList();
				}
			} catch (Exception e) {
				// Any failure while fetching or parsing ends with the generic connection message
				// and false.
				eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				e.printStackTrace();
				return false;
			}

			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			mProgressLayout.setVisibility(View.GONE);
			mMorelayout.setVisibility(View.GONE);
			
			if (result) {
				// An empty first page shows the no-result view; an empty later page leaves the
				// list as it is.
				if(morelist.size() > 0) {
					displayAppList(morelist);
				} else if (mCurrentPage == 1) {
					mNoResultLayout.setVisibility(View.VISIBLE);
				}
				
			} else {
				Toast.makeText(AppsList.this, eMsg, Toast.LENGTH_LONG).show();
				// If the first page fails there is nothing to show, so the activity closes after
				// the toast.
				if(mCurrentPage == 1) {
					finish();
				}
			}

			mInLoading = false;
			btnPaid.setEnabled(true);
			btnOption.setEnabled(true);
		}
	}
	
	/**
	 * Appends the page, recomputes columns from the current orientation and advances the page;
	 * e.g. after 20 items on page 1 mCurrentPage becomes 2.
	 */
	private void displayAppList(ArrayList<AppVo> morelist) {
		if(morelist != null) {
			if(morelist.size() >= 0) {
				mGridView.setVisibility(View.VISIBLE);
				mAppList.addAll(morelist);
				mColNum = getColumnNumber(getResources().getConfiguration().orientation);
				mGridView.setNumColumns(mColNum);
				mAdapter.notifyDataSetChanged();

				mCurrentPage += 1;
			}
		}
	}
	
	public int getColumnNumber(int _orientation) {			
		// Only landscape gives 3 columns; portrait and any other value give 2.
		return(Configuration.ORIENTATION_LANDSCAPE == _orientation) ? 3 : 2;
	}
}
