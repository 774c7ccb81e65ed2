package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Class used to read in and combine hardwareDatabase objects based on filters
 */
public class HardwareDatabaseReader {

	/**
	 * Filter lists. With no tag names added, copyNode copies no child elements at all; with no
	 * attribute names, no attributes are copied.
	 */
	private ArrayList<String> tagNames = new ArrayList<String>();
	private ArrayList<String> attributeNames = new ArrayList<String>();
	private ArrayList<String> singletonTagNames = new ArrayList<String>();

	/**
	 * Constructor
	 */
	public HardwareDatabaseReader() {
		// These tags have unique subnodes.
		singletonTagNames.add("driverProperties");
		// When a tag named here has no id, copyNode merges it into the first destination child
		// with the same name instead of adding a sibling, so repeated merges keep a single node.
		singletonTagNames.add("jtag");
		singletonTagNames.add("driver");
		singletonTagNames.add("hierarchy");
		singletonTagNames.add("current");
	}

	/**
	 * Add new attributes ID names
	 * 
	 * @param attributeNames
	 *            names to add to list of attributes
	 */
	public void addAttributesToFilter(String[] attributeNames) {
		// Added in reverse; copyAttributes also walks backwards, so each array's names are applied
		// in their given order, with names from later calls applied before earlier ones.
		for (int i = attributeNames.length; i-- > 0;) {
			this.attributeNames.add(attributeNames[i]);
		}
	}

	/**
	 * Add new tag IDs names
	 * 
	 * @param tagNames
	 *            IDs to add to list of tags
	 */
	public void addTagsToFilter(String[] tagNames) {
		for (int i = tagNames.length; i-- > 0;) {
			this.tagNames.add(tagNames[i]);
		}
	}
	
	/**
	 * Create new configuration object
	 * @return root tag of the new configuration
	 */
	static public Tag newConfig()
	{
		// The default wraps the result in a 'configuration' element, and that element is what is
		// returned.
		return newConfig(true);
	}
	
	/**
	 * Create new configuration object
	 * @param createConfigurationTag
	 *            if true, a 'configuration' tag is created under the root and returned
	 * @return root tag of the new configuration, or the created 'configuration' tag
	 */
	static public Tag newConfig(boolean createConfigurationTag)
	{
		XMLParser xmlParser = new XMLParser();
		
		Node rootNode = xmlParser.CreateNewDocument("configurations");
		xmlParser.SetAttribute(rootNode, "XML_version", HWDB.VERSION);
		xmlParser.SetAttribute(rootNode, "id", "configurations_0");
		if (createConfigurationTag) {
			Node configuration = xmlParser.CreateEntityNode("configuration");
			xmlParser.SetAttribute(configuration, "XML_version", HWDB.VERSION);
			xmlParser.SetAttribute(configuration, "id", "configuration_0");
			rootNode.appendChild(configuration);
			// From here the 'configuration' element is returned instead of the root; the root
			// stays reachable as its parent.
			rootNode = configuration;
		}
		
		return new Tag(xmlParser, rootNode);
	}

	/**
	 * Load a hardwareDatabase object and filter the tags/attributes
	 * 
	 * @param fileName
	 *            XML file's name to be used in parsing this hardwareDatabase
	 *            object
	 * @param rootDirectories
	 *            Directories used to resolve referenced XML files
	 * @param schemaDirectory
	 *            Directory where the schema file is located
	 * @return A hardwareDatabase object
	 * @throws HardwareDbException 
	 */
	public Tag loadFlatConfig(String fileName, String[] rootDirectories, String schemaDirectory) throws HardwareDbException {
		Tag configRoot = loadConfig(fileName, rootDirectories, schemaDirectory);
		// The flat tree is a new document; only tags and attributes named in the filters survive
		// the conversion.
		configRoot = convertToFlatFile(configRoot, fileName, rootDirectories);
		return configRoot;
	}

