/*
 * Shows each CategoryVo as a row with a container, a title and an optional icon. On tablets the
 * row at selectedPosition gets a selected background and a selected title, and the other rows get
 * a selector background. The icon is looked up at run time by a drawable name built from the
 * category id, and it is set only when DeviceInfo.sResolution is 800 or the device is not a
 * tablet. setSelectedPosition only stores the index, so the highlight changes as rows are next
 * bound through getView.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.CategoryVo;

import java.util.ArrayList;

/**
 * 
 * 카테고리 - 어댑터 클래스
 * 
 */

public class CategoryAdapter extends ArrayAdapter<CategoryVo> {
    /**
     * Highlighted row on tablets. It starts at 0, so the first row is highlighted until a caller
     * sets another position.
     */
    private int selectedPosition = 0;
    private int resId = 0;
    private Context context = null;
    
    /**
     * The constructor replaces this empty list with the caller's list, the same one passed to the
     * base ArrayAdapter, so getView reads it directly.
     */
    private ArrayList<CategoryVo> items = new ArrayList<CategoryVo>();
    
    private LayoutInflater inflater;

    public CategoryAdapter(Context context, int layoutId, ArrayList<CategoryVo> objects) {
        super(context, layoutId, objects);
        this.context = context;
        resId = layoutId;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setSelectedPosition(int aPos) {
        selectedPosition = aPos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // No range check: a position outside the list throws from this get.
        CategoryVo vo = items.get(position);

        View v = convertView;
        ViewHolder vh;
        
        if (v == null) {
            vh = new ViewHolder();
            // Passing the parent with attachToRoot false applies the parent's layout params but
            // leaves attaching the row to the list.
            v = inflater.inflate(resId, parent, false);
            
            vh.categoryListItem = (LinearLayout) v.findViewById(R.id.category_list_item);
            vh.categoryTitle = (TextView) v.findViewById(R.id.categoryTitle);
            vh.categoryImage = (ImageView) v.findViewById(R.id.categoryImage);
            
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        // On phones the background is never touched and stays as the layout defines it.
        if (DeviceInfo.isTablet()) {
            if (position == selectedPosition) {
                vh.categoryListItem.setBackgroundResource(R.drawable.category_list_bg_selected);
                vh.categoryTitle.setSelected(true);
            } else {
                vh.categoryListItem.setBackgroundResource(R.drawable.category_list_selector);
                vh.categoryTitle.setSelected(false);
            }
        }
        
        if(DeviceInfo.sResolution == 800 || !DeviceInfo.isTablet()) {
            try {
                // For example, category id 5 looks up a drawable named category_icon_5 in this
                // package.
                int iconResID = context.getResources().getIdentifier("category_icon_" + vo.getCategory_id(), "drawable", context.getPackageName());
                // getIdentifier returns 0 rather than throwing for a missing drawable.
                if (iconResID == 0) iconResID = R.drawable.default_icon;
                vh.categoryImage.setImageResource(iconResID);    		
            } catch(Exception e) {
                vh.categoryImage.setImageResource(R.drawable.default_icon);
                e.printStackTrace();
            }
            // Outside this branch the image keeps the visibility it was inflated with, or the one
            // left on a recycled view.
            vh.categoryImage.setVisibility(View.VISIBLE);
        }
        vh.categoryTitle.setText(Utils.getCategoryTitle(getContext(), vo.getCategory_title()));

        return v;
    }

    static final class ViewHolder {
        LinearLayout categoryListItem;
        TextView categoryTitle;
        ImageView categoryImage;
    }
}
