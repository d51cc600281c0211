/*
 * Binds CommentVo items to rows with the writer's picture in an SNSImageView, the name, the text,
 * and edit and delete buttons. The buttons are shown only when the comment's sns user id equals
 * the "snsid" stored in the "settings" preferences. The context must be a Comment activity. Button
 * clicks check the network through Utils and then call writeComment or deleteComment on it, and
 * long presses show a label through onLongClick. Anonymous comments get a default picture and an
 * anonymous label. Other pictures are requested from CacheManager under a fresh id for each bind,
 * and pending views wait in mImageViewsToLoad until mLoadedListener applies the bitmap to a view
 * whose tag still matches.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.common.Comment;
import com.valvivia.android.radar.customview.SNSImageView;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.CommentVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 앱 상세 - 댓글 리스트 - 어댑터 클래스
 * 
 */

public class CommentListAdapter extends ArrayAdapter<CommentVo> implements View.OnLongClickListener {
    private final static String TAG = CommentListAdapter.class.getName();
    private int resId = 0;
    private LayoutInflater inflater;
    private CacheManager mCache = null;
    /**
     * Keyed by ids from getNewID, so every bind has its own key. An entry is removed only when the
     * listener receives its id.
     */
    private final HashMap<Long, SNSImageView> mImageViewsToLoad = new HashMap<Long, SNSImageView>();
    private SharedPreferences pref = null;
    /**
     * Cast in the constructor, so a context that is not a Comment activity throws
     * ClassCastException there.
     */
    private Comment commentActivity = null;
    private ArrayList<CommentVo> items;

    public CommentListAdapter(Context context, int layoutId, ArrayList<CommentVo> objects) {
        super(context, layoutId, objects);
        resId = layoutId;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = CacheManager.getInstance(getContext());
        pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        commentActivity = (Comment)context;
    }

    /**
     * Only drops the reference. The cache's memory and the pending map are left as they are.
     */
    public void recycle() {
        if (mCache != null) {
            mCache = null;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners created below capture this row's comment.
        final CommentVo vo = items.get(position);
        View v = convertView;
        ViewHolder vh;

        if (v == null) {
            vh = new ViewHolder();
            v = inflater.inflate(resId, null);

            vh.imgCommentIco = (SNSImageView) v.findViewById(R.id.imgCommentIco);
            vh.txtCommentName = (TextView) v.findViewById(R.id.txtCommentName);
            vh.txtComment = (TextView) v.findViewById(R.id.txtComment);
            vh.editLayout = (RelativeLayout) v.findViewById(R.id.comment_edit_layout);
            vh.editButton = (ImageButton) v.findViewById(R.id.comment_edit_btn);
            vh.deleteButton = (ImageButton) v.findViewById(R.id.comment_delete_btn);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        // The tag is cleared first, so a load still pending from this view's previous row no
        // longer matches it when this comment requests no picture.
        vh.imgCommentIco.setTag(null);
        vh.imgCommentIco.setUserId(vo.getSnsuserId());
        vh.imgCommentIco.setAnonymous(vo.getAnonymous());
        
        // New listeners on every bind replace the ones from the view's previous row, so each
        // button acts on the comment now shown.
        vh.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The edit runs only when checkNetworkPopupToast returns true. The delete below
                // follows the same rule.
                if(Utils.checkNetworkPopupToast(commentActivity))
                commentActivity.writeComment(vo); 
            }
        });
        
        vh.editButton.setOnLongClickListener(this);

        vh.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Utils.checkNetworkPopupToast(commentActivity))
                commentActivity.deleteComment(vo.getComment_id());
            }
        });
        vh.deleteButton.setOnLongClickListener(this);

        // Immediately overridden by the ownership check that follows.
        vh.editLayout.setVisibility(View.VISIBLE);

        // Edit and delete stay visible only for the viewer's own comments, and getSnsuserId must
        // not be null here.
        if (vo.getSnsuserId().equals(pref.getString("snsid", ""))) {
            vh.editLayout.setVisibility(View.VISIBLE);
        } else {
            vh.editLayout.setVisibility(View.GONE);
        }

        vh.txtComment.setText(vo.getContent());

        // "1" marks an anonymous comment: the picture and the writer's name are replaced with
        // defaults.
        if (vo.getAnonymous().equals("1")) {
            vh.imgCommentIco.setBackgroundResource(R.drawable.img_profile_default);
            vh.txtCommentName.setText(getContext().getString(R.string.IDS_GRC_BODY_ANONYMOUS));
        } else {
            // An empty picture URL skips the cache and shows the default picture.
            if (!vo.getWriter_pic().equals("")) {
                try {
                    // A fresh id rather than the position, so a stale load can never share a key
                    // with the current bind.
                    long imageID = mCache.getNewID();

                    String strUrl = vo.getWriter_pic();
                    
                    // Requests a 124×124 bitmap. A null result means the load is pending and will
                    // arrive through mLoadedListener.
                    Bitmap bmp = mCache.getBitmap(imageID, Uri.parse(strUrl), 124, 124, false, mLoadedListener);
    
                    // The listener compares this tag with the id it receives to confirm the view
                    // still shows this comment.
                    vh.imgCommentIco.setTag(Long.valueOf(imageID));
                    if (bmp != null) {
                        vh.imgCommentIco.setBackgroundBitmap(bmp);
                    } else {
                        vh.imgCommentIco.setBackgroundResource(R.drawable.img_profile_default);
                        mImageViewsToLoad.put(imageID, vh.imgCommentIco);
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
    
            } else {
                vh.imgCommentIco.setBackgroundResource(R.drawable.img_profile_default);
            }
            vh.txtCommentName.setText(vo.getWriter());
        }
        

        return v;
    }

    private CacheManager.OnLoadedListener mLoadedListener = new CacheManager.OnLoadedListener() {
        @Override
        public synchronized void onLoad(long _id, Uri _imgUri, Bitmap _bitmap) {
            SNSImageView iv = mImageViewsToLoad.get(_id);
            if (iv != null) {
                // Long.equals returns false for the null tag set on rows with no picture request,
                // so those views are skipped without an exception.
                if (Long.valueOf(_id).equals(iv.getTag())) {
                    iv.setBackgroundBitmap(_bitmap);
                }
                mImageViewsToLoad.remove(_id);
            }
        }
    };

    public static class ViewHolder {
        SNSImageView imgCommentIco;
        TextView txtCommentName;
        TextView txtComment;
        RelativeLayout editLayout;
        ImageButton editButton;
        ImageButton deleteButton;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = true;
        // The edit and delete buttons show their labels and consume the press. Any other view
        // returns false, so the press is not consumed.
        switch (v.getId()) {
        case R.id.comment_edit_btn:
            Utils.showMenuDescription(commentActivity, v, R.string.IDS_GRC_SK_MODIFY);
            break;
        case R.id.comment_delete_btn:
            Utils.showMenuDescription(commentActivity, v, R.string.IDS_GRC_BUTTON_DELETE);
            break;
        default:
            result = false;
            break;
        }
        return result;
    }
}
