/*
 * Extracts the version text from a SAX stream and stores it in one UpdateCheckVo when the
 * updatecheck element closes; until then it is held in the version field. The vo is created once
 * in the constructor, so parsing again overwrites the same object.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.vo.UpdateCheckVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateCheckSAXHandler extends DefaultHandler
{

	private String version;
	private StringBuffer value;
	private String node;
	private UpdateCheckVo vo;
	
	public UpdateCheckVo getParsedVo(){
		return vo;
	}
	
	public UpdateCheckSAXHandler(){
		value = new StringBuffer();
		vo = new UpdateCheckVo();
	}
	
	public void startDocument() throws SAXException{
		version = "";
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		node = localName;
		value.setLength(0);
		
		if(node.equals("version")){
			version = "";
		}
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// With no version element, this stores the empty string set in startDocument.
		if(localName.equals("updatecheck")){
			vo.setVersion(version);
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException{
		value.append(ch, start, length);
		
		if(node.equals("version")){
			// The version is rebuilt from the whole buffer on each chunk; whitespace appended
			// after </version> is removed by trim.
			version = value.toString().trim();
		}
	}
}
