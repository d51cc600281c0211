package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.NoticeVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one notice and its result string.
 */
public class NoticeContentSAXHandler extends DefaultHandler {
	
	private String node;
	private StringBuffer value = new StringBuffer();
	private NoticeVo vo = null;
	/**
	 * Not reset by startDocument, so a reused handler keeps the previous result until a result
	 * element appears.
	 */
	private String result  = "";
	
	public String getResult(){
		return result;
	}
	
	// Returns the node info.
	public NoticeVo getParsedVo() {
		return vo;
	}
	
	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		vo = new NoticeVo();
	}
	
	// Gets called when parsing is ended.
	public void endDocument() throws SAXException {
	}
	
	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		node = localName;
		value.setLength(0);
				
		if(node.equals("result")){
			result = "";
		} else if(node.equals("title")){
			vo.setTitle("");
		} else if(node.equals("content")){
			vo.setContent("");
		} else if(node.equals("updatetime")){
			vo.setUpdatetime(0L);
		} 
	}
	
	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
	}
	
	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text can arrive in chunks. trim() also drops whitespace appended after the end tag,
		// because node is not cleared there.
		value.append(ch, start, length);

		if (node.equals("result")) {
			result = value.toString().trim();
		} else if(node.equals("title")){
			vo.setTitle(value.toString().trim());
		} else if(node.equals("content")){
			vo.setContent(value.toString().trim());
		} else if(node.equals("updatetime")){
			try{
				// A non-numeric updatetime leaves the 0 set at the start tag.
				vo.setUpdatetime(Long.parseLong(value.toString().trim()));
			}catch(Exception e){
			}
		}
	}

	

}
