/*
 * Holds one pick item with fields like ItemVo's, but with no Parcel support, an idx field where
 * ItemVo has a link url, and iconUrl for the icon. Each of the eight fields has a getter and a
 * setter, and every string starts empty except likeCount.
 */
package com.valvivia.android.radar.vo;

/**
 * One item of a pick. likeCount starts at "0" because callers parse it as a number.
 */
public class PickItemVo {

	private String type = "";
	private String title = "";
	private String iconUrl = "";
	private String idx = "";
	private String likeCount = "0";
	private String developer = "";
	private String priceunit = "";
	/**
	 * The price is a bare number that starts at 0.0; its currency is kept apart in priceunit.
	 */
	private double price = 0.0d;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getPriceunit() {
		return priceunit;
	}

	public void setPriceunit(String priceunit) {
		this.priceunit = priceunit;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * No check is made here, so a negative or NaN price is stored as given.
	 */
	public void setPrice(double price) {
		this.price = price;
	}
}