	/**
	 * Load a hardwareDatabase object from a file
	 * 
	 * @param fileName
	 *            XML file's name to be used in parsing this hardwareDatabase
	 *            object
	 * @param rootDirectories
	 *            Directories used to resolve referenced XML files
	 * @param schemaDirectory
	 *            Directory where the schema file is located
	 * @return A hardwareDatabase object
	 * @throws HardwareDbException 
	 */
	public Tag loadConfig(String fileName, String[] rootDirectories, String schemaDirectory) throws HardwareDbException {
		Tag configRoot = null;
		try (InputStream inFile = new FileInputStream(fileName)) {
			InputSource configuration = new InputSource(inFile);
			configRoot = loadConfig(configuration, rootDirectories, schemaDirectory);
		} catch (FileNotFoundException e) {
			// Only the message is kept, so the line and column of the resulting exception are 0.
			throw new HardwareDbException(e.getMessage());
		} catch (IOException e) {
			throw new HardwareDbException(e.getMessage());
		}

		return configRoot;
	}
	
	/**
	 * Load in XML with InputSource provided
	 * @param configuration
	 * @param rootDirectories
	 * @param schemaDirectory
	 * @return root tag of the parsed document
	 * @throws HardwareDbException
	 */
	public Tag loadConfig(InputSource configuration, String[] rootDirectories, String schemaDirectory) throws HardwareDbException {
		XMLParser xmlParser = new XMLParser();

		// schemaDirectory is joined by plain concatenation, so it must end with a separator, e.g.
		// "schemas/" gives "schemas/setup_parser.xsd".
		File xmlSchemaFile = new File(schemaDirectory + "setup_parser.xsd");

		// The schema path needs to be absolute so the xml parser can find the
		// schema file. Without a schema directory no validation schema is used.
		xmlParser.ParseAndValidate(configuration, schemaDirectory == null ? null
				: xmlSchemaFile.getAbsolutePath());
		Node rootNode = xmlParser.GetDocumentElement();
		// A document without a root element is reported instead of being wrapped in a Tag.
		if (rootNode == null) {
			throw new HardwareDbException(
					"XML configuration file has no root node\n");
		}
		Tag configRoot = new Tag(xmlParser, rootNode);
		return configRoot;		
	}
	
	/**
	 * Converts a hardwareDatabase to a 'flat' file. The elements of the tree
	 * are changed to reference a specific 'flat' configuration file.
	 * 
	 * @param hwDbRoot
	 *            Root of original hardwareDatabase object
	 * @param fileName
	 *            XML file's name to be used in parsing this hardwareDatabase
	 *            object
	 * @param rootDirectories
	 *            Directories used to resolve referenced XML files
	 * @return Altered source tree
	 * @throws HardwareDbException 
	 */
	public Tag convertToFlatFile(Tag hwDbRoot, String fileName, String[] rootDirectories) throws HardwareDbException {

		// Create the destination tree
		XMLParser xmlFlatParser = new XMLParser();
		Node newRootNode = xmlFlatParser.CreateNewDocument(hwDbRoot.getName());
		// The source file's directory is the first place relative hrefs are resolved. For a bare
		// file name getParent is null, so they resolve against the working directory and then
		// rootDirectories.
		Tag configRootFlat = new Tag(xmlFlatParser, newRootNode);

		// Copy the source tree to the destination tree
		copyNode(hwDbRoot, configRootFlat, new File(fileName).getParent(), rootDirectories, true, true);

		return configRootFlat;
	}

	/**
	 * check if two ISAs are compatible with wildcard (*) awareness
	 * 
	 * @param isaName1
	 *            first isa
	 * @param isaName2
	 *            second isa
	 * @return true if ISAs are compatible
	 */
	public static boolean isCompatibleISA(String isaName1, String isaName2) {
		// Case-insensitive prefix compare over the shorter length; a '*' in either name matches
		// the rest. E.g. "C28*" vs "c2800" is true (wildcard at index 3), "C28" vs "C2800" is
		// false, and "C28*" vs "C28" is false since the wildcard lies beyond the shorter length.
		int chars_to_compare = Math.min(isaName1.length(), isaName2.length());
		for (int i = 0; i < chars_to_compare; ++i) {
			char c1 = Character.toUpperCase(isaName1.charAt(i));
			char c2 = Character.toUpperCase(isaName2.charAt(i));
			if (c1 == '*' || c2 == '*') {
				return true; // * match any character
			}
			if (c1 != c2) {
				return false;
			}
		}
		return isaName1.length() == isaName2.length();
	}

	/**
	 * Get the ISA holding the driver to use with the given connection type.
	 * 
	 * @param connection
	 *            A valid 'Connection' tag
	 * @return The ISA node of a matching driver, or null otherwise
	 * @throws HardwareDbException 
	 */
	public static Node getISA(Tag connection, String isaType) throws HardwareDbException {
		Node driver = getDriver(connection, isaType);
		// The ISA element is the parent of the matching driver element.
		return driver == null ? null : driver.getParentNode();
	}

