/*
 * Searches apps by keyword through a paged XML API and shows the results in a grid, opening a
 * detail screen when an item is tapped. The keyword comes from a "Keyword" extra or from a
 * SearchManager.QUERY intent. A query of at least 2 characters starts AsyncTaskLoadAppList in "new
 * search" mode, which clears mAppList and resets mCurrentPage to 1. Scrolling to the end while
 * idle starts the same task in "more" mode for the next page. The task and the UI callbacks share
 * mInLoading, mCurrentPage, mTotalItemCount and mAppList. onPreExecute sets mInLoading, and
 * onPostExecute or onCancelled clears it, so only one load runs at a time.
 */
package com.valvivia.android.radar.activity.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.adapter.AppListAdapter;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.xml.AppListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SearchList extends Activity implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	
	private static final String TAG = SearchList.class.getSimpleName();
	
	private final static int LANDSCAPE_COLUMN_NUMBER = 3;
	private final static int PORTRAIT_COLUMN_NUMBER = 2;
	
	
	/**
	 * Display Title of Current Page
	 * 
	 */
	private TextView mPageTitle;
	
	/**
	 *  Keyword
	 */
	private SearchView mSearchView;
	
	/**
	 * GridView To Display Lists of Apps
	 * 
	 */
	private GridView mGridView;
	
	/**
	 * NoResult Searched
	 * 
	 */
	private LinearLayout mLayoutNoResult;
	
	/***
	 * More Layout
	 * 
	 */
	private LinearLayout mMorelayout;
	
	/**
	 * Progress of Page Loading
	 * 
	 */
	private LinearLayout mPageLoadProgress;
	
	/**
	 * Title Button
	 * 
	 */
	private ImageButton mBtnBack;
	
	/**
	 * Lists of App to view
	 * 
	 */
	private ArrayList<AppVo> mAppList = new ArrayList<AppVo>();
	/**
	 * Wraps mAppList itself, so any change to the list must be followed by notifyDataSetChanged on
	 * this adapter.
	 */
	private AppListAdapter mAdapter = null;
	
	
	/**
	 * Search Keyword
	 * 
	 */
	private String mKeyword = "";
	
	/**
	 * Load App List
	 * 
	 */
	private boolean mInLoading = false;
	
	/**
	 * Position of Selected Item
	 * 
	 */
	private int mSelectedAppPosition = 0;
	
	
	/**
	 * Col Number of GridView
	 * 
	 */
	private int mColNum = PORTRAIT_COLUMN_NUMBER;
	
	/**
	 * Search App List Page Number
	 * 
	 */
	private int mCurrentPage = 1;
	
	/**
	 * Total item count to view 
	 * 
	 */
	private int mTotalItemCount = 0;
	
	/**
	 * InputMethod Keyboard Manager
	 * 
	 */
	private InputMethodManager mImm = null;
	
	/**
	 * App List Load Task
	 * 
	 */
	private AsyncTaskLoadAppList mLoadAppListTask = null;
	
	/**
	 * Whether It is call from GesturePad
	 * 
	 */
	private boolean isFromGesturePad = false;
	
	/***
	 * Clear Query Button in SearchView
	 * 
	 */
	private ImageView mBtnClearQueryInSearchView = null;
	
	/**
	 * Counts ImageViews met by traverseView in depth-first order, so that the third one can be
	 * taken as the clear button.
	 */
	private int mCountImageViewInSearchView = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FingraphAgent.onPageView(this);
		
		mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.search);
		
		// A "Keyword" extra is trimmed and only prefills the query; it does not start a search by
		// itself.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("Keyword") != null) {
			mKeyword = extras.getString("Keyword").trim();
		}
		
		// A non-empty SearchManager.QUERY overrides the "Keyword" extra untrimmed, and marks the
		// screen to search immediately once setup is done.
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		if (query != null && query.length() > 0) {
			isFromGesturePad = true;
			mKeyword = query;
		}
		
		
		mPageTitle = (TextView) findViewById(R.id.txt_page_title);
		mPageTitle.setVisibility(View.GONE);
		
		mSearchView = (SearchView)findViewById(R.id.txtKeyword);
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.setIconified(false);
		
		mSearchView.setQuery(mKeyword, false);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		
		// Walks the SearchView's children to cap the text field at 30 characters and to find the
		// clear button used by onResume and onQueryTextChange.
		traverseView(mSearchView, 0);
		
		
		mLayoutNoResult = (LinearLayout) findViewById(R.id.NoResult);
		mGridView = (GridView) findViewById(R.id.appsGridView);
		mMorelayout = (LinearLayout) findViewById(R.id.more_layout);
		mPageLoadProgress = (LinearLayout) findViewById(R.id.ProgressLayout);
		mBtnBack =  (ImageButton) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Remembered so that onStart can update the like count of this app when the
					// screen is shown again.
					mSelectedAppPosition = position;
					// Move To App Detail
					Intent intentAppDetail = new Intent(SearchList.this, AppDetail.class);
					intentAppDetail.putExtra("AppIdx", mAppList.get(position).getIdx());
					intentAppDetail.putExtra("AppTitle", mAppList.get(position).getTitle());
					intentAppDetail.putExtra("RouteCode", RouteCode.search);				
					startActivity(intentAppDetail);
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState) {
				
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						
						// mCurrentPage rises above 1 only after a page has loaded. Before the
						// first result, scrolling never loads anything.
						if (mCurrentPage > 1) {
							if (mTotalItemCount > mAppList.size() && !mInLoading) {
								// Example: mTotalItemCount 45, 20 items loaded and last visible
								// position 19 (20 - 1), so page 2 is requested.
								if(view.getLastVisiblePosition() >= (mAppList.size() - 1))
								getMoreList();
								}
						} 
						break;
						
					default:
						//DO Nothing
						break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
		// Built before the immediate search below, because onPreExecute calls
		// mAdapter.notifyDataSetChanged.
		mAdapter = new AppListAdapter(
				this, R.layout.apps_list_item, 
				mAppList, 4);
		mGridView.setAdapter(mAdapter);
		
		
		
		if (isFromGesturePad) {
			onQueryTextSubmit(mKeyword);
		}
		
		
		
	}
	
	
	@Override
	protected void onNewIntent(Intent _intent) {
		// Handles a new search intent arriving while this activity is running. An intent without a
		// query only resets isFromGesturePad and puts the last keyword back in the box.
		if (_intent != null) {
			String query = _intent.getStringExtra(SearchManager.QUERY);
			if (query != null && query.length() > 0) {
				isFromGesturePad = true;
				mKeyword = query;
			} else {
				isFromGesturePad = false;
			}
			
			mSearchView.setQuery(mKeyword, false);
			
			if (isFromGesturePad) {
				onQueryTextSubmit(mKeyword);
			}
			
			super.onNewIntent(_intent);
		}
	}
	
	@Override
	protected void onResume() {
		// Keeps the clear button's visibility in step with the current query text. It does nothing
		// if traverseView found no such button.
		if (mBtnClearQueryInSearchView != null) {
			if (mSearchView.getQuery().length() > 0) {
				mBtnClearQueryInSearchView.setVisibility(View.VISIBLE);
			} else {
				mBtnClearQueryInSearchView.setVisibility(View.GONE);
			}
		}
		
		super.onResume();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape shows 3 columns and every other orientation shows 2; onPostExecute repeats the
		// same choice after each load.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mColNum = LANDSCAPE_COLUMN_NUMBER;
		} else {
			mColNum = PORTRAIT_COLUMN_NUMBER;
		}
		
		mGridView.setNumColumns(mColNum);
	}
	
	
	@Override
	protected void onStart() {
		// When ConstantManager.likeCount is not -1, its value is copied into the last tapped app.
		// The size check guards against a list that was cleared or replaced since the tap.
		if (ConstantManager.likeCount != -1) {
			if (mAppList != null && mAppList.size() > mSelectedAppPosition) {
				if (mAppList.get(mSelectedAppPosition).getLike() != ConstantManager.likeCount) {
					mAppList.get(mSelectedAppPosition).setLike(ConstantManager.likeCount);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		super.onStart();
	}
	
	
	@Override
	protected void onPause() {
		// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not explicitly requested by the
		// user.
		mImm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.onPause();
	}

	
	
	@Override
	protected void onDestroy() {
		// The task is cancelled before the adapter is released, because onPostExecute still uses
		// mAdapter.
		if (mLoadAppListTask != null && mLoadAppListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadAppListTask.cancel(true);
		}
		
		if (mAdapter != null) {
			mAdapter.recycle();
			mAdapter = null;
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Scroll로 다음 리스트 불러오기
	 * 
	 */
	public void getMoreList() {
		// Both getMoreList and safeAppListLoadTask check mInLoading, so repeated idle-scroll
		// events during a load start nothing.
		if (!mInLoading) {
			safeAppListLoadTask(false);
		}
	}
	
	/**
	 * Event Safe를 고려한 Task 작동
	 *  
	 * @param _isShowPageProgress
	 */
	private void safeAppListLoadTask(boolean _isShowPageProgress) {
		if (!mInLoading) {
			
			// Any earlier task that has not finished is cancelled before the new one replaces it
			// in mLoadAppListTask.
			if(mLoadAppListTask != null && mLoadAppListTask.getStatus() != AsyncTask.Status.FINISHED){
				mLoadAppListTask.cancel(true);
			}
	        
			// The value is true for a new search, which clears the list and shows the page
			// progress. It is false for the next page, which shows the "more" footer instead.
			mLoadAppListTask = new AsyncTaskLoadAppList(_isShowPageProgress);
	        
	        try{
	        	mLoadAppListTask.execute();
	        }catch (RejectedExecutionException e) {
	        	Log.w(TAG, "safeAppListLoadTask RejectedExecutionException");
	        }catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_back:
				finish();
				break;
				
		}
	}


	@Override
	public boolean onClose() {
		finish();
		// Returning false leaves the SearchView's own close handling in place, but the activity
		// finishes anyway.
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// mKeyword stays the submitted keyword, which later pages are requested for.
		if (newText.length() > 30) {
			// Example: a 35-character entry is cut back to its first 30 characters, matching the
			// filter that traverseView sets.
			mSearchView.setQuery(newText.subSequence(0, 30), false);
		}
		
		if (mBtnClearQueryInSearchView != null) {
			if (newText.length() > 0) {
				mBtnClearQueryInSearchView.setVisibility(View.VISIBLE);
			} else {
				mBtnClearQueryInSearchView.setVisibility(View.GONE);
			}
		}
		
		return false;
	}
	
	
	
	
	@Override
	public boolean onQueryTextSubmit(String _query) {
		// The trimmed text becomes the keyword that every later page is requested with. Example: "
		// ab " becomes "ab" (length 2) and is searched, while "a" only shows a toast.
		mKeyword = _query.trim();
		
		if (mKeyword.length() >= 2) {
			try {
				if (mImm == null) {
					mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				}
				mImm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			safeAppListLoadTask(true);	
		} else {
			Toast.makeText(this, 
					String.format(getString(R.string.IDS_GRC_POP_ENTER_AT_LEAST_PD_CHARACTERS_TO_SEARCH), 2), Toast.LENGTH_SHORT).show();
		}
		
		// Returning false lets the SearchView go on with its default submit handling.
		return false;
	}





	/*******************************************************************************************
	 * Open API 를 통해 Query에 해당하는 App List 가져오는 AsyncTask
	 *******************************************************************************************/
	private class AsyncTaskLoadAppList extends NetBaseAsyncTask {
		
		/**
		 * Holds the rows parsed in doInBackground. onPostExecute appends them on the UI thread, so
		 * mAppList is never touched from the background.
		 */
		private ArrayList<AppVo> morelist = null;
    	private String eMsg = "";
    	private boolean showProgress = false;
    	
        public AsyncTaskLoadAppList(boolean _showProgress) {
        	showProgress = _showProgress;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any loading UI changes. It stays true until onPostExecute or onCancelled,
            // and it blocks further loads.
            mInLoading = true;
            
            if (showProgress) {
            	mAppList.clear();
            	mAdapter.notifyDataSetChanged();
        		mCurrentPage = 1;
        		mLayoutNoResult.setVisibility(View.GONE);
        		mPageLoadProgress.setVisibility(View.VISIBLE);
        	} else {
        		mMorelayout.setVisibility(View.VISIBLE);
        	}
        	mGridView.setVisibility(View.VISIBLE);
        	
            morelist = new ArrayList<AppVo>();
        }
        
        
        @Override
        protected void onCancelled() {
            if(mMorelayout != null && mMorelayout.getVisibility() == View.VISIBLE){
                mMorelayout.setVisibility(View.GONE);
            }
        	mInLoading = false;
            super.onCancelled();
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                
            	OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
            	
                // Requests page mCurrentPage, sent as a string, for mKeyword, and leaves every
                // other filter null.
                String url = openApiHelper.getGetTypeAppListUrl(null, null, null, 
                		"" + mCurrentPage, null, mKeyword);
                
                NetReturn data = getHTTPGETData(url, 30000, 30000, 
                		3, TAG);
                
                if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr)) {
                	
                    // With no response at all, the generic connection error is used; otherwise the
                    // response supplies its own message id. Example: error number 500 gives the
                    // message followed by "(500)", while error number 0 gives the message alone.
                    int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();
                    
                    if (data != null && data.mErrNo != 0) {
                        eMsg = new StringBuilder().append(getString(mesID)).append("(")
                            .append(data.mErrNo).append(")").toString();
                        
                    } else {
                        eMsg = getString(mesID);
                    }
                    
                    if (data != null && data.mException != null) {
                        data.mException.printStackTrace();
                    }
                    
                    return false;
                }

                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Turns off external general and parameter entities, so parsing reads only the
                // returned string.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                AppListSAXHandler xmlHandler = new AppListSAXHandler();
                xr.setContentHandler(xmlHandler);
                xr.parse(new InputSource(new StringReader(data.mReturnStr)));  // 파싱
                morelist = xmlHandler.getParsedList();
                
            } catch(Exception e) {
                e.printStackTrace();
                eMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);   // POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER
                return false;
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
        	if (showProgress && mPageLoadProgress != null) {
        		mPageLoadProgress.setVisibility(View.GONE);
        	}
        	
        	if (!showProgress && mMorelayout != null) {
                mMorelayout.setVisibility(View.GONE);
        	}
        	
            // On success, a non-empty page is appended and mCurrentPage advances by one. On
            // failure mCurrentPage stays the same, so the next idle scroll asks for the same page
            // again.
            if(result){
            	if (morelist != null && morelist.size() > 0) {
            		
            		if (mCurrentPage == 1) {
            			// The total count is read from the first item of page 1 only; the scroll
            			// listener compares it with mAppList.size().
            			mTotalItemCount = morelist.get(0).getTotal_count();
    					
            			// For a search started from an intent, the first result only clears
            			// isFromGesturePad instead of hiding the keyboard.
            			if (!isFromGesturePad) {
            				mImm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            			} else {
            				isFromGesturePad = false;
            			}
    					
            		}
            		
            		mLayoutNoResult.setVisibility(View.GONE);
            		mAppList.addAll(morelist);
            		
	            	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        			mColNum = LANDSCAPE_COLUMN_NUMBER;
	        		} else {
	        			mColNum = PORTRAIT_COLUMN_NUMBER;
	        		}
            		
	            	mGridView.setNumColumns(mColNum);
		            mAdapter.notifyDataSetChanged();
		            
		            mCurrentPage++;
            	} else if (mCurrentPage == 1) {
            		// An empty later page keeps the results already shown.
            		mGridView.setVisibility(View.GONE);
            		mLayoutNoResult.setVisibility(View.VISIBLE);
            	}
            	
            } else {
            	Toast.makeText(SearchList.this, eMsg, Toast.LENGTH_SHORT).show();
            	// A failure on the first page closes the screen, because there are no earlier
            	// results to keep showing.
            	if (mCurrentPage == 1) {
            		finish();
            	}
            }
            
            // Cleared last, after all list and page updates, so a scroll event cannot start the
            // next page against a half-updated state.
            mInLoading = false;
        }
    }


	/**
	 * Recurses depth-first through the children; the second argument is passed along but never
	 * read. Any exception is only printed, so the rest of setup still runs.
	 */
	private void traverseView(View _v, int _level) {
		
		try {
			if (_v instanceof ViewGroup) {
				ViewGroup v = (ViewGroup)_v;
				for (int i=0; i < v.getChildCount(); i++) {
					
					View child = v.getChildAt(i);
					traverseView(child, i);
					
				}
				
			} else if (_v instanceof AutoCompleteTextView) {
				AutoCompleteTextView keyword = (AutoCompleteTextView)_v;
				
				int maxLength = 30;
				InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
				keyword.setFilters(filterArray);
				
			} else if (_v instanceof ImageView) {
				// The third ImageView reached in traversal order (count 2) is stored as the
				// clear-query button.
				if (mCountImageViewInSearchView == 2) {
					mBtnClearQueryInSearchView = (ImageView)_v;
				}
				
				mCountImageViewInSearchView++;
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
}
