/*
 * Turns a comment-list XML document into a list of CommentVo through SAX callbacks. A comment
 * start tag creates an entry, characters fill its fields, and the comment end tag copies the
 * handler's totalCount into it before adding it to the list. totalCount comes from a total_count
 * element and is held by the handler. Only comments that close after that element is read carry
 * the parsed value; earlier ones get 0.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.CommentVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentListSAXHandler extends DefaultHandler {

	private CommentVo vo;
	private ArrayList<CommentVo> list;
	private StringBuffer value = new StringBuffer();
	private String node;
	/**
	 * Reset to 0 for each document and applied to each comment at its end tag.
	 */
	private int totalCount;

	public CommentVo getParsedVo() {
		return vo;
	}

	public ArrayList<CommentVo> getParsedList() {
		return this.list;
	}

	@Override
	public void startDocument() throws SAXException {
		vo = new CommentVo();
		list = new ArrayList<CommentVo>();
		totalCount = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		this.node = localName;
		value.setLength(0);

		if (node.equals("total_count")) {
			vo.setTotalCount(0);
		} else if (node.equals("comment_id")) {
			vo.setComment_id("");
		} else if (node.equals("writer")) {
			vo.setWriter("");
		} else if (node.equals("writer_pic")) {
			vo.setWriter_pic("");
		} else if (node.equals("content")) {
			vo.setContent("");
		} else if (node.equals("anonymous")) {
			vo.setAnonymous("");
		} else if (node.equals("snsuserid")) {
			vo.setSnsuserId("");
		} else if (node.equals("comment")) {
			// Each comment gets its own object. No element name matches two branches, so checking
			// this one last does not change the result.
			vo = new CommentVo();
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("comment")) {
			vo.setTotalCount(totalCount);
			list.add(vo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);

		if (node.equals("comment_id")) {
			vo.setComment_id(value.toString().trim());
		} else if (node.equals("writer")) {
			vo.setWriter(value.toString().trim());
		} else if (node.equals("writer_pic")) {
			vo.setWriter_pic(value.toString().trim());
		} else if (node.equals("content")) {
			vo.setContent(value.toString().trim());
		} else if (node.equals("anonymous")) {
			// This value is stored without trim, so any whitespace around the text in the element
			// is kept.
			vo.setAnonymous(value.toString());
		} else if(node.equals("snsuserid")){
			vo.setSnsuserId(value.toString().trim());
		} else if (node.equals("total_count")) {
			try {
				// A parse failure keeps the earlier count.
				this.totalCount = Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
			}
		}
	}

}
