/*
 * Collects a TermsVo for each term element whose type equals the string given to the constructor,
 * and drops the others at endElement. The type comes first from term's first attribute and can be
 * replaced by a nested type element. content_type comes from content's first attribute. The list
 * is created once in the constructor and never cleared, so parsing again with the same handler
 * appends to the same list.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.TermsVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TermsSAXHandler extends DefaultHandler {

	private StringBuffer value;
	
	private String node;
	private TermsVo vo;
	private ArrayList<TermsVo> list;
	private String termsType = "";

	public TermsSAXHandler(String type) {
		super();
		list = new ArrayList<TermsVo>();
		vo = new TermsVo();
		value = new StringBuffer();
		termsType = type;
	}
	
	public ArrayList<TermsVo> getParsedList(){
		return list;
	}
	
	public void startDocument() throws SAXException {
		
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		node = localName;
		value.setLength(0);
		
		if(node.equals("term")){
			vo = new TermsVo();
			// term must carry at least one attribute; its first one, whatever its name, becomes
			// the type.
			vo.setType(attributes.getValue(0).toString().trim());
		}else if(node.equals("type")){
			// A nested type element blanks the attribute value and replaces it with its own text.
			vo.setType("");
		}else if(node.equals("title")){
			vo.setTitle("");
		}else if(node.equals("content_type")){
			vo.setContent_type("");
		}else if(node.equals("content")){
			vo.setContent_type(attributes.getValue(0).toString().trim());
			vo.setContent("");
		}
	}
	
	public void endDocument() throws SAXException {
		
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The match is exact and case-sensitive, so "A" does not select "a".
		if(localName.equals("term") && vo.getType().equals(termsType)){
			list.add(vo);
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		
		if(node.equals("title")){
			vo.setTitle(value.toString().trim());
		}else if(node.equals("content")){
			vo.setContent(value.toString().trim());
		}else if(node.equals("type")){
			vo.setType(value.toString().trim());
		}
	}
}
