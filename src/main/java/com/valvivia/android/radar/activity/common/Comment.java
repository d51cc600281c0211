/*
 * Shows the comments for one item, named by the intent extras, and lets a social-network user who
 * is logged in add, edit or delete comments. AsyncTaskLoadComment fetches comments page by page as
 * XML and appends each parsed page to mCommentList, the same list the adapter displays; when
 * scrolling stops near the end, the next page is requested. writeComment builds the edit dialog,
 * and its OK button passes the writer name and text to AsyncTaskCommentWrite. A successful write,
 * like a delete through AsyncTaskDeleteComment, sets the "commentUpdate" preference and reloads
 * from page one. Login results from SnsManager come back through the handler field.
 */
package com.valvivia.android.radar.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.adapter.CommentListAdapter;
import com.valvivia.android.radar.customview.OpenAlertDialog;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.CommentVo;
import com.valvivia.android.radar.xml.CommentListSAXHandler;
import com.valvivia.android.radar.xml.ResultSAXHandler;
import com.weibo.net.Weibo;

import fingraph.android.FingraphAgent;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Activity for the comment screen; it also receives the clicks of the back and write buttons in
 * its header.
 */
public class Comment extends Activity implements View.OnClickListener
{
    /**
     * Log tag, also passed to getHTTPGETData by each network task.
     */
    private static final String TAG = Comment.class.getSimpleName();

    private final int MSG_ID_SERVER_ERROR = R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER;

    /**
     * List shared with mCommentAdapter, so every change must be followed by notifyDataSetChanged
     * on the UI thread. A full reload clears it, and each later page is appended. The total
     * comment count is read from its first element.
     */
    private ArrayList<CommentVo> mCommentList = new ArrayList<CommentVo>();
    /**
     * Footer row shown only while a further page loads; it is removed from the list once every
     * comment is loaded.
     */
    private LinearLayout mMoreLayout;

    private ListView mListView;
    private CommentListAdapter mCommentAdapter = null;
    private EditText mEtComment = null;

    private String mAppIdx = "";
    private String mAppTitle = "";
    private String mAppShareUrl = "";
    private String mAppDescription = "";

    /**
     * Page number the next load requests. It starts at 1 and grows only after a loaded page leaves
     * more comments on the server, so a failed load retries the same page.
     */
    private int mCurrentPage = 1;
    /**
     * True from a load task's onPreExecute to the end of its onPostExecute; the scroll listener
     * starts no new page load while it is set.
     */
    private boolean mInLoading = false;
    private LinearLayout mProgress;
    private LinearLayout mNoResult;
    private ImageButton mBtnWrite;
    private TextView mPageTitle;
    private LinearLayout mHeaderButtonLayout;

    /**
     * The add/edit dialog last built by writeComment, kept so onResume can close it when the
     * social login is lost.
     */
    private OpenAlertDialog mAlertAddComment;

    /**
     * Time in milliseconds of the last accepted writeComment call; 0 means none has been accepted
     * yet.
     */
    private long mEntryTime = 0;

    /**
     * The "settings" preferences, which hold the login data (snsid, snscode, snsname,
     * facebook_access_token) and the checkbox and flag values this screen reads and writes.
     */
    private SharedPreferences mPref = null;

    private SnsManager mSnsManager = SnsManager.getInstance();
    private Facebook mFacebook = new Facebook(ConstantManager.FACEBOOK_APP_ID);
    private Weibo mWeibo = Weibo.getInstance();

    /**
     * Last write task, kept so a new write can cancel one that has not finished.
     */
    private AsyncTaskCommentWrite mWriteCommentTask = null;

