/*
 * Builds a list of FriendAppVo from SAX events, one entry per friend element, each holding the
 * AppVo objects of its app elements. startElement records the element name, clears the text buffer
 * and creates or blanks the target object. characters appends text and applies the whole buffer
 * again on each call, so text split across several calls still ends up whole. endElement adds each
 * finished app to its friend and each finished friend to the list, while the my_anonymous and
 * my_share_yn text goes into a separate my-info object.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.FriendAppVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FriendAppListSAXHandler extends DefaultHandler {
	
	/**
	 * Local name of the element that started most recently. It is not cleared at end tags, so
	 * whitespace after a closing tag is appended to the same buffer, and trim removes it again.
	 */
	private String node;
	private StringBuffer value = new StringBuffer();
	private ArrayList<FriendAppVo> list = null;
	private FriendAppVo vo = null;
	private AppVo avo = null;
	private FriendAppVo myvo  = null;
	/**
	 * Holds the count from the latest total_count element and is copied onto a friend when that
	 * friend closes.
	 */
	private int totalCount;
	
	
	// Returns the node info.
	public FriendAppVo getParsedVo() {
		return vo;
	}
	
	// Returns the my info
	public FriendAppVo getMyInfo() {
		return myvo;
	}
	
	// Returns apps list array.
	public ArrayList<FriendAppVo> getParsedList() {
		return list;
	}
	
	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		// Fresh objects are made on every parse, so one handler can parse several documents
		// without mixing their results.
		vo = new FriendAppVo();
		list = new ArrayList<FriendAppVo>();
		myvo = new FriendAppVo();
		totalCount =0;
	}
	
	// Gets called when parsing is ended.
	public void endDocument() throws SAXException {
	}
	
	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		node = localName;
		// Clearing the buffer here makes value hold only the text of the element that just
		// started.
		value.setLength(0);
		
		if (node.equals("friend")) {
			vo = new FriendAppVo();
		} else if(node.equals("sns_id")){
			vo.setSns_id("");
		} else if(node.equals("name")){
			vo.setName("");
		} else if(node.equals("anonymous")){
			vo.setAnonymous("");
		} else if(node.equals("share_yn")){
			vo.setShare_yn("");
		} else if(node.equals("total_count")){
			totalCount = 0;
		} else if(node.equals("app")){
			avo = new AppVo();
		} else if(node.equals("title")){
			avo.setTitle("");
		} else if(node.equals("my_info")){
			myvo = new FriendAppVo();
		}else if(node.equals("developer")){
			avo.setDeveloper("");
		}else if(node.equals("likecount")){
			avo.setLike(0);
		}else if(node.equals("price_unit")){
			avo.setPrice_unit("");
		}else if(node.equals("price")){
			avo.setPrice("");
		}
	}
	
	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("app")){
			// avo is the app begun at the last app start tag, and it is added to whichever friend
			// is currently open.
			vo.getApp_list().add(avo);
		}else if(localName.equals("friend")){
			vo.setTotalCount(totalCount);
			list.add(vo);
		}
	}
	
	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		value.append(ch, start, length);

		if (node.equals("sns_id")) {
			vo.setSns_id(value.toString().trim());
		} else if(node.equals("name")){
			vo.setName(value.toString().trim());
		} else if(node.equals("anonymous")){
			vo.setAnonymous(value.toString().trim());
		} else if(node.equals("share_yn")){
			vo.setShare_yn(value.toString().trim());
		} else if(node.equals("total_count")){
			 try{
				 // On text that is not a number, the count keeps its earlier value: "12" gives 12,
				 // while "n/a" keeps the 0 set at the start tag.
				 totalCount = Integer.parseInt(value.toString().trim());
			 }catch(Exception e){
			 }
		} else if(node.equals("idx")){
			avo.setIdx(value.toString().trim());
		} else if(node.equals("title")){
			avo.setTitle(value.toString().trim());
		} else if(node.equals("icon")){
			avo.setIcon(value.toString().trim());
		} else if(node.equals("developer")){
			avo.setDeveloper(value.toString().trim());
		} else if(node.equals("likecount")){
			try {
				avo.setLike(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		} else if(node.equals("price_unit")){
			avo.setPrice_unit(value.toString().trim());
		} else if(node.equals("price")){
			String str = value.toString().trim();
			try {
				
				// "Free" is stored as "0.0"; any other text, such as "1.99", is stored trimmed as
				// it came.
				if ("Free".equals(str))
					str = "0.0";
				else
					str =value.toString().trim();
				
				avo.setPrice(str);
			}catch(Exception e){
				
			}
			
		} else if(node.equals("my_anonymous")){
			// These two elements fill myvo, the object created when my_info starts.
			myvo.setAnonymous(value.toString().trim());
		} else if(node.equals("my_share_yn")){
			myvo.setShare_yn(value.toString().trim());
		}
	}

	

}
