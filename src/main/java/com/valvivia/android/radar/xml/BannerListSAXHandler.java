/*
 * Collects banner elements from an XML document into a list of BannerVo through SAX callbacks. A
 * banner start tag creates an entry, characters fill idx, type, image and linkurl from the
 * accumulated text, and the banner end tag appends the entry. The element name and text buffer are
 * shared across callbacks and reset at each start tag.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.BannerVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BannerListSAXHandler extends DefaultHandler {

	private BannerVo vo;
	private ArrayList<BannerVo> list;
	private StringBuffer value = new StringBuffer();
	private String node;

	public ArrayList<BannerVo> getParsedList() {
		return this.list;
	}

	/**
	 * After a parse this is the last banner read, or the placeholder from startDocument if there
	 * were none.
	 */
	public BannerVo getParsedVo() {
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<BannerVo>();
		vo = new BannerVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.node = localName;
		// Each element's text starts empty, so text from one tag never carries into the next.
		value.setLength(0);

		if (node.equals("banner")) {
			vo = new BannerVo();
		} else if (node.equals("idx")) {
			vo.setIdx("");
		} else if (node.equals("type")) {
			vo.setType("");
		} else if (node.equals("image")) {
			vo.setImage("");
		} else if (node.equals("linkurl")) {
			vo.setLinkurl("");
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("banner")) {
			list.add(vo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Because the field is set from the whole buffer on every chunk, the final call holds the
		// complete text.
		value.append(ch, start, length);
		if (node.equals("idx")) {
			vo.setIdx(value.toString().trim());
		} else if (node.equals("type")) {
			vo.setType(value.toString().trim());
		} else if (node.equals("image")) {
			vo.setImage(value.toString().trim());
		} else if (node.equals("linkurl")) {
			vo.setLinkurl(value.toString().trim());
		}
	}

}
