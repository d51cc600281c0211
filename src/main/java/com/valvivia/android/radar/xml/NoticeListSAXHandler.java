/*
 * Turns a SAX stream of notice elements into a list of NoticeVo objects. startDocument resets the
 * list and the count, and startElement records the element now open and clears the text buffer,
 * starting a fresh vo at each notice. characters appends each text chunk and rewrites the matching
 * field from the whole buffer. endElement then adds the finished vo, stamped with the current
 * total_cnt, so the getters are meant to be read once parsing ends.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.NoticeVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoticeListSAXHandler extends DefaultHandler {

	private StringBuffer value;
	
	private int totalCount;
	private String node;
	
	private NoticeVo vo;
	private ArrayList<NoticeVo> list;
	
	public NoticeListSAXHandler(){
		value = new StringBuffer();
	}
	
	public NoticeVo getParsedVo(){
		return vo;
	}
	
	public ArrayList<NoticeVo> getParsedList(){
		return list;
	}
	
	@Override
	public void startDocument() throws SAXException {
		vo = new NoticeVo();
		list = new ArrayList<NoticeVo>();
		totalCount = 0;
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// node is never cleared on a closing tag, so whitespace after </idx> is appended and
		// re-applied to idx; trim keeps the value unchanged, for example "7\n  " still gives "7".
		node = localName;
		value.setLength(0);
		
		if(node.equals("notice")){
			vo = new NoticeVo();
		}else if(node.equals("total_cnt")){
			// Notices that close before total_cnt is read carry 0 here, the value set in
			// startDocument.
			totalCount = 0;
		}else if(node.equals("idx")){
			vo.setIdx("");
		}else if(node.equals("title")){
			vo.setTitle("");
		}else if(node.equals("content")){
			vo.setContent("");
		}else if(node.equals("updatetime")){
			vo.setUpdatetime(0L);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("notice")){
			vo.setTotal_cnt(totalCount);
			list.add(vo);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		
		if(node.equals("idx")){
			vo.setIdx(value.toString().trim());
		}else if(node.equals("title")){
			vo.setTitle(value.toString().trim());
		}else if(node.equals("content")){
			vo.setContent(value.toString().trim());
		}else if(node.equals("updatetime")){
			// A non-numeric updatetime is ignored and leaves the 0 set in startElement.
			try{
				vo.setUpdatetime(Long.parseLong(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("total_cnt")){
			try{
				totalCount = Integer.parseInt(value.toString().trim());
			}catch(Exception e){}
		}
	}
}
