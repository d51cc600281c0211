/*
 * Fills one WidgetVo from a SAX stream. Each banner element builds a BannerVo and each app_info
 * element builds an AppVo, and both are appended to the widget's lists when their element closes.
 * startDocument creates a fresh widget, so getParsedVo gives the result of the latest parse. Child
 * elements are routed by name only, not by their parent: type, image and linkurl always fill the
 * current banner, and title, icon and price always fill the current app.
 */
package com.valvivia.android.radar.xml;

import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.vo.AppVo;
import com.valvivia.android.radar.vo.BannerVo;
import com.valvivia.android.radar.vo.WidgetVo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WidgetSAXHandler extends DefaultHandler {

	private StringBuffer value;
	
	private String node;
	private BannerVo banner;
	private AppVo app;
	private WidgetVo widget;
	
	public WidgetVo getParsedVo(){
		return widget;
	}
	
	public WidgetSAXHandler(){
		value = new StringBuffer();
	}
	
	public void startDocument() throws SAXException{
		widget = new WidgetVo();
		app = new AppVo();
		banner = new BannerVo();
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		node = localName;
		value.setLength(0);
		
		// Replacing the object on each opening tag keeps list entries distinct, since endElement
		// adds the object itself.
		if(node.equals("banner")){
			banner = new BannerVo();
		}else if(node.equals("banner_idx")){
			banner.setIdx("");
		}else if(node.equals("type")){
			banner.setType("");
		}else if(node.equals("image")){
			banner.setImage("");
		}else if(node.equals("linkurl")){
			banner.setLinkurl("");
		}else if(node.equals("app_info")){
			app = new AppVo();
		}else if(node.equals("app_idx")){
			app.setIdx("");
		}else if(node.equals("title")){
			app.setTitle("");
		}else if(node.equals("developer")){
			app.setDeveloper("");
		}else if(node.equals("icon")){
			app.setIcon("");
		}else if(node.equals("price_unit")){
			app.setPrice_unit("");
		}else if(node.equals("price")){
			app.setPrice("");
		}else if(node.equals("like")){
			app.setLike(0);
		}else if(node.equals("request_interval")){
			// The default is one day.
			widget.setRequestInterval(ConstantManager.APPWIDGET_DEFAULT_REQUEST_INTERVAL);
		}
	}
	
	public void endDocument() throws SAXException{
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("banner")){
			widget.getBannerlist().add(banner);
		}else if(localName.equals("app_info")){
			widget.getApplist().add(app);
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		value.append(ch, start, length);
		
		if(node.equals("banner_idx")){
			banner.setIdx(value.toString().trim());
		}else if(node.equals("type")){
			banner.setType(value.toString().trim());
		}else if(node.equals("image")){
			banner.setImage(value.toString().trim());
		}else if(node.equals("linkurl")){
			banner.setLinkurl(value.toString().trim());
		}else if(node.equals("app_idx")){
			app.setIdx(value.toString().trim());
		}else if(node.equals("title")){
			app.setTitle(value.toString().trim());
		}else if(node.equals("icon")){
			app.setIcon(value.toString().trim());
		}else if(node.equals("price_unit")){
			app.setPrice_unit(value.toString().trim());
		}else if(node.equals("price")){
			app.setPrice(value.toString().trim());
		}else if(node.equals("like")){
			try{
				app.setLike(Integer.parseInt(value.toString().trim()));
			}catch(Exception e){}
		}else if(node.equals("developer")){
			app.setDeveloper(value.toString().trim());
		}else if(node.equals("request_interval")){
			// Blank or non-numeric text leaves the default; text split into chunks is parsed after
			// each chunk, so the last complete number wins.
			if(value != null && !"".equals(value.toString().trim()))
				try{
					widget.setRequestInterval(Long.parseLong(value.toString().trim()));
				}catch(Exception e){}
		}
	}
}
