package com.fenvera.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the Atom feeds. Parsing is not namespace aware, so names are the qualified names
 * as written in the feed ("gd:etag", "media:group"), and lookups go through direct children only.
 */
public class XMLUtil {

	public static Document stringToDocument(String xml) throws SAXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * The first direct child element with that name, or null.
	 */
	public static Element findNamedElementNode(Node parent, String name) {
		if (parent == null)
			return null;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName()))
				return (Element) c;
		}
		return null;
	}

	/**
	 * Every direct child element with that name, in document order.
	 */
	public static List<Node> findNamedElementNodes(Node parent, String name) {
		final List<Node> list = new ArrayList<Node>();
		if (parent == null)
			return list;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName()))
				list.add(c);
		}
		return list;
	}

	/**
	 * The attribute's value, or "" when the node has no such attribute.
	 */
	public static String getNodeAttribute(Node node, String name) {
		if (node == null || node.getAttributes() == null)
			return "";
		final Node attr = node.getAttributes().getNamedItem(name);
		return attr == null ? "" : attr.getNodeValue();
	}

	/**
	 * The text of the first direct child element with that name, or null when there is none.
	 */
	public static String getChildContents(Node parent, String name) {
		final Element e = findNamedElementNode(parent, name);
		return e == null ? null : e.getTextContent();
	}
}