	/**
	 * Get information on the driver to use with the given connection type.
	 * 
	 * @param connection
	 *            A valid 'Connection' tag
	 * @return A driver tag if the driver exists, or null otherwise
	 * @throws HardwareDbException 
	 */
	private static Node getDriver(Tag connection, String isaType) throws HardwareDbException {
		// Throws instead of returning null when the connection has no 'drivers' child.
		Node drivers = connection.getChildByName("drivers", 0);
		if (drivers == null) {
			throw new HardwareDbException(
					"XML configuration file has no drivers\n");
		}

		String sConnectionType = connection.getChildAttribute("connectionType",
				"Type");

		// Scans each 'isa' under 'drivers'. Within one isa only the first driver that accepts the
		// connection type is tested; if that ISA is incompatible, the search moves on to the next
		// isa.
		Node isa_xml = XMLParser.GetFirstChild(drivers);
		Node driver = null;
		boolean found = false;
		for (; isa_xml != null; isa_xml = isa_xml.getNextSibling()) {
			// Do not parse these
			if (XMLParser.GetName(isa_xml) != "isa") {
				continue;
			}

			Tag isa = new Tag(connection, isa_xml);
			int nDrivers = isa.countChildrenByName("driver");
			for (int i = 0; i < nDrivers; ++i) {
				// Each driver must have a connectionType element that has the Type
				// attribute equal to the connection type in the controller. If
				// a driver has no connectionType node then we take that as
				// being valid for any connection type. 
				driver = isa.getChildByName("driver", i);
				// A null driver skips the connection type test and goes straight to the ISA check.
				if (driver != null) {
					Tag driverTag = new Tag(isa, driver);
					int nConnectionTypes = driverTag.countChildrenByName("connectionType");
					// Stays true when the driver lists no connectionType, so such a driver accepts
					// every connection type; an empty Type attribute never matches.
					boolean validConnectionType = true;
					for (int iConnectionType = 0; iConnectionType < nConnectionTypes; ++iConnectionType) {
						validConnectionType = false;
						Tag connectionTypeNode = new Tag(driverTag, driverTag.getChildByName("connectionType", iConnectionType));
						String sDriverConnectionType = connectionTypeNode.getAttribute("Type");
						if (sDriverConnectionType.length() > 0 && sDriverConnectionType.compareTo(sConnectionType) == 0) {
							validConnectionType = true;
							break;
						}
					}
					// Driver does not support the connection type, move onto the next one
					if (!validConnectionType) {
						continue;
					}
				}
				String isaName = XMLParser.GetAttributeString(isa_xml,
						"id");
				// The isa's 'Type' attribute is used when it has no non-empty id.
				if (isaName == null || isaName.length() == 0)
					isaName = XMLParser.GetAttributeString(isa_xml,
							"Type");
				if (isaName != null && isCompatibleISA(isaName, isaType)) {
					found = true;
				}
				break;
			}
			if (found) {
				break;
			}
		}
		// driver may have been set on a non-matching isa, so it is returned only when found.
		return found ? driver : null;
	}

	/**
	 * Get information on the ISA the processor. If the ISA is not found, it is
	 * because we have not been able to resolve the saved ISA name into what we
	 * expect it to be.
	 * 
	 * @param processor
	 *            A valid 'Processor' tag
	 * @return An ISA tag if the ISA exists, or null otherwise
	 * @throws HardwareDbException 
	 */
	public static Tag getISA(Tag processor) throws HardwareDbException {
		Tag driver = getDriver(processor);
		// Returns the element that contains the driver, wrapped in a Tag.
		return driver == null ? null : new Tag(driver, driver.getParent(null));
	}

	/**
	 * Get information on the driver to use with the given processor.
	 * 
	 * @param processor
	 *            A valid 'Processor' tag
	 * @return A driver tag if the driver exists, or null otherwise
	 * @throws HardwareDbException 
	 */
	public static Tag getDriver(Tag processor) throws HardwareDbException {
		// A processor not inside a connection has no driver; the processor's own 'isa' attribute
		// selects the ISA.
		Node connection = processor.getParent("connection");
		if (connection == null) {
			return null;
		}

		Tag conn = new Tag(processor, connection);

		Node driver = getDriver(conn, processor.getAttribute("isa"));
		if (driver != null) {
			return new Tag(processor, driver);
		}
		return null;
	}

