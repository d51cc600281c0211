/*
 * Builds a list of CategoryVo from a category XML document through SAX callbacks. Each category
 * start tag creates an entry, characters set id, title, icon and count from the accumulated text,
 * and the category end tag adds the entry to the list. The icon is matched only under the name
 * cateogry_icon, while id and title accept either spelling.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.CategoryVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryListSAXHandler extends DefaultHandler {
	/**
	 * The entry being filled, replaced at each category start tag.
	 */
	private CategoryVo vo;
	private ArrayList<CategoryVo> list;
	private StringBuffer value = new StringBuffer();
	/**
	 * Name of the most recently opened element, kept until the next start tag.
	 */
	private String node;

	public ArrayList<CategoryVo> getParsedList() {
		return this.list;
	}

	public CategoryVo getParsedVo() {
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		list = new ArrayList<CategoryVo>();
		// A placeholder, so text seen before any category element still has an object to write to.
		vo = new CategoryVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.node = localName;
		// Without clearing, the previous element's text would be prepended to this one.
		value.setLength(0);

		if (node.equals("category")) {
			vo = new CategoryVo();
		} else if (node.equals("category_id")) {
			vo.setCategory_id("");
		} else if (node.equals("category_title")) {
			vo.setCategory_title("");
		} else if (node.equals("cateogry_icon")) {
			// The icon is reset under the same name that characters reads, cateogry_icon.
			vo.setCategory_icon("");
		} else if (node.equals("count")) {
			// Count starts at 0 and stays there when its text does not parse.
			vo.setCount(0);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("category")) {
			list.add(vo);
		}
	}

	/**
	 * The id and title are read under both spellings: the server's cateogry_* and the category_*
	 * that startElement resets.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		if (node.equals("cateogry_id") || node.equals("category_id")) {
			vo.setCategory_id(value.toString().trim());
		} else if (node.equals("cateogry_title") || node.equals("category_title")) {
			vo.setCategory_title(value.toString().trim());
		} else if (node.equals("cateogry_icon")) {
			vo.setCategory_icon(value.toString().trim());
		} else if (node.equals("count")) {
			// For example, " 12 " trims to 12, while text that is not a number leaves the count
			// unchanged.
			try {
				vo.setCount(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		}
	}
}
