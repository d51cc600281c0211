/*
 * Binds notices to rows showing a title and the last-update time. Tapping a row opens
 * NoticeContent with that notice's index.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.help.NoticeContent;
import com.valvivia.android.radar.vo.NoticeVo;

import java.util.ArrayList;
import java.util.Date;

public class NoticeListAdapter extends ArrayAdapter<NoticeVo> {
	private int mResId						= 0;
	private LayoutInflater mInflater 		= null;
	private ArrayList<NoticeVo> mItems 	= null;
	private Context 		mContext		= null;

	public static class ViewHolder {
		TextView	title;
		TextView	date;
	}

	public NoticeListAdapter(Context _context, int _resId, ArrayList<NoticeVo> _items) {
		super(_context, _resId, _items);
		this.mResId 			= _resId;
		this.mItems 			= _items;
		this.mContext 			= _context;
		this.mInflater 			= (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		final NoticeVo vo = mItems.get(_position);
		View v = _convertView;
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			// Rows are inflated without a parent and reused through the ViewHolder stored in the
			// tag.
			v = mInflater.inflate(mResId, null);

			holder.title = (TextView) v.findViewById(R.id.title);
			holder.date = (TextView) v.findViewById(R.id.date);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.title.setText(vo.getTitle());

		Date regDate = new Date(vo.getUpdatetime());
		// toLocaleString formats the epoch-millisecond update time in the device's locale and
		// default time zone.
		holder.date.setText(regDate.toLocaleString());
		
		// A new listener is set on every bind so that a reused row opens the notice it now shows,
		// which is why vo is captured as final.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, NoticeContent.class);
				intent.putExtra("NoticeIdx", vo.getIdx());
				mContext.startActivity(intent);
			}
		});

		return v;
	}
}
