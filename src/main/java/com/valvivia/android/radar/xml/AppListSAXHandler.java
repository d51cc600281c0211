/*
 * Turns an app-list XML document into a list of AppVo entries through SAX callbacks. Each app_info
 * start tag creates an entry, and characters fill its fields from the accumulated text. Its end
 * tag stamps the entry with total_count and current_page and then adds it to the list. The two
 * counts are held by the handler rather than by an entry, so they carry across entries instead of
 * being reset at each app_info.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.AppVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppListSAXHandler extends DefaultHandler {

	private AppVo vo;
	private ArrayList<AppVo> list;
	private StringBuffer value = new StringBuffer();
	private String node;
	/**
	 * These counts are copied into each entry when its app_info closes, so an entry gets whatever
	 * value was read before that point, or 0 if none was.
	 */
	private int total_count = 0;
	private int current_page = 0;

	public ArrayList<AppVo> getParsedList() {
		return this.list;
	}

	/**
	 * Returns the last entry created: the final app_info after a parse, or the empty placeholder
	 * when there was none.
	 */
	public AppVo getParsedVo() {
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<AppVo>();
		vo = new AppVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		this.node = localName;
		value.setLength(0);

		// A new AppVo for each app_info keeps list entries distinct.
		if (node.equals("app_info")) {
			vo = new AppVo();
		} else if (node.equals("idx")) {
			vo.setIdx("");
		} else if (node.equals("title")) {
			vo.setTitle("");
		} else if (node.equals("developer")) {
			vo.setDeveloper("");
		} else if (node.equals("icon")) {
			vo.setIcon("");
		} else if (node.equals("price_unit")) {
			vo.setPrice_unit("");
		} else if (node.equals("price_type")) {
			vo.setPrice_type("");
		} else if (node.equals("price")) {
			// Price is kept as text here, so non-numeric values pass through unchanged.
			vo.setPrice("");
		} else if (node.equals("like")) {
			vo.setLike(0);
		} else if (node.equals("install")) {
			vo.setInstall(0);
		} else if (node.equals("run")) {
			vo.setRun(0);
		} else if (node.equals("updatetime")) {
			vo.setUpdatetime(0);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("app_info")) {
			vo.setTotal_count(total_count);
			vo.setCurrent_page(current_page);
			list.add(vo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text accumulates across chunks, and each setter uses the whole buffer so the final call
		// holds the complete value.
		value.append(ch, start, length);
		if (node.equals("idx")) {
			vo.setIdx(value.toString().trim());
		} else if (node.equals("title")) {
			vo.setTitle(value.toString().trim());
		} else if (node.equals("icon")) {
			vo.setIcon(value.toString().trim());
		} else if (node.equals("price_unit")) {
			vo.setPrice_unit(value.toString().trim());
		} else if (node.equals("price_type")) {
			vo.setPrice_type(value.toString().trim());
		} else if (node.equals("price")) {
			vo.setPrice(value.toString().trim());
		} else if (node.equals("like")) {
			try {
				vo.setLike(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		} else if (node.equals("developer")) {
			vo.setDeveloper(value.toString().trim());
		} else if (node.equals("total_count")) {
			// A parse failure leaves the previous count in place.
			try {
				total_count = Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
			}
		} else if (node.equals("current_page")) {
			try {
				current_page = Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
			}
		} else if (node.equals("install")) {
			try {
				vo.setInstall(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		} else if (node.equals("run")) {
			try {
				vo.setRun(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		} else if (node.equals("updatetime")) {
			try {
				// The value is parsed as a long and left unchanged when the text does not parse.
				vo.setUpdatetime(Long.parseLong(value.toString().trim()));
			} catch (Exception e) {
			}
		}
	}

}
