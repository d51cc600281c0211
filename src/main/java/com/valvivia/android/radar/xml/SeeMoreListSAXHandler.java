/*
 * Builds a list of AppVo objects from item elements. startElement opens a fresh AppVo on each item
 * and blanks a field when its element opens. characters rebuilds that field from the accumulated
 * buffer on every chunk. total_count and current_page are held outside the items and copied into
 * each AppVo when its item closes. The constructor resets those two counters but startDocument
 * does not, so a reused handler carries the last document's paging values until they are sent
 * again.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.AppVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SeeMoreListSAXHandler extends DefaultHandler {

	private ArrayList<AppVo> list;
	private String node;
	private AppVo vo;
	private StringBuffer value;
	
	/**
	 * Items that close before total_count or current_page is read get the value held at that
	 * moment, 0 on a new handler.
	 */
	private int total_count;
	private int current_page;
	
	public ArrayList<AppVo> getParsedList() {
		return list;
	}
	
	public AppVo getParsedVo(){
		return vo;
	}
	
	public SeeMoreListSAXHandler(){
		value = new StringBuffer();
		total_count = 0;
		current_page = 0;
	}
	
	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<AppVo>();
		vo = new AppVo();
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// node stays set after the closing tag, so later whitespace is appended to the last
		// field's buffer; trim removes it.
		node = localName;
		value.setLength(0);
		
		if(node.equals("item")){
			vo = new AppVo();
		}else if(node.equals("item_linkurl")){
			vo.setIdx("");
		}else if(node.equals("item_title")){
			vo.setTitle("");
		}else if(node.equals("seller")){
			vo.setDeveloper("");
		}else if(node.equals("item_icon")){
			vo.setIcon("");
		}else if(node.equals("price_unit")){
			vo.setPrice_unit("");
		}else if(node.equals("price_type")){
			vo.setPrice_type("");
		}else if(node.equals("price")){
			vo.setPrice("");
		}else if(node.equals("item_like")){
			vo.setLike(0);
		}else if(node.equals("install")){
			vo.setInstall(0);
		}else if(node.equals("run")){
			vo.setRun(0);
		}else if(node.equals("updatetime")){
			vo.setUpdatetime(0L);
		}else if(node.equals("item_type")){
			vo.setItem_type("");
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("item")){
			vo.setTotal_count(total_count);
			vo.setCurrent_page(current_page);
			list.add(vo);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		
		// With text split into chunks, for example "12" arriving as "1" then "2", the field is set
		// to 1 and then to 12, so the value is complete after the last chunk.
		if(node.equals("item_linkurl")){
			vo.setIdx(value.toString().trim());
		}else if(node.equals("item_title")){
			vo.setTitle(value.toString().trim());
		}else if(node.equals("item_icon")){
			vo.setIcon(value.toString().trim());
		}else if(node.equals("price_unit")){
			vo.setPrice_unit(value.toString().trim());
		}else if(node.equals("price_type")){
			vo.setPrice_type(value.toString().trim());
		}else if(node.equals("price")){
			vo.setPrice(value.toString().trim());
		}else if(node.equals("item_like")){
			// Non-numeric text is ignored, leaving the 0 set when the element opened.
			try{
				vo.setLike(Integer.parseInt(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("seller")){
			vo.setDeveloper(value.toString().trim());
		}else if(node.equals("total_count")){
			// The paging counters are not reset by startElement, so an unparsable value keeps the
			// previous number.
			try{
				total_count = Integer.parseInt(value.toString().trim());
			}catch(Exception e){}
		}else if(node.equals("current_page")){
			try{
				current_page = Integer.parseInt(value.toString().trim());
			}catch(Exception e){}
		}else if(node.equals("install")){
			try{
				vo.setInstall(Integer.parseInt(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("run")){
			try{
				vo.setRun(Integer.parseInt(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("updatetime")){
			try{
				vo.setUpdatetime(Long.parseLong(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("item_type")){
			vo.setItem_type(value.toString().trim());
		}
	}
}
