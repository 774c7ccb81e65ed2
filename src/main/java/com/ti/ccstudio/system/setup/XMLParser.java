package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds one DOM document: parsed from a file or stream, or newly created.
 */
public class XMLParser {

	private Document document;

	/**
	 * Create a new document holding only its root element
	 * @param rootName name of the root element
	 * @return the root element
	 */
	public Node CreateNewDocument(String rootName) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			return null;
		}
		Element root = document.createElement(rootName);
		document.appendChild(root);
		return root;
	}

	/**
	 * Create an element of this document; the caller attaches it.
	 */
	public Node CreateEntityNode(String name) {
		return document.createElement(name);
	}

	public void SetAttribute(Node node, String name, String value) {
		((Element) node).setAttribute(name, value);
	}

	public Node GetDocumentElement() {
		return document == null ? null : document.getDocumentElement();
	}

	public void ParseAndValidate(String fileName, String schemaPath) throws HardwareDbException {
		ParseAndValidate(new InputSource(new File(fileName).toURI().toString()), schemaPath);
	}

	/**
	 * Parse the source, validating it against the schema when schemaPath names an existing file.
	 * @throws HardwareDbException with the line and column of the first error
	 */
	public void ParseAndValidate(InputSource source, String schemaPath) throws HardwareDbException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			if (schemaPath != null && new File(schemaPath).isFile()) {
				factory.setNamespaceAware(true);
				factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(schemaPath)));
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			document = builder.parse(source);
		} catch (SAXParseException e) {
			throw new HardwareDbException(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new HardwareDbException(e.getMessage());
		}
	}

	/**
	 * The node's own name, as the parser interned it.
	 */
	public static String GetName(Node node) {
		return node.getNodeName();
	}

	public static Node GetFirstChild(Node node) {
		return node == null ? null : node.getFirstChild();
	}

	public static Node GetNextSibling(Node node) {
		return node.getNextSibling();
	}

	/**
	 * @return the attribute's value, or "" when it is missing or the node is not an element
	 */
	public static String GetAttributeString(Node node, String name) {
		return node instanceof Element ? ((Element) node).getAttribute(name) : "";
	}
}
