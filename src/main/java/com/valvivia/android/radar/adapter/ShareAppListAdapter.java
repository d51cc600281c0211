/*
 * Lists resolved activities (ResolveInfo), each with its icon and label loaded from the
 * PackageManager. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;

import java.util.List;

public class ShareAppListAdapter extends ArrayAdapter<ResolveInfo>
{
	private int mResId = 0;
	private LayoutInflater mInflater = null;
	private PackageManager mPm = null;
	private List<ResolveInfo> mItems = null;

	public ShareAppListAdapter(Context _context, int _resId, List<ResolveInfo> _items)
	{
		super(_context, _resId, _items);
		mResId = _resId;
		mItems = _items;
		mPm = _context.getPackageManager();

		mInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent)
	{
		ResolveInfo vo = mItems.get(_position);
		View v = _convertView;
		ViewHolder vh = null;

		if(v == null)
		{
			vh = new ViewHolder();
			// Inflated against the parent without attaching, so the row's layout params come from
			// the XML.
			v = mInflater.inflate(mResId, _parent, false);

			vh.appListItem = (LinearLayout)v.findViewById(R.id.app_list_item);
			vh.appIcon = (ImageView)v.findViewById(R.id.app_icon);
			vh.appTitle = (TextView)v.findViewById(R.id.app_title);

			v.setTag(vh);
		}
		else
		{
			vh = (ViewHolder)v.getTag();
		}

		// Loaded from the PackageManager on every bind; nothing here caches icons.
		vh.appIcon.setImageDrawable(vo.loadIcon(mPm));
		// A package name containing "bluetooth" shows the activity's own label; every other entry
		// shows its application's label.
		if(vo.activityInfo.packageName.contains("bluetooth"))
		{
			vh.appTitle.setText(vo.loadLabel(mPm));
		}
		else
		{
			vh.appTitle.setText(vo.activityInfo.applicationInfo.loadLabel(mPm));
		}
		
		return v;
	}

	static final class ViewHolder
	{
		LinearLayout appListItem;
		ImageView appIcon;
		TextView appTitle;
	}
}
