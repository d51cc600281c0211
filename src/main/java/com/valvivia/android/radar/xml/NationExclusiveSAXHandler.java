package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.ExclusiveVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a single ExclusiveVo, plus the support check result and the default sort option.
 */
public class NationExclusiveSAXHandler extends DefaultHandler {

	private ExclusiveVo vo = new ExclusiveVo();
	private String node;
	private StringBuffer value = new StringBuffer();
	/**
	 * Stays null when the document has no support_check element.
	 */
	private String result;
	private int defaultSortOption = 0;

	public int getDefaultSortOption() {
		return defaultSortOption;
	}
	
	// Returns the result info.
	public String getSupportCheck() {
		return result;
	}

	// Returns the parsed exclusive info.
	public ExclusiveVo getParsedVo() {
		return vo;
	}

	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		vo = new ExclusiveVo();
	}

	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		node = localName;
		value.setLength(0);

		if (node.equals("support_check")) {
			result = "";
		} else if (node.equals("display")) {
			vo.setDisplay(false);
		} else if (node.equals("tab_title")) {
			vo.setTitle("");
		} else if (node.equals("phone_url")) {
			vo.setPhone_url("");
		} else if (node.equals("tablet_url")) {
			vo.setTablet_url("");
		}

	}

	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

	}

	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text can arrive in chunks, so each call stores the whole text so far. trim() drops
		// whitespace that arrives after the end tag while node is still set.
		value.append(ch, start, length);

		if (node.equals("support_check")) {
			result = value.toString().trim();
		} else if (node.equals("display")) {
			// Display is on only for the exact text "1".
			vo.setDisplay(value.toString().trim().equals("1"));
		} else if (node.equals("tab_title")) {
			vo.setTitle(value.toString().trim());
		} else if (node.equals("phone_url")) {
			vo.setPhone_url(value.toString().trim());
		} else if (node.equals("tablet_url")) {
			vo.setTablet_url(value.toString().trim());
		} else if (node.equals("app_list_sort_option")) {
			try {
				defaultSortOption = Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
				// A non-numeric sort option falls back to 0.
				defaultSortOption = 0;
			}
			
		}
	}

}
