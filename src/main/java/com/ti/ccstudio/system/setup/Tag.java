package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of an XML document, with the parser that holds the document.
 */
public class Tag {

	XMLParser m_pXmlParser;
	private Node node;

	public Tag(XMLParser parser, Node node) {
		m_pXmlParser = parser;
		this.node = node;
	}

	/**
	 * A tag of the same document as the given one
	 */
	public Tag(Tag tag, Node node) {
		this(tag.m_pXmlParser, node);
	}

	public Node getNode() {
		return node;
	}

	public String getName() {
		return XMLParser.GetName(node);
	}

	/**
	 * @return the attribute's value, or "" when missing
	 */
	public String getAttribute(String name) {
		return XMLParser.GetAttributeString(node, name);
	}

	public void setAttribute(String name, String value) {
		m_pXmlParser.SetAttribute(node, name, value);
	}

	public Node getFirstChild() {
		return XMLParser.GetFirstChild(node);
	}

	/**
	 * @return the index-th child element of that name, or null
	 */
	public Node getChildByName(String name, int index) {
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name) && index-- == 0) {
				return child;
			}
		}
		return null;
	}

	public int countChildrenByName(String name) {
		int count = 0;
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return the attribute of the first child of that name, or "" when missing
	 */
	public String getChildAttribute(String childName, String name) {
		return XMLParser.GetAttributeString(getChildByName(childName, 0), name);
	}

	public Node getChildByID(String name, String id) {
		return getChildByID(name, id, "id");
	}

	/**
	 * @param name the child's name, or null for any element
	 * @return the first child whose attribute equals id, or null
	 */
	public Node getChildByID(String name, String id, String attr) {
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || child.getNodeName().equals(name))
					&& XMLParser.GetAttributeString(child, attr).equals(id)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the index, among the children of that name, of the one whose attribute equals id,
	 *         or -1
	 */
	public int getChildIndexByID(String name, String id, String attr) {
		int index = -1;
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name)) {
				index++;
				if (XMLParser.GetAttributeString(child, attr).equals(id)) {
					return index;
				}
			}
		}
		return -1;
	}

	public Node createChild(String name, String id, String version) {
		return createChild(name, id, version, null);
	}

	/**
	 * Create a child element, setting XML_version and id when given
	 * @param insertBefore the child to insert before, or null to append
	 */
	public Node createChild(String name, String id, String version, Node insertBefore) {
		Element child = node.getOwnerDocument().createElement(name);
		if (version != null) {
			child.setAttribute("XML_version", version);
		}
		if (id != null) {
			child.setAttribute("id", id);
		}
		return node.insertBefore(child, insertBefore);
	}

	/**
	 * Create a child element with the id name_n
	 */
	public Node createChild(String name, int n, String version) {
		return createChild(name, name + "_" + n, version);
	}

	/**
	 * Copy the attribute from the source when it has one
	 */
	public void copyAttribute(Tag source, String name) {
		String value = source.getAttribute(name);
		if (value.length() > 0) {
			setAttribute(name, value);
		}
	}

	/**
	 * The directories of the source's file are not needed: values are copied as they stand.
	 */
	public void copyAttribute(Tag source, String name, String directory, String[] rootDirectories) {
		copyAttribute(source, name);
	}

	/**
	 * @param name the ancestor's name, or null for the direct parent
	 * @return the nearest ancestor of that name, or null
	 */
	public Node getParent(String name) {
		Node parent = node.getParentNode();
		while (name != null && parent != null && !parent.getNodeName().equals(name)) {
			parent = parent.getParentNode();
		}
		return parent;
	}

	/**
	 * @return the Value of the child property with that id, or the default
	 */
	public String getPropertyString(String id, String defaultValue) {
		Node property = getChildByID("property", id);
		return property == null ? defaultValue : XMLParser.GetAttributeString(property, "Value");
	}

	public long getAttributeInteger(String name) {
		return getAttributeInteger(name, null);
	}

	/**
	 * @return the decimal or 0x hex value, or the default (0 when null) when missing or unparsable
	 */
	public long getAttributeInteger(String name, Long defaultValue) {
		String value = getAttribute(name).trim();
		try {
			if (value.startsWith("0x") || value.startsWith("0X")) {
				return Long.parseLong(value.substring(2), 16);
			}
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue == null ? 0 : defaultValue.longValue();
		}
	}

	/**
	 * @param referencingFile the file holding this tag; relative names are tried from its folder
	 *            first, then from the root directories
	 * @return the file the attribute names, or null when missing
	 */
	public File getAttributeFile(String name, String referencingFile, String[] rootDirectories) {
		String value = getAttribute(name);
		if (value.length() == 0) {
			return null;
		}
		return HardwareDatabaseReader.convertToAbsPath(new File(value), new File(referencingFile).getParent(), rootDirectories);
	}

	/**
	 * Write the whole document in UTF-8
	 */
	public void writeXMLDocument(OutputStream output) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(node.getOwnerDocument()), new StreamResult(output));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write the whole document to the file, creating missing folders
	 */
	public void writeXMLDocument(String fileName) {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream output = new FileOutputStream(file)) {
			writeXMLDocument(output);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
