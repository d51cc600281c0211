/*
 * Defines integer route codes as consecutive constants from 0x00 to 0x11, none shared, plus two
 * arrays that group the banner codes so each can be read by zero-based index.
 */
package com.valvivia.android.radar.util;

/**
 * Route identifiers. The banner arrays list the constants banner1 to banner8 and categoryBanner1
 * and categoryBanner2, in order.
 */
public class RouteCode {
	public static final int defaultValue = 0x00000000;
	
	public static final int picks = 0x00000001;
	public static final int category = 0x00000002;
	public static final int game = 0x00000003;
	public static final int search = 0x00000004;
	public static final int friends = 0x00000005;
	public static final int banner1 = 0x00000006;
	public static final int banner2 = 0x00000007;
	public static final int banner3 = 0x00000008;
	public static final int banner4 = 0x00000009;
	public static final int banner5 = 0x0000000A;
	public static final int banner6 = 0x0000000B;
	public static final int banner7 = 0x0000000C;
	public static final int banner8 = 0x0000000D;
	public static final int categoryBanner1 = 0x0000000E;
	public static final int categoryBanner2 = 0x0000000F;
	public static final int widget = 0x00000010;
	public static final int widgetBanner = 0x00000011;
	
	
	/**
	 * Index is position minus one: banner[0] is banner1 (0x06) and banner[7] is banner8 (0x0D).
	 */
	public static final int[] banner = {banner1, banner2, banner3
		, banner4, banner5, banner6, banner7, banner8};
	/**
	 * categoryBanner[1] is categoryBanner2 (0x0F), the code just before widget.
	 */
	public static final int[] categoryBanner = {categoryBanner1, categoryBanner2};
}
