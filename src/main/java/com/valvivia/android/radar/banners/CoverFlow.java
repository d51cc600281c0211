package com.valvivia.android.radar.banners;

import android.content.Context;
import android.widget.Gallery;

/**
 * The gallery that carries the banner images. Banner creates it in code.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}
}
