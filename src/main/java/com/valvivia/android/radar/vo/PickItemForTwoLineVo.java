/*
 * Pairs two PickItemVo entries, an upper and a lower one, so they travel together as one unit;
 * either may be null, which is the default.
 */
package com.valvivia.android.radar.vo;

public class PickItemForTwoLineVo {

	private PickItemVo upItem = null;
	private PickItemVo downItem = null;

	public PickItemVo getUpItem() {
		return upItem;
	}

	public void setUpItem(PickItemVo upItem) {
		this.upItem = upItem;
	}

	public PickItemVo getDownItem() {
		return downItem;
	}

	public void setDownItem(PickItemVo downItem) {
		this.downItem = downItem;
	}

}
