package com.valvivia.android.radar.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class RecycleUtils {

	/**
	 * Lets go of a view tree when its screen is destroyed: every background and ImageView drawable
	 * loses its callback and is cleared, and every ViewGroup except an AdapterView (which does not
	 * support it) drops its children. Bitmaps are not recycled, because CacheManager's memory cache
	 * still holds them for other screens. A null root does nothing.
	 */
	public static void recursiveRecycle(View _root) {
		if (_root == null) {
			return;
		}

		Drawable background = _root.getBackground();
		if (background != null) {
			background.setCallback(null);
			_root.setBackgroundDrawable(null);
		}

		if (_root instanceof ImageView) {
			ImageView imageView = (ImageView) _root;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				imageView.setImageDrawable(null);
			}
		}

		if (_root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _root;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(_root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
