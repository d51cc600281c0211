/*
 * Mutable styling data: an image URL or id, a tile mode for drawing that image, and a font color.
 * Defaults are an empty URL, CLAMP tiling and color 0, while imgId stays null until set.
 */
package com.valvivia.android.radar.vo;

import android.graphics.Shader;

public class StyleVo {

	private String imgUrl = "";
	private Shader.TileMode tileMode = Shader.TileMode.CLAMP;
	private int fontColor = 0;
	private Long imgId;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Shader.TileMode getTileMode() {
		return tileMode;
	}

	public void setTileMode(Shader.TileMode tileMode) {
		this.tileMode = tileMode;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public Long getImgId() {
		return imgId;
	}

	public void setImgId(Long imgId) {
		this.imgId = imgId;
	}

}