    /**
     * Last delete task, kept for the same cancel-before-restart rule as mWriteCommentTask.
     */
    private AsyncTaskDeleteComment mDelCommentTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Opened before any task starts, because all three task types read mPref.
        mPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);

        FingraphAgent.onPageView(this);
        // Registers the handler so login results from SnsManager are delivered to this screen.
        mSnsManager.setActivity(this, handler);

        Intent intent = getIntent();
        if (intent != null)
        {
            // These extras fill the load, write and share requests. ShareUrl also decides whether
            // posting to a wall is offered: only a value starting with "http" enables it.
            mAppIdx = intent.getStringExtra("AppIdx");
            mAppTitle = intent.getStringExtra("AppTitle");
            mAppShareUrl = intent.getStringExtra("ShareUrl");
            mAppDescription = intent.getStringExtra("Description");
        }
        
        // The tablet and phone layouts must both provide the view ids looked up below. The header
        // button layout and the title are allowed to be missing, hence their null checks.
        if (DeviceInfo.isTablet())
        {
        	setContentView(R.layout.tab_comment);
        }
        else
        {
        	setContentView(R.layout.comment);
        }

        mHeaderButtonLayout = (LinearLayout)findViewById(R.id.comment_button_layout);
        if (mHeaderButtonLayout != null)
        {
            mHeaderButtonLayout.setVisibility(View.VISIBLE);
        }

        mPageTitle = (TextView)findViewById(R.id.txt_page_title);
        if (mPageTitle != null)
        {
            mPageTitle.setText(R.string.IDS_GRC_HEADER_COMMENTS);
        }

        mListView = (ListView)findViewById(R.id.commentList);
        // Lets focusable views inside rows take focus, so buttons in a comment row can be used.
        mListView.setItemsCanFocus(true);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView _view, int _scrollState)
            {
                switch (_scrollState)
                {
                    // When scrolling stops, the next page loads only if the first page is in (page
                    // above 1), the total exceeds the loaded count, no load is running, and the
                    // last visible position has reached the last comment. Example: total 45, 20
                    // loaded, page 2, last visible position 20 (the footer), so 20 >= 19 and page
                    // 2 is requested.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        int totalItemNum = mCommentList.get(0).getTotalCount();
                        int curItemNum = mCommentList.size();

                        if (mCurrentPage > 1 && totalItemNum > curItemNum && !mInLoading)
                        {
                            int lastVisiblePosition = _view.getLastVisiblePosition();
                            if (lastVisiblePosition >= (mCommentList.size() - 1))
                            {
                                safeLoadCommentListTask(false);
                            }
                        }
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        mProgress = (LinearLayout)findViewById(R.id.ProgressLayout);

        this.findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnWrite = (ImageButton)this.findViewById(R.id.btn_header_write);
        mBtnWrite.setOnClickListener(this);
		// A long press shows the write button's description instead of opening the dialog.
		mBtnWrite.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				Utils.showMenuDescription(Comment.this, arg0, R.string.IDS_GRC_SK3_ADD);
				return true;
			}
		});
        mNoResult = (LinearLayout)this.findViewById(R.id.NoResult);

        // The footer is inflated once, hidden and added before setAdapter, because older platform
        // versions accept footers only before an adapter is set.
        mMoreLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.more_layout, null);

        mMoreLayout.setVisibility(View.GONE);

        mListView.addFooterView(mMoreLayout);

        mCommentAdapter = new CommentListAdapter(this, R.layout.comment_list_item, mCommentList);

        mListView.setAdapter(mCommentAdapter);

        // First load: it shows the page progress and starts at page 1.
        safeLoadCommentListTask(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Outside the China region the social login is Facebook. If SnsManager still reports a
        // login but the Facebook session is gone, this logs out, closes an add/edit dialog that is
        // still open and refreshes the rows so they show the logged-out state.
        if (!DeviceInfo.isMccChina())
        {
            if (!Utils.isLoggedInFacebook(getApplicationContext()) && mSnsManager.isLogin())
            {
                if (mAlertAddComment != null)
                {
                    Utils.hideSoftKeyBoard(this, mEtComment, 0);
                    // isStayOpen is set just before the dialog is shown and cleared by OK, No and
                    // Back, so true here means the dialog is still on screen.
                    if (mAlertAddComment.isStayOpen())
                    {
                        mAlertAddComment.setStayOpen(false);
                        mAlertAddComment.dismiss();
                    }
                }
                mSnsManager.logout( "Comment::onResume()" );
                mCommentAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_back:
            {
                finish();
                break;
            }
            case R.id.btn_header_write:
            {
                // The write dialog opens only when the network check passes.
                if (Utils.checkNetworkPopupToast(getApplicationContext()))
                {
                    writeComment(null);
                }
                
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * A null _commentVo opens a new comment; a non-null one opens an edit of that comment. Calls
     * less than 1000 ms after the last accepted call are ignored. Example: an accepted call at
     * t=5000, a call at 5600 is dropped, and a call at 6200 is accepted and becomes the new
     * reference time.
     */
    public void writeComment(final CommentVo _commentVo)
    {
        if (mEntryTime == 0)
        {
            mEntryTime = System.currentTimeMillis();
        }
        else
        {
            if ((System.currentTimeMillis() - mEntryTime) < 1000)
            {
                return;
            }
            else
            {
                mEntryTime = System.currentTimeMillis();
            }
        }

        // With no login, the else branch offers to connect instead of opening the editor.
        if (mSnsManager.isLogin())
        {
            // Phones on platform level 15 or lower get the light Holo theme passed in explicitly;
            // this rule repeats for every dialog this class creates.
            if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet())
            {
                mAlertAddComment = new OpenAlertDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            }
            else
            {
                mAlertAddComment = new OpenAlertDialog(this);
            }

            if (_commentVo != null)
            {
                mAlertAddComment.setTitle(R.string.IDS_GRC_HEADER_EDIT_COMMENT);
            }
            else
            {
                mAlertAddComment.setTitle(R.string.IDS_GRC_HEADER_ADD_COMMENT);
            }

            View view = getLayoutInflater().inflate(R.layout.app_comment, null);

            mAlertAddComment.setView(view);

            mEtComment = (EditText)view.findViewById(R.id.txt_comment);


            final TextView writer = (TextView)view.findViewById(R.id.txt_writer);
            CheckBox writeSNSWall = (CheckBox)view.findViewById(R.id.writeSNSWall);

            final TextView inputTextLength = (TextView)view.findViewById(R.id.input_text_length);
            // The counter shows current length over the configured maximum, e.g. "12/140" when the
            // maximum is 140, and is updated on every text change.
            final int maxLength = this.getResources().getInteger(R.integer.comment_max_text_length);
            inputTextLength.setText("0/" + maxLength);

            mEtComment.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    inputTextLength.setText(s.length() + "/" + maxLength);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {                	
                }

                public void afterTextChanged(Editable s)
                {
                }
            });

            // The checkbox label names the generic social networks in the China region, where
            // writeToSNS posts to Weibo, and Facebook elsewhere.
            if (DeviceInfo.isMccChina())
            {
                writeSNSWall.setText(String.format(getString(R.string.IDS_GRC_HEADER_SEND_TO_PS), getString(R.string.IDS_GRC_HEADER_SOCIAL_NETWORKS)));
            }
            else
            {
                writeSNSWall.setText(R.string.IDS_GRC_HEADER_SEND_TO_FACEBOOK);
            }
            // The checkbox value is stored under "writeSNSWall" on every change; the write task
            // reads it later to decide whether to post to a wall.
            writeSNSWall.setChecked(mPref.getBoolean("writeSNSWall", false));
            writeSNSWall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
            writeSNSWall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mPref.edit().putBoolean("writeSNSWall", isChecked).commit();
                }
            });
            
           	// Without an http share URL, wall posting is not offered. The checkbox stays in the
           	// layout but is invisible and shrunk to 10 dp, converted with density * 10 / 160; e.g.
           	// density 240 gives 15 px.
           	if (!mAppShareUrl.startsWith("http"))
           	{
                writeSNSWall.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) writeSNSWall.getLayoutParams();
                params.height = (DeviceInfo.sLcdDensity * 10)/ 160;
                writeSNSWall.setLayoutParams(params);
                
           	}

            // The writer name is the anonymous label when "checkHideName" is set, otherwise the
            // stored social name. This displayed text is what the write task sends as the author.
            if (mPref.getBoolean("checkHideName", false))
            {
                writer.setText(R.string.IDS_GRC_BODY_ANONYMOUS);
            }
            else
            {
                writer.setText(mPref.getString("snsname", ""));
            }

            // In edit mode the field is filled with the existing content.
            if (_commentVo != null)
            {
                mEtComment.setText(_commentVo.getContent());
            }

            mEtComment.requestFocus();
           
            CharSequence strOk = getResources().getString(android.R.string.ok);
            // An empty or whitespace-only text keeps the dialog open and shows a toast. Otherwise
            // the dialog closes and { writer, text } goes to safeWriteCommentTask, with the text
            // untrimmed.
            mAlertAddComment.setButton(AlertDialog.BUTTON_POSITIVE, strOk, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which)
                {
                    if (mEtComment.getText() != null && !"".equals(mEtComment.getText().toString().trim()))
                    {
                    	mAlertAddComment.setStayOpen(false);
                        final String[] strs = { writer.getText().toString(), mEtComment.getText().toString() };
                        Utils.hideSoftKeyBoard(Comment.this, mEtComment, 0);
                        dialog.dismiss();
                        safeWriteCommentTask(strs, _commentVo);
                    }
                    else
                    {
                        mEtComment.setFocusable(true);

                        Toast.makeText(Comment.this, R.string.IDS_GRC_POP_WRITE_YOUR_COMMENT, Toast.LENGTH_LONG).show();
                    }
                }
            });

            CharSequence strNo = getResources().getString(android.R.string.no);
            mAlertAddComment.setButton(AlertDialog.BUTTON_NEGATIVE, strNo, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                	mAlertAddComment.setStayOpen(false);
                    Utils.hideSoftKeyBoard(Comment.this, mEtComment, 0);
                    dialog.dismiss();
                }
            });
            
            // Back on key down clears the stay-open flag, hides the keyboard and dismisses the
            // dialog. Returning true consumes the key so it does not also reach the activity.
            mAlertAddComment.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean ret = false;
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                    	mAlertAddComment.setStayOpen(false);
                        Utils.hideSoftKeyBoard(Comment.this, mEtComment, 0);
                        dialog.dismiss();
                        ret = true;
                    }
                    
                    return ret;
                }
            });
            

            mAlertAddComment.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean ret = false;
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                    	mAlertAddComment.setStayOpen(false);
                        Utils.hideSoftKeyBoard(Comment.this, mEtComment, 0);
                        dialog.dismiss();
                        ret = true;
                    }
                    
                    return ret;
                }
            });
            
            // The keyboard is forced open only once the dialog is showing, because the edit field
            // can take focus only when its window exists.
            mAlertAddComment.setOnShowListener(new DialogInterface.OnShowListener() {

				
				@Override
				public void onShow(DialogInterface arg0) {
				    Utils.showSoftKeyBoard(Comment.this, mAlertAddComment.setFocus(mEtComment), InputMethodManager.SHOW_FORCED);					
				}
			});
            
            // The stay-open flag is set before show so onResume can tell the dialog is open. A
            // BadTokenException, thrown when this activity's window is no longer valid, is only
            // logged.
            try
            {
            	mAlertAddComment.setStayOpen(true);
            	mAlertAddComment.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                Log.w(TAG, "writeComment()\n" + e.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
        	// Not logged in: Yes re-registers the handler and starts the social login, whose
        	// result arrives in the handler.
        	AlertDialog.Builder alert;
            if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet())
            {
                alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            }
            else
            {
                alert = new AlertDialog.Builder(this);
            }
            alert.setIcon(R.drawable.tw_ic_dialog_alert_holo_light);
            alert.setTitle(android.R.string.dialog_alert_title);
            alert.setMessage(String.format(getString(R.string.IDS_GRC_POP_YOU_CAN_ENABLE_THIS_FUNCTION_AFTER_YOU_CONNECT_TO_PS), getString(R.string.IDS_GRC_BODY_SOCIAL_NETWORK)));
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();
                    mSnsManager.setActivity(Comment.this, handler);
                    mSnsManager.loginConnect();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            try
            {
                alert.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent)
    {        
        // Terms accepted: connects, logging out first if a session already exists, then stops.
        // Terms declined: the request goes on to the connect handling below. The Facebook auth
        // result always goes to connectSucess. super runs for every request code.
        switch (_requestCode)
        {
        	case ConstantManager.REQUEST_SNS_TERMS_AND_CONDITION_AGREE:
        	{
        		if (_resultCode == RESULT_OK)
        		{
        			if (!mSnsManager.isLogin())
        			{
        				mSnsManager.loginConnect(true);
        			}
        			else
        			{
        				mSnsManager.logout("Comment::onActivityResult()");
        				mSnsManager.loginConnect(true);
        			}
        			break;
        		}
        		// not confirmed: falls through to the connect handling below
        	}
            case ConstantManager.FACEBOOK_AUTH_CODE:
            {
            	mSnsManager.connectSucess(_requestCode, _resultCode, _intent);
                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(_requestCode, _resultCode, _intent);
    }

    /**
     * Receives SnsManager results on the UI thread. A successful login refreshes the rows so they
     * can show login-dependent controls, and records "commentLogin" in the preferences.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // login succeeded
                case ConstantManager.SNS_LOGIN_SUCCESS:
                {
                    Toast.makeText(Comment.this, getString(R.string.IDS_GRC_POP_LOGGED_IN), Toast.LENGTH_SHORT).show();

                    if (mCommentAdapter != null)
                    {
                        mCommentAdapter.notifyDataSetChanged();
                    }
                    
                    if (mPref != null)
                    {
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putBoolean("commentLogin", true );
                        editor.commit();                    
                    }
                    break;
                }

                // friends processed
                case ConstantManager.SNS_FRIEND_PROC_SUCCESS:
                {
                    Log.i("Comment", "processFriends is success!!!");
                    break;
                }

                // login failed
                case ConstantManager.SNS_FRIEND_PROC_ERROR:
                {
                    Toast.makeText(Comment.this, getString(R.string.IDS_GRC_POP_FAILED_TO_LOG_IN), Toast.LENGTH_SHORT).show();

                    break;
                }
            }
        }
    };

    /**
     * Cancels a write that has not finished, then starts a new one. If the executor rejects the
     * task, the failure is only logged and no write is sent.
     */
    private void safeWriteCommentTask(final String[] _content, final CommentVo _commentVo)
    {
        if (mWriteCommentTask != null && mWriteCommentTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mWriteCommentTask.cancel(true);
        }

        try
        {
            mWriteCommentTask = new AsyncTaskCommentWrite(_content, _commentVo);
            mWriteCommentTask.execute(new String[] { });
        }
        catch (RejectedExecutionException e)
        {
            Log.w(TAG, "safeWriteCommentTask()\n" + e.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a new or edited comment as an HTTP GET and, when enabled, posts the text to a social
     * wall. mContent[0] is the writer name and mContent[1] the comment text.
     */
    private class AsyncTaskCommentWrite extends NetBaseAsyncTask
    {
        private ProgressDialog mWriteProgress;
        private String mErrMsg = "";
        private CommentVo mCommentVo = null;
        private String[] mContent = null;

        public AsyncTaskCommentWrite(final String[] _content, final CommentVo _commentVo)
        {
            mContent = _content;
            mCommentVo = _commentVo;
        }

        /**
         * The progress dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
         * Its message depends on whether this is a new comment or an update.
         */
        protected void onPreExecute()
        {
            if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet())
            {
                mWriteProgress = new ProgressDialog(Comment.this, ProgressDialog.THEME_HOLO_LIGHT);
            }
            else
            {
                mWriteProgress = new ProgressDialog(Comment.this);
            }
            if (mCommentVo == null)
            {
                mWriteProgress.setMessage(getString(R.string.IDS_GRC_POP_REGISTERING_ING));
            }
            else
            {
                mWriteProgress.setMessage(getString(R.string.IDS_GRC_BODY_UPDATING_ING));
            }
            mWriteProgress.setCancelable(false);
            mWriteProgress.show();

            super.onPreExecute();
        }

        /**
         * Both fields are URL-encoded as UTF-8 before they go into the query; the edit URL also
         * carries the comment id, and snscode defaults to "1". The reply is parsed with
         * ResultSAXHandler, and a result of "ok" means success.
         */
        protected Boolean doInBackground(String... params)
        {

            Boolean ret = true;

            try
            {
                if (mPref == null)
                {
                    ret = false;
                }
                else
                {
                    OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
                    
                    String url = null;
                    
                    if (mCommentVo != null)
                    {
                        url = openApiHelper.getGetTypeCommentModifyUrl(mAppIdx, mPref.getString("snscode", "1"), mPref.getString("snsid", ""),
                            URLEncoder.encode(mContent[0], "utf-8"), URLEncoder.encode(mContent[1], "utf-8"), mCommentVo.getComment_id());
                    }
                    else
                    {
                        url = openApiHelper.getGetTypeCommentWriteUrl(mAppIdx, mPref.getString("snscode", "1"), mPref.getString("snsid", ""),
                            URLEncoder.encode(mContent[0], "utf-8"), URLEncoder.encode(mContent[1], "utf-8"));
                    }
                    
                    NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);

                    // An empty reply becomes an error message from the resource id the response
                    // provides, with the error number added in parentheses when it is not zero,
                    // e.g. "message(7)".
                    if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
                    {
                        int mesID = data.getErrString();
                        if (data.mErrNo != 0)
                        {
                            mErrMsg = getString(mesID) + "(" + data.mErrNo + ")";
                        }
                        else
                        {
                            mErrMsg = getString(mesID);
                        }

                        if( data.mException != null)
                        {
                            data.mException.printStackTrace();
                        }                        
                        return false;
                    }

                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    ResultSAXHandler xmlHandler = new ResultSAXHandler();
                    xr.setContentHandler(xmlHandler);
                    xr.parse(new InputSource(new StringReader(data.mReturnStr)));

                    String resultStr = xmlHandler.result;

                    // Without an http share URL, "ok" ends the task at once, so nothing is posted
                    // to a wall.
                    if (!mAppShareUrl.startsWith("http") && "ok".equals(resultStr))
                    {
                        return true;
                    }

                    if (resultStr != null && "ok".equals(resultStr))
                    {
                        // The wall post runs on its own thread so the result is not delayed. Its
                        // failure is only logged inside writeToSNS and does not change the result.
                        if (mPref.getBoolean("writeSNSWall", false))
                        {
                            new Thread(new Runnable() {

                                @Override
                                public void run()
                                {
                                    writeToSNS();
                                }

                            }).start();
                        }
                    }
                    else
                    {
                        Log.e("AppDetail Write Comment", "SSuggest Server Response\n" + resultStr);
                        mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                        ret = false;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                ret = false;
            }

            return ret;
        }

        /**
         * China region: posts the comment text as a Weibo status update. Elsewhere: sends a POST
         * to the "me/feed" Graph path with the text, the title, the share link and the
         * description, using the stored access token.
         */
        private void writeToSNS()
        {
            try
            {
                if (DeviceInfo.isMccChina())
                {
                    String rlt = mWeibo.update(Comment.this, Weibo.APP_KEY, mContent[1], "", "");
                    Log.i("weibo_update", rlt);
                }
                else
                {
                    String req = "me/feed";

                    Bundle bundle = new Bundle();
                    bundle.putString("message", mContent[1]);
                    bundle.putString("name", mAppTitle);
                    bundle.putString("link", mAppShareUrl);
                    bundle.putString("description", mAppDescription);

                    mFacebook.setAccessToken(mPref.getString("facebook_access_token", ""));

                    mFacebook.request(req, bundle, "POST");
                }
                Log.d(TAG, "sns write comment");

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Dismisses the progress dialog first. On success it sets the change flag and reloads from
         * page one with the full progress view, so the new or edited comment appears in server
         * order. On failure it shows the message from doInBackground.
         */
        protected void onPostExecute(Boolean result)
        {
            if (mWriteProgress != null && mWriteProgress.isShowing())
            {
                mWriteProgress.dismiss();
            }

            if (result)
            {
                Toast.makeText(Comment.this, getString(R.string.IDS_GRC_POP_COMMENT_ADDED), Toast.LENGTH_LONG);
                setCommentIsChanged();
                safeLoadCommentListTask(true);
            }
            else
            {

            	Toast.makeText(Comment.this, mErrMsg, Toast.LENGTH_LONG).show();
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Asks for confirmation before deleting. Cancel only closes the dialog; Delete starts the
     * delete task with the given comment id.
     */
    public void deleteComment(final String _commentId)
    {
        AlertDialog.Builder alertBuilder;
        if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet())
        {
            alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        else
        {
            alertBuilder = new AlertDialog.Builder(this);
        }
        alertBuilder.setTitle(R.string.IDS_GRC_BUTTON2_DELETE_COMMENT);
        alertBuilder.setMessage(R.string.IDS_GRC_POP_DELETE_COMMENT_Q);
        alertBuilder.setNegativeButton(R.string.IDS_GRC_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        alertBuilder.setPositiveButton(R.string.IDS_GRC_BUTTON_DELETE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                safeDeleteCommentTask(_commentId);
            }
        });
        alertBuilder.show();
    }

    /**
     * Deletes the comment whose id is passed as params[0], using the stored snsid, and treats a
     * parsed result of "ok" as success.
     */
    private class AsyncTaskDeleteComment extends NetBaseAsyncTask
    {
        private String mErrMsg = "";
        private ProgressDialog mDeleteProgress = new ProgressDialog( Comment.this );

        protected void onPreExecute()
        {
            if (Build.VERSION.SDK_INT <= 15 && !DeviceInfo.isTablet())
            {
                mDeleteProgress = new ProgressDialog(Comment.this, ProgressDialog.THEME_HOLO_LIGHT);
            }
            else
            {
                mDeleteProgress = new ProgressDialog(Comment.this);
            }    
            
            mDeleteProgress.setMessage( getString(R.string.IDS_GRC_POP_DELETING ) );
            mDeleteProgress.show();
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... params)
        {
            Boolean ret = true;
            try
            {
                if( mPref == null )
                {
                    ret = false;
                }
                else
                {
                    String commentId = params[0];
                    
                    OpenApiHelper openApiHelper = OpenApiHelper.getInstance();
                    
                    String url = openApiHelper.getGetTypeCommentDeleteUrl( mPref.getString("snsid", ""), commentId);
                    NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);
    
                    // An empty reply builds its message the same way as in the write task: the
                    // resource text, plus the error number in parentheses when it is not zero.
                    if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
                    {
                        int mesID = data.getErrString();
                        if (data.mErrNo != 0)
                        {
                            mErrMsg = getString(mesID) + "(" + data.mErrNo + ")";
                        }
                        else
                        {
                            mErrMsg = getString(mesID);
                        }
    
                        if( data.mException != null)
                        {
                            data.mException.printStackTrace();
                        }
    
                        return false;
                    }
    
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    ResultSAXHandler xmlHandler = new ResultSAXHandler();
                    xr.setContentHandler(xmlHandler);
                    xr.parse(new InputSource(new StringReader(data.mReturnStr)));

                    // Any result other than "ok", including no result at all, counts as a failure.
                    if (!"ok".equals(xmlHandler.result))
                    {
                        mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                        ret = false;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                ret = false;
            }
            
            return ret;
        }

        protected void onPostExecute(Boolean result)
        {
            if( mDeleteProgress != null && mDeleteProgress.isShowing() )
            {
                mDeleteProgress.dismiss();
            }

            // Like a write, success sets the change flag and reloads every comment from page one.
            if (result)
            {
                Toast.makeText(Comment.this,  R.string.IDS_GRC_POP_COMMENT_ADDED , Toast.LENGTH_LONG);
                setCommentIsChanged();
                safeLoadCommentListTask(true);
            }
            else
            {
            	
                Toast.makeText(Comment.this, mErrMsg, Toast.LENGTH_LONG).show();
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Cancels an unfinished delete before starting a new one with this comment id; a rejected
     * execution is only logged.
     */
    private void safeDeleteCommentTask(final String _commentId)
    {
        if (mDelCommentTask != null && mDelCommentTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mDelCommentTask.cancel(true);
        }

        mDelCommentTask = new AsyncTaskDeleteComment();
        try
        {
            mDelCommentTask.execute(new String[] { _commentId});
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of comments. showProgress true means a full reload from page 1 behind the
     * page progress view; false means the next page with the footer shown.
     */
    private class AsyncTaskLoadComment extends NetBaseAsyncTask
    {
        private ArrayList<CommentVo> mMorelist = null;
        private String mErrMsg = "";
        private boolean mShowProgress = false;

        public AsyncTaskLoadComment(boolean showProgress)
        {
            super();
            mShowProgress = showProgress;
        }

        /**
         * mInLoading is set first so the scroll listener cannot start a second load. A full reload
         * clears the shared list and resets the page to 1 before the request is built, and hides
         * the list and the no-result view.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            mInLoading = true;
            if (mShowProgress)
            {   
                mCommentList.clear();
                mCurrentPage = 1;
                mProgress.setVisibility(View.VISIBLE);
                mMoreLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                if (mNoResult != null && mNoResult.isShown())
                {
                    mNoResult.setVisibility(View.GONE);
                }
            }
            else
            {
                mMoreLayout.setVisibility(View.VISIBLE);
            }

            mMorelist = new ArrayList<CommentVo>();
        }

        /**
         * Requests page mCurrentPage, which does not change during the load because the page moves
         * only in onPostExecute. The reply is parsed by CommentListSAXHandler into mMorelist.
         */
        protected Boolean doInBackground(String... params)
        {
            try
            {
                OpenApiHelper openApiHelper =  OpenApiHelper.getInstance();
                
                String url = openApiHelper.getGetTypeCommentListUrl(mAppIdx, "" + mCurrentPage);

                NetReturn data = getHTTPGETData(url, 10000, 10000, 3, TAG);

                if (data == null || data.mReturnStr == null || "".equals(data.mReturnStr))
                {
                    int mesID = data.getErrString();
                    if (data.mErrNo != 0)
                    {
                        mErrMsg = getString(mesID) + "(" + data.mErrNo + ")";
                    }
                    else
                    {
                        mErrMsg = getString(mesID);
                    }

                    if( data.mException != null )
                    {
                        data.mException.printStackTrace();
                    }

                    return false;
                }

                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xr = sp.getXMLReader();
                CommentListSAXHandler xmlHandler = new CommentListSAXHandler();
                xr.setContentHandler(xmlHandler);
                xr.parse(new InputSource(new StringReader(data.mReturnStr)));
                mMorelist = xmlHandler.getParsedList();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mErrMsg = getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER);
                return false;
            }

            return true;
        }

        /**
         * Appends the page and compares the server total with the loaded count. Example: total 45
         * and 20 loaded after page 1, so the page becomes 2; once 45 are loaded the footer is
         * removed and the page stays. An empty first page shows the no-result view. A failed first
         * page closes the screen; a failed later page only shows a toast.
         */
        protected void onPostExecute(Boolean result)
        {

            if (mShowProgress)
            {
                mProgress.setVisibility(View.GONE);
            }
            else
            {
                mMoreLayout.setVisibility(View.GONE);
            }

            if (result)
            {
                if (mMorelist.size() > 0)
                {
                    mListView.setVisibility(View.VISIBLE);

                    mCommentList.addAll(mMorelist);

                    mCommentAdapter.notifyDataSetChanged();

                    int totalItemCount = mCommentList.get(0).getTotalCount();
                    int curItemCount = mCommentList.size();

                    if (totalItemCount <= curItemCount)
                    {
                        mListView.removeFooterView(mMoreLayout);
                    }
                    else
                    {
                        mCurrentPage++;
                    }
                }
                else
                {
                    if (mCurrentPage == 1)
                    {
                        mNoResult.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
            	Toast.makeText(Comment.this, mErrMsg, Toast.LENGTH_SHORT).show();

                if (mCurrentPage == 1)
                {
                    finish();
                }
            }
            // Cleared last, after the list and page number are updated, so the next idle scroll
            // sees consistent values.
            mInLoading = false;
        }
    }

    /**
     * Starts a new load task on every call. A rejected or failed start is only logged, and no page
     * is loaded.
     */
    private void safeLoadCommentListTask(boolean _showPageProgress)
    {

        try
        {
            new AsyncTaskLoadComment(_showPageProgress).execute(new String[] {});
        }
        catch (RejectedExecutionException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace( );
        }
    }

    /**
     * Writes "commentUpdate" as true to the shared preferences after a write or delete; nothing in
     * this class reads it back.
     */
    private void setCommentIsChanged()
    {
        if (mPref != null)
        {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("commentUpdate", true);
            editor.commit();
        }
    }
    
    /**
     * Lets the adapter release its resources and asks for a garbage collection before the activity
     * is torn down.
     */
    protected void onDestroy() 
    {
        if (mCommentAdapter != null)
        {
            mCommentAdapter.recycle();
        }
        
        System.gc();
        
        super.onDestroy();
    }
}
