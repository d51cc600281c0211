/*
 * Reads a result string and two interval values from a SAX stream into public fields. The
 * constructor's interval defaults of 3600000 and 1800000 stay in place if the elements are absent.
 * Text is gathered in characters and applied only in endElement, so chunks split by the parser are
 * joined before parsing.
 */
package com.valvivia.android.radar.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResultSAXHandler extends DefaultHandler {

	public String result;
	public long request_interval;
	public long check_interval;
	private StringBuffer value;
	
	public ResultSAXHandler(){
		value = new StringBuffer();
		request_interval = 3600000L;
		check_interval = 1800000L;
	}
	
	/**
	 * Only result is reset here, so a reused handler keeps the interval values from the previous
	 * document unless new ones arrive.
	 */
	public void startDocument() throws SAXException{
		result = "";
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		value.setLength(0);
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("result")){
			result = value.toString().trim();
		}else if(localName.equals("request_interval")){
			// Blank text restores the default, while non-numeric text keeps the earlier value
			// because the exception is swallowed.
			if(value != null && !"".equals(value.toString().trim()))
				try{
					request_interval = Long.parseLong(value.toString().trim());
				}catch(Exception e){}
			else
				request_interval = 3600000L;
		}else if(localName.equals("check_interval")){
			if(value != null && !"".equals(value.toString().trim()))
				try{
					check_interval = Long.parseLong(value.toString().trim());
				}catch(Exception e){}
			else
				check_interval = 1800000L;
		}
		super.endElement(uri, localName, qName);
	}
}