	/**
	 * Utility function used in several places which gets an absolute path given
	 * a filename and a directory.
	 * @param fileName - XML file name that may or may not exist
	 * @param curDirectory - First directory to try for a relative fileName
	 * @param rootDirectories - A list of root directories to try if previous is not found;
	 *            if none contains the file, the last candidate tried is returned
	 * @return the resolved file
	 */
	public static File convertToAbsPath(File fileName, String curDirectory, String[] rootDirectories) {
		// Absolute names are returned unchanged. Otherwise curDirectory is tried first, then each
		// root directory in order; if none exists, the last candidate is returned (the
		// curDirectory one when rootDirectories is empty). rootDirectories is read only when the
		// file is missing from curDirectory.
		if (!fileName.isAbsolute()) {
			File relFilename = new File(curDirectory, fileName.getPath());
			if (!relFilename.exists()) {
				// Not in the hardware setup directory, check in other possible locations
				for (int i = 0; i < rootDirectories.length; i++) {
					relFilename = new File(rootDirectories[i], fileName
							.getPath());
					if (relFilename.exists()) {
						break;
					}
				}
			}
			fileName = relFilename;
		}
		return fileName;
	}

	/**
	 * Copy the attributes in a tree. The name of the attributes are held in a
	 * member variable.
	 * 
	 * @param sourceTag
	 *            tag to copy
	 * @param destTag
	 *            copy of tag
	 */
	private void copyAttributes(Tag sourceTag, Tag destTag,
			String boardLevelHwDbXmlDirectory, String[] rootDirectories) {
		// Only attributes named in the filter are copied.
		for (int i = attributeNames.size(); i-- > 0;) {
			String attr = attributeNames.get(i);
			destTag.copyAttribute(sourceTag, attr, boardLevelHwDbXmlDirectory,
					rootDirectories);
		}
	}

