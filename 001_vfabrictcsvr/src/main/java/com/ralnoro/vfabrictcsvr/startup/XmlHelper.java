/*
 * Holds one in-memory DOM tree and edits it. parse loads the tree from a file with validation,
 * external DTD loading, entity expansion and external entities turned off. The XPath lookups,
 * attribute setters and node insert and remove methods then change that tree in place. toString
 * serializes it with indentation, and write saves that text to a file. parse must succeed before
 * any other method runs, because every method goes through document, which stays null on a new
 * object until a parse succeeds.
 */
package com.ralnoro.vfabrictcsvr.startup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlHelper {
	
	private static Logger logger = Logger.getLogger(XmlHelper.class);
	
	private Document document;
	/**
	 * Spaces per nesting level when serializing; toString sends it to both the factory attribute
	 * and the transformer property, so either kind of implementation honours it.
	 */
	private int indent = 4;
	
	public XmlHelper() {
	}
	
	public XmlHelper(int indent) {
		this.indent = indent;
	}

	public void parse(File xmlFile) {
		logger.debug("parse() >>>");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		logger.info("DocumentBuilderFactory Class: " + factory.getClass().getName());

		factory.setValidating(false);

		// Stops the parser fetching an external DTD even though validation is off; this is an
		// Apache parser attribute set outside the try.
		factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		factory.setExpandEntityReferences(false);

		try {

			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			logger.info("DocumentBuilder Class: " + builder.getClass().getName());

			// Assigned only when parsing succeeds; on any caught exception the trace is printed
			// and document keeps its previous value.
			this.document = builder.parse(xmlFile);

		} catch (ParserConfigurationException e) {

			e.printStackTrace();

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (SAXException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}
		
		logger.debug("parse() <<<");
	}
	
	public Element createElement(String name) {
		return document.createElement(name);
	}
	
	public Comment createComments(String comments) {
		return document.createComment(comments);
	}
	
	/**
	 * Places the comment as the element's previous sibling, so the element must already have a
	 * parent node.
	 */
	public void insertComment(Element element, Comment comment) {
		element.getParentNode().insertBefore(comment, element);
	}
	
	public void setAttributes(Element element, Map<String, String> attributes) {

		Set<Map.Entry<String, String>> entries = attributes.entrySet();

		Iterator<Map.Entry<String, String>> iterator = entries.iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, String> entry = iterator.next();

			element.setAttribute(entry.getKey(), entry.getValue());
		}
	}
	
	public Element findNode(String xpath) {
		logger.debug("findNode() >>>");
		logger.info("xpath=" + xpath);

		XPathFactory factory = XPathFactory.newInstance();

		logger.info("XPathFactory Class: " + factory.getClass().getName());

		XPath xPath = factory.newXPath();

		logger.info("XPath Class: " + xPath.getClass().getName());

		Element element = null;

		try {

			// Searches relative to the root element and returns the first match in document order.
			// The expression must select an element, or the cast fails. Null comes back when
			// nothing matches or when the expression is invalid.
			element = (Element) xPath.evaluate(xpath, document.getDocumentElement(), XPathConstants.NODE);

		} catch (XPathExpressionException e) {

			e.printStackTrace();
		}
		
		logger.debug("findNode() <<<");

		return element;
	}
	
	public NodeList findNodes(String xpath) {
		logger.debug("findNodes() >>>");
		logger.info("xpath=" + xpath);

		XPathFactory factory = XPathFactory.newInstance();

		logger.info("XPathFactory Class: " + factory.getClass().getName());

		XPath xPath = factory.newXPath();

		logger.info("XPath Class: " + xPath.getClass().getName());

		NodeList list = null;

		try {

			list = (NodeList) xPath.evaluate(xpath, document.getDocumentElement(), XPathConstants.NODESET);

		} catch (XPathExpressionException e) {

			e.printStackTrace();
		}
		
		logger.debug("findNodes() <<<");

		return list;
	}
	
	public void setAttribute(String xpath, String name, String value) {

		// Every matching element receives the attribute; when there is no match, or the expression
		// is invalid, nothing changes.
		NodeList nl = findNodes(xpath);

		if (nl != null && nl.getLength() > 0) {

			for (int i = 0; i < nl.getLength(); i++) {

				Element element = (Element) nl.item(i);

				element.setAttribute(name, value);
			}
		}
	}
	public boolean nodeExists(String xpath) {

		boolean exists = false;

		Element e = findNode(xpath);

		if (e != null) {
			exists = true;
		}

		return exists;
	}
	public void removeNode(Element parent, Element elementToBeRemoved) {
		parent.removeChild(elementToBeRemoved);
	}
	
	public void findAndRemoveNode(Element parent, String xpath) {
		logger.debug("findAndRemoveNode() >>>");
		logger.info("xpath=" + xpath);

		// The node found must be a direct child of parent; removeChild rejects any other node.
		Element e = findNode(xpath);

		if (e != null) {
			parent.removeChild(e);
			logger.debug("Removed Node at " + xpath);
		}
		
		logger.debug("findAndRemoveNode() <<<");
	}
	
	public void appendChildElement(Element parent, Element newElement) {
		parent.appendChild(newElement);
	}
	
	public void write(File xmlFile) {

		try {

			// The file is created or overwritten with the serialized tree.
			PrintWriter out = new PrintWriter(xmlFile);

			out.print(toString());

			out.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		
	}
	
	@Override
	public String toString() {
		logger.debug("toString() >>>");
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		logger.info("TransformerFactory Class: " + transformerFactory.getClass().getName());

		try {

			// indent-number is implementation-specific. Factories that reject it throw
			// IllegalArgumentException, which is only logged, so serialization goes on.
			transformerFactory.setAttribute("indent-number", String.valueOf(indent));

		} catch (IllegalArgumentException iae) {

			logger.info("Can't use attribute 'indent-number' with TransformerFactory.");
		}

		try {

			Transformer transformer = transformerFactory.newTransformer();

			// Apache-style key for the indent amount; with indent 2, each nesting level is
			// indented by two spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));

			StringWriter sw = new StringWriter();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			logger.info("Transformer Class: " + transformer.getClass().getName());

			transformer.transform(new DOMSource(document), new StreamResult(sw));

			String value = sw.toString();

			logger.debug("toString() <<<");

			return value;

		} catch (TransformerConfigurationException e1) {

			e1.printStackTrace();

		} catch (TransformerException e) {

			e.printStackTrace();
		}
		
		// Reached only when the transformer cannot be built or the transform fails.
		return null;
	}

}
