/*
 * Builds a vertical list of pick sections, each with a title, a see-more button, and a horizontal
 * GridView of items backed by its own ItemListAdapter. getView ignores convertView. It instead
 * caches one fully built view and one child adapter per position, in arrays sized when the adapter
 * is created. notifyLikeCountChanged discards one position's cache so the next getView rebuilds
 * it, and recycle releases every child adapter and view. Column count and grid width come from
 * orientation, the tablet flag and the section's item count.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.picks.PicksSeeMoreList;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.RecycleUtils;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.PicksVo;

import java.util.ArrayList;

public class PicksListAdapter extends ArrayAdapter<PicksVo>
{
	private static final String TAG = PicksListAdapter.class.getName();
	
	private Context mContext;
	private int mLayoutId = 0;
	private ArrayList<PicksVo> mItems = new ArrayList<PicksVo>();
	/**
	 * Indexed by section position, like mViews; both arrays are sized once from the list passed to
	 * the constructor.
	 */
	private ItemListAdapter[] mItemAdapters = null;
	private View[] mViews = null;
	
	/**
	 * Shared across all sections and recomputed in getView each time a section view is built, so
	 * these fields hold the values used for the most recent section.
	 */
	private int MAX_ROW = 1;
	private int MAX_HORIZONTAL_ITEM_COUNT = 4;
	private DisplayMetrics mDisplayMetrics = null;
	
	private LayoutInflater mInflater = null;
	private Resources mRes;

	public PicksListAdapter(Context context, int resId, ArrayList<PicksVo> items)
	{
		super(context, resId, items);
		
		mLayoutId = resId;
		mItems = items;
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemAdapters = new ItemListAdapter[items.size()];
		mViews = new View[items.size()];
	    mRes = getContext().getResources();
	    mDisplayMetrics = mRes.getDisplayMetrics();

	    // Only an initial value; getView sets MAX_ROW again before using it.
	    if(DeviceInfo.isTablet())
	    {
	        MAX_ROW = 2;
	    }
	    else
	    {
	        MAX_ROW = 1;
	    }

	}

	/**
	 * Recycles the cached view tree and drops both the view and its child adapter, so the next
	 * getView for this position inflates and binds the section again from current data.
	 */
	public void notifyLikeCountChanged(int position)
	{
		RecycleUtils.recursiveRecycle(mViews[position]);
		
		mViews[position] = null;
		mItemAdapters[position] = null;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if(null != observer)
		{
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Child adapters forget their pending image loads before the cached view trees are recycled.
	 */
	public void recycle()
	{
		Log.i(TAG, "recycle is called");
		if(mItemAdapters != null)
		{
			for(ItemListAdapter ia : mItemAdapters)
			{
				if(ia != null)
				{
					ia.recycle();
				}
			}
		}
		
		if(mViews != null)
		{
			for(View v : mViews)
			{
				RecycleUtils.recursiveRecycle(v);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;

		// A cached section view is returned untouched, with no rebinding.
		if(mViews[position] != null)
		{
			v = mViews[position];
		}
		else
		{
			final PicksVo vo = mItems.get(position);
			// Inflated against the parent without attaching, so the row's layout params are
			// resolved from the XML.
			v = mInflater.inflate(mLayoutId, parent, false);
			
			TextView txtPicksTitle = (TextView)v.findViewById(R.id.txtPicksTitle);
			GridView pickListView = (GridView)v.findViewById(R.id.PickListView);
			Button seeMoreBtn = (Button)v.findViewById(R.id.btnSeeMore);
			
			seeMoreBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(Utils.checkNetworkPopupToast(mContext))
					{
						Intent intent = new Intent(mContext, PicksSeeMoreList.class);
						intent.putExtra("Title", vo.getTitle());
						intent.putExtra("PickIdx", vo.getIdx());
						// If the see-more screen is already on top of the task, it is reused
						// instead of a new one being stacked.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(intent);
					}
				}
			});
			
			/* Korean to English Picks title exception */
			txtPicksTitle.setText(Utils.getPicksTitle(getContext(), vo.getTitle()));
			
			// Landscape shows 8 items per screen width on a tablet whose sResolution is 800, and 6
			// otherwise, in one row. Portrait shows 4 per width, in two rows on a tablet and one
			// row on a phone.
			if(mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
                if(DeviceInfo.isTablet() && DeviceInfo.sResolution == 800)
                {
                    MAX_HORIZONTAL_ITEM_COUNT = 8;
                }
                else
                {
                    MAX_HORIZONTAL_ITEM_COUNT = 6;
                }
                
				MAX_ROW = 1;
			}
			else
			{
				MAX_HORIZONTAL_ITEM_COUNT = 4;
				
	            if(DeviceInfo.isTablet())
	            {
	                MAX_ROW = 2;
	            }
	            else
	            {
	                MAX_ROW = 1;
	            }
			}
			
			// Integer division, for example 800 px / 4 = 200 px per cell.
			int oneItemWidth = mDisplayMetrics.widthPixels / MAX_HORIZONTAL_ITEM_COUNT;
			
			// A section that fits within one screen width is drawn in a single row; an empty list
			// also lands here, giving 0 columns and 0 width.
			if(MAX_HORIZONTAL_ITEM_COUNT >= vo.getItemList().size())
			{
				MAX_ROW = 1;
			}
			
			// Ceiling division: 9 items on a portrait tablet give 9 / 2 = 4, plus 1, so 5 columns
			// at 200 px, a 1000 px wide grid two rows tall.
			int plusOne = (vo.getItemList().size() % MAX_ROW) != 0? 1: 0;
			pickListView.setNumColumns((vo.getItemList().size() / MAX_ROW) + plusOne);
			
			// The cast requires the GridView's parent in the section layout to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)pickListView.getLayoutParams();
			params.width = ((vo.getItemList().size() / MAX_ROW) + plusOne) * oneItemWidth;
			params.height = getContext().getResources().getDimensionPixelSize(R.dimen.picks_list_row_height) * MAX_ROW;
			pickListView.setLayoutParams(params);
	
			if(mItemAdapters[position] == null)
			{
			    // Tablets use a different cell layout; every child adapter receives the section's
			    // idx and RouteCode.picks for its click handling.
			    if(DeviceInfo.isTablet())
			    {
			    	mItemAdapters[position] = new ItemListAdapter(mContext, R.layout.tab_picks_list_row_item, vo.getItemList(), vo.getIdx(), RouteCode.picks);
			    }
			    else
		    	{
					mItemAdapters[position] = new ItemListAdapter(mContext, R.layout.picks_list_row_item, vo.getItemList(), vo.getIdx(), RouteCode.picks);
				}
				pickListView.setAdapter(mItemAdapters[position]);
				// Lets later code find which section a grid belongs to.
				pickListView.setTag(Integer.valueOf(position));
			}
			else
			{
				mItemAdapters[position].notifyDataSetChanged();
			}
			
			mViews[position] = v;
		}

		return v;
	}

	static final class ViewHolder
	{
		TextView txtPicksTitle;
		GridView pickListView;
		Button seeMoreBtn;
	}
}
