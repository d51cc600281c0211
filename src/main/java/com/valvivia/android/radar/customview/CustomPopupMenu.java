package com.valvivia.android.radar.customview;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The options popup anchored to the option button. Its OnMenuItemClickListener is PopupMenu's.
 */
public class CustomPopupMenu extends PopupMenu {

	public CustomPopupMenu(Context context, View anchor) {
		super(context, anchor);
	}
}
