/*
 * Host stand-in for Android's default SAX parser factory, for the Robolectric runs only.
 * On a device SAXParserFactory.newInstance() gives Android's parser, which is namespace-aware
 * by default, so SAX handlers get each element's localName. Under Robolectric the JVM's own
 * factory is used, which is not, and passes an empty localName. This factory is registered in
 * META-INF/services on the test class path: it is namespace-aware by default and hands the
 * real parsing to the JDK's own factory.
 */
package stub.sax;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {
	private final Map<String, Boolean> features = new HashMap<String, Boolean>();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();
		jdk.setNamespaceAware(isNamespaceAware());
		jdk.setValidating(isValidating());
		for (Map.Entry<String, Boolean> feature : features.entrySet()) {
			jdk.setFeature(feature.getKey(), feature.getValue());
		}
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		features.put(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		Boolean value = features.get(name);
		return value != null && value;
	}
}
