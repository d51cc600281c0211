/*
 * Shows a searchable, alphabetically indexed list of nations fetched from the server, and returns
 * the chosen nation's code to the caller as the MCCMNC extra with RESULT_OK. onCreate wires the
 * views and starts GetSupportNationListTask, which downloads and SAX-parses the XML list in the
 * background; its onPostExecute stores the result in mOriginalNationList and calls RefreshList,
 * which builds mNationList, the one list the adapter shows. Each change to the search text calls
 * RefreshList again, which filters, sorts, inserts letter index rows and rebuilds the fast-scroll
 * letter column. Touching a letter jumps the ListView to that letter's index row, and a one-second
 * timer later hides the thumb popup. A failed load ends the activity with RESULT_CANCELED.
 */
package com.valvivia.android.radar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.SSLog;
import com.valvivia.android.radar.vo.NationVo;
import com.valvivia.android.radar.xml.NationListSAXHandler;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NationSelect extends Activity {
	/*
	 * Global Variable list.
	 */	
	static final String TAG = "NationSelect";				// Debugging.
	
    
	/*
	 * UI Variable list.
	 */
	// Default
	private SearchView 			mSearchView = null;								// SearchView.
	private ListView			mListView = null;								// Country Name ListView.
	private LinearLayout		mPageLoadProgress = null;						// ProgressBar.
	private LinearLayout		mFastscrollLayout = null;						// Fast Scrolling ListView.
	private LinearLayout		mThumbLayout = null;							// Fast Scrolling PopupThumb.
	private ScrollView			mFastScrollView = null;							// Fast Scrolling Grid.
	/**
	 * Holds a copy of the last touched letter's text, starting as the placeholder "!!" that no
	 * single letter equals, so a move over the same letter is not handled twice.
	 */
	private TextView			mPreviousPushedTextView = null;
	private TextView			mThumbTextView = null;
	private ImageButton			mBackButton = null;		
	/**
	 * Restarted on every handled touch; it fires one second after the last one to scroll the
	 * letter column and hide the thumb popup.
	 */
	private CountDownTimer		mCountDownTimer = null;							// GridList thumbnail view time check.	
	/**
	 * Scroll offset that centres the last touched letter in the letter column; computed in
	 * findPushedTextView and used when the timer finishes.
	 */
	private int					mCurIndexPosY = 0;
	private TextView			mCurIndexPosView = null;
	
	// Nation list Variable.
	private GetSupportNationListTask mGetSupportNationListTask = null;			// GetSupportNationList Task.
    /**
     * Stays null until the download succeeds, and RefreshList does nothing while it is null.
     */
    private ArrayList<NationVo> mOriginalNationList = null;						// Nation list received from server.	
	/**
	 * Created once by RefreshList and afterwards only cleared and refilled, because the adapter
	 * keeps this same object; entries whose code is "Index" are letter header rows, not nations.
	 */
	private ArrayList<NationVo> mNationList = null;								// National list for display.	
	/**
	 * Last query text; the adapter also uses it for highlighting, and onPostExecute uses it to
	 * filter the first list.
	 */
	private String				mKeyword;										// SearchString.
	private NationListAdapter	mNationListAdapter = null;
	
	/**
	 * Results of whatIsBig: LEFT when the first string sorts after the second, RIGHT when it sorts
	 * before, MATCH when one is a prefix of the other.
	 */
	private static final int	LEFT = 1;
	private static final int	RIGHT = 2;
	private static final int	MATCH = 3;
	    


    /**
     * Listener to listen to search text change
     */
    SearchView.OnQueryTextListener SearchViewTextChanged = new SearchView.OnQueryTextListener() {
    	public boolean onQueryTextSubmit(String querytext) {
    		// Returning false leaves submit handling to the SearchView; the list already follows
    		// each keystroke.
    		return false;
    	}
    	
		public boolean onQueryTextChange(String newText) {
			mKeyword = newText;
        	// Rebuilds the display list on every keystroke, so the filtering is live.
        	RefreshList(mKeyword);
        			
        	// Set Display ImageButton for Clear text.
            if (mBtnClearQueryInSearchView != null) {
            	// Shows the clear button found by traverseView only while there is text to clear.
            	if (newText.length() > 0) {
                	mBtnClearQueryInSearchView.setVisibility(View.VISIBLE);
                } else {
                	mBtnClearQueryInSearchView.setVisibility(View.GONE);
                }
            }
			return false;
		}		
    };
    
    View.OnTouchListener scrollViewTouched = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent aMotionEvent) {
			boolean ret = false;
			int touchX;
			int touchY;
			
			try {
				// Raw screen coordinates, which findPushedTextView compares against each letter's
				// location in the window.
				touchX= (int)aMotionEvent.getRawX();
				touchY= (int)aMotionEvent.getRawY();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			// Besides the hit test, findPushedTextView resets every letter's style and marks the
			// hit letter red.
			TextView pushedTextView = findPushedTextView(touchX, touchY);
			if (pushedTextView != null) {
				if (mPreviousPushedTextView == null) {
					mPreviousPushedTextView = new TextView(NationSelect.this);
					mPreviousPushedTextView.setText("!!");
				}
								
				// Consume repeated touches on the same index within one gesture without handling
				// them again; a new touch down is always handled.
				if (aMotionEvent.getAction() == MotionEvent.ACTION_DOWN
						|| mPreviousPushedTextView.getText().toString().compareTo(pushedTextView.getText().toString()) != 0) {										
					mPreviousPushedTextView.setText(pushedTextView.getText());
				} else {
					return true;
				}
				int action = aMotionEvent.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						ret = true;
						if (pushedTextView != null) {
							pushedTextView.setPressed(true);
							pushedTextView.setTypeface(null, Typeface.BOLD);

							// Moves the ListView to the index row whose name equals this letter.
							findPushedSection(pushedTextView.getText().toString());
							
							mThumbLayout.setVisibility(View.VISIBLE);
							mThumbTextView.setText(pushedTextView.getText().toString());

							// Cancelling and then starting restarts the one-second countdown, so
							// the popup stays up while the finger keeps moving over new letters.
							mCountDownTimer.cancel();
							mCountDownTimer.start();
						}
						break;

					// Reached only when the finger lifts over a letter other than the last handled
					// one; otherwise the early return above consumes the event.
					case MotionEvent.ACTION_UP:
						if (pushedTextView != null) {
							pushedTextView.setPressed(false);
							pushedTextView.setTypeface(null, Typeface.NORMAL);
						}
						break;

					default:
						break;
				}
			}

			// Returns false for ACTION_UP and for touches outside every letter, so the ScrollView
			// still handles those itself.
			return ret;
		}
	};
    
    

    AdapterView.OnItemClickListener ListViewItemSelected = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parents, View view, int position, long id) {
            if (mNationList != null) {
                // Index header rows are ignored, so tapping a letter header neither returns a
                // result nor closes the activity.
                if (mNationList.get(position).getCode().compareTo("Index") != 0) {                	
                	if (position != -1 && position < mNationList.size()) {
	                	// Hands the nation code back through the same intent that started this
	                	// activity.
	                	String mccmnc = mNationList.get(position).getCode();
	                	Intent intent = getIntent();
	                	intent.putExtra("MCCMNC", mccmnc);
	                	setResult(RESULT_OK, intent);
	                	
	                	finish();
                	} else {
                		Intent intent = getIntent();
                		setResult(RESULT_CANCELED, intent);
                		
                		finish();
                	}
                }	                    
            }
		}
	};
		

	/* ====================================================================================================
	 * OVERRIDED METHOD LIST. 
	 * ====================================================================================================	 
	 */  
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		FingraphAgent.onPageView(this);

        setContentView(R.layout.nation_select);
               
        // Set page title
        layoutSetting();     	             
        searchViewSetting();            
        listViewSetting();
        
        // Connect National list info.
        requestNationList();
    }
    
    @Override
    protected void onResume() {    
    	// Set Display ImageButton for Clear text.
        if (mBtnClearQueryInSearchView != null) {
        	// onQueryTextChange runs only when the text changes, so a query already present when
        	// the activity comes back needs its clear-button state set here.
        	if (mSearchView.getQuery().length() > 0) {
            	mBtnClearQueryInSearchView.setVisibility(View.VISIBLE);
            } else {
            	mBtnClearQueryInSearchView.setVisibility(View.GONE);
            }
        }
    	
    	super.onResume();
    }

    private void layoutSetting() {
        TextView txtView = (TextView)findViewById(R.id.txt_page_title);
        txtView.setText(R.string.IDS_GRC_HEADER_COUNTRY_OR_REGION);          
    }
    
    private void searchViewSetting() {
    	try {
            // Get SearchView.
            mSearchView = (SearchView)findViewById(R.id.nationSelect_searchView);
            // Expanded at once, so the text field shows without a tap on the search icon.
            mSearchView.setIconified(false);
            // Listener to listen to search text change
            mSearchView.setOnQueryTextListener(SearchViewTextChanged);
            
            // Set Display ImageButton for Clear text.
            traverseView(mSearchView, 0);
            
            // Back Button
            mBackButton = (ImageButton)findViewById(R.id.btn_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				finish();
    			}
    		});            
		} catch (Exception e) {
			e.printStackTrace();
		}            
    }
    
    /**
     * Filters the nation list by the keyword, sorts it by English name and inserts index entries.
     */
    public void RefreshList(String key) {
    	
    	if (mOriginalNationList != null) {
    		if (mNationList == null) {
	        	try {
	                mNationList = new ArrayList<NationVo>();			// Please initialize before use.
	            } catch (Exception  e) {
	            	e.printStackTrace();
	            	finish();
	            }
    		}
			
			if (key == null) {
				// A null key means no filter.
				key = new String("");
			}
			
			mNationList.clear();
			
			int i;
			// A nation stays when the key is empty or appears, ignoring case, in its local or
			// English name; copies are added, so the original entries are never changed.
			for (i=0; i < mOriginalNationList.size(); i++) {
				if (key.length() == 0 || 
					(mOriginalNationList.get(i).getName().toString().toUpperCase().contains(key.toUpperCase()) ||
					mOriginalNationList.get(i).getEngName().toString().toUpperCase().contains(key.toUpperCase()))) {
					
					NationVo insertData = new NationVo();
					insertData.setCode(mOriginalNationList.get(i).getCode());
					insertData.setName(mOriginalNationList.get(i).getName());
					insertData.setEngName(mOriginalNationList.get(i).getEngName());
					
					int j;
	                // Insertion sort by English name: the copy goes before the first row that
	                // whatIsBig ranks after it, so equal names keep their arrival order. Example:
	                // inserting Chile into [Brazil, China] passes Brazil (B < C), stops at China
	                // (n > l) and gives [Brazil, Chile, China].
	                for (j=0; j < mNationList.size();j++) {
	                	int bigData = whatIsBig(mNationList.get(j).getEngName(), mOriginalNationList.get(i).getEngName());
	                	if (bigData == LEFT) {
	                		mNationList.add(j, insertData);
	                		break;
	                	}
	                }
	                
	                // No larger name was found, so the copy goes at the end; this also covers the
	                // empty list.
	                if (j == mNationList.size()) {
	                	mNationList.add(j, insertData);
	                }
				}				
			}
				
			// Delete Fast scrolling list of previous state.
			if (mFastscrollLayout != null && mFastScrollView != null) {				
				// Old letters are removed because they are rebuilt from the new filtered list;
				// header rows are inserted only when these views exist.
				mFastscrollLayout.removeAllViews();
				if (mNationList.size() > 0) {
					mFastScrollView.setVisibility(View.VISIBLE);				
				} else {			
					mFastScrollView.setVisibility(View.GONE);
				}
								
				// Refresh Fast scroll view.
				String firstText = "!!";
		        LayoutInflater Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (i=0; i < mNationList.size(); i++) {				
					// Compare String of first text between previous first text and current text.
					if (mNationList.get(i).getEngName().substring(0,1).toUpperCase().compareTo(firstText) != 0) {
						firstText = mNationList.get(i).getEngName().substring(0,1).toUpperCase();
						
						NationVo nationVoForIndex = new NationVo();						
						nationVoForIndex.setName(firstText);
						nationVoForIndex.setCode("Index");						
						nationVoForIndex.setEngName("");
						mNationList.add(i, nationVoForIndex);		
						
						TextView fastscrollItem = (TextView) Inflater.inflate(R.layout.nation_name_first_text,
								null);					
						fastscrollItem.setText(nationVoForIndex.getName());
						
						mFastscrollLayout.addView(fastscrollItem);
					}		
				}
								
				// Refresh ListView.
				if (mNationListAdapter != null) {
					mNationListAdapter.notifyDataSetChanged();
                }
			}
    	}
    }
    
    /**
     * Compares the byte encodings of both strings position by position, as signed byte values in
     * the platform default charset, up to the shorter string's character length.
     */
    private int whatIsBig(String a, String b) {
    	// a < b, a > b, a = b return.
    	if (a != null) {
    		if (b == null) {
    			return RIGHT;
    		}
    		int count = a.length();
    		if (a.length() > b.length()) {
    			count = b.length();
    		}
    		
    		byte[] Left = a.getBytes();
    		byte[] Right = b.getBytes();
    		
    		for (int i=0;i < count; i++) {
    			if (Left[i] > Right[i]) {
    				// Left is big.
    				return LEFT;
    			} else if (Left[i] < Right[i]) {
    				// Right is big.
    				return RIGHT;
    			}
    		}
    		
    		// Equal up to the shorter length, so a prefix counts as a match; for Niger and
    		// Nigeria, RefreshList keeps looking and places the newer name after the existing one.
    		return MATCH;
    	}
    	
    	// A null first string ranks as the larger one.
    	return LEFT;
    }
    
    private void listViewSetting() {
    	try {
                // Get Listview.
	            mListView = (ListView)findViewById(R.id.nationSelect_listView);
	            mListView.setOnItemClickListener(ListViewItemSelected);

                // Listview Fast scrolling setting.
                mFastscrollLayout = (LinearLayout) findViewById(R.id.nationSelect_countryName_linearLayout);
                // Emptied here; RefreshList fills it once the list arrives.
                mFastscrollLayout.removeAllViews();
                
                mFastScrollView = (ScrollView)findViewById(R.id.nationSelect_fastScrollView);
                mFastScrollView.setOnTouchListener(scrollViewTouched);

                mThumbLayout = (LinearLayout) findViewById(R.id.ThumbLayout);
                mThumbTextView = (TextView)findViewById(R.id.nationSelect_thumbTextView);                
                                    
                // A single one-second countdown with no ticks; only onFinish does any work.
                mCountDownTimer = new CountDownTimer(1000, 1000) {
        			public void onTick(long millisUntilFinished) {}
        			public void onFinish() {
        				try {
        					if (mFastScrollView != null) {
        						// Scrolls vertically so the last touched letter sits in the middle
        						// of the column, keeps the current x, and turns that letter back
        						// to black.
        						mFastScrollView.smoothScrollTo((int)mFastScrollView.getX(), mCurIndexPosY);
        						mCurIndexPosView.setTextColor(Color.BLACK);
        					}
        					
        					mCountDownTimer.cancel();
        					mThumbLayout.setVisibility(View.GONE);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}      				
        		};                
        } catch (Exception e) {
			e.printStackTrace();
		}    	
    }
    
    private void findPushedSection(String aString) {  
    	if (aString != null) {
    		if (mNationList != null) {
    			// Selecting the matching header row brings that letter's group into view in the
    			// ListView.
    			for (int i=0; i < mNationList.size(); i++) {
    				if (mNationList.get(i).getCode().compareTo("Index") == 0) {
	    				if (mNationList.get(i).getName().compareTo(aString) == 0) {	    					
	    					mListView.setSelection(i);
	    		    	}
    				}
    			}
    		}
    	}
    }
    
	private TextView findPushedTextView(int aTouchX, int aTouchY) {
		TextView ret = null;		
		
		// Walks every letter in the column: each is reset to an unpressed, normal, black style,
		// and the first one whose on-screen box contains the touch is returned and coloured red.
		int count = mFastscrollLayout.getChildCount();
		for (int i = 0; i < count; i++) {			
			TextView textView= (TextView)mFastscrollLayout.getChildAt(i);
			textView.setPressed(false);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setTextColor(Color.BLACK);

			if (ret == null) {
				int[] array = new int[2];
				textView.getLocationInWindow(array);
				int startX = array[0];
				int startY = array[1];
				int endX = startX + textView.getWidth();
				int endY = startY + textView.getHeight();

				// Bounds are inclusive, so a touch exactly on the border between two letters goes
				// to the upper one, which is checked first.
				if (aTouchX >= startX && aTouchX <= endX) {
					if (aTouchY >= startY && aTouchY <= endY) {
						ret = textView;
						textView.setTextColor(Color.RED);
						
						mCurIndexPosView = textView;
						// Centre of the letter inside the column minus half the visible height.
						// Example: a letter at y 400 with height 40 in a 300-pixel-high view gives
						// 420 - 150 = 270.
						mCurIndexPosY = ((int) (textView.getY() + textView.getHeight() / 2)) - mFastScrollView.getHeight() / 2;						
					}
				}								
			}
		}

		return ret;
	}
    
    /**
     * Connect national list info
     */    
    private void requestNationList() {    	
    	try {
			// Found before execute because onPreExecute shows it at once.
			mPageLoadProgress = (LinearLayout)findViewById(R.id.ProgressLayout);
        } catch (Exception e) {
        	e.printStackTrace();
        }

    	try{         
    		mGetSupportNationListTask = new GetSupportNationListTask();
    		// Both failure paths below show the same connection message tagged "(900)" and cancel
    		// the activity.
    		mGetSupportNationListTask.execute();    		    			    		
    	} catch (RejectedExecutionException e) {
    		Log.w(TAG, "selectNationORsupportCheck 2\n" + e.toString());
			Toast.makeText(NationSelect.this, getString(
					R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER) + "(900)", Toast.LENGTH_LONG).show();
			
			Intent intent = getIntent();
      		setResult(RESULT_CANCELED, intent);
      		
      		finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(NationSelect.this, getString(
					R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER) + "(900)", Toast.LENGTH_LONG).show();
			
			Intent intent = getIntent();
      		setResult(RESULT_CANCELED, intent);
      		
      		finish();
		}      
    }
        
    /**
     * Highlighting text which is searched.
     * */
    public String textToHighlight(String aSource, String aHighlight)
    {
        // A null source gives an empty string, and a null highlight leaves the source unchanged.
        if (aSource == null || aHighlight == null)
        {
            if (aSource == null) {
            	return "";
            }
            return aSource;
        }
        
        if(TextUtils.isEmpty(aSource) || TextUtils.isEmpty(aHighlight))
        {
            return aSource;  //nothing to do
        }
         
        // Case-insensitive search for the first occurrence; the substring taken at that spot keeps
        // the source's own case.
        int startPos = aSource.toUpperCase().indexOf(aHighlight.toUpperCase());
        int endPos = startPos + aHighlight.length();
        
        if(startPos < 0 || endPos <= 0)
            return aSource; //nothing to do
        
        String regEx;
        // Upper-casing can change a string's length, so the end index may fall outside the source;
        // in that case nothing is highlighted.
        try {
        	regEx = aSource.substring(startPos, endPos);
        } catch (IndexOutOfBoundsException e) {
        	return aSource;  
        }
        
        // The matched text is literal, not a regular expression.
        aSource = aSource.replaceFirst(Pattern.quote(regEx), "<font color=\"#00A8FF\">"+Matcher.quoteReplacement(regEx)+"</font>");
        // Example: source "Chile(CL)" with highlight "HI" finds "hi" at index 1 and returns C<font
        // color="#00A8FF">hi</font>le(CL), which getView renders through Html.fromHtml.
        return aSource;
    }  
    
    /**
     * Class for Get List of Support Nation from server
     */
    private class GetSupportNationListTask extends NetBaseAsyncTask {
    	
    	/**
    	 * Message that onPostExecute shows when doInBackground returns false.
    	 */
    	private String mErrMsg = "";
    	private ArrayList<NationVo> mLoadedNationList = null;
       	
    	@Override
		protected void onPreExecute() { 
			// Runs on the UI thread before the download; onPostExecute hides the progress layout
			// again on both outcomes.
			mPageLoadProgress.setVisibility(View.VISIBLE);
			
			try {
                // Filled on the background thread in doInBackground and handed to
                // mOriginalNationList in onPostExecute, so a query typed meanwhile reads no list.
                mLoadedNationList = new ArrayList<NationVo>();			// Please initialize before use.
                
            } catch (Exception e) {
            	e.printStackTrace();
            	Intent intent = getIntent();
        		setResult(RESULT_CANCELED, intent);
        		
        		finish();
            }
			
			super.onPreExecute();
		}
    	
		@Override
		protected Boolean doInBackground(String... params) {
      	    String url = "";

			try {
				NationListSAXHandler  xmlHandler = new NationListSAXHandler ();
				OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
												
				// Request nation list.
				url = openApiHelper.getGetTypeNationChoiceUrl();									
				// Passes fixed numeric arguments and a tag to the base-class helper; a missing
				// result or an empty body counts as failure.
				NetBaseAsyncTask.NetReturn data = getHTTPGETData(url, 10000, 10000, 3, "NationSelect");
				
				if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr)  ) {	
					// A missing result uses the generic connection message; otherwise the result's
					// own message is used, with its error number in brackets when that number is
					// not zero.
					int mesID = (data == null) ? R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER : data.getErrString();
					if (data != null && data.mErrNo != 0) {
						mErrMsg = getString(mesID) + "("+data.mErrNo+")";
					} else {
						mErrMsg = getString(mesID);
					}
						
		            if (data != null && data.mException != null) {
		            	data.mException.printStackTrace();
		            }
		            return false;
      			} else {
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // Do not resolve external entities from the server response.
                    try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                    xr.setContentHandler(xmlHandler);                                   
                    xr.parse(new InputSource(new StringReader(data.mReturnStr)));    
                    			        
                    // Appended into the list created in onPreExecute.
                    mLoadedNationList.addAll(xmlHandler.getParsedList());
                    
                    SSLog.secd(TAG, "GetSupportNationListTask result : " + data.mReturnStr);
      			}
            } catch (Exception e) {           	
            	e.printStackTrace();
            	
            	mErrMsg = getString(
						R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
				return false;
            }
            
            return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mPageLoadProgress.setVisibility(View.GONE);
						
			if (result) {								
				// Published on the UI thread, where RefreshList also reads it.
				mOriginalNationList = mLoadedNationList;
				// Builds the display list, with any query typed while the list was loading.
				if (mNationList == null) {
		        	RefreshList(mKeyword);
		        }
				
				try {
					// The adapter is given mNationList itself, so later RefreshList calls update
					// what it shows in place.
					mNationListAdapter = new NationListAdapter(NationSelect.this, R.layout.nation_list_item, mNationList);
					mListView = (ListView)findViewById(R.id.nationSelect_listView);
					mListView.setAdapter(mNationListAdapter);					
				} catch (Exception e) {
					e.printStackTrace();
					
					Intent intent = getIntent();
	        		setResult(RESULT_CANCELED, intent);
	        		
	        		finish();
				}				
			} else {
				// Failure shows the stored message and returns RESULT_CANCELED.
				Toast.makeText(NationSelect.this, mErrMsg,
    					Toast.LENGTH_LONG).show();
				
				Intent intent = getIntent();
        		setResult(RESULT_CANCELED, intent);
        		
        		finish();
			}
						
			super.onPostExecute(result);
		}
	}
    
    /**
     * What is Adapter?
     * Bridge betwwen ListView and Data which is used to ListView.
     */
    class NationListAdapter extends BaseAdapter {
    	LayoutInflater Inflater;
        private ArrayList<NationVo> nationListData;
        int nationListLayout;
                                
        NationListAdapter(Context context, int alayout, ArrayList<NationVo> originalData){
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            nationListData = originalData;
            nationListLayout = alayout;
        }

        public int getCount(){
            // Counts header rows as well as nations, since both live in the same list.
            return nationListData.size();
        }       

        public NationVo getItem(int position){
            return nationListData.get(position);
        }      

        public long getItemId(int position){
            return position;
        }       

        public View getView(int position, View nationItem, ViewGroup listView) {
        	
        	// Inflates a new row only when the ListView has no view to recycle.
        	if (nationItem == null) {
        		try {
        			nationItem = Inflater.inflate(nationListLayout, listView, false);
				} catch (Exception e) {
					e.printStackTrace();
				}       			
        	}
            
        	try {
        		RelativeLayout representCharLayout = (RelativeLayout)nationItem.findViewById(
            			R.id.nationSelect_representCharLayout);
                TextView representChar  = (TextView) nationItem.findViewById(R.id.nationSelect_representChar);
                
                LinearLayout nationNameLayout = (LinearLayout)nationItem.findViewById(
                			R.id.nationSelect_countryNameLayout);
                TextView nationName  = (TextView)nationItem.findViewById(R.id.nationSelect_countryName);
                
                // Setting INDEX.
                representCharLayout.setVisibility(View.GONE);
                nationNameLayout.setVisibility(View.GONE);
                if (nationListData.get(position).getCode().toString().compareTo("Index") == 0) {             	
                	representCharLayout.setVisibility(View.VISIBLE);                
                	representChar.setText(nationListData.get(position).getName().toString());
                	nationItem.setClickable(false);
                } else {
                	// Highlight to enter text.
                	String aNationName = nationListData.get(position).getEngName().toString()+"("+nationListData.get(position).getName().toString()+")"; 
                	aNationName = textToHighlight(aNationName, mKeyword);
                	
                	nationNameLayout.setVisibility(View.VISIBLE);
                	nationName.setText(Html.fromHtml(aNationName));
                }   
        	} catch (Exception e) {
				e.printStackTrace();
			}
                                   
            return nationItem;
        }
    } 
    
    @Override
    public void onBackPressed()
     {
        super.onBackPressed();
	    finish();
     }
    
    private ImageView mBtnClearQueryInSearchView = null;
    /**
     * Counts the ImageViews met so far across the whole walk, in depth-first order; it carries
     * over between recursive calls and is never reset.
     */
    private int mCountImageViewInSearchView = 0;
    private void traverseView(View aChild, int index) {
    	try {
	    	// Recurses depth-first through every child of the SearchView.
	    	if (aChild instanceof ViewGroup) {
	    		ViewGroup v = (ViewGroup)aChild;
	    		for (int i=0; i < v.getChildCount(); i++) {    			
	    			traverseView ( v.getChildAt (i), i);
	    		}
	    	} else {
	    		if (aChild instanceof AutoCompleteTextView) {
	    			AutoCompleteTextView keyword = (AutoCompleteTextView)aChild;
	    			// Caps the query input at 30 characters.
	    			int maxLength = 30;
					InputFilter[] filterArray = { new InputFilter.LengthFilter(maxLength) };
					keyword.setFilters(filterArray);
	    		} else if (aChild instanceof ImageView) {
	    			// The second ImageView found gets the custom search icon, and the third is
	    			// kept as the clear button; which views these are depends on the SearchView's
	    			// internal layout order.
	    			if (mCountImageViewInSearchView == 1) {
	    				// Search Image.
	    				ImageView searchButton = (ImageView)aChild;
		    			searchButton.setImageResource(R.drawable.searchview_icon);	    				
	    			}
	    			else if (mCountImageViewInSearchView == 2) {
	    				// x button.
	    				mBtnClearQueryInSearchView = (ImageView)aChild;
	    			}
	    			
	    			mCountImageViewInSearchView++;
	    		}
	    	}    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }    
}
