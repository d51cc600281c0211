/*
 * Builds a list of PickVo from SAX events, one per pick_info element, and keeps the text of
 * page_title as the page title. The attributes of pick_title, pick_desc and pick_item_list become
 * StyleVo objects, each holding an image URL, a Shader.TileMode and a parsed font color. item
 * elements become PickItemVo entries, which go into the list opened by pick_item_list. That list
 * is attached to the pick when it closes, and the pick joins the result when pick_info closes.
 */
package com.valvivia.android.radar.xml;

import android.graphics.Color;
import android.graphics.Shader;

import com.valvivia.android.radar.vo.PickItemVo;
import com.valvivia.android.radar.vo.PickVo;
import com.valvivia.android.radar.vo.StyleVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PickListSAXHandler extends DefaultHandler {

	/**
	 * These are the values stored as an item's type, chosen from the type attribute of item.
	 */
	public static final String ITEM_TYPE_APP = "App";
	public static final String ITEM_TYPE_HTML = "Html";
	public static final String ITEM_TYPE_OUTLINK = "Outlink";

	private String node;
	private StringBuffer value = new StringBuffer();
	private ArrayList<PickVo> list;
	private PickVo vo;
	private ArrayList<PickItemVo> itemlist;
	private PickItemVo item;
	
	private String pageTitle;
	
	
	public ArrayList<PickVo> getParsedList() {
		return list;
	}
	
	public String getPageTitle(){
		return pageTitle;
	}
	
	
	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		list = new ArrayList<PickVo>();
		vo = new PickVo();
		itemlist = new ArrayList<PickItemVo>();
		item = new PickItemVo();
	}
	
	// Gets called when parsing is ended.
	public void endDocument() throws SAXException {
	}
	
	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes _attrs) throws SAXException {

		node = localName;
		value.setLength(0);
				
		if(node.equals("pick_idx")){
			vo.setIdx("");
		} else if (node.equals("pick_title")) {
			vo.setTitle("");
			
			// pick_icon, background and font_color must be present, because Attributes.getValue
			// returns null for a missing attribute and trim would then throw. iconMode and
			// bg_tileMode may be missing and then fall back to CLAMP.
			StyleVo iconStyle = new StyleVo();
			// SET PICK_ICON
			iconStyle.setImgUrl(_attrs.getValue("pick_icon").trim());
			// SET PICK_ICON TilingMode
			iconStyle.setTileMode(getTileMode(_attrs.getValue("iconMode")));
			
			vo.setIconStyle(iconStyle);
			
			
			// Color.parseColor throws IllegalArgumentException for text it cannot read, and that
			// exception propagates out of startElement.
			StyleVo titleStyle = new StyleVo();
			// SET BACKGROUND
			titleStyle.setImgUrl(_attrs.getValue("background").trim());
			// SET BG_TILEMODE
			titleStyle.setTileMode(getTileMode(_attrs.getValue("bg_tileMode")));
			// SET FONT_COLOR
			titleStyle.setFontColor(Color.parseColor(_attrs.getValue("font_color").trim()));
			
			vo.setTitleStyle(titleStyle);
			
		} else if ("pick_desc".equals(node)) {
			// description 영역의 background, tile mode, font color만 읽어들인다.
			
			StyleVo descStyle = new StyleVo();
			// SET BACKGROUND
			descStyle.setImgUrl(_attrs.getValue("background").trim());
			// SET BG_TILEMODE
			descStyle.setTileMode(getTileMode(_attrs.getValue("bg_tileMode")));
			// SET FONT_COLOR
			descStyle.setFontColor(Color.parseColor(_attrs.getValue("font_color").trim()));
			// The attributes follow the same rules as the title style, and the element's text
			// becomes the description in characters.
			vo.setDescStyle(descStyle);
			
			
			
		} else if (node.equals("pick_item_list")) {
			// A new list for each pick_item_list keeps every pick's items apart, because the
			// earlier list object stays attached to the earlier pick.
			itemlist = new ArrayList<PickItemVo>();
			
			StyleVo listStyle = new StyleVo();
			// SET BACKGROUND
			listStyle.setImgUrl(_attrs.getValue("background").trim());
			// SET BG_TILEMODE
			listStyle.setTileMode(getTileMode(_attrs.getValue("bg_tileMode")));
			// SET FONT_COLOR
			listStyle.setFontColor(Color.parseColor(_attrs.getValue("font_color").trim()));
			vo.setListStyle(listStyle);
			
		} else if (node.equals("item")) {
			item = new PickItemVo();
			
			// The type is compared lower-cased and trimmed: "APP " gives App, "Html" gives Html,
			// and anything else, such as "link", gives Outlink.
			String type = _attrs.getValue("type").toLowerCase().trim();
			
			if ("app".equals(type)) 
				item.setType(ITEM_TYPE_APP);
			else if ("html".equals(type))
				item.setType(ITEM_TYPE_HTML);
			else
				item.setType(ITEM_TYPE_OUTLINK);
			
		} else if (node.equals("item_type")) {
			// item_type text is not read in characters, so this element sets the type to App,
			// replacing what the attribute chose.
			item.setType(ITEM_TYPE_APP);
		} else if (node.equals("item_title")) {
			item.setTitle("");
		} else if (node.equals("item_icon")) {
			item.setIconUrl("");
		} else if (node.equals("item_linkurl")) {
			// item_linkurl text is stored as the item's idx, the same field that item_idx text
			// fills.
			item.setIdx("");
		} else if (node.equals("like_count")) {
			item.setLikeCount("");
		} else if (node.equals("item_developer")) {
			item.setDeveloper("");
		} else if (node.equals("item_price_unit")) {
			item.setPriceunit("");
		} else if (node.equals("item_price")) {
			item.setPrice(0.0);
			// The unit is taken from this attribute. An item_price_unit element that starts later
			// clears it again, since that element's text is never read.
			item.setPriceunit(_attrs.getValue("unit").trim());
		} else if (node.equals("pick_info")) {
			// Fields that appear before the first pick_info land on the object created in
			// startDocument.
			vo = new PickVo();
		}
		
	}
	
	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("item")){
			itemlist.add(item);
		} else if (localName.equals("pick_item_list")) {
			vo.setAppList(itemlist);
		} else if(localName.equals("pick_info")){
			list.add(vo);
		}
	}
	
	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		value.append(ch, start, length);

		if ("page_title".equals(node)) {
			pageTitle = value.toString().trim();
		} else if ("pick_idx".equals(node)) {
			vo.setIdx(value.toString().trim());
		} else if ("pick_title".equals(node)) {
			vo.setTitle(value.toString().trim());
		} else if ("pick_desc".equals(node)) {
			vo.setDescription(value.toString().trim());
		} else if (node.equals("item_icon")) {
			item.setIconUrl(value.toString().trim());
		} else if (node.equals("item_title")) {
			item.setTitle(value.toString().trim());
		} else if (node.equals("item_idx") || node.equals("item_linkurl")) {
			item.setIdx(value.toString().trim());
		} else if (node.equals("item_like") || node.equals("like_count")) {
			item.setLikeCount(value.toString().trim());
		} else if (node.equals("item_developer")) {
			item.setDeveloper(value.toString().trim());
		} else if (node.equals("item_price")) {
			String str = value.toString().trim();
			try {
				// "Free" gives 0.0 and "1.99" gives 1.99. Text that is not a number leaves the 0.0
				// set at the start tag.
				double price = "Free".equals(str) ? 0.0 : Double.parseDouble(value.toString().trim());
				item.setPrice(price);
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * @fn private Shader.TileMode getTileMode(String _tileMode) {
	 * @brief tileMode String을 Shader.TileMode 값으로 변환하여 돌려준다.
	 * @param _tileMode 변환하고자 하는 tileMode 문자열.
	 */
	private Shader.TileMode getTileMode(String _tileMode) {
		
		// Null has to be caught before toLowerCase is called, so a missing attribute or empty text
		// gives CLAMP.
		if (_tileMode == null || "".equals(_tileMode))
			return Shader.TileMode.CLAMP;
		
		// tileMode 값을 enum으로 변경
		if ("repeat".equals(_tileMode.toLowerCase().trim()))
			return Shader.TileMode.REPEAT;
		else
		{
			// Only "repeat", in any letter case and with surrounding spaces allowed (such as "
			// Repeat "), gives REPEAT; any other value, such as "mirror", gives CLAMP.
			return Shader.TileMode.CLAMP;
		}
	}

}
