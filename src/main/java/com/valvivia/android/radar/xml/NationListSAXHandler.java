package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.NationVo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a list of NationVo, one per nation element.
 */
public class NationListSAXHandler extends DefaultHandler {
	
	private String node;
	private StringBuffer value = new StringBuffer();
	private ArrayList<NationVo> list;
	private NationVo vo;
	
	
	// Returns the node info.
	public NationVo getParsedVo() {
		// Returns the last nation started, or an empty one if none was.
		return vo;
	}
	
	// Returns the node info.
	public ArrayList<NationVo> getParsedList() {
		return list;
	}

	
	// Gets called when parsing is started.
	public void startDocument() throws SAXException {
		vo = new NationVo();
		list = new ArrayList<NationVo>();
	}
	
	// Gets called when parsing is ended.
	public void endDocument() throws SAXException {
	}
	
	// Gets called when it starts to read a node.
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		node = localName;
		value.setLength(0);
				
		if (node.equals("nation")) {
			vo = new NationVo();
		} else if(node.equals("code")){
			vo.setCode("");
		} else if(node.equals("name")){
			vo.setName("");
		} else if(node.equals("eng_name")){
			vo.setEngName("");
		}
	}
	
	// Gets called when ending to read a node.
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("nation")){
			// A nation is added only when its end tag is seen.
			list.add(vo);
		}
	}
	
	// Gets called between a start tag and an end tag.
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The buffer keeps all text since the start tag, so each chunk overwrites the field with
		// the full trimmed value.
		value.append(ch, start, length);

		if (node.equals("code")) {
			vo.setCode(value.toString().trim());
		} else if(node.equals("name")){
			vo.setName(value.toString().trim());
		} else if(node.equals("eng_name")){
			vo.setEngName(value.toString().trim());
		}  
	}

}
