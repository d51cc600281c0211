/*
 * Reads a single ExclusiveVo from an XML document through SAX callbacks. startElement notes the
 * element name and resets its field, and characters sets display, title, phone URL and tablet URL
 * from the accumulated text. No end-tag work is needed because nothing is collected into a list.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.ExclusiveVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExclusiveSAXHandler extends DefaultHandler {
	private StringBuffer value = new StringBuffer();
	/**
	 * Initialized here as well, so getParsedVo returns an object even before any parse.
	 */
	private ExclusiveVo vo = new ExclusiveVo();
	private String node;

	public ExclusiveVo getParsedVo() {
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		vo = new ExclusiveVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.node = localName;
		value.setLength(0);
		
		if (this.node.equals("display")) {
			// display starts false, so it stays false when the element's text is not 1.
			vo.setDisplay(false);
		} else if (this.node.equals("tab_title")) {
			// The tab_title element maps to the title field.
			vo.setTitle("");
		} else if (this.node.equals("phone_url")) {
			vo.setPhone_url("");
		} else if (this.node.equals("tablet_url")) {
			vo.setTablet_url("");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		value.append(ch, start, length);
		
		if (this.node.equals("display")) {
			// Only trimmed text exactly equal to 1 yields true: " 1 " gives true, while "true" or
			// "0" gives false.
			vo.setDisplay(value.toString().trim().equals("1"));
		} else if (this.node.equals("tab_title")) {
			vo.setTitle(value.toString().trim());
		} else if (this.node.equals("phone_url")) {
			vo.setPhone_url(value.toString().trim());
		} else if (this.node.equals("tablet_url")) {
			vo.setTablet_url(value.toString().trim());
		}
	}

}
