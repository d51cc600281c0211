/*
 * Mutable data holder for a pick: an index, title and description, four optional StyleVo
 * references for title, description, icon and list styling, and a list of PickItemVo entries.
 * Strings start empty, the styles start null, and the list starts empty but non-null.
 */
package com.valvivia.android.radar.vo;

import java.util.ArrayList;

public class PickVo {

	private String idx = "";
	private String title = "";
	private String description = "";
	private StyleVo titleStyle = null;
	private StyleVo descStyle = null;
	private StyleVo iconStyle = null;
	private StyleVo listStyle = null;
	/**
	 * getAppList returns this same list rather than a copy, so changes made through it alter this
	 * object; setAppList can replace it with null.
	 */
	private ArrayList<PickItemVo> appList = new ArrayList<PickItemVo>();

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public StyleVo getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(StyleVo titleStyle) {
		this.titleStyle = titleStyle;
	}

	public StyleVo getDescStyle() {
		return descStyle;
	}

	public void setDescStyle(StyleVo descStyle) {
		this.descStyle = descStyle;
	}

	public StyleVo getIconStyle() {
		return iconStyle;
	}

	public void setIconStyle(StyleVo iconStyle) {
		this.iconStyle = iconStyle;
	}

	public StyleVo getListStyle() {
		return listStyle;
	}

	public void setListStyle(StyleVo listStyle) {
		this.listStyle = listStyle;
	}

	public ArrayList<PickItemVo> getAppList() {
		return appList;
	}

	public void setAppList(ArrayList<PickItemVo> appList) {
		this.appList = appList;
	}
}
