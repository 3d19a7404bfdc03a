/*
 * Reads url/value pairs from XML: each element child of the given root becomes one UrlValue built
 * from the text of its url and value children, in document order.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.XmlElements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UrlValueParser {
	/**
	 * <urlValues> <urlValue> <url/> <value/> </urlValue> </urlValues>
	 */
	public List<UrlValue> parseUrlValues(final Element urlValues) {
		final List<UrlValue> result = new ArrayList<UrlValue>();

		// A null root yields an empty list, never null.
		if (urlValues != null) {
			final NodeList resultChildren = urlValues.getChildNodes();
			for (int i = 0; i < resultChildren.getLength(); ++i) {
				final Node resultChild = resultChildren.item(i);
				if (resultChild.getNodeType() == Node.ELEMENT_NODE) {
					final Element resultChildElement = (Element) resultChild;
					final Element url = XmlElements.getChildElement(
							resultChildElement, "url");
					final Element value = XmlElements.getChildElement(
							resultChildElement, "value");
					final String urlText = XmlElements.getText(url);
					final String valueText = XmlElements.getText(value);
					final UrlValue urlValue = new UrlValue();
					// The setters reject null or empty text, so a blank url or value leaves that
					// field null, yet the entry is still added to the list.
					urlValue.setUrl(urlText);
					urlValue.setValue(valueText);
					result.add(urlValue);
				}
			}
		}
		return result;
	}

}
