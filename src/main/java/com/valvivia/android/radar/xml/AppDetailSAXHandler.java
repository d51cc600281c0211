/*
 * Builds one AppDetailVo from an app-detail XML document through SAX callbacks. startElement
 * records the current element name, clears the text buffer, and either resets the matching field
 * or starts a fresh screenshot, comment or friend object. characters appends text and rewrites the
 * matching field from the whole buffer. endElement adds each finished screenshot, comment or
 * friend to the matching list on the detail object. All three callbacks share node and value, so
 * text is credited to the element whose start tag came last.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.AppDetailVo;
import com.valvivia.android.radar.vo.CommentVo;
import com.valvivia.android.radar.vo.FriendVo;
import com.valvivia.android.radar.vo.ScreenShotVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppDetailSAXHandler extends DefaultHandler {

	private AppDetailVo vo;
	/**
	 * Holds the text gathered since the last start tag. SAX may deliver one element's text in
	 * several chunks, so setters read the whole buffer each time rather than just the chunk.
	 */
	private StringBuffer value = new StringBuffer();
	/**
	 * Local name of the most recently opened element. It is not cleared at an end tag, so
	 * whitespace after a closing tag is appended and that field is set again; trim keeps its value
	 * the same.
	 */
	private String node;
	/**
	 * Child objects filled between their start and end tags. startDocument gives each one a
	 * placeholder, so a child field seen before its parent element still has an object to write
	 * to.
	 */
	private ScreenShotVo screenshot;
	private CommentVo comment;
	private FriendVo friend;

	/**
	 * Returns the object built by the most recent parse, or null if no document has started yet.
	 */
	public AppDetailVo getParsedVo() {
		return this.vo;
	}

	@Override
	public void startDocument() throws SAXException {
		// Fresh objects for each document keep results from a reused handler apart.
		vo = new AppDetailVo();
		screenshot = new ScreenShotVo();
		comment = new CommentVo();
		friend = new FriendVo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.node = localName;
		// Clearing here makes each element's text start empty; without it, the previous element's
		// text would be prefixed to this one.
		value.setLength(0);

		if (node.equals("idx")) {
			vo.setIdx("");
		} else if (node.equals("package_name")) {
			vo.setPackage_name("");
		} else if (node.equals("title")) {
			vo.setTitle("");
		} else if (node.equals("developer")) {
			vo.setDeveloper("");
		} else if (node.equals("icon")) {
			vo.setIcon("");
		} else if (node.equals("price_unit")) {
			vo.setPrice_unit("");
		} else if (node.equals("price")) {
			// Price starts at 0 and stays 0 when its text fails to parse.
			vo.setPrice(0d);
		} else if (node.equals("like")) {
			vo.setLike(0);
		} else if (node.equals("share_url")) {
			vo.setShare_url("");
		} else if (node.equals("share_title")) {
			vo.setShare_title("");
		} else if (node.equals("share_content")) {
			vo.setShare_content("");
		} else if (node.equals("description")) {
			vo.setDescription("");
		} else if (node.equals("screen_shot")) {
			// A new object for each child element makes every list entry a distinct instance.
			this.screenshot = new ScreenShotVo();
		} else if (node.equals("comment")) {
			this.comment = new CommentVo();
		} else if (node.equals("friend")) {
			this.friend = new FriendVo();
		} else if (node.equals("market_url")) {
			vo.setMarket_url("");
		} else if (node.equals("market_download_url")) {
			vo.setMarket_download_url("");
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Only the three repeated child elements need end handling, because scalar fields are
		// already set by characters.
		if (localName.equals("comment")) {
			vo.getComment_list().add(comment);
		} else if (localName.equals("screen_shot")) {
			vo.getScreen_shot_list().add(screenshot);
		} else if (localName.equals("friend")) {
			vo.getFriend_list().add(friend);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The code appends first and then sets the field from the whole buffer. For chunks "Ra"
		// and "dar", the title is set to "Ra" and then to "Radar".
		value.append(ch, start, length);
		if (node.equals("idx")) {
			vo.setIdx(value.toString().trim());
		} else if (node.equals("package_name")) {
			vo.setPackage_name(value.toString().trim());
		} else if (node.equals("title")) {
			vo.setTitle(value.toString().trim());
		} else if (node.equals("developer")) {
			vo.setDeveloper(value.toString().trim());
		} else if (node.equals("icon")) {
			vo.setIcon(value.toString().trim());
		} else if (node.equals("price_unit")) {
			vo.setPrice_unit(value.toString().trim());
		} else if (node.equals("price")) {
			// The literal Free maps to 0, and any other text is parsed, so "1.99" gives 1.99. A
			// parse failure is ignored, so the price keeps its last parsed value or the 0 set at
			// the start tag.
			String str = value.toString().trim();
			try {
				vo.setPrice(str.equals("Free") ? 0 : Double.parseDouble(value
						.toString().trim()));
			} catch (Exception e) {
			}
		} else if (node.equals("like")) {
			// Text that does not parse is ignored, leaving like at its previous value.
			try {
				vo.setLike(Integer.parseInt(value.toString().trim()));
			} catch (Exception e) {
			}
		} else if (node.equals("share_url")) {
			vo.setShare_url(value.toString().trim());
		} else if (node.equals("share_title")) {
			vo.setShare_title(value.toString().trim());
		} else if (node.equals("share_content")) {
			vo.setShare_content(value.toString().trim());
		} else if (node.equals("description")) {
			vo.setDescription(value.toString().trim());
		} else if (node.equals("market_url")) {
			vo.setMarket_url(value.toString().trim());
		} else if (node.equals("market_download_url")) {
			vo.setMarket_download_url(value.toString().trim());
		} else if (node.equals("thumbnail_url")) {
			// Screenshot, comment and friend fields are written into the object created at their
			// parent's start tag.
			this.screenshot.setThumbnail_url(value.toString().trim());
		} else if (node.equals("original_url")) {
			this.screenshot.setOriginal_url(value.toString().trim());
		} else if (node.equals("comment_id")) {
			this.comment.setComment_id(value.toString().trim());
		} else if (node.equals("writer")) {
			this.comment.setWriter(value.toString().trim());
		} else if (node.equals("writer_pic")) {
			this.comment.setWriter_pic(value.toString().trim());
		} else if (node.equals("content")) {
			this.comment.setContent(value.toString().trim());
		} else if (node.equals("anonymous")) {
			this.comment.setAnonymous(value.toString().trim());
		} else if (node.equals("c_total_count")) {
			// A comment's total count keeps its earlier value when the text is not an integer.
			try {
				this.comment.setTotalCount(Integer.parseInt(value.toString()
						.trim()));
			} catch (Exception e) {
			}
		} else if(node.equals("snsuserid")){
			this.comment.setSnsuserId(value.toString().trim());
		}else if (node.equals("friend_id")) {
			this.friend.setFriend_id(value.toString().trim());
		} else if (node.equals("friend_name")) {
			this.friend.setFriend_name(value.toString().trim());
		} else if (node.equals("friend_pic")) {
			this.friend.setFriend_pic(value.toString().trim());
		} else if(node.equals("f_anonymous")){
			this.friend.setAnonymous(value.toString().trim());
		} else if(node.equals("share_yn")){
			this.friend.setShare_yn(value.toString().trim());
		} else if(node.equals("f_total_count")){
			try{
				this.friend.setTotalCount(Integer.parseInt(value.toString().trim()));
			} catch(Exception e){}
		}
	}

}
