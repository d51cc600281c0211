package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.ItemVo;
import com.valvivia.android.radar.vo.PicksVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a list of PicksVo, one per pick_info, each with its items.
 */
public class PicksListSAXHandler extends DefaultHandler {
	
	/**
	 * idx and title are held here and copied onto the pick only when pick_info closes. They are
	 * cleared when a pick_info starts, so a pick without them keeps them empty.
	 */
	private String idx;
	private String title;
	private String node;
	private StringBuffer value = new StringBuffer();
	private ArrayList<PicksVo> list;
	private PicksVo vo;
	private ArrayList<ItemVo> itemlist;
	private ItemVo item;
	
	
	// Returns the node info.
	public ArrayList<PicksVo> getParsedList() {
		return list;
	}
	
	
	// Returns the node info.
	public PicksVo getParsedVo() {
		return vo;
	}
	
	
	
	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		idx = "";
		title = "";
		
		list = new ArrayList<PicksVo>();
		vo = new PicksVo();
		itemlist = new ArrayList<ItemVo>();
		item = new ItemVo();
	}
	
	// Gets called when parsing is ended.
	public void endDocument() throws SAXException {
	}
	
	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		node = localName;
		value.setLength(0);
				
		if(node.equals("idx")){
			idx = "";
		}else if(node.equals("title")){
			title = "";
		}else if(node.equals("item_list")){
			// A new list for each item_list.
			itemlist = new ArrayList<ItemVo>();
		}else if(node.equals("item")){
			item = new ItemVo();
		}else if(node.equals("item_type")){
			item.setType("");
		}else if(node.equals("item_title")){
			item.setTitle("");
		}else if(node.equals("item_icon")){
			item.setIcon("");
		}else if(node.equals("item_linkurl")){
			item.setLinkurl("");
		}else if(node.equals("pick_info")){
			vo = new PicksVo();
			idx = "";
			title = "";
		}else if(node.equals("like_count")){
			item.setLikeCount("");
		}else if(node.equals("item_developer")){
			item.setDeveloper("");
		}else if(node.equals("item_price_unit")){
			item.setPriceunit("");
		}else if(node.equals("item_price")){
			item.setPrice(0.0);
		}
	}
	
	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("item")){
			itemlist.add(item);
		}else if(localName.equals("item_list")){
			// Items reach the pick only when item_list closes.
			vo.setItemList(itemlist);
		}else if(localName.equals("pick_info")){
			vo.setIdx(idx);
			vo.setTitle(title);
			list.add(vo);
		}
	}
	
	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text can arrive in chunks, so each call stores the whole trimmed text so far. trim()
		// also drops whitespace appended after the end tag.
		value.append(ch, start, length);

		if(node.equals("idx")){
			idx =value.toString().trim();
		}else if(node.equals("title")){
			title = value.toString().trim();
		}else if(node.equals("item_icon")){
			item.setIcon(value.toString().trim());
		}else if(node.equals("item_title")){
			item.setTitle(value.toString().trim());
		}else if(node.equals("item_type")){
			item.setType(value.toString().trim());
		}else if(node.equals("item_linkurl")){
			item.setLinkurl(value.toString().trim());
		}else if(node.equals("item_like") || node.equals("like_count")){
			item.setLikeCount(value.toString().trim());
		}else if(node.equals("item_developer")){
			item.setDeveloper(value.toString().trim());
		}else if(node.equals("item_price_unit")){
			item.setPriceunit(value.toString().trim());
		}else if(node.equals("item_price")){
			String str = value.toString().trim();
			try {
				// "Free" becomes 0.0. Non-numeric text leaves the 0.0 set at the start tag.
				double price = "Free".equals(str) ? 0.0 : Double.parseDouble(value.toString().trim());
				item.setPrice(price);
			}catch (Exception e) {

			}
		}
		
		
	}

}