	/**
	 * Recursively copy the given source configuration tree into the given
	 * destination tree. Only copy tags whose names are in the tag filter list.
	 * 
	 * If a tag has no identifier and is a singleton, the existing destination
	 * node with the same tag name is reused.
	 * 
	 * @param sourceTag
	 *            tag containing more information
	 * @param destTag
	 *            tag to copy information into
	 * @param xmlFileDirectory
	 *            location where the parsed XML file exists
	 * @param rootDirectories
	 *            directories used to resolve referenced XML files
	 * @param bCopyChildren
	 *            if false, the destination tag is marked as having fixed child nodes
	 * @param bCopyGrandchildren
	 *            value passed on as bCopyChildren to the copied children
	 * @throws HardwareDbException 
	 */
	private void copyNode(Tag sourceTag, Tag destTag,
			String xmlFileDirectory, String[] rootDirectories,
			boolean bCopyChildren, boolean bCopyGrandchildren)
			throws HardwareDbException {

		copyAttributes(sourceTag, destTag, xmlFileDirectory, rootDirectories);
		if (!bCopyChildren) {
			// Marks the copied node so its children are treated as fixed.
			destTag.setAttribute("CanChildNodesBeMoved", "no");
		}
		// Walk the children of the given source tag copying the nodes that
		// match
		// our filter.
		Node sourceChild = sourceTag.getFirstChild();
		while (sourceChild != null) {
			String tagName = XMLParser.GetName(sourceChild);
			// The 'processors' element itself is never copied; the walk moves into its children so
			// they are copied as direct children of destTag, then goes on after it.
			if (tagName.compareTo("processors") == 0) {
				// Strip out this tag and treat its child nodes as children
				// of the initiating config node.
				Node firstChild = sourceChild.getFirstChild();
				sourceChild = firstChild != null ? firstChild : getNextSibling(sourceChild, sourceTag);
				continue;
			}
			String tagID = XMLParser.GetAttributeString(sourceChild, "id");

			if ((tagID == null || tagID.length() == 0)
					&& tagName.compareTo("property") == 0) {
				// Properties use the Name attribute as their ID
				tagID = XMLParser.GetAttributeString(sourceChild, "Name");
			}
			File sourceFile = null;
			Tag actualSource; // The actual source tag to copy from
			/* *********************************************************************
			 * * Within "sourceTag", the *source* of what needs to be copied
			 * into "destTag"
			 * ********************************************************************
			 */
			if (tagName.compareTo("instance") == 0
					|| tagName.compareTo("include") == 0) {
				// This tag is a reference to a file which needs to be
				// included.

				// Resolve the instance file
				String href = XMLParser.GetAttributeString(sourceChild, "href");
				sourceFile = new File(href);
				sourceFile = convertToAbsPath(sourceFile, xmlFileDirectory, rootDirectories);
				
				try {
					// Referenced files are loaded without a schema directory, so they are not
					// validated.
					actualSource = loadConfig(sourceFile.getPath(), rootDirectories, null);
				} catch (HardwareDbException e) {
					// An error already carrying the prefix is rethrown as is, so nested includes
					// do not repeat it.
					if (e.getMessage().indexOf("Trouble parsing include or instance xml file\n") == 0) {
						throw e;
					}
					throw new HardwareDbException("Trouble parsing include or instance xml file\n" + e.getMessage());
				}

				// For 'include' the referenced file's root id replaces the id on the referencing
				// element. Filtered attributes of the referencing element are then copied onto the
				// loaded root, and matching uses the loaded root's name, not 'instance' or
				// 'include'.
				Tag otherSource = new Tag(sourceTag, sourceChild);
				if (tagName.compareTo("include") == 0) {
					// Copy the attribute over to the newly found elements.
					// populates the GUI name info
					tagID = actualSource.getAttribute("id");
					otherSource.setAttribute("id", tagID);
				}

				// There is only one top level child
				tagName = actualSource.getName();

				// Copy attributes so we get the populated name and description
				// info
				copyAttributes(otherSource, actualSource, sourceFile.getParent(), rootDirectories);
			} else {
				// Other tag, copy direct from the source config file.
				actualSource = new Tag(sourceTag, sourceChild);
			}

            // Check if we can get the info from the 'input' tag configuration tree
            int nNames = tagNames.size();
            for (int i = nNames; i-- > 0;) {
                if (tagName.compareTo(tagNames.get(i)) != 0) {
                    continue;
                }

                // This specific tag node is found in the 'input' tree
                String attrID = tagID;
                String attr = "id";
                // The destination child is matched by this attribute: 'choice' by Name, falling
                // back to value; 'cchoice' by key; all others by id.
                if (actualSource.getName().compareTo("choice") == 0) {
                    // By default choice does not have an'id' attribute.
                    attr = "Name";
                    attrID = actualSource.getAttribute(attr);
                    if (attrID == null || attrID.length() == 0) {
                        attr = "value";
                        attrID = actualSource.getAttribute(attr);
                    }
                } else if (actualSource.getName().compareTo("cchoice") == 0) {
                    attr = "key";
                    attrID = actualSource.getAttribute(attr);
                }
                Node sinkTag = null;

                // check if it already exists in the destination tree
                if (attrID != null && attrID.length() > 0) {
                    // Search for the attributes
                    sinkTag = destTag.getFirstChild();
                    while (sinkTag != null
                            && (tagName.compareTo(XMLParser.GetName(sinkTag)) != 0 || attrID
                                    .compareTo(XMLParser.GetAttributeString(sinkTag, attr)) != 0)) {
                        sinkTag = XMLParser.GetNextSibling(sinkTag);
                    }
                } else {
                    // Without an id a tag is merged only if listed as a singleton; any other
                    // id-less tag always gets a new destination child.
                    int nSingletonNames = singletonTagNames.size();
                    for (int j = nSingletonNames; j-- > 0;) {
                        // It's not an attribute-based tag. Look for a tag name
                        // match.
                        if (tagName.compareTo(singletonTagNames.get(j)) == 0) {
                            sinkTag = destTag.getChildByName(tagName, 0);
                            break;
                        }
                    }
                }

                // If in neither tree, create
                if (sinkTag == null) {
                    // If it does not exist in the target tree, it will be
                    // added.
                    sinkTag = destTag.createChild(tagName, tagID, null);
                }

                // Children loaded from a referenced file resolve their own hrefs against that
                // file's directory and pass false down, so the level below them is marked as
                // having fixed child nodes.
                Tag sinkTagTag = new Tag(destTag, sinkTag);
                // Recursively search deeper for additional nodes.

                // Let the child direct copying replace our XML directory name
                // with the one found in the href, if the child node was resolved
                // from a different directory.
				copyNode(actualSource, sinkTagTag, sourceFile == null ? xmlFileDirectory
						: sourceFile.getParent(), rootDirectories, bCopyGrandchildren,
						sourceFile == null ? bCopyGrandchildren
						: false);
                
                if (tagName.compareTo("isa") == 0) {
                    // This is a special case.  We have a driverProperties tag that sits at the top level.
                    // If it under isa's in the config file, then just return since it has already been handled.
                    // If not under the isa's, then replicate the tag and copy its child nodes under every isa.
                    Node driverPropertiesTag = sourceTag.getChildByName("driverProperties", 0);
                    // An isa lacking driverProperties gets a copy of the driverProperties that
                    // sits beside it in the source, so every isa carries one.
                    if (driverPropertiesTag != null && sinkTagTag.getChildByName("driverProperties", 0) == null) {
                        // The driverProperties node does not exist in the given the destination tree, so make one.
                        Tag source = new Tag(sourceTag, driverPropertiesTag);
                        Tag sink = new Tag(sinkTagTag, sinkTagTag.createChild("driverProperties", null, null));
                        copyNode(source, sink, xmlFileDirectory, rootDirectories, bCopyGrandchildren, bCopyGrandchildren);
                    }
                }
                // Stops after the first matching filter name, so a name listed twice still copies
                // the node once.
                break;
            }
            sourceChild = getNextSibling(sourceChild, sourceTag);
        }
    }

