/*
 * Builds a list of InfoVo from an info-list XML document through SAX callbacks. An info start tag
 * creates an entry, and characters fill type, outlink_type, idx, icon, title, url and updatetime
 * from the accumulated text. The info end tag stamps the handler-held total_count on the entry and
 * adds it to the list.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.InfoVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InfoListSAXHandler extends DefaultHandler {

	private InfoVo vo;
	private ArrayList<InfoVo> list;
	private StringBuffer value = new StringBuffer();
	private String node;
	/**
	 * Parsed from a total_count element and copied into each entry that closes afterwards; it
	 * starts at 0.
	 */
	private int total_count = 0;

	public ArrayList<InfoVo> getParsedList() {
		return this.list;
	}

	public InfoVo getParsedVo() {
		// Returns the last entry created, or the placeholder from startDocument when the document
		// had no info element.
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<InfoVo>();
		vo = new InfoVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.node = localName;
		// Clearing here gives each element's text a fresh start.
		value.setLength(0);

		if (node.equals("info")) {
			vo = new InfoVo();
		} else if (node.equals("type")) {
			vo.setType("");
		} else if (node.equals("outlink_type")) {
			vo.setOutlink_type("");
		} else if (node.equals("idx")) {
			vo.setIdx("");
		} else if (node.equals("icon")) {
			vo.setIcon("");
		} else if (node.equals("title")) {
			vo.setTitle("");
		} else if (node.equals("url")) {
			vo.setUrl("");
		} else if (node.equals("updatetime")) {
			// updatetime starts at 0 and stays 0 when its text is not a number.
			vo.setUpdatetime(0);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("info")) {
			// Entries that close before total_count is read get the count the handler holds at
			// that moment.
			vo.setTotal_count(total_count);
			list.add(vo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		if (node.equals("type")) {
			vo.setType(value.toString().trim());
		} else if (node.equals("outlink_type")) {
			vo.setOutlink_type(value.toString().trim());
		} else if (node.equals("idx")) {
			vo.setIdx(value.toString().trim());
		} else if (node.equals("icon")) {
			vo.setIcon(value.toString().trim());
		} else if (node.equals("title")) {
			vo.setTitle(value.toString().trim());
		} else if (node.equals("url")) {
			vo.setUrl(value.toString().trim());
		} else if (node.equals("total_count")) {
			try {
				// A parse failure keeps the count held so far.
				total_count = Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
			}
		} else if (node.equals("updatetime")) {
			try {
				// The value is parsed as a long, and any failure is ignored.
				vo.setUpdatetime(Long.parseLong(value.toString().trim()));
			} catch (Exception e) {
			}
		}
	}

}
