/*
 * Stand-in for the Android platform's XML parser factory, not part of the SDK. On a device,
 * SAXParserFactory.newInstance() gives a parser that reports element namespaces, which androidsvg
 * relies on to read the SDK's SVG files; the JDK's default one does not. The JVM that runs the SDK
 * under Robolectric is pointed at this class with -Djavax.xml.parsers.SAXParserFactory.
 */
package com.norvinex.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory factory = SAXParserFactory.newDefaultNSInstance();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// setNamespaceAware and setValidating are not forwarded, so the parser is always
		// namespace-aware; a plain SAXParserFactory honours them.
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