	/**
	 * The next sibling of a child walked under the given tag; after the last child of a
	 * 'processors' element, the next sibling of that element.
	 */
	static Node getNextSibling(Node child, Tag parent) {
		Node next = XMLParser.GetNextSibling(child);
		while (next == null && child.getParentNode() != parent.getNode()) {
			child = child.getParentNode();
			next = XMLParser.GetNextSibling(child);
		}
		return next;
	}
	
	/**
	 * Create an instance element referencing the given file
	 * @param atNode tag to add the instance element to
	 * @param xmlFileToInclude file referenced by the instance element
	 * @param id id attribute of the instance element
	 * @param name description of the instance element, or null for none
	 * @param insertBefore node to insert the new element before
	 */
	public static void includeFile(Tag atNode, File xmlFileToInclude, String id, String name, Node insertBefore) {

		Tag child = new Tag(atNode, atNode.createChild("instance", id, HWDB.VERSION, insertBefore));
		String xmlpath = xmlFileToInclude.getParent();
		// A file with no directory part gets xmlpath "."; backslashes become '/' in stored paths.
		child.setAttribute("xmlpath", xmlpath == null || xmlpath.length() == 0 ? "." : xmlpath.replace('\\', '/'));
		child.setAttribute("xml", xmlFileToInclude.getName());
		String href = xmlFileToInclude.getPath().replace('\\', '/');
		child.setAttribute("href", href);
		if (name != null) {
			child.setAttribute("desc", name);
		}
	}

	/**
	 * Create a copy of the 'flat' file and insert it into the config tag.
	 * @param atNode config tag
	 * @param flatFile XML file containing the 'flat' node
	 * @param id string containing the id attribute of the node. This ID will overwrite the node's id.
	 * @param name description of the node, or null to leave it unchanged
	 * @return the created or updated tag
	 * @throws HardwareDbException 
	 */
	public Tag createFlatNodeFromFile(Tag atNode, String flatFile, String id, String name,
			String[] rootDirectories, Node insertBefore) throws HardwareDbException {
		Tag nodeFlatFile = loadFlatConfig(flatFile, rootDirectories, null);
		
		// An existing child with the same name and id is merged into instead of duplicated.
		Node destNode = atNode.getChildByID(nodeFlatFile.getName(), id);
		if (destNode == null) {
			destNode = atNode.createChild(nodeFlatFile.getName(), null, null, insertBefore);
		}
		Tag destTag = new Tag(atNode, destNode);
		
		// With false as the last argument, each copied child of destTag gets CanChildNodesBeMoved
		// "no".
		copyNode(nodeFlatFile, destTag, new File(flatFile).getParent(), rootDirectories, true, false);
		// Set after the copy so the given id overrides any id copied from the file.
		destTag.setAttribute("id", id);
		destTag.setAttribute("XML_version", HWDB.VERSION);
		if (name != null) {
			destTag.setAttribute("desc", name);
		}
		return destTag;
	}

}
