/*
 * Edits a hardware setup document through two parallel DOM trees: rootNode holds the file as
 * written, with its include and instance tags, and flatRootNode holds the same content with
 * includes expanded. The tree-view methods (getRoot, getChildren, getParent) walk the flat tree
 * through TreeElement wrappers and skip over the node kinds in nodesToSuppress, so their children
 * appear in their place. Property methods wrap flat-tree tags in IPropertyDescriptor objects;
 * setProperty writes the value into the flat tag, then uses gotoNode to find or create the
 * matching written tag and copies the value there. Structural edits (add, delete, move, rename)
 * change both trees, recompute the error reports and notify the registered IChangedListener
 * objects. While no document is loaded and createFlatRootNode has not run, flatRootNode is null
 * and most methods return empty results.
 */
package com.ti.ccstudio.system.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SystemSetupEditor extends SystemSetupWriter {

	/**
	 * Sets up the reader with the tag and attribute names it filters by, then decides which
	 * flat-tree node kinds the tree view shows and which it treats as transparent. Both sets
	 * follow hideConfigurations as it is at this point, which is its initializer value true, so
	 * configurations start out suppressed. setHideConfigurations does not rebuild these sets.
	 */
	public SystemSetupEditor() {
		xmlReader = new HardwareDatabaseReader();
		xmlReader.addTagsToFilter(new String[] {
				"configurations",
				"configuration",
				"connection",
				"connectionType",
				"drivers",
				"isa",
				"driver",
				"platform",
				"board",
				"processors",
				"cpu",
				"core",
				"device",
				"subpath",
				"router",
				"property",
				"choice",
				"driverProperties",
				"choicelist",
				"current",
				"inference",
				"cchoice",
				"jtag"
		});
		xmlReader.addAttributesToFilter(new String[] {
				"id",
				"ProcID",
				"isa",
				"HW_revision",
				"partnum",
				"XML_version",
				"desc",
				"Name",
				"description",
				"Value",
				"key",
				"extn",
				"upper_range",
				"lower_range",
				"UpperBound",
				"LowerBound",
				"advice",
				"summary",
				"value",
				"type",
				"SubPath",
				"Type",
				"value2",
				"ID",
				"Extensions"
		});
		// A node of a shown kind becomes a tree element; findNextVisibleChild skips a node that is
		// in neither set together with its whole subtree.
		nodesToShow = new HashSet<String>(10);
		if (!hideConfigurations)
			nodesToShow.add("configuration");
		nodesToShow.add("connection");
		nodesToShow.add("cpu");
		nodesToShow.add("core");
		nodesToShow.add("router");
		nodesToShow.add("subpath");
		nodesToShow.add("board");
		nodesToShow.add("device");
		// A suppressed node is never shown itself, but findNextVisibleChild descends into it, so a
		// cpu inside a connection's platform appears as a direct child of the connection.
		nodesToSuppress = new HashSet<String>(8);
		nodesToSuppress.add("configurations");
		if (hideConfigurations)
			nodesToSuppress.add("configuration");
		nodesToSuppress.add("platform");
		nodesToSuppress.add("processors");
	}

	// reload the file according to the xmlText
	public void reload(String xmlText) throws HardwareDbException {
		// Clearing rootTreeElement makes getRoot build a fresh element tree, so no element from
		// the previous document keeps pointing at discarded nodes. The stored fileName is passed
		// to load again.
		rootTreeElement = null;
		StringReader xmlInput = new StringReader(xmlText);
		load(new InputSource(xmlInput), fileName);
	}
	
	// Read the ti.xml file from the specified input stream. Do not close the stream.
	public void load(InputStream input, String fileName) throws HardwareDbException {
		// Shares the single parsing path with reload by wrapping the stream in an InputSource.
		load(new InputSource(input), fileName);
	}

	/**
	 * Null when the last check found no errors; generateErrorReports replaces it as a whole and
	 * compares the old and new lists to decide whether a full refresh is needed.
	 */
	private ArrayList<SystemSetupReader.ErrorReport> errorReports = null;
	/**
	 * Root of the TreeElement wrappers handed to the view. getRoot creates it lazily, and
	 * findElement searches it to map flat nodes back to elements.
	 */
	private TreeElement rootTreeElement;
	
	/**
	 * Both roots are cleared first, so if loadConfig throws, the editor holds no document rather
	 * than a mix of old and new trees. The written tree is parsed and then expanded into the flat
	 * tree; the errors are recomputed; and listeners receive a null node with refreshChildren
	 * true, which asks for a rebuild of the whole tree.
	 */
	private void load(InputSource xmlInput, String fileName) throws HardwareDbException {
		this.fileName = fileName;
		String[] rootDirectories = getRootDirectories();

		rootNode = null;
		flatRootNode = null;
		rootNode = xmlReader.loadConfig(xmlInput, rootDirectories, getSchemaDirectory());
		flatRootNode = xmlReader.convertToFlatFile(rootNode, fileName, rootDirectories);

		generateErrorReports();
		fireChangedEvent(null, true);
	}
	
	/**
	 * Only rootNode is written, so includes stay as references and nothing expanded into
	 * flatRootNode is duplicated. Before a document exists, nothing is written.
	 */
	public void save(OutputStream outputStream) {
		// Writes the file as written, with includes unexpanded.
		if (rootNode != null)
			rootNode.writeXMLDocument(outputStream);
	}
	
	/**
	 * Base for the property descriptions handed to a property sheet. The id field carries the
	 * IPropertyDescriptor that getProperty, setProperty and the other id-taking methods cast back,
	 * so a property has to keep the id it was built with.
	 */
	public abstract static class AbstractProperty {
		public static final int TEXT_PROPERTY = 0;
		public static final int NUMBER_PROPERTY = 1;
		public static final int DROPLIST_PROPERTY = 2;
		public static final int CHECKBOX_PROPERTY = 3;
		public static final int DISPLAY_PROPERTY = 4;
		public Object id;
		public String name;						// optional brief property name
		public String description;				// Name to display to the user
		public String toolTip;					// Optional tool tip, set to null if not supported
		/**
		 * The first choice for drop lists, or the chosen connection for the connection drop list.
		 */
		public String initialValue;
		/**
		 * Falls back to description, so setPropertyByName can match either the short identifier
		 * stored in name or the display text.
		 */
		public String getName() {
			return name == null ? description : name;
		}
	}
	
	public static class TextProperty extends AbstractProperty {
	}
	
	/**
	 * Connection drop list for the basic setup. getBasicProperties fills defaultValue and
	 * defaultValueLabel; getConnectionAndDevice then replaces the choice equal to defaultValue
	 * with the label, so a choice X shows as "X [Default]".
	 */
	public static class ConnectionDropListProperty extends DropListProperty {
		/**
		 * Connection type of initialValue; used to list boards and devices before the file holds
		 * any connection.
		 */
		public String initialConnectionType;
		public ConnectionDropListProperty() { super(); }
		protected String defaultValueLabel;
		protected String defaultValue;
		public void setDefaultLabel(String label) { defaultValueLabel = label; }
		@Override
		public String getDefaultChoiceLabel() {
			// Without a label, the base class returns the value itself, so the choice is shown
			// unchanged.
			return defaultValueLabel == null ? super.getDefaultChoiceLabel() : defaultValueLabel;
		}
		@Override
		public String getDefaultChoiceValue() {
			return defaultValue;
		}
	}

	/**
	 * Drop list whose choices come from the choice children of a property tag. initialValue is set
	 * to the first choice.
	 */
	public static class DropListProperty extends AbstractProperty {
		public String[] choices;	// drop list choices
		private DropListProperty() { }
		/**
		 * Each choice is shown by its Name attribute, or by value when Name is empty. If any
		 * choice holds nested property or choicelist tags, or an advice or summary inference, the
		 * descriptor is marked as having sub-properties; setProperty then refreshes the tree, and
		 * the property list is rebuilt for the new choice. With nChoices 0, as
		 * SelectAndBrowseProperty passes it, property is never read and choices stays null until
		 * the subclass sets it.
		 */
		private DropListProperty(Tag property, IPropertyDescriptor propStruct, String name, int nChoices) {
			boolean hasSubProperties = false;
			id = propStruct;
			description = name;
			if (nChoices > 0) choices = new String[nChoices];
			for (int j = 0; j < nChoices; j++) {
				Tag choice = new Tag(property, property.getChildByName("choice", j));
				String value = choice.getAttribute("Name");
				if (value == null || value.length() == 0) value = choice.getAttribute("value");
				choices[j] = value;
				// Scanning stops once a sub-property marker is found, because a single marker in
				// any choice is enough.
				for (Node child = choice.getFirstChild(); child != null && !hasSubProperties; child = child.getNextSibling()) {
					String tag = XMLParser.GetName(child);
					if (tag.compareTo("property") == 0 || tag.compareTo("choicelist") == 0) {
						hasSubProperties = true;
					} else if (tag.compareTo("inference") == 0) {
						String key = XMLParser.GetAttributeString(child, "key");
						if (key.compareTo("advice") == 0 || key.compareTo("summary") == 0) hasSubProperties = true;
					}
				}
			}
			if (nChoices > 0)
				initialValue = choices[0];
			propStruct.setHasSubProperties(hasSubProperties);
		}
		public String getDefaultChoiceLabel() {
			return getDefaultChoiceValue();
		}
		public String getDefaultChoiceValue() {
			return initialValue;
		}
	}

	/**
	 * Drop list used for the board or device selection. getConnectionAndDevice fills elements with
	 * SetupItem objects instead of filling choices.
	 */
	public static class FilteredListProperty extends DropListProperty {
		public String filter;
		public Object[] elements;
		private FilteredListProperty() { super(); }
		private FilteredListProperty(Tag property, IPropertyDescriptor propStruct, String name, int nChoices) {
			super(property, propStruct, name, nChoices);
		}
	}

	public static class FileProperty extends AbstractProperty {
		public String[] extensions;	// visible file extensions
		public String[] extensionNames;
		/**
		 * Splits on commas, semicolons or bars into name and pattern pairs. For example, "Out
		 * files;*.out;Maps;*.map" gives extensionNames [Out files, Maps] and extensions [*.out,
		 * *.map]. A single entry such as "*.out" gives one extension and no names. With an odd
		 * count above one, the last unpaired entry is dropped.
		 */
		private void setExtensions(String extensionAttribute) {
			if (extensionAttribute != null && extensionAttribute.length() > 0) {
				String[] exts = extensionAttribute.split("[,;|]");
				if (exts != null && exts.length > 0) {
					int nExts = exts.length / 2;
					if (nExts == 0) {
						extensions = new String[1];
						extensions[0] = exts[0];
					} else {
						extensionNames = new String[nExts];
						extensions = new String[nExts];
						for (int j = 0; j < nExts; j++) {
							extensionNames[j] = exts[2*j];
							extensions[j] = exts[2*j + 1];
						}
					}
				}
			}
		}
	}

	/**
	 * When the database gives no bounds, the callers set them to the full long range.
	 */
	public static class NumberProperty extends AbstractProperty {
		public long upperbound;
		public long lowerbound;
	}
	
	/**
	 * Display-only box with no id; infoText may hold HTML, such as the list items built by
	 * addBulletToFormattedText.
	 */
	public static class InfoBoxProperty extends AbstractProperty {
		public String infoText;
		public String imageFileName;
		public InfoBoxProperty(String title, String content) {
			this(title, content, null);
		}
		public InfoBoxProperty(String title, String content, String image) {
			this.description = title;
			this.infoText = content;
			this.imageFileName = image;
		}
	}
	
	// A drop-down list with a browse button
	public static class SelectAndBrowseProperty extends DropListProperty {
		public String[] extensions;
		/**
		 * Passes no property tag and zero choices to the base constructor, then installs the given
		 * choices directly; initialValue stays null.
		 */
		SelectAndBrowseProperty(IPropertyDescriptor propStruct, String name, String[] choices, String[] extensions) {
			super(null, propStruct, name, 0);
			this.choices = choices;
			this.extensions = extensions;
		}
	}
	
	// Remembers whether changing this property changes the set of sub-properties.
	private static abstract class APropertyDescriptor implements IPropertyDescriptor {
		/**
		 * hasSubProperties tells setProperty to refresh the parent tree node after a change,
		 * because the set of dependent properties may then differ.
		 */
		@Override public boolean hasSubProperties() {	return fireEvent; }
		@Override public void setHasSubProperties(boolean hasSubProperties) { fireEvent = hasSubProperties; }
		private boolean fireEvent = false;				// flag that indicates this property fires events
		@Override public String getPropertyError() { return null; }
	}
	
	/**
	 * Edits the bit count of a bypass cpu, which is stored in its isa attribute as BYPASS followed
	 * by the count. setProperty returns the flat node itself and getValueAttributeName returns
	 * isa, so the editor copies the whole new isa into the written tree.
	 */
	private static class BypassBitsPropertyDescriptor extends APropertyDescriptor {
		private Tag node;
		private Tag root;
		BypassBitsPropertyDescriptor(Tag node, Tag rootNode) {
			this.node = node;
			this.root = rootNode;
		}
		@Override
		public Object getProperty() {
			return Integer.toString(getBypassBits(node));
		}
		@Override
		public Tag setProperty(Object value) {
			String bypassBits = value.toString();
			// Accepts decimal or 0x-prefixed hex: "0x10" sets 16 bits and an isa of BYPASS16, and
			// "8" gives BYPASS08. A malformed string throws NumberFormatException to the caller.
			setBypassBits(node, root, bypassBits.startsWith("0x") ? Integer.parseInt(bypassBits.substring(2), 16) : Integer.parseInt(bypassBits));
			return node;
		}
		@Override public String getValueAttributeName() {
			return "isa";
		}
		@Override public boolean isFilePathProperty() {
			return false;
		}
		@Override
		public boolean isReadOnly() {
			return false;
		}
	}
	
	// Wraps a property from the defaults and, once the value is modified, the overriding property that holds the
	// new Value. simulationProperty selects the simulator form which uses the key/value attributes.
	private static class PropertyDescriptor extends APropertyDescriptor {
		/**
		 * Tag from the defaults or driver database that defines the type, the choices and the
		 * default Value.
		 */
		protected Tag defaultProperty;
		private Tag overriddenProperty;				// null if Value has not been modified
		/**
		 * Flat-tree tag under which a missing override tag is created. It is null for a nested
		 * property whose enclosing choice has no override yet.
		 */
		protected Tag overrideParent;
		/**
		 * Descriptor of the enclosing choicelist; it is used to build the chain of override tags
		 * down to a nested property.
		 */
		private PropertyDescriptor parentProperty;
		/**
		 * Selects the simulator layout: defaults are cchoice tags with key and value attributes,
		 * and overrides are stringfield tags.
		 */
		protected boolean simulationProperty;
		PropertyDescriptor(Tag defaultProperty, Tag overriddenProperty, Tag overrideParent, PropertyDescriptor parentProperty) {
			this.defaultProperty = defaultProperty;
			this.overriddenProperty = overriddenProperty;
			this.overrideParent = overrideParent;
			this.parentProperty = parentProperty;
		}
		/**
		 * Returns the override tag and creates it on the first write. For a nested property
		 * without an override parent, the enclosing descriptor's override is created first. A
		 * choice tag is then added under it, copying the value and Name of the default choice that
		 * contains this property, so the new tag sits on the same choice path as in the defaults.
		 * The new property copies id (or key for simulator properties) and, outside simulation, ID
		 * and Value, so it has a full identity before setProperty overwrites Value.
		 */
		private Tag createDefaultProperty() {
			if (overriddenProperty == null) {
				if (overrideParent == null) {
					overrideParent = parentProperty.createDefaultProperty();
					Node defaultParentNode = defaultProperty.getParent(null);
					overrideParent = new Tag(overrideParent, overrideParent.createChild("choice", null, null));
					overrideParent.setAttribute("value", XMLParser.GetAttributeString(defaultParentNode, "value"));
					String name = XMLParser.GetAttributeString(defaultParentNode, "Name");
					if (name != null && name.length() > 0) overrideParent.setAttribute("Name", name);
				}
				overriddenProperty = new Tag(overrideParent, overrideParent.createChild("property", null, null));
				overriddenProperty.setAttribute("id", defaultProperty.getAttribute(simulationProperty ? "key" : "id"));
				if (!simulationProperty) {
					overriddenProperty.setAttribute("ID", defaultProperty.getAttribute("ID"));
					overriddenProperty.setAttribute("Value", defaultProperty.getAttribute("Value"));
				}
				String type = simulationProperty ? "stringfield" : defaultProperty.getAttribute("Type");
				overriddenProperty.setAttribute("Type", type);
			}
			return overriddenProperty;
		}
		@Override
		public Tag setProperty(Object value) {
			createDefaultProperty();
			String valueToWrite = null;
			String type = defaultProperty.getAttribute("Type");
			// Choicelists store the index of the chosen entry, not its text. With choices named A,
			// B and C, setting "C" writes Value "2"; a value that matches no choice writes "0",
			// the first entry.
			if (type.compareTo("choicelist") == 0 && !simulationProperty) {
				valueToWrite = "0";
				for (int i = defaultProperty.countChildrenByName("choice"); i-- > 0;) {
					Node choice = defaultProperty.getChildByName("choice", i);
					String val = XMLParser.GetAttributeString(choice, "Name");
					if (val == null || val.length() == 0) val = XMLParser.GetAttributeString(choice, "value");
					if (val != null && val.compareTo(value.toString()) == 0) {
						valueToWrite = Integer.toString(i);
						break;
					}
				}
			}
			// Other types, and all simulator properties, store the text unchanged.
			if (valueToWrite == null)
				valueToWrite = value.toString();
			overriddenProperty.setAttribute("Value", valueToWrite);
			return overriddenProperty;
		}
		@Override
		public Object getProperty() {
			// An override takes precedence over the default; simulator defaults keep their value
			// in a lower-case value attribute.
			String value = null;
			if (overriddenProperty != null)
				value = overriddenProperty.getAttribute("Value");
			else
				value = defaultProperty.getAttribute(simulationProperty ? "value" : "Value");
			// Reverses the index encoding of setProperty: Value "2" gives the third choice's Name,
			// or its value when Name is empty. Hex such as "0x1" is accepted, and an unparsable or
			// out-of-range index falls back to the first choice.
			if (!simulationProperty && defaultProperty.getAttribute("Type").compareTo("choicelist") == 0) {
				int index;
				try {
					index = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
				} catch (NumberFormatException e) {
					index = 0;
				}
				if (index < 0 || index >= defaultProperty.countChildrenByName("choice")) index = 0;
				Node choice = defaultProperty.getChildByName("choice", index);
				value = XMLParser.GetAttributeString(choice, "Name");
				if (value == null || value.length() == 0) value = XMLParser.GetAttributeString(choice, "value");
			}
			return value;
		}
		@Override public String getValueAttributeName() { return "Value"; }
		/**
		 * True when an earlier descriptor in the list already owns this exact override node,
		 * compared by identity. addProperties uses this to list such a property only once.
		 */
		private static boolean isDuplicateProperty(Node override, ArrayList<AbstractProperty> properties) {
			if (override == null)
				return false;
			for (int i = 0; i < properties.size(); i++) {
				Object id = properties.get(i).id;
				if (id instanceof PropertyDescriptor) {
					Tag overrideProperty = ((PropertyDescriptor) id).overriddenProperty;
					if (overrideProperty != null && overrideProperty.getNode() == override)
						return true;
				}
			}
			return false;
		}
		@Override
		public boolean isFilePathProperty() {
			// Both the defaults type name and the simulator type name count, so
			// validatePropertyInput makes paths relative for either kind.
			String type = defaultProperty.getAttribute("Type");
			if (type.compareTo("filepathfield") == 0 || type.compareTo("FILE_PATH_EXTN") == 0) return true;
			return false;
		}
		@Override
		public boolean isReadOnly() {
			return false;
		}
	}
	
	/**
	 * Simulator driver property: the default value is a cchoice tag in the driver's current
	 * section, and driverProperty is the choicelist tag that defines the choices. With no parent
	 * descriptor, its override is created directly under overrideParent.
	 */
	private static class SimulationPropertyDescriptor extends PropertyDescriptor {
		private Tag driverProperty;
		SimulationPropertyDescriptor(Tag driverProperty, Tag defaultPropertyValue, Tag overriddenProperty, Tag overrideParent) {
			super(defaultPropertyValue, overriddenProperty, overrideParent, null);
			simulationProperty = true;
			this.driverProperty = driverProperty;
		}
		/**
		 * The defaults section is the parent of the default cchoice tag.
		 */
		String getBoardName() {
			if (driverProperty != null) {
				Node defaults = defaultProperty.getParent(null);
				if (defaults != null)
					return getBoardName(new Tag(defaultProperty, defaults), overrideParent, driverProperty);
			}
			return null;
		}
		/**
		 * For a string_list property, the current value is taken from the override tag with the
		 * same id, or else from the cchoice keyed by that id, and the choice with that value is
		 * looked up. A FixedEntry inference whose value is BOARDNAME supplies the board name in
		 * value2. Otherwise each nested choicelist of that choice is searched depth first, and the
		 * first non-empty name is returned. Other property types yield null.
		 */
		private static String getBoardName(Tag defaults, Tag overrides, Tag property) {
			if (property.getAttribute("type").compareTo("string_list") == 0) {
				String name = property.getAttribute("id");
				Node overriddenProperty = null;
				if (overrides != null)
					overriddenProperty = overrides.getChildByID("property", name);
				String value = null;
				if (overriddenProperty != null) {
					value = XMLParser.GetAttributeString(overriddenProperty, "Value");
				} else {
					Node defaultProperty = defaults.getChildByID("cchoice", name, "key");
					if (defaultProperty != null)
						value = XMLParser.GetAttributeString(defaultProperty, "value");
				}
				if (value != null && value.length() > 0) {
					Node currentChoice = property.getChildByID("choice", value, "value");
					if (currentChoice != null) {
						Tag choice = new Tag(property, currentChoice);
						for (int i = 0, nInferences = choice.countChildrenByName("inference"); i < nInferences; i++) {
							Node inference = choice.getChildByName("inference", i);
							String key = XMLParser.GetAttributeString(inference, "key");
							if (key != null && key.compareTo("FixedEntry") == 0) {
								String var = XMLParser.GetAttributeString(inference, "value");
								if (var != null && var.compareTo("BOARDNAME") == 0) {
									return XMLParser.GetAttributeString(inference, "value2");
								}
							}
						}
						for (int i = 0, nProperties = choice.countChildrenByName("choicelist"); i < nProperties; i++) {
							Tag subProperty = new Tag(choice, choice.getChildByName("choicelist", i));
							String boardName = getBoardName(defaults, overrides, subProperty);
							if (boardName != null && boardName.length() > 0)
								return boardName;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Drop-list descriptor that selects a whole component, either a connection or a board or
	 * device, by its display name instead of writing an attribute. Changing the name rebuilds the
	 * setup through regenerateSystemSetup. setProperty returns null, so the editor's setProperty
	 * copies nothing afterwards.
	 */
	private class ComponentPropertyDescriptor extends APropertyDescriptor {
		private Tag existingComponent;
		private List<SetupItem> listOfComponents;
		private String curComponentName = null;
		private String errMsg;
		public ComponentPropertyDescriptor(Tag parent, Tag existingComponent, List<SetupItem> components) {
			this(parent, existingComponent, components, "");
		}
		/**
		 * getProperty runs first to read the name of the component that is in the setup now;
		 * defaultComponentName applies only when no component matches.
		 */
		public ComponentPropertyDescriptor(Tag parent, Tag existingComponent, List<SetupItem> components, String defaultComponentName) {
			listOfComponents = components;
			this.existingComponent = existingComponent;
			getProperty();
			if (curComponentName == null || curComponentName.length() == 0)
				curComponentName = defaultComponentName;
		}
		@Override
		public Tag setProperty(Object value) {
			String newComponentName = value.toString();
			if (newComponentName.compareTo(curComponentName) != 0) {
				curComponentName = newComponentName;
				// The error from the rebuild is kept and reported through getPropertyError instead
				// of being thrown.
				errMsg = regenerateSystemSetup();
			}
			return null;
		}
		@Override public String getPropertyError() {
			return errMsg;
		}
		/**
		 * Matches by toString, the same text used for the drop-list choices. Returns null when the
		 * name is not in the list.
		 */
		public SetupItem getSetupItem() {
			for (int i = listOfComponents.size(); i-- > 0;) {
				SetupItem item = listOfComponents.get(i);
				if (curComponentName.compareTo(item.toString()) == 0)
					return item;
			}
			return null;
		}
		@Override
		public Object getProperty() {
			// findSetupItem matches the component's include file, or the connection name, against
			// the list; a match replaces curComponentName.
			if (existingComponent != null) {
				SetupItem component = findSetupItem(existingComponent, listOfComponents);
				if (component != null)
					curComponentName = component.toString();
			}
			return curComponentName == null ? "" : curComponentName;
		}
		@Override public String getValueAttributeName() {
			return null;
		}
		@Override public boolean isFilePathProperty() {
			return false;
		}
		@Override
		public boolean isReadOnly() {
			// Read-only when there is nothing to choose from.
			return listOfComponents == null || listOfComponents.size() == 0;
		}
	}
	
	/**
	 * Adds one HTML list item, trimming spaces and one leading dash, so "  - Check cable " becomes
	 * <li>Check cable</li>. Empty or null text adds nothing, so the callers' length tests show
	 * whether any bullet was collected.
	 */
	private static void addBulletToFormattedText(StringBuilder formattedText, String newBullet) {
		if (newBullet != null && newBullet.length() > 0) {
			formattedText.append("<li>");
			newBullet = newBullet.trim();
			if (newBullet.startsWith("-")) {
				newBullet = newBullet.substring(1);
				newBullet = newBullet.trim();
			}
			formattedText.append(newBullet);
			formattedText.append("</li>");
		}
	}
	
	/**
	 * Adds one property for each choicelist child of driverProperties. Defaults are read from the
	 * cchoice tags in defaultValues and overrides from the cpu's flat node. A property whose
	 * override is marked hiddenfield is skipped. For a string_list drop list, the currently
	 * selected choice is treated as a new driverProperties level, so the choicelists nested in it
	 * follow the drop list in the returned order. Advice and summary inferences at each level are
	 * collected as bullets.
	 */
	private void addSimulatorDriverProperties(Tag driverProperties, Tag defaultValues, Tag overrideNode, ArrayList<AbstractProperty> properties, StringBuilder tips, StringBuilder summary) {
		int nProperties = driverProperties.countChildrenByName("choicelist");
		for (int i = 0; i < nProperties; i++) {
			Tag property = new Tag(driverProperties, driverProperties.getChildByName("choicelist", i));
			String type = property.getAttribute("type");
			String name = property.getAttribute("id");
			Node overriddenProperty = overrideNode.getChildByID("property", name);
			if (overriddenProperty == null || XMLParser.GetAttributeString(overriddenProperty, "Type").compareTo("hiddenfield") != 0) {
				// The default cchoice is the one whose key attribute equals the choicelist id.
				Tag defaultValue = new Tag(defaultValues, defaultValues.getChildByID("cchoice", name, "key"));
				PropertyDescriptor propStruct = new SimulationPropertyDescriptor(property, defaultValue,
						overriddenProperty != null ? new Tag(overrideNode, overriddenProperty) : null, overrideNode);
				if (type.compareTo("string_list") == 0) {
					// drop down list
					int nChoices = property.countChildrenByName("choice");
					if (nChoices > 0) {
						properties.add(new DropListProperty(property, propStruct, name, nChoices));
						// The current value goes through getProperty, override first, so the
						// nested properties shown match the selection in effect.
						String value = propStruct.getProperty().toString();
						Node currentChoice = property.getChildByID("choice", value, "value");
						if (currentChoice != null) {
							Tag choice = new Tag(property, currentChoice);
							addSimulatorDriverProperties(choice, defaultValues, overrideNode, properties, tips, summary);
						}
					}
				} else if (type.compareTo("string") == 0) {
					// text box
					TextProperty prop = new TextProperty();
					prop.id = propStruct;
					prop.description = name;
					properties.add(prop);
				} else if (type.compareTo("FILE_PATH_EXTN") == 0) {
					// file path box
					FileProperty prop = new FileProperty();
					prop.id = propStruct;
					prop.description = name;
					prop.setExtensions(property.getAttribute("extn"));
					properties.add(prop);
				} else if (type.compareTo("numeric") == 0) {
					// numeric box
					NumberProperty prop = new NumberProperty();
					prop.id = propStruct;
					prop.description = name;
					// Ranges here come from lower_range and upper_range, unlike the LowerBound and
					// UpperBound attributes read by addProperties.
					prop.upperbound = property.getAttributeInteger("upper_range", Long.MAX_VALUE);
					prop.lowerbound = property.getAttributeInteger("lower_range", Long.MIN_VALUE);
					properties.add(prop);
				}
			}
		}
		int nInferences = driverProperties.countChildrenByName("inference");
		for (int i = 0; i < nInferences; i++) {
			Node inference = driverProperties.getChildByName("inference", i);
			String key = XMLParser.GetAttributeString(inference, "key");
			if (key.compareTo("advice") == 0) {
				addBulletToFormattedText(tips, XMLParser.GetAttributeString(inference, "value"));
			} else if (key.compareTo("summary") == 0) {
				addBulletToFormattedText(summary, XMLParser.GetAttributeString(inference, "value"));
			}
		}
	}
	
	/**
	 * Entry point for a cpu. It finds the ISA's driverProperties and their current section, then
	 * appends the collected Tips and Summary boxes after all simulator properties. When the ISA
	 * has no driverProperties, nothing is added.
	 */
	private void addSimulatorDriverProperties(Tag defaultNode, Tag overrideNode, ArrayList<AbstractProperty> properties) {
		Node driverPropertiesNode = defaultNode.getChildByName("driverProperties", 0);
		if (driverPropertiesNode != null) {
			Tag driverProperties = new Tag(defaultNode, driverPropertiesNode);
			Tag defaultValues = new Tag(driverProperties, driverProperties.getChildByName("current", 0));
			StringBuilder tips = new StringBuilder();
			StringBuilder summary = new StringBuilder();
			addSimulatorDriverProperties(driverProperties, defaultValues, overrideNode, properties, tips, summary);
			if (tips.length() != 0) {
				properties.add(new InfoBoxProperty("Tips", tips.toString()));
			}
			if (summary.length() != 0) {
				properties.add(new InfoBoxProperty("Summary", summary.toString()));
			}
		}
	}

	/**
	 * createFlatRootNode makes flatRootNode non-null before the descriptor captures it. A bypass
	 * cpu is offered only the Bypass Bits number, limited to 1 through 1024.
	 */
	private void addBypassProperties(Tag flatNode, ArrayList<AbstractProperty> properties) {
		createFlatRootNode();
		NumberProperty prop = new NumberProperty();
		prop.id = new BypassBitsPropertyDescriptor(flatNode, flatRootNode);
		prop.description = "Bypass Bits";
		prop.upperbound = 1024;
		prop.lowerbound = 1;
		properties.add(prop);
	}

	private void addBuiltInProperties(Tag flatNode, ArrayList<AbstractProperty> properties) {
		addBuiltInProperties(flatNode, true, properties);
	}
	/**
	 * Reads defaultProperties.dat from a folder named after the node's tag plus "s", so a
	 * connection uses connections/defaultProperties.dat under the target database directory. The
	 * parsed root is cached per tag name, and a file that fails to parse is cached as null and not
	 * retried. The node itself acts as the override parent.
	 */
	private void addBuiltInProperties(Tag flatNode, boolean excludeHiddenProperty, ArrayList<AbstractProperty> properties) {
		String componentName = flatNode.getName();
		if (builtinProperties == null)
			builtinProperties = new HashMap<String, Tag>(6);
		if (!builtinProperties.containsKey(componentName)) {
			Tag builtinPropertiesRoot = null;
			// the directory is <targetDbDirectory>/<componentName>s e.g. connections
			try {
				File defaultPropertiesFile = new File(getTargetDbDirectory() + componentName + "s/defaultProperties.dat");
				XMLParser instanceParser = new XMLParser();
				instanceParser.ParseAndValidate(defaultPropertiesFile.getPath(), null);
				Node root = instanceParser.GetDocumentElement();
				if (root != null)
					builtinPropertiesRoot = new Tag(instanceParser, root);
			} catch (HardwareDbException e) {
				// no usable defaults file: a null entry is cached and no built-in properties are shown
			}
			builtinProperties.put(componentName, builtinPropertiesRoot);
		}
		Tag defaultProperties = builtinProperties.get(componentName);
		if (defaultProperties != null) {
			addProperties(defaultProperties, flatNode, properties, excludeHiddenProperty, false, null);
		}
	}

	private void addDriverProperties(Tag flatNode, ArrayList<AbstractProperty> properties) {
		addDriverProperties(flatNode, properties, true);
	}
	/**
	 * Only cpu, router and subpath nodes get driver properties. A subpath takes the ISA of its
	 * enclosing router and asks addProperties for the subset marked SubPath "true"; a cpu or
	 * router uses its own ISA and gets the other subset. Cpus also get simulator driver
	 * properties.
	 */
	private void addDriverProperties(Tag flatNode, ArrayList<AbstractProperty> properties, boolean excludeHiddenProperty) {
		try {
			String type = flatNode.getName();
			Tag isaTag = null;
			boolean subPath = false;
			if (type.compareTo("cpu") == 0 || type.compareTo("router") == 0) {
				isaTag = HardwareDatabaseReader.getISA(flatNode);
			} else if (type.compareTo("subpath") == 0) {
				Node router = flatNode.getParent("router");
				if (router != null)
					isaTag = HardwareDatabaseReader.getISA(new Tag(flatNode, router));
				subPath = true;
			}
			if (isaTag != null) {
				Node driverNode = isaTag.getChildByName("driver", 0);
				if (driverNode != null) {
					addProperties(new Tag(isaTag, driverNode), flatNode, properties, excludeHiddenProperty, subPath, null);
				}
				if (type.compareTo("cpu") == 0) {
					addSimulatorDriverProperties(isaTag, flatNode, properties);
				}
			}
		} catch (HardwareDbException e) {
			// ignore errors here, we just don't display any property user interface
		}
	}
	
	/**
	 * Called with the display name chosen in addProperties, which falls back to the id when no
	 * Name or desc is given.
	 */
	private static boolean isLegacyProperty(String id) {
		return id.compareTo("portAddr1") == 0 ||
				id.compareTo("portAddr2") == 0 ||
				id.compareTo("irq") == 0 ||
				id.compareTo("dma") == 0 ||
				id.compareTo("driver") == 0 ||
				id.compareTo("dataFile") == 0
		;
	}
	private void addProperties(Tag defaultNode, Tag overrideNode, ArrayList<AbstractProperty> properties, boolean subPathPropertiesOnly, PropertyDescriptor parentProperty) {
		addProperties(defaultNode, overrideNode, properties, true, subPathPropertiesOnly, parentProperty);
	}
	/**
	 * Walks the property children of a defaults tag, pairs each with the override of the same id
	 * under overrideNode, and appends a typed property for it. The type comes from the override
	 * when it has one, else from the default. For a choicelist, the properties under the currently
	 * selected choice are added right after it, recursively, with this descriptor as their parent,
	 * so that writing one of them can create the override choice path. hiddenfield properties
	 * appear as text boxes only when excludeHiddenProperty is false.
	 */
	private void addProperties(Tag defaultNode, Tag overrideNode, ArrayList<AbstractProperty> properties, boolean excludeHiddenProperty, boolean subPathPropertiesOnly, PropertyDescriptor parentProperty) {
		int n = defaultNode.countChildrenByName("property");
		parseProperties:
		for (int i = 0; i < n; i++) {
			Node property = defaultNode.getChildByName("property", i);
			// A property for which no SubPath value is read (null) is skipped entirely. SubPath
			// "true" is kept only when subPathPropertiesOnly is set, and any other value only when
			// it is not.
			String subpathAttr = XMLParser.GetAttributeString(property, "SubPath");
			if (subpathAttr != null) {
				// subpath properties are only wanted for subpaths, the others only for everything else
				if (!(subpathAttr.compareTo("true") == 0 ? subPathPropertiesOnly : !subPathPropertiesOnly))
					continue parseProperties;
				Tag defaultProperty = new Tag(defaultNode, property);
				String id = defaultProperty.getAttribute("id");
				// The identifier is id, or ID when id is empty; the label falls back from Name to
				// desc to the identifier.
				if (id == null || id.length() == 0) id = defaultProperty.getAttribute("ID");
				String name = defaultProperty.getAttribute("Name");
				if (name == null || name.length() == 0) name = defaultProperty.getAttribute("desc");
				if (name == null || name.length() == 0) name = id;
				Node overriddenPropertyNode = overrideNode == null ? null : overrideNode.getChildByID("property", id);
				// ignore legacy references that won't work anymore
				if (!PropertyDescriptor.isDuplicateProperty(overriddenPropertyNode, properties) && !isLegacyProperty(name)) {
					Tag overriddenProperty = overriddenPropertyNode == null ? null : new Tag(overrideNode, overriddenPropertyNode);
					PropertyDescriptor propStruct = new PropertyDescriptor(defaultProperty, overriddenProperty, overrideNode, parentProperty);
					String type = overriddenProperty == null ? null : overriddenProperty.getAttribute("Type");
					if (type == null || type.length() == 0) type = defaultProperty.getAttribute("Type");
					if (type.compareTo("stringfield") == 0) {
						// text box
						TextProperty prop = new TextProperty();
						prop.id = propStruct;
						prop.description = name;
						prop.name = id;
						prop.toolTip = defaultProperty.getAttribute("description");
						properties.add(prop);
					} else if (type.compareTo("numericfield") == 0) {
						// numeric box
						NumberProperty prop = new NumberProperty();
						prop.id = propStruct;
						prop.description = name;
						prop.name = id;
						prop.toolTip = defaultProperty.getAttribute("description");
						prop.upperbound = defaultProperty.getAttributeInteger("UpperBound", Long.MAX_VALUE);
						prop.lowerbound = defaultProperty.getAttributeInteger("LowerBound", Long.MIN_VALUE);
						properties.add(prop);
					} else if (type.compareTo("filepathfield") == 0) {
						// file path box
						FileProperty prop = new FileProperty();
						prop.id = propStruct;
						prop.description = name;
						prop.name = id;
						prop.toolTip = defaultProperty.getAttribute("description");
						prop.setExtensions(defaultProperty.getAttribute("Extensions"));
						properties.add(prop);
					} else if (type.compareTo("choicelist") == 0) {
						// drop down list
						int nChoices = defaultProperty.countChildrenByName("choice");
						if (nChoices > 0) {
							DropListProperty prop = new DropListProperty(defaultProperty, propStruct, name, nChoices);
							prop.toolTip = defaultProperty.getAttribute("description");
							prop.name = id;
							properties.add(prop);
							// The current index comes from the override when there is one. An
							// index outside 0 to nChoices-1 selects the first choice, as in
							// PropertyDescriptor.getProperty.
							long curChoice = (overriddenProperty == null ? defaultProperty : overriddenProperty)
									.getAttributeInteger("Value");
							if (curChoice < 0 || curChoice >= nChoices) curChoice = 0;
							Tag defaultChoice = new Tag(defaultProperty, defaultProperty.getChildByName("choice", (int) curChoice));
							Node overriddenChoiceNode = null;
							// The override choice is matched by the attribute that identifies the
							// default choice, Name or else value, which is the rule gotoNode uses
							// to locate choice tags.
							if (overriddenProperty != null) {
								String idAttribute = "Name";
								String identifier = defaultChoice.getAttribute(idAttribute);
								if (identifier == null || identifier.length() == 0) {
									idAttribute = "value";
									identifier = defaultChoice.getAttribute(idAttribute);
								}
								overriddenChoiceNode = overriddenProperty.getChildByID("choice", identifier, idAttribute);
							}
							Tag overriddenChoice = overriddenChoiceNode == null ? null : new Tag(overriddenProperty, overriddenChoiceNode);
							// add the properties of the currently selected choice
							addProperties(defaultChoice, overriddenChoice, properties, excludeHiddenProperty, subPathPropertiesOnly, propStruct);
						}
					} else if (type.compareTo("hiddenfield") == 0 && !excludeHiddenProperty) {
						// text box
						TextProperty prop = new TextProperty();
						prop.id = propStruct;
						prop.description = name;
						prop.name = id;
						prop.toolTip = defaultProperty.getAttribute("description");
						properties.add(prop);
					}
				}
			}
		}
	}

	/**
	 * Descriptor whose getters return null or false and whose setProperty writes nothing.
	 */
	private static class DriverSelectPropertyDescriptor extends APropertyDescriptor {
		private DriverSelectPropertyDescriptor() { super(); }
		@Override public Object getProperty() { return null; }
		@Override public String getValueAttributeName() { return null; }
		@Override public boolean isFilePathProperty() { return false; }
		@Override public Tag setProperty(Object value) { return null; }
		private Tag driverInstance;
		private Tag flatFileInstance;
		@Override public boolean isReadOnly() { return false; }
	}

	public ArrayList<AbstractProperty> getProperties(Object object) {
		return getProperties(object, true);
	}

	/**
	 * Builds the property list for a tree element. A bypass cpu gets only the Bypass Bits entry.
	 * Otherwise the built-in defaults for the node's tag come first. For a connection, its own
	 * properties follow, unless the first built-in property is the dataFileRequired drop list set
	 * to "specify custom". When the first property is named bypass (in any case), it is flagged to
	 * refresh on change, and while its value is "Yes" all other properties are dropped. Other
	 * nodes get their driver properties.
	 */
	public ArrayList<AbstractProperty> getProperties(Object object, boolean excludeHiddenProperty) {
		ArrayList<AbstractProperty> properties = new ArrayList<AbstractProperty>();
		
		if (object instanceof TreeElement && flatRootNode != null) {
			Tag flatNode = new Tag(flatRootNode, ((TreeElement) object).item);
			// getBypassBits returns -1 for an isa without BYPASS, so only a positive count takes
			// this branch.
			if (getBypassBits(flatNode) > 0) {
				addBypassProperties(flatNode, properties);
			} else {
				addBuiltInProperties(flatNode, properties);

				// The special cases below are decided by the first property, so they depend on the
				// order in the defaults file.
				AbstractProperty prop = properties.size() > 0 ? properties.get(0) : null;
				if (flatNode.getName().compareTo("connection") == 0) {
					if (prop == null || !(prop instanceof DropListProperty) || prop.description.compareTo("dataFileRequired") != 0 ||
							getProperty(prop.id).toString().compareTo("specify custom") != 0) {
						// The connection acts as its own defaults and overrides: its property tags
						// are read as defaults and written back in place.
						addProperties(flatNode, flatNode, properties, excludeHiddenProperty, false, null);
					}
				} else if (prop != null && prop.description.compareToIgnoreCase("bypass") == 0) {
					((APropertyDescriptor) prop.id).setHasSubProperties(true);
					if (getProperty(prop.id).toString().compareTo("Yes") == 0) {
						while (properties.size() > 1) properties.remove(1);
						return properties;
					}
					addDriverProperties(flatNode, properties);
				} else {
					// get properties from driver
					addDriverProperties(flatNode, properties);
				}
			}
		}

		return properties;
	}
	
	/**
	 * Writes an empty string through setProperty. A text property then stores an empty Value,
	 * which isPropertySet treats as unset; a choicelist stores index "0" for any text it cannot
	 * match.
	 */
	public void resetProperty(Object id) {
		setProperty(id, "");
	}
	
	public boolean isPropertySet(Object id) {
		// A property's value is held by its override tag; without one, or with an empty Value, it
		// is not set.
		Tag overriddenProperty = id instanceof PropertyDescriptor ? ((PropertyDescriptor) id).overriddenProperty : null;
		// Only PropertyDescriptor ids can count as set; bypass and component descriptors have no
		// override tag and give false.
		if (overriddenProperty != null && overriddenProperty.getAttribute("Value").length() > 0) {
			return true;
		}
		return false;
	}
	
	public Object getProperty(Object id) {
		// Values pass through validatePropertyInput, so file paths come back relative, which is
		// the form setProperty compares against.
		return validatePropertyInput(id, ((IPropertyDescriptor) id).getProperty().toString());
	}
	
	/**
	 * Returns the label of the connection that encloses the element, found among the elements
	 * already built; null when that connection has no element.
	 */
	public String getBoardName(Object object) {
		if (object instanceof TreeElement && flatRootNode != null) {
			Tag flatProperty = new Tag(flatRootNode, ((TreeElement) object).item);
			Node connectionNode = flatProperty.getParent("connection");
			TreeElement connection = rootTreeElement.findElement(connectionNode);
			if (connection != null) {
				return connection.getTextToDisplay(this);
			}
		}
		return null;
	}
	
	/**
	 * For a cpu element, searches its ISA's simulator choicelists for the first whose current
	 * choice yields a board name; for a SimulationPropertyDescriptor, only that property is used.
	 * If the name is found under a configuration, it is made unique against that configuration's
	 * children and the top-level names, so a name "Board" that is already in use becomes
	 * "Board_0".
	 */
	public String getRecommendedBoardName(Object object) {
		String boardName = null;
		Tag flatNode = null;
		if (object instanceof TreeElement && flatRootNode != null) {
			flatNode = new Tag(flatRootNode, ((TreeElement) object).item);
			String type = flatNode.getName();
			Tag isaTag = null;
			if (type.compareTo("cpu") == 0) {
				try {
					isaTag = HardwareDatabaseReader.getISA(flatNode);
					if (isaTag != null) {
						Node driverPropertiesNode = isaTag.getChildByName("driverProperties", 0);
						if (driverPropertiesNode != null) {
							Tag driverProperties = new Tag(isaTag, driverPropertiesNode);
							Tag defaultValues = new Tag(driverProperties, driverProperties.getChildByName("current", 0));
							int nProperties = driverProperties.countChildrenByName("choicelist");
							for (int i = 0; i < nProperties; i++) {
								Tag property = new Tag(driverProperties, driverProperties.getChildByName("choicelist", i));
								boardName = SimulationPropertyDescriptor.getBoardName(defaultValues, flatNode, property);
								if (boardName != null && boardName.length() > 0)
									break;
							}
						}
					}
				} catch (HardwareDbException e) {
					// no recommendation if the ISA can't be read
				}
			}
		} else if (object instanceof SimulationPropertyDescriptor) {
			boardName = ((SimulationPropertyDescriptor) object).getBoardName();
			flatNode = ((SimulationPropertyDescriptor) object).driverProperty;
		}

		if (flatNode != null && boardName != null && boardName.length() > 0) {
			Node configurationNode = flatNode.getParent("configuration");
			if (configurationNode != null && flatRootNode != null) {
				Tag parent = new Tag(flatRootNode, configurationNode);
				boardName = createUniqueId(parent, boardName, getComponentNames(parent));
			}
		}

		return boardName;
	}
	
	/**
	 * Renames the connection above the given cpu element, then refreshes only that connection
	 * element.
	 */
	public void renameBoard(Object object, String recommendedBoardName) {
		if (object instanceof TreeElement && recommendedBoardName != null) {
			Tag cpuNode = new Tag(flatRootNode, ((TreeElement) object).item);
			Node connection = cpuNode.getParent("connection");
			TreeElement connectionNode = rootTreeElement.findElement(connection);
			rename(connectionNode, recommendedBoardName);
			fireChangedEvent(connectionNode, false);
		}
	}
	
	public String getNodeType(Object element) {
		if (element != null && element instanceof TreeElement && flatRootNode != null) {
			Tag tag = new Tag(flatRootNode, ((TreeElement) element).item);
			return tag.getName();
		} else {
			return null;
		}
	}

	/**
	 * Returns "" rather than null for a missing attribute or an argument that is not an element,
	 * as getChildAttributeString does.
	 */
	public String getAttributeString(Object element, String name) {
		String attribute = null;
		if (element != null && element instanceof TreeElement && flatRootNode != null) {
			Tag tag = new Tag(flatRootNode, ((TreeElement) element).item);
			attribute = tag.getAttribute(name);
		}
		return attribute == null ? "" : attribute;
	}

	public String getChildAttributeString(Object element, String childName, String attributeName) {
		String attribute = null;
		if (element != null && element instanceof TreeElement && flatRootNode != null) {
			Tag tag = new Tag(flatRootNode, ((TreeElement) element).item);
			attribute = tag.getChildAttribute(childName, attributeName);
		}
		return attribute == null ? "" : attribute;
	}

	// the error message for the node if there is one, otherwise its description
	public String getNodeDescriptionToDisplay(Object object) {
		String description = getErrorMessage(object);
		if (description == null && object instanceof TreeElement && flatRootNode != null) {
			Tag flatNode = new Tag(flatRootNode, ((TreeElement) object).item);
			description = flatNode.getAttribute("description");
		}
		return description == null ? "" : description;
	}
	
	// find the node of the written file that matches the flat node, optionally creating it and any missing ancestors
	private Tag gotoNode(Tag flatNode, boolean createNode) {
		if (flatRootNode == null) return null;
		// The flat root maps to the written root. Any other node is found by first mapping its
		// parent, so the recursion resolves the path from the root down, and a null at any level
		// propagates up.
		if (flatNode.getNode() == flatRootNode.getNode()) return rootNode;
		Tag parentTag = gotoNode(new Tag(flatNode, flatNode.getParent(null)), createNode);
		if (parentTag == null) return null;
		String nodeName = flatNode.getName();
		// Choice tags are identified by Name, or by value when Name is empty; all other tags are
		// identified by id.
		boolean isChoiceTag = nodeName.compareTo("choice") == 0;
		String idAttribute;
		if (isChoiceTag) {
			idAttribute = "Name";
			String propName = flatNode.getAttribute(idAttribute);
			if (propName == null || propName.length() == 0)
				idAttribute = "value";
		} else {
			idAttribute = "id";	// connections, ISAs & subpaths use id
		}
		String id = flatNode.getAttribute(idAttribute);
		Node child = parentTag.getChildByID(nodeName, id, idAttribute);
		if (!createNode && child == null)
			return null;
		if (child == null) {
			// create the node with the identifying attributes of the flat node
			String version = flatNode.getAttribute("XML_version");
			if (version != null && version.length() > 0)
				version = HWDB.VERSION;
			else
				version = null;
			child = parentTag.createChild(nodeName, null, version);
			Tag childTag = new Tag(parentTag, child);
			childTag.setAttribute(idAttribute, id);
			// The identifying attributes are copied so that later lookups by id, Name or value
			// find this node; Value is copied for properties, and value and Name for choices.
			childTag.copyAttribute(flatNode, "partnum");
			childTag.copyAttribute(flatNode, "HW_revision");
			childTag.copyAttribute(flatNode, "isa");
			childTag.copyAttribute(flatNode, "Type");
			childTag.copyAttribute(flatNode, "description");
			if (isChoiceTag) {
				childTag.copyAttribute(flatNode, "value");
				childTag.copyAttribute(flatNode, "Name");
			} else {
				childTag.copyAttribute(flatNode, "Value");
			}
		}
		return new Tag(parentTag, child);
	}

	private ArrayList<Tag> findNodesOrIncludeTags(Tag flatNode) {
		return findNodesOrIncludeTags(flatNode, false);
	}
	
	/**
	 * Finds every child of the flat parent's written counterpart whose id equals the flat node's
	 * id, which is the node itself or the include or instance tag that brought it in. With
	 * includeTextNodes, a text node directly before each match is returned ahead of it, so moves
	 * and deletes carry the preceding whitespace along. Returns null when the parent has no
	 * counterpart, when nothing matches, or when the flat node is marked CanChildNodesBeMoved
	 * "no".
	 */
	private ArrayList<Tag> findNodesOrIncludeTags(Tag flatNode, boolean includeTextNodes) {
		ArrayList<Tag> retVal = null;
		Tag flatParent = new Tag(flatNode, flatNode.getParent(null));
		Tag parent = gotoNode(flatParent, false);
		if (parent != null && flatNode.getAttribute("CanChildNodesBeMoved").compareTo("no") != 0) {
			String id = flatNode.getAttribute("id");
			Node child = parent.getFirstChild();
			Node prevNode = null;
			for (; child != null; child = child.getNextSibling()) {
				if (id.compareTo(XMLParser.GetAttributeString(child, "id")) == 0) {
					if (retVal == null)
						retVal = new ArrayList<Tag>(2);
					if (includeTextNodes && prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE) {
						retVal.add(new Tag(parent, prevNode));
					}
					retVal.add(new Tag(parent, child));
				}
				prevNode = child;
			}
			return retVal;
		} else {
			return retVal;
		}
	}

	/**
	 * If a property is a file path, convert the absolute path value to a path relative
	 * to the ti.xml file or one of the root directories.
	 * @param id the property id
	 * @param value the property value
	 * @return the fixed value.
	 */
	public String validatePropertyInput(Object id, String value) {
		// getRelativePath receives the candidate bases in this order: the setup file's directory,
		// then each root directory. Relative input and properties that are not paths are returned
		// unchanged.
		IPropertyDescriptor prop = (IPropertyDescriptor) id;
		if (prop.isFilePathProperty() && value != null) {
			File absFileName = new File(value);
			if( absFileName.isAbsolute() ){
				int nRootDirectories = getRootDirectories().length;
				File[] relativeTo = new File[nRootDirectories + 1];
				relativeTo[0] = new File(fileName).getAbsoluteFile().getParentFile();
				for (int i = 0; i < nRootDirectories; i++)
					relativeTo[i + 1] = new File(getRootDirectories()[i]);
				String relPathValue = getRelativePath(new File(value), relativeTo).toString();
				if( relPathValue != value )
					value = relPathValue;
			}
		}
		return value;
	}
	
	/**
	 * Recursively sets every property with the given name below root, optionally only on elements with the given id.
	 *
	 * @param root element to start from, null for the root of the tree
	 * @param cpuId (OPTIONAL) id of the elements whose property is set
	 * @param propId property name to find
	 * @param value new value of the property
	 */
	public void setPropertyByName(Object root, String cpuId, String propId, String value) {
		// With a cpuId, only elements whose id equals it are changed, but the walk still descends
		// through every element, so matches at any depth are reached. Every property whose getName
		// equals propId is written.
		if( root == null )
			root = getRoot();
		if( root != null && root instanceof TreeElement) {
			TreeElement r = (TreeElement)root;
			if( cpuId == null || (r.id != null && cpuId.compareTo(r.id) == 0) ){
				ArrayList<AbstractProperty> properties = getProperties(root);
				if( properties != null ){
					for (AbstractProperty property : properties) {
						if (propId.compareTo(property.getName()) == 0) {
							setProperty(property.id, value);
						}
					}
				}
			}
		}

		// Recursive tree walk
		Object[] children = getChildren(root);
		if( children != null ){
			for (Object child : children) {
				setPropertyByName(child, cpuId, propId, value);
			}
		}
	}

	public String getPropertyError(Object id) {
		IPropertyDescriptor prop = (IPropertyDescriptor) id;
		return prop.getPropertyError();
	}

	/**
	 * Returns false without writing when the new text equals the current one, compared after
	 * validatePropertyInput. Otherwise the descriptor updates its flat-tree tag and returns it;
	 * gotoNode finds or creates the written tag on the same id path, and the value attribute named
	 * by the descriptor is copied there. Component descriptors return null, so only their own
	 * rebuild takes place.
	 */
	public boolean setProperty(Object id, Object value) {
		IPropertyDescriptor prop = (IPropertyDescriptor) id;
		String curValue = getProperty(id).toString();
		String newValue = value.toString();
		if (curValue.compareTo(newValue) != 0) {
			Tag flatProperty = prop.setProperty(value);
			if (flatProperty != null) {
				Tag newProperty = gotoNode(flatProperty, true);
				newProperty.setAttribute(prop.getValueAttributeName(), flatProperty.getAttribute(prop.getValueAttributeName()));
				// When dependent properties may change, listeners refresh the changed tag's
				// visible parent; a bypass bit change first reruns the error check, because the
				// isa changed.
				if (prop.hasSubProperties() && rootTreeElement != null) {
					if (prop instanceof BypassBitsPropertyDescriptor)
						generateErrorReports();
					// getParent gets a DOM Node here and climbs to the nearest ancestor of a shown
					// kind, falling back to the root element.
					fireChangedEvent(getParent(flatProperty.getNode()), false);
				}
			}
			return true;
		}	else {
			return false;
		}
	}
	
	public boolean isPropertyReadOnly(Object id) {
		IPropertyDescriptor prop = (IPropertyDescriptor) id;
		return prop.isReadOnly();
	}
	
	// connection preferred when the basic properties are built
	public void setDefaultConnection(String type, String name) {
		// Read only the first time getBasicProperties builds the connection drop list, so it has
		// to be called before that.
		defaultConnectionType = type;
		defaultConnectionName = name;
	}
	
	public void setConnection(SetupItem connection) {
		// getBasicProperties runs first because it builds the descriptor that
		// connectionDropListProperty.id refers to; a different name then triggers
		// regenerateSystemSetup.
		getBasicProperties();
		setProperty(connectionDropListProperty.id, connection.name);
	}
	
	public SetupItem getConnection() {
		getBasicProperties();
		return ((ComponentPropertyDescriptor) connectionDropListProperty.id).getSetupItem();
	}

	/**
	 * Sets desc on the flat node and on its written counterpart, which is created if missing, so
	 * the name is saved and also shows at once. A full refresh follows only when the error reports
	 * changed; otherwise the caller refreshes, as renameBoard does.
	 */
	public void rename(Object element, String value) {
		if (element != null && element instanceof TreeElement && flatRootNode != null) {
			Tag node = new Tag(flatRootNode, ((TreeElement) element).item);
			node.setAttribute("desc", value);
			Tag topLevelNode = gotoNode(node, true);
			topLevelNode.setAttribute("desc", value);
			if (generateErrorReports())
				fireChangedEvent(null, true);
		}
	}

	/**
	 * Keeps one root element across reloads of the flat tree by updating its item. Returns null
	 * while no flat tree exists.
	 */
	public Object getRoot() {
		if (rootTreeElement == null)
			rootTreeElement = new TreeElement(null, null, null);
		if (flatRootNode != null)
			rootTreeElement.item = flatRootNode.getNode();
		return rootTreeElement.item == null ? null : rootTreeElement;
	}

	public Object[] getChildren(Object object) {
		if (object != null && object instanceof TreeElement) {
			// Children are rebuilt from the visible flat nodes on each call; existing elements are
			// reused by id, so the view keeps its state.
			return ((TreeElement) object).getChildren(this, getChildNodes(((TreeElement) object).item));
		}
		return null;
	}

	/**
	 * Counts first and then fills the array in a second walk, so the array has no empty slots.
	 * Returns null when there are no visible children.
	 */
	private Node[] getChildNodes(Node parentNode) {
		int count = countChildNodes(parentNode);
		if (count > 0) {
			Node[] result = new Node[count];
			Node node = getFirstVisibleChild(parentNode);
			for (int i = 0; i < count; i++) {
				result[i] = node;
				node = getNextVisibleChild(node);
			}
			return result;
		}
		return null;
	}

	private Node getFirstVisibleChild(Node parent) {
		return findNextVisibleChild(parent, XMLParser.GetFirstChild(parent));
	}

	private Node getNextVisibleChild(Node child) {
		if (child != null)
			child = findNextVisibleChild(child.getParentNode(), child.getNextSibling());
		return child;
	}

	// suppressed nodes are transparent: their children are shown in their place
	private Node findNextVisibleChild(Node parent, Node child) {
		// Scans forward from child: a node of a shown kind is returned, a suppressed node is
		// entered, and any other node is skipped with its subtree. When a suppressed node's
		// children run out, the scan resumes after that node in its parent. When the children of
		// any other parent run out, null is returned.
		while (true) {
			if (child != null) {
				if (nodesToShow.contains(child.getNodeName()))
					return child;
				if (nodesToSuppress.contains(child.getNodeName())) {
					parent = child;
					child = XMLParser.GetFirstChild(parent);
				} else {
					child = child.getNextSibling();
				}
			} else if (parent != null && nodesToSuppress.contains(parent.getNodeName())) {
				child = parent.getNextSibling();
				parent = parent.getParentNode();
			} else {
				return child;
			}
		}
	}

	public int countChildren(Object object) {
		if (object instanceof TreeElement)
			return countChildNodes(((TreeElement) object).item);
		return 0;
	}

	/**
	 * Uses the same walk as getChildNodes, so the count always equals the length of the array it
	 * builds.
	 */
	private int countChildNodes(Node parentNode) {
		int count = 0;
		for (Node node = getFirstVisibleChild(parentNode); node != null; node = getNextVisibleChild(node))
			count++;
		return count;
	}

	/**
	 * Accepts a TreeElement or a DOM Node. For a Node it climbs to the nearest ancestor of a shown
	 * kind and returns that ancestor's existing element. The root element is the fallback, also
	 * when that ancestor has no element yet.
	 */
	public Object getParent(Object object) {
		TreeElement parent = null;
		if (object instanceof TreeElement) {
			parent = ((TreeElement) object).getParent();
		} else if (object instanceof Node) {
			for (Node parentNode = ((Node) object).getParentNode(); parentNode != null; parentNode = parentNode.getParentNode()) {
				if (nodesToShow.contains(parentNode.getNodeName())) {
					if (rootTreeElement != null)
						parent = rootTreeElement.findElement(parentNode);
					break;
				}
			}
		}
		return parent == null ? getRoot() : parent;
	}

	/**
	 * Depth-first search for the first element whose error location equals the report's location;
	 * child elements are built along the way by getChildren.
	 */
	private Object findErrorLocation(String errorLocation, Object parent) {
		Object result = null;
		if (parent != null && parent instanceof TreeElement) {
			String thisErrorLocation = ((TreeElement) parent).getErrorLocation(this);
			if (thisErrorLocation != null && thisErrorLocation.compareTo(errorLocation) == 0)
				return parent;
			Object[] children = getChildren(parent);
			if (children != null) {
				for (int i = 0; result == null && i < children.length; i++)
					result = findErrorLocation(errorLocation, children[i]);
			}
		}
		return result;
	}

	public Object findErrorLocation(String errorLocation) {
		return findErrorLocation(errorLocation, getRoot());
	}

	/**
	 * Locations are compared ignoring case, and the first matching report wins. A null id returns
	 * the first report's message. Elements without a location, meaning kinds other than
	 * connections, cpus, routers and subpaths, get null.
	 */
	public String getErrorMessage(Object id) {
		if (errorReports != null && id instanceof TreeElement) {
			String location = ((TreeElement) id).getErrorLocation(this);
			if (location != null) {
				for (SystemSetupReader.ErrorReport errorReport : errorReports) {
					if (errorReport.getLocation() != null && errorReport.getLocation().compareToIgnoreCase(location) == 0)
						return errorReport.getErrorMessage();
				}
				return null;
			}
		} else if (id == null && errorReports != null && errorReports.size() > 0) {
			return errorReports.get(0).getErrorMessage();
		}
		return null;
	}

	public boolean hasErrors() {
		if (errorReports != null && errorReports.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Serializes the written tree, so includes appear unexpanded; ByteArrayOutputStream.toString()
	 * decodes the bytes with the platform default charset.
	 */
	public String getXmlText() {
		ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream();
		if (rootNode != null) {
			rootNode.writeXMLDocument(xmlOutput);
			return xmlOutput.toString();
		}
		return "";
	}

	public String getTextToDisplay(Object element) {
		String text = "";
		if (element != null && element instanceof TreeElement)
			text = ((TreeElement) element).getTextToDisplay(this);
		return text;
	}

	public String getDecoratorText(Object element) {
		if (element != null && element instanceof TreeElement)
			return ((TreeElement) element).getDecoratorText(this);
		return null;
	}

	// bypass cpus have an isa of the form BYPASS<bits>
	private static int getBypassBits(Tag node) {
		// The digits after BYPASS are read as decimal, so "BYPASS08" gives 8; an isa without that
		// prefix gives -1.
		String isa = node.getAttribute("isa");
		if (isa != null && isa.startsWith("BYPASS"))
			return Integer.parseInt(isa.substring(6), 10);
		return -1;
	}

	private static void setBypassBits(Tag node, Tag flatRootNode, int bits) {
		// Counts below 10 get a leading zero, so 8 becomes BYPASS08 and 12 becomes BYPASS12.
		node.setAttribute("isa", (bits < 10 ? "BYPASS0" : "BYPASS") + Integer.toString(bits));
	}

	public String getIconNameToDisplay(Object element) {
		return getIconNameToDisplay(element, false);
	}

	/**
	 * A cpu or router counts as bypassed either through a BYPASS isa or through a bypass property
	 * equal to "1". With longName false both use "bypass"; with longName true a router uses
	 * "bypass_router". An argument that is not an element gets the top-level kind: connection
	 * while configurations are hidden, configuration otherwise.
	 */
	public String getIconNameToDisplay(Object element, boolean longName) {
		String iconName = hideConfigurations ? "connection" : "configuration";
		if (element != null && element instanceof TreeElement) {
			iconName = XMLParser.GetName(((TreeElement) element).item);
			if ((iconName.compareTo("cpu") == 0 || iconName.compareTo("router") == 0) && flatRootNode != null) {
				Tag node = new Tag(flatRootNode, ((TreeElement) element).item);
				if (getBypassBits(node) > 0 || node.getPropertyString("bypass", "0").compareTo("1") == 0)
					iconName = !longName ? "bypass" : iconName.compareTo("cpu") == 0 ? "bypass" : "bypass_router";
			}
		}
		return iconName;
	}

	// lists of components which can be added below the given node
	public ArrayList<IComponentList> getComponents(Object node) {
		// At the root, configurations are offered, plus connections while configurations are
		// hidden. A configuration offers connections, a router offers subpaths, and a cpu gets
		// null. Any other element is resolved to its connection, whose connectionType filters the
		// lists. Boards are offered unless the node is a core, device, board or subpath; devices
		// unless it is a core or device; cpus every time. Routers, across all ISAs, are offered
		// unless it is a core, and only when any exist.
		ArrayList<IComponentList> componentLists = null;
		if (node == null) {
			componentLists = new ArrayList<IComponentList>(2);
			componentLists.add(getListOfConfigurations());
			if (hideConfigurations)
				componentLists.add(getListOfConnections());
		} else if (node instanceof TreeElement) {
			Node element = ((TreeElement) node).item;
			String type = XMLParser.GetName(element);
			if (type.compareTo("configuration") == 0) {
				componentLists = new ArrayList<IComponentList>(1);
				componentLists.add(getListOfConnections());
			} else if (type.compareTo("cpu") != 0) {
				if (type.compareTo("router") == 0) {
					componentLists = new ArrayList<IComponentList>(1);
					componentLists.add(getListOfSubpaths());
				} else {
					if (type.compareTo("connection") != 0 && flatRootNode != null) {
						Tag device = new Tag(flatRootNode, element);
						element = device.getParent("connection");
					}
					String connectionType = null;
					if (element != null && flatRootNode != null) {
						Tag connection = new Tag(flatRootNode, element);
						connectionType = connection.getChildAttribute("connectionType", "Type");
					}
					componentLists = new ArrayList<IComponentList>(4);
					if (type.compareTo("core") != 0 && type.compareTo("device") != 0) {
						if (type.compareTo("board") != 0 && type.compareTo("subpath") != 0)
							componentLists.add(new FilteredComponentList(getListOfBoards(), connectionType));
						componentLists.add(new FilteredComponentList(getListOfDevices(), connectionType));
					}
					componentLists.add(new FilteredComponentList(getListOfCpus(), connectionType));
					if (type.compareTo("core") != 0) {
						FilteredComponentListAllISAs routers = new FilteredComponentListAllISAs(getListOfRouters(), connectionType);
						if (!routers.getComponents().isEmpty())
							componentLists.add(routers);
					}
				}
			}
		}
		return componentLists;
	}

	public Set<String> getIsaFilters(Object node) {
		// The ISA list is filtered by the connection type of the element's connection. At the root
		// or at a configuration, the type stays null.
		String connectionType = null;
		if (node != null && node instanceof TreeElement) {
			Node element = ((TreeElement) node).item;
			String type = XMLParser.GetName(element);
			if (type.compareTo("configuration") != 0) {
				if (type.compareTo("connection") != 0 && flatRootNode != null) {
					Tag device = new Tag(flatRootNode, element);
					element = device.getParent("connection");
				}
				if (element != null && flatRootNode != null) {
					Tag connection = new Tag(flatRootNode, element);
					connectionType = connection.getChildAttribute("connectionType", "Type");
				}
			}
		}
		return getListOfISAs(connectionType);
	}

	public void paste(Object source, Object destination, boolean insertAfter) {
		// Acts only in the insert-before case: a deep copy of the source's flat node is placed
		// before the destination's flat node.
		if (source instanceof TreeElement && destination instanceof TreeElement && !insertAfter) {
			((TreeElement) destination).item.insertBefore(((TreeElement) source).item.cloneNode(true), ((TreeElement) destination).item);
		}
	}

	public boolean canMoveUp(Object node) {
		return doMove(node, true, false);
	}

	public boolean canMoveDown(Object node) {
		return doMove(node, false, false);
	}

	public void moveUp(Object node) {
		doMove(node, true, true);
	}

	public void moveDown(Object node) {
		doMove(node, false, true);
	}

	// swaps the node with its previous (up) or next sibling; with doit false it only checks whether that is possible
	private boolean doMove(Object node, boolean up, boolean doit) {
		ArrayList<Tag> siblingTags = null;
		if (node != null && node instanceof TreeElement) {
			Node flatChild = ((TreeElement) node).item;
			Object flatParent = getParent(node);
			Object[] siblings = getChildren(flatParent);
			// Starting from the first sibling (up) or the last (down), the loop walks toward the
			// node; the sibling visited just before reaching it is the neighbour to swap with. A
			// node that is already first or last cannot move.
			Node flatSibling = ((TreeElement) siblings[up ? 0 : siblings.length - 1]).item;
			if (flatSibling != flatChild && flatRootNode != null) {
				for (int i = 1; ; i++) {
					Node nextFlatSibling = ((TreeElement) siblings[up ? i : siblings.length - 1 - i]).item;
					if (nextFlatSibling == flatChild) {
						Tag flatChildTag = new Tag(flatRootNode, flatChild);
						Tag flatSiblingTag = new Tag(flatRootNode, flatSibling);
						// Both nodes need written tags, taken with their leading whitespace; when
						// either is missing, nothing moves and false is returned.
						ArrayList<Tag> childTags = findNodesOrIncludeTags(flatChildTag, true);
						if (childTags != null && childTags.size() != 0) {
							siblingTags = findNodesOrIncludeTags(flatSiblingTag, true);
							if (siblingTags != null) {
								// Connections are swapped in the written tree only when the first
								// written tags of both have the same tag name; otherwise the move
								// is refused.
								if (flatChildTag.getName().compareTo("connection") == 0) {
									if (childTags.get(0).getName().compareTo(siblingTags.get(0).getName()) != 0) {
										siblingTags = null;
									} else if (doit) {
										swap(childTags.get(0), siblingTags.get(0));
									}
								} else if (doit) {
									// Other nodes move by reinserting, in order, the tags of the
									// later of the two before the first tag of the earlier one, so
									// each tag keeps its whitespace with it.
									Tag insertBefore = (up ? siblingTags : childTags).get(0);
									ArrayList<Tag> tagsToMove = up ? childTags : siblingTags;
									Node parent = insertBefore.getParent(null);
									for (int j = 0; j < tagsToMove.size(); j++)
										parent.insertBefore(tagsToMove.get(j).getNode(), insertBefore.getNode());
								}
							}
						}
						if (doit && siblingTags != null) {
							// The flat tree is swapped too, so the view matches the written file.
							swap(flatChildTag, flatSiblingTag);
							fireChangedEvent(getParent(node), true);
						}
						break;
					}
					flatSibling = nextFlatSibling;
				}
			}
		}
		if (siblingTags != null) {
			return true;
		}
		return false;
	}

	private void swap(Tag tag1, Tag tag2) {
		// a placeholder keeps the position of tag2 while tag1 takes its place
		Node tmp = tag1.m_pXmlParser.CreateEntityNode("junk");
		Node tag2Parent = tag2.getParent(null);
		tag2Parent.replaceChild(tmp, tag2.getNode());
		Node tag1Parent = tag1.getParent(null);
		tag1Parent.replaceChild(tag2.getNode(), tag1.getNode());
		tag2Parent.replaceChild(tag1.getNode(), tmp);
	}

	/**
	 * Adds a component below a tree element or a raw flat DOM node; for a raw node the tree parent
	 * becomes null, so events go to the root. Without an id, the component name is used, with "_0"
	 * appended when the component goes under a parent or is a connection, so a name "core" becomes
	 * "core_0".
	 */
	public String addComponent(Object parent, SetupItem newComponent, String id, File xmlSystemSetupFile) {
		String errMsg = null;
		Node parentNode = null;
		if (parent != null && parent instanceof TreeElement) {
			parentNode = ((TreeElement) parent).item;
		} else if (parent != null && parent instanceof Node) {
			parentNode = (Node) parent;
			parent = null;
		}
		if (id == null || id.length() == 0) {
			id = newComponent.name;
			if (!id.endsWith("_0") && (parentNode != null
					|| newComponent.connectionType != null && newComponent.connectionType.length() != 0))
				id = id + "_0";
		}
		createFlatRootNode();
		// At the top level, a connection gets its own configuration, whose id is made unique
		// against the flat root's children; other components go directly under the flat root.
		if (parentNode == null) {
			if (newComponent.connectionType != null && newComponent.connectionType.length() != 0)
				parentNode = flatRootNode.createChild("configuration", createUniqueId(flatRootNode, id, null), HWDB.VERSION);
			else
				parentNode = flatRootNode.getNode();
		}
		if (parentNode != null) {
			Tag flatParent = new Tag(flatRootNode, parentNode);
			if (newComponent instanceof SubpathComponentList.SubPathSetupItem) {
				addSubPath(flatParent, id, parent);
			} else {
				errMsg = includeComponent(flatParent, newComponent, id, xmlSystemSetupFile, parent);
				// After a successful include, JTAG defaults are reapplied to each connection under
				// each configuration; subpaths skip this.
				if (errMsg == null)
					setAllDefaultJtagProperties();
			}
		}
		return errMsg;
	}

	/**
	 * Adds a bypass cpu with isa BYPASS08, that is 8 bits, directly in both trees; under a
	 * connection it goes into the platform, which is created if missing. The id defaults to
	 * "bypass_0" and is made unique among the connection's names, so a second one becomes
	 * "bypass_1". Returns null in every case.
	 */
	public String addBypassComponent(Object parentNode, String id) {
		if (parentNode != null && parentNode instanceof TreeElement) {
			createFlatRootNode();
			Tag flatParent = new Tag(flatRootNode, ((TreeElement) parentNode).item);
			if (id == null || id.length() == 0)
				id = "bypass_0";
			if (flatParent.getName().compareTo("connection") == 0) {
				Node platform = flatParent.getChildByName("platform", 0);
				if (platform == null)
					platform = flatParent.createChild("platform", 0, HWDB.VERSION);
				flatParent = new Tag(flatParent, platform);
			}
			id = createUniqueId(flatParent, id, getComponentNames(flatParent));
			Node newChild = flatParent.createChild("cpu", id, HWDB.VERSION);
			Tag bypass = new Tag(flatParent, newChild);
			bypass.setAttribute("isa", "BYPASS08");
			bypass.setAttribute("description", "Bypass Cpu");
			bypass.setAttribute("HW_revision", "1.0");
			gotoNode(bypass, true);
			fireChangedEvent(parentNode, true);
			fireExpandEvent(parentNode, bypass);
		}
		return null;
	}

	/**
	 * Inserts an include of the component file into the written tree and expands the same file
	 * into the flat tree under one unique id. A connection parent is redirected to its platform,
	 * created if needed, and its device drivers are added first; a driver error stops the include.
	 * The include goes before the written parent's first configuration, or else its first
	 * connection, and the flat copy goes before the flat node with that id, so both trees keep the
	 * same order.
	 */
	private String includeComponent(Tag flatParent, SetupItem device, String id, File xmlFileName, Object parentTreeNode) {
		String errMsg = null;
		try {
			Tag connection = null;
			int nRootDirectories = getRootDirectories().length;
			File[] relativeTo = new File[nRootDirectories + 1];
			// Relative paths are tried against the target setup file's directory first, then
			// against the root directories.
			relativeTo[0] = xmlFileName.getAbsoluteFile().getParentFile();
			for (int i = 0; i < nRootDirectories; i++)
				relativeTo[i + 1] = new File(getRootDirectories()[i]);
			if (flatParent.getName().compareTo("connection") == 0) {
				Node platform = flatParent.getChildByName("platform", 0);
				if (platform == null)
					platform = flatParent.createChild("platform", 0, HWDB.VERSION);
				connection = flatParent;
				flatParent = new Tag(flatParent, platform);
			} else {
				Node connectionNode = flatParent.getParent("connection");
				if (connectionNode != null)
					connection = new Tag(flatParent, connectionNode);
			}
			if (connection != null)
				errMsg = addDeviceDrivers(connection, connection.getChildAttribute("connectionType", "Type"), device, relativeTo);
			if (errMsg == null) {
				Tag parent = gotoNode(flatParent, true);
				File relFilePath = getRelativePath(new File(device.fileName), relativeTo);
				Node insertBefore = parent.getChildByName("configuration", 0);
				if (insertBefore == null)
					insertBefore = parent.getChildByName("connection", 0);
				// The names are collected before the include, so createUniqueId and
				// createUniqueNames compare against the names that already existed plus the new
				// id; any name in the new subtree that clashes, ignoring case, is renamed in both
				// trees.
				ArrayList<String> existingNames = getComponentNames(flatParent);
				id = createUniqueId(flatParent, id, existingNames);
				HardwareDatabaseReader.includeFile(parent, relFilePath, id, id, insertBefore);
				if (insertBefore != null)
					insertBefore = flatParent.getChildByID(null, XMLParser.GetAttributeString(insertBefore, "id"));
				Tag newFlatChild = xmlReader.createFlatNodeFromFile(flatParent, device.fileName, id, id, getRootDirectories(), insertBefore);
				createUniqueNames(newFlatChild.getNode(), existingNames);
				// A change in the error reports needs a full refresh; otherwise only the parent
				// element is refreshed.
				if (generateErrorReports())
					fireChangedEvent(null, true);
				else
					fireChangedEvent(parentTreeNode, true);
				fireExpandEvent(parentTreeNode, newFlatChild);
			}
		} catch (HardwareDbException e) {
			errMsg = e.getMessage();
		}
		return errMsg;
	}

	@Override
	protected String addDeviceDriver(Tag flatConnection, File relDriverXmlFile, File absDriverXmlFile) {
		try {
			Tag connection = gotoNode(flatConnection, true);
			xmlReader.createFlatNodeFromFile(flatConnection, absDriverXmlFile.getPath(), "drivers", null,
					getRootDirectories(), flatConnection.getChildByName("platform", 0));
			return super.addDeviceDriver(connection, relDriverXmlFile, absDriverXmlFile);
		} catch (HardwareDbException e) {
			return "Can't use device driver due to parsing errors in " + relDriverXmlFile.getName()
					+ ".\nPlease select a different driver or a different device.";
		}
	}

	// lower case names in use within the connection of parent, or at the top level if there is none
	private ArrayList<String> getComponentNames(Tag parent) {
		Node connection = parent.getParent("connection");
		ArrayList<String> result = new ArrayList<String>();
		getComponentNames(connection == null ? (flatRootNode != null ? flatRootNode.getNode() : null) : connection,
				result, connection != null);
		return result;
	}

	/**
	 * Collects desc, or id when desc is empty, in lower case for each visible child; the recursive
	 * form covers the whole connection subtree.
	 */
	private void getComponentNames(Node parent, ArrayList<String> elementNames, boolean recursive) {
		for (Node child = getFirstVisibleChild(parent); child != null; child = getNextVisibleChild(child)) {
			String childName = XMLParser.GetAttributeString(child, "desc");
			if (childName == null || childName.length() == 0)
				childName = XMLParser.GetAttributeString(child, "id");
			if (childName != null && childName.length() > 0)
				elementNames.add(childName.toLowerCase());
			if (recursive)
				getComponentNames(child, elementNames, true);
		}
	}

	/**
	 * Walks the visible nodes below parent depth first. Each name that clashes with existingNames,
	 * ignoring case, gets a new suffix from generateUniqueString, and the new desc is written in
	 * both trees. Each final name is added to the list, so later nodes are checked against it too.
	 */
	private void createUniqueNames(Node parent, ArrayList<String> existingNames) {
		for (Node child = getFirstVisibleChild(parent); child != null; child = getNextVisibleChild(child)) {
			// A suppressed parent, such as a hidden configuration, is walked through up to its end.
			if ((parent.compareDocumentPosition(child) & Node.DOCUMENT_POSITION_CONTAINED_BY) == 0)
				break;
			String childName = XMLParser.GetAttributeString(child, "desc");
			if (childName == null || childName.length() == 0)
				childName = XMLParser.GetAttributeString(child, "id");
			if (childName != null && childName.length() > 0) {
				boolean nameChanged = false;
				while (existingNames.contains(childName.toLowerCase())) {
					childName = generateUniqueString(childName);
					nameChanged = true;
				}
				if (nameChanged && flatRootNode != null) {
					Tag flatNode = new Tag(flatRootNode, child);
					flatNode.setAttribute("desc", childName);
					Tag topLevelNode = gotoNode(flatNode, true);
					topLevelNode.setAttribute("desc", childName);
				}
				existingNames.add(childName.toLowerCase());
			}
			createUniqueNames(child, existingNames);
		}
	}

	// increments a numeric or single letter suffix after the last '_', otherwise appends "_0"
	private static String generateUniqueString(String name) {
		// "cpu_3" gives "cpu_4", "cpu_a" gives "cpu_b" and "cpu" gives "cpu_0". "cpu_z", "cpu_Z",
		// a longer non-numeric suffix, or a name whose only '_' comes first get "_0" appended
		// instead. "cpu_07" gives "cpu_8", because the suffix is parsed as a number.
		int t = name.lastIndexOf('_');
		String newSuffix = "_0";
		if (t > 0) {
			String suffix = name.substring(t + 1);
			try {
				newSuffix = Integer.toString(Integer.parseInt(suffix) + 1);
				name = name.substring(0, t + 1);
			} catch (NumberFormatException e) {
				if (suffix.length() == 1) {
					char lastCh = suffix.charAt(0);
					if (lastCh < 'Z' && lastCh >= 'A' || lastCh < 'z' && lastCh >= 'a') {
						name = name.substring(0, t + 1);
						newSuffix = String.valueOf(++lastCh);
					}
				}
			}
		}
		return name + newSuffix;
	}

	/**
	 * Retries until no direct child of parent has that id and, when a list is given, the
	 * lower-case name is not in it. The result is added to the list, so ids chosen later in the
	 * same operation differ as well.
	 */
	private String createUniqueId(Tag parent, String name, ArrayList<String> existingNames) {
		while (parent.getChildByID(null, name) != null
				|| existingNames != null && existingNames.contains(name.toLowerCase()))
			name = generateUniqueString(name);
		if (existingNames != null)
			existingNames.add(name.toLowerCase());
		return name;
	}

	public void addChangedListener(IChangedListener newChangeListener) {
		if (newChangeListener != null) {
			if (changeHandlers == null)
				changeHandlers = new ArrayList<IChangedListener>(2);
			changeHandlers.add(newChangeListener);
		}
	}

	public void removeChangeListener(IChangedListener oldChangeListener) {
		if (oldChangeListener != null && changeHandlers != null)
			changeHandlers.remove(oldChangeListener);
	}

	// @return true if the error reports have changed
	private boolean generateErrorReports() {
		// The lists are compared element by element with compareTo, so the same reports in the
		// same order count as unchanged. A null from getErrorMessages means there are no errors
		// and clears the list.
		ArrayList<SystemSetupReader.ErrorReport> newErrorReports = getErrorMessages(flatRootNode, fileName);
		if (newErrorReports != null) {
			if (errorReports != null) {
				if (errorReports.size() != newErrorReports.size()) {
					errorReports = newErrorReports;
					return true;
				}
				for (int i = errorReports.size(); i-- > 0;) {
					if (errorReports.get(i).compareTo(newErrorReports.get(i)) != 0) {
						errorReports = newErrorReports;
						return true;
					}
				}
				return false;
			}
			errorReports = newErrorReports;
			return true;
		}
		if (errorReports != null) {
			errorReports = null;
			return true;
		}
		return false;
	}

	/**
	 * refreshChildren true asks the view to rebuild the node's children; a null node means the
	 * whole tree.
	 */
	private void fireChangedEvent(Object changedNode, boolean refreshChildren) {
		if (changeHandlers != null) {
			for (IChangedListener listener : changeHandlers)
				listener.changedEvent(changedNode, refreshChildren);
		}
	}

	/**
	 * A null parent means the root element. When the parent's children have not been built yet,
	 * listeners first get an expandEvent with false for it. Then the new node, or its first
	 * visible descendant when it is of a suppressed kind, is looked up among the parent's elements
	 * and expanded.
	 */
	private void fireExpandEvent(Object parentNode, Tag newChild) {
		if (parentNode == null)
			parentNode = rootTreeElement;
		if (changeHandlers != null && newChild != null && parentNode != null && parentNode instanceof TreeElement) {
			TreeElement parentTreeNode = (TreeElement) parentNode;
			if (parentTreeNode.children == null) {
				for (IChangedListener listener : changeHandlers)
					listener.expandEvent(parentTreeNode, false);
			}
			Node visibleChild = findNextVisibleChild(parentTreeNode.item, newChild.getNode());
			if (visibleChild != null) {
				Object newChildNode = parentTreeNode.findElement(visibleChild);
				if (newChildNode != null) {
					for (IChangedListener listener : changeHandlers)
						listener.expandEvent(newChildNode, true);
				}
			}
		}
	}

	/**
	 * Each component list is built lazily and then shared; synchronized so that concurrent first
	 * calls create a single list.
	 */
	public synchronized IComponentList getListOfCpus() {
		if (cpus == null)
			cpus = new ComponentList("cpu");
		return cpus;
	}

	/**
	 * Matches the item's ISA ignoring case; the first one in list order is returned.
	 */
	public SetupItem findCpuByISAType(String isaName) {
		for (SetupItem item : getListOfCpus().getComponents()) {
			if (item.isa != null && item.isa.compareToIgnoreCase(isaName) == 0)
				return item;
		}
		return null;
	}

	public synchronized IComponentList getListOfRouters() {
		if (routers == null)
			routers = new ComponentList("router");
		return routers;
	}

	private synchronized IComponentList getListOfSubpaths() {
		if (subpaths == null)
			subpaths = new SubpathComponentList();
		return subpaths;
	}

	public synchronized IComponentList getListOfConfigurations() {
		if (configurations == null)
			configurations = new ComponentList("configuration");
		return configurations;
	}

	/**
	 * A subpath is created directly in both trees with no include, under an id made unique among
	 * the router's connection names.
	 */
	private void addSubPath(Tag flatRouter, String id, Object parentTreeNode) {
		id = createUniqueId(flatRouter, id, getComponentNames(flatRouter));
		Tag flatSubpath = new Tag(flatRouter, flatRouter.createChild("subpath", id, null));
		gotoNode(flatSubpath, true);
		fireChangedEvent(parentTreeNode, true);
		fireExpandEvent(parentTreeNode, flatSubpath);
	}

	public boolean canDelete(Object node) {
		// Reports whether written tags exist for the node, without changing anything.
		return doDelete(node, false, true);
	}

	public void delete(Object node) {
		doDelete(node, true, true);
	}

	public void delete(Object node, boolean refreshNow) {
		doDelete(node, true, refreshNow);
	}

	/**
	 * Removes the node's written tags, last first, including their leading whitespace, then the
	 * flat node itself. A node without a written counterpart, or one marked CanChildNodesBeMoved
	 * "no", cannot be deleted. refreshNow false suppresses listener events, which lets
	 * regenerateSystemSetup delete several connections before rebuilding.
	 */
	private boolean doDelete(Object node, boolean doit, boolean refreshNow) {
		ArrayList<Tag> childTags = null;
		if (node != null && node instanceof TreeElement && flatRootNode != null) {
			Node flatChild = ((TreeElement) node).item;
			Tag flatChildTag = new Tag(flatRootNode, flatChild);
			// with hidden configurations, deleting the only connection deletes its configuration
			if (hideConfigurations && flatChildTag.getName().compareTo("connection") == 0) {
				Node configuration = flatChildTag.getParent("configuration");
				if (configuration != null && flatRootNode != null) {
					Tag configurationTag = new Tag(flatRootNode, configuration);
					// With configurations hidden, a connection that is the only one in its
					// configuration takes the configuration with it, so no empty configuration is
					// left behind.
					if (configurationTag.countChildrenByName("connection") == 1) {
						flatChild = configuration;
						flatChildTag = configurationTag;
					}
				}
			}
			childTags = findNodesOrIncludeTags(flatChildTag, true);
			if (childTags != null && childTags.size() != 0) {
				if (doit && childTags != null) {
					for (int i = childTags.size(); i-- > 0;) {
						Tag childTag = childTags.get(i);
						Node parent = childTag.getParent(null);
						if (parent != null)
							parent.removeChild(childTag.getNode());
					}
					Node flatParent = flatChildTag.getParent(null);
					if (flatParent != null)
						flatParent.removeChild(flatChild);
					if (generateErrorReports()) {
						if (refreshNow)
							fireChangedEvent(null, true);
					} else if (refreshNow) {
						fireChangedEvent(getParent(node), true);
					}
				}
			} else {
				childTags = null;
			}
		}
		if (childTags != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Read by the constructor when it builds the visibility sets, and afterwards by the icon,
	 * component-list and delete logic.
	 */
	private boolean hideConfigurations = true;
	private String fileName;
	private ArrayList<IChangedListener> changeHandlers;
	private Tag rootNode;		// the file as written
	private Tag flatRootNode;	// the file with all includes expanded
	private HardwareDatabaseReader xmlReader;
	private HashSet<String> nodesToShow;
	private HashSet<String> nodesToSuppress;
	/**
	 * Parsed defaultProperties.dat roots by tag name; a null value marks a file that could not be
	 * read.
	 */
	private HashMap<String, Tag> builtinProperties;
	private SubpathComponentList subpaths;
	private ComponentList routers;
	private ComponentList cpus;
	private ComponentList configurations;

	public boolean getHideConfigurations() {
		return hideConfigurations;
	}

	public void setHideConfigurations(boolean hide) {
		hideConfigurations = hide;
	}

	/**
	 * Built once by getBasicProperties and reused; getConnectionAndDevice replaces their ids on
	 * each call.
	 */
	private ConnectionDropListProperty connectionDropListProperty = null;
	private FilteredListProperty deviceDropListProperty = null;
	private InfoBoxProperty infoBoxProperty = null;
	private String defaultConnectionName;
	private String defaultConnectionType;

	// Properties for the simple setup: a connection and a board or device drop list, or a note telling the user
	// to use the advanced setup if the system is too complex
	public ArrayList<AbstractProperty> getBasicProperties() {
		// The initial connection is chosen once, in this order of priority: the connection set by
		// setDefaultConnection if it is in the list for its type; otherwise, from one fixed
		// connection type, the first whose name ends in USB1, or else the first of that type;
		// otherwise the first simulator connection, the first connection of any type, or a fixed
		// simulator name. Entries of the fixed type also supply the [Default] label when
		// setDefaultConnection chose the initial value.
		if (connectionDropListProperty == null) {
			connectionDropListProperty = new ConnectionDropListProperty();
			connectionDropListProperty.description = "Connection";
			connectionDropListProperty.toolTip = "Select a single connection from the list";
			List<SetupItem> connections = null;
			boolean initialConnectionSet = false;
			boolean defaultLabelSet = false;
			if (defaultConnectionType != null && defaultConnectionType.length() > 0 &&
					defaultConnectionName != null && defaultConnectionName.length() > 0
			) {
				connections = getListOfConnections().getFilteredListOfComponents(null, defaultConnectionType);
				if (connections != null && connections.size() > 0) {
					for (Iterator<SetupItem> iterator = connections.iterator(); iterator.hasNext();) {
						SetupItem connection = iterator.next();
						if (connection.name.equals(defaultConnectionName)) {
							connectionDropListProperty.initialValue = connection.name;
							connectionDropListProperty.initialConnectionType = defaultConnectionType;
							initialConnectionSet = true;
							break;
						}
					}
				}
			}
			connections = getListOfConnections().getFilteredListOfComponents(null, "MSP430");
			if (connections != null && connections.size() > 0) {
				for (SetupItem connection : connections) {
					if (connection.name.endsWith("USB1")) {
						if (!initialConnectionSet) {
							connectionDropListProperty.initialValue = connection.name;
							connectionDropListProperty.initialConnectionType = connection.connectionType;
							initialConnectionSet = true;
						}
						connectionDropListProperty.defaultValue = connection.name;
						connectionDropListProperty.setDefaultLabel(connection.name + " [Default]");
						defaultLabelSet = true;
						break;
					}
				}
				if (!initialConnectionSet) {
					connectionDropListProperty.initialValue = connections.get(0).name;
					connectionDropListProperty.initialConnectionType = connections.get(0).connectionType;
					initialConnectionSet = true;
				}
				if (!defaultLabelSet) {
					connectionDropListProperty.setDefaultLabel(connections.get(0).name + " [Default]");
					connectionDropListProperty.defaultValue = connections.get(0).name;
					defaultLabelSet = true;
				}
			}
			// No [Default] label is set in this branch, so the default choice keeps its plain
			// text.
			if (!initialConnectionSet) {
				connections = getListOfConnections().getFilteredListOfComponents(null, "TISIM");
				if (connections == null || connections.size() <= 0) {
					connections = getListOfConnections().getComponents();
				}
				if (connections != null && connections.size() > 0) {
					connectionDropListProperty.initialValue = connections.get(0).name;
					connectionDropListProperty.initialConnectionType = connections.get(0).connectionType;
				} else {
					// fall back to the simulator if no connections are found
					connectionDropListProperty.initialValue = "Texas Instruments Simulator";
					connectionDropListProperty.initialConnectionType = "TISIM";
				}
				connectionDropListProperty.defaultValue = connectionDropListProperty.initialValue;
			}
		}
		if (deviceDropListProperty == null) {
			deviceDropListProperty = new FilteredListProperty();
			deviceDropListProperty.toolTip = "Select a single board or device from the list";
		}
		if (infoBoxProperty == null) {
			infoBoxProperty = new InfoBoxProperty(null, "Note: Support for more devices may be available from the update manager.");
		}
		ArrayList<AbstractProperty> properties = new ArrayList<AbstractProperty>();
		// getConnectionAndDevice also refreshes the ids and choices of both drop lists. A setup
		// too complex for two drop lists yields a single advice box instead.
		if (getConnectionAndDevice(null)) {
			properties.add(connectionDropListProperty);
			properties.add(deviceDropListProperty);
			properties.add(infoBoxProperty);
		} else {
			properties.add(new InfoBoxProperty(null, "<p>You have a complicated system.  Please use Advanced Setup to configure your system.</p>"));
		}
		return properties;
	}

	public boolean showAdvancedPropertiesByDefault() {
		// True exactly when getBasicProperties fell back to the advice box.
		return getBasicProperties().get(0) instanceof InfoBoxProperty;
	}

	/**
	 * Deletes the old element and then adds the new component under the old element's parent,
	 * which is looked up before the delete. The new id is derived from the component name.
	 */
	public String replaceComponent(Object oldComponentNode, SetupItem newComponent, File xmlSystemSetupFile) {
		String errMsg = null;
		if (oldComponentNode != null && oldComponentNode instanceof TreeElement) {
			Object parent = getParent(oldComponentNode);
			delete(oldComponentNode);
			errMsg = addComponent(parent, newComponent, null, xmlSystemSetupFile);
			setAllDefaultJtagProperties();
		}
		return errMsg;
	}

	/**
	 * Walks the connections under the configurations directly below the flat root and passes each,
	 * with its written counterpart created if missing, to setDefaultJtagProperties.
	 */
	private void setAllDefaultJtagProperties() {
		int nConfigurations = flatRootNode.countChildrenByName("configuration");
		for (int i = 0; i < nConfigurations; i++) {
			Tag flatConfiguration = new Tag(flatRootNode, flatRootNode.getChildByName("configuration", i));
			int nConnections = flatConfiguration.countChildrenByName("connection");
			for (int j = 0; j < nConnections; j++) {
				Tag flatConnection = new Tag(flatConfiguration, flatConfiguration.getChildByName("connection", j));
				setDefaultJtagProperties(flatConnection, gotoNode(flatConnection, true));
			}
		}
	}

	/**
	 * Lists only connections directly inside top-level configurations, in document order; returns
	 * an empty list, not null, when nothing is loaded.
	 */
	private ArrayList<Node> getFlatConnections() {
		ArrayList<Node> retVal = new ArrayList<Node>(1);
		if (flatRootNode != null) {
			int nConfigurations = flatRootNode.countChildrenByName("configuration");
			for (int i = 0; i < nConfigurations; i++) {
				Tag flatConfiguration = new Tag(flatRootNode, flatRootNode.getChildByName("configuration", i));
				for (int j = 0, nConnections = flatConfiguration.countChildrenByName("connection"); j < nConnections; j++) {
					retVal.add(flatConfiguration.getChildByName("connection", j));
				}
			}
			return retVal;
		} else {
			return retVal;
		}
	}
	
	public SetupItem findSetupItem(Object object, List<SetupItem> listOfComponents) {
		if (flatRootNode == null)
			return null;
		if (object instanceof Tag)
			return findSetupItem((Tag) object, listOfComponents);
		if (object instanceof TreeElement) {
			Tag flatNode = new Tag(flatRootNode, ((TreeElement) object).item);
			return findSetupItem(flatNode, listOfComponents);
		}
		return null;
	}
	
	// matches an included file against the component files, or else the connection name against the component names
	private SetupItem findSetupItem(Tag device, List<SetupItem> listOfComponents) {
		// When the node has no written counterpart, the connection name read from the written file
		// is matched instead, ignoring case. When the first written tag is the node itself rather
		// than an include or instance, no match is made.
		ArrayList<Tag> deviceTags = findNodesOrIncludeTags(device);
		if (deviceTags != null && deviceTags.size() > 0) {
			Tag instanceTag = deviceTags.get(0);
			// When the first written tag is an instance or include, its href is resolved against
			// the setup file's directory and the root directories. It is then compared with
			// component file paths, ignoring case.
			if (instanceTag.getName().compareTo("instance") == 0 || instanceTag.getName().compareTo("include") == 0) {
				String relIncludeFilename = instanceTag.getAttribute("href");
				if (relIncludeFilename != null && relIncludeFilename.length() > 0) {
					File absIncludeFile = HardwareDatabaseReader.convertToAbsPath(new File(relIncludeFilename), new File(fileName).getParent(), getRootDirectories());
					String absIncludeFilename = absIncludeFile.getPath();
					int i = listOfComponents.size();
					while (i --> 0) {
						SetupItem item = listOfComponents.get(i);
						if (item.fileName.compareToIgnoreCase(absIncludeFilename) == 0) {
							return item;
						}
					}
				}
			}
		} else {
			String connectionName = getConnectionName(rootNode, fileName);
			if (connectionName != null) {
				int i = listOfComponents.size();
				while (i --> 0) {
					SetupItem item = listOfComponents.get(i);
					if (item.name.compareToIgnoreCase(connectionName) == 0) {
						return item;
					}
				}
			}
		}
		return null;
	}

	// @return false if property wizard can't handle the complex systems
	private boolean getConnectionAndDevice(String isaFilter) {
		// The setup is simple when it has one connection, or two of which one is a UART
		// connection, and either the written root has exactly one instance or include tag, or the
		// connection has one visible child of a kind that fits its type, or none at all. A file
		// without connections is simple too. For a simple setup, both drop lists get fresh
		// component descriptors and choices.
		boolean simpleSetup = false;
		String connectionType = null;
		String connectionName = null;
		Tag flatConnection = null;
		Node flatConnectionNode = null;
		Tag flatDevice = null;

		Node comPortConnection = null;
		final ArrayList<Node> flatConnectionNodes = getFlatConnections();
		if (flatConnectionNodes != null && flatRootNode != null) {
			for (Node node : flatConnectionNodes) {
				Tag tempConnection = new Tag(flatRootNode, node);
				String type = tempConnection.getChildAttribute("connectionType", "Type");
				if (type.equals("UARTConnection")) {
					comPortConnection = node;
					break;
				}
			}
		}

		// A UART connection next to the main connection is allowed
		if (flatConnectionNodes != null && (flatConnectionNodes.size() == 1 || flatConnectionNodes.size() == 2 && comPortConnection != null)
				&& flatRootNode != null) {
			// With two connections the loop keeps the one that is not UART; with one connection it
			// keeps that one, even when it is UART.
			for (Node node : flatConnectionNodes) {
				// Ignore comPortConnection
				if (flatConnectionNodes.size() != 1 && comPortConnection != null && node.equals(comPortConnection))
					continue;
				
				flatConnectionNode = node;
				flatConnection = new Tag(flatRootNode, node);
			}
			connectionType = flatConnection.getChildAttribute("connectionType", "Type");
			connectionName = getConnectionName(rootNode, fileName);

			// if we have one instance file, then the property pages can handle the device selection
			if (rootNode != null && rootNode.countChildrenByName("instance") == 1) {
				simpleSetup = true;
				flatDevice = new Tag(flatRootNode, flatRootNode.getChildByName("configuration", 0));
			} else if (rootNode != null && rootNode.countChildrenByName("include") == 1) {
				simpleSetup = true;
				flatDevice = new Tag(flatRootNode, flatRootNode.getChildByName("configuration", 0));
			} else {
				Node[] children = getChildNodes(flatConnectionNode);
				// if we have one board or device, then the property pages can handle the filtering of connections
				if (children != null && children.length == 1) {
					Node deviceNode = children[0];
					String tag = XMLParser.GetName(deviceNode);
					// The child kinds that fit are device or cpu for simulator and UART
					// connections, and device or board for any other type.
					if (connectionType.compareTo("TISIM") == 0) {
						if (tag.compareTo("device") == 0 || tag.compareTo("cpu") == 0) {
							simpleSetup = true;
							flatDevice = new Tag(flatRootNode, children[0]);
						}
					} else if (connectionType.compareTo("UARTConnection") == 0) {
						if (tag.compareTo("device") == 0 || tag.compareTo("cpu") == 0) {
							simpleSetup = true;
							flatDevice = new Tag(flatRootNode, children[0]);
						}
					} else {
						if (tag.compareTo("device") == 0 || tag.compareTo("board") == 0) {
							simpleSetup = true;
							flatDevice = new Tag(flatRootNode, children[0]);
						}
					}
				} else if (children == null || children.length == 0) {
					// blank system
					simpleSetup = true;
				}
			}
		} else if (flatConnectionNodes == null || flatConnectionNodes.size() == 0) {
			// blank system
			simpleSetup = true;
		}
		
		if (simpleSetup) {
			List<SetupItem> connections = getListOfConnections().getFilteredListOfComponents(isaFilter, null);
			// The connection descriptor starts on the connection in the file, or on initialValue
			// when none matches; the choice equal to the default value shows its [Default] label.
			connectionDropListProperty.id = new ComponentPropertyDescriptor(flatRootNode, flatConnection, connections, connectionDropListProperty.initialValue);
			connectionDropListProperty.choices = new String[connections.size()];
			for (int i = connections.size(); i --> 0;) {
				connectionDropListProperty.choices[i] = connections.get(i).toString();
				if (connectionDropListProperty.choices[i].equals(connectionDropListProperty.getDefaultChoiceValue()))
					connectionDropListProperty.choices[i] = connectionDropListProperty.getDefaultChoiceLabel();
			}

			// Without a connection in the file, the boards and devices follow the type and name of
			// the initial connection.
			ArrayList<SetupItem> boardsAndDevices = getBoardsAndDevices(isaFilter,
				connectionType != null ? connectionType : connectionDropListProperty.initialConnectionType,
				connectionName != null ? connectionName : connectionDropListProperty.initialValue);
			if (!boardsAndDevices.isEmpty()) {
				// Sorted with SetupItem.compareTo, so the order does not depend on the order in
				// the database.
				Collections.sort(boardsAndDevices, new Comparator<SetupItem>() {
					@Override
					public int compare(SetupItem setupItem1, SetupItem setupItem2) {
						return setupItem1.compareTo(setupItem2);
					}
				});
			}

			deviceDropListProperty.id = new ComponentPropertyDescriptor(flatConnection, flatDevice, boardsAndDevices);
			deviceDropListProperty.elements = new SetupItem[boardsAndDevices.size()];
			for (int i = boardsAndDevices.size(); i --> 0;) {
				deviceDropListProperty.elements[i] = boardsAndDevices.get(i);
			}
		}
		return simpleSetup;
	}

	public ArrayList<SetupItem> getBoardsAndDevices(String isaFilter, String connectionType, String connectionName) {
		// Simulator connections list devices only; other types list boards and then devices.
		// Configurations for the named connection are appended. An empty connection type gives an
		// empty list. The device drop list's label follows the same split.
		ArrayList<SetupItem> boardsAndDevices = new ArrayList<SetupItem>(30);
		if (connectionType != null && connectionType.length() > 0) {
			List<SetupItem> devices = getListOfDevices().getFilteredListOfComponents(isaFilter, connectionType);
			if (connectionType.compareTo("TISIM") == 0) {
				boardsAndDevices.addAll(devices);
				if (deviceDropListProperty != null)
					deviceDropListProperty.description = "Device";
			} else {
				List<SetupItem> boards = getListOfBoards().getFilteredListOfComponents(isaFilter, connectionType);
				boardsAndDevices.addAll(boards);
				boardsAndDevices.addAll(devices);
				if (deviceDropListProperty != null)
					deviceDropListProperty.description = "Board or Device";
			}
			if (connectionName != null) {
				List<SetupItem> configurations = getListOfConfigurations().getFilteredListOfComponents(isaFilter, connectionType, connectionName);
				boardsAndDevices.addAll(configurations);
			}
		}
		return boardsAndDevices;
	}
	
	// Rebuilds the setup from the selected connection and device; the device is kept, or reselected by name, only if it
	// fits the connection
	private String regenerateSystemSetup() {
		// The device is dropped when it does not fit. A configuration fits only the connection
		// named in its file. Under a simulator connection, emulator devices and boards are
		// rejected; under any other type, simulator devices and cpus. A dropped device is replaced
		// by one with the same display name from the lists for the new connection, if there is
		// one.
		SetupItem connection = ((ComponentPropertyDescriptor) connectionDropListProperty.id).getSetupItem();
		SetupItem device = null;
		String deviceName = null;
		String errMsg = null;
		if (connection != null && connection.connectionType != null) {
			device = ((ComponentPropertyDescriptor) deviceDropListProperty.id).getSetupItem();
		}
		if (connection != null && connection.connectionType != null && device != null) {
			deviceName = device.toString();
			if (device.componentType == SetupItem.Type.CONFIGURATION) {
				// a configuration only fits the connection it was made for
				String connectionName = getConnectionName(device.fileName);
				if (connectionName == null || connection.name == null || connection.name.compareTo(connectionName) != 0) {
					device = null;
				}
			} else {
				// reject device if it is not compatible with the connection
				if (connection.connectionType.compareTo("TISIM") == 0) {
					if (device.componentType == SetupItem.Type.EMU_DEVICE ||
							device.componentType == SetupItem.Type.BOARD) {
						device = null;
					}
				} else {
					if (device.componentType == SetupItem.Type.SIM_DEVICE ||
							device.componentType == SetupItem.Type.CPU) {
						device = null;
					}
				}
			}
			// look for a component of the same name that fits the connection
			if (device == null && deviceName != null && deviceName.length() > 0) {
				ArrayList<SetupItem> boardsAndDevices = getBoardsAndDevices(null, connection.connectionType, getConnectionName(connection.fileName));
				if (boardsAndDevices != null) {
					int nChoices = boardsAndDevices.size();
					for (int i = 0; i < nChoices; i++) {
						SetupItem item = boardsAndDevices.get(i);
						if (deviceName.compareTo(item.toString()) == 0) {
							device = item;
							break;
						}
					}
				}
			}
		}
		createFlatRootNode();
		{
			// delete the main connection and any UART connections
			Object[] connections = getChildren(getRoot());
			// Deletes without refreshing the first visible top-level element and any later one
			// whose connectionType is UART.
			if (connections != null && connections.length > 0) {
				delete(connections[0], false);
				for (int i = 1; i < connections.length; i++) {
					String connectionType = getChildAttributeString(connections[i], "connectionType", "Type");
					if (connectionType.equals("UARTConnection")) {
						delete(connections[i], false);
					}
				}
			}
		}
		// A configuration brings its own connection, so it is added alone. Otherwise the
		// connection is added, and the device goes under the first flat connection once the
		// element tree exists.
		if (device != null && device.componentType == SetupItem.Type.CONFIGURATION) {
			errMsg = addComponent(null, device, null, new File(fileName));
		} else if (connection != null) {
			{
				errMsg = addComponent(null, connection, null, new File(fileName));
				if (errMsg == null) {
					ArrayList<Node> connectionNodes = getFlatConnections();
					if (connectionNodes != null && connectionNodes.size() > 0 && device != null && rootTreeElement != null) {
						errMsg = addComponent(connectionNodes.get(0), device, null, new File(fileName));
						if (errMsg == null) {
							setAllDefaultJtagProperties();
						}		
					}
				}
			}
		}
		return errMsg;
	}
	
	/**
	 * Creates empty written and flat documents when none is loaded, so edits on a fresh editor
	 * have trees to work on.
	 */
	private void createFlatRootNode() {
		if (flatRootNode == null) {
			flatRootNode = HardwareDatabaseReader.newConfig(false);
			rootNode = HardwareDatabaseReader.newConfig(false);
		}
	}

	/**
	 * Lists the configurations, connections and devices found in the hardware database.
	 * 
	 * @param args systemSetupDir [hwDataBaseDir]
	 */
	public static void main(String[] args) {
		// Accepts the user directory alone or together with the install directory. It loads the
		// cached database, prints the configurations, connections and devices it finds, reports
		// the elapsed time and stores the cache.
		if (args.length != 2 && args.length != 1) {
			System.out.println("Usage: SystemSetupEditor systemSetupDir hwDataBaseDir");
		} else {
			long startTime = System.currentTimeMillis();

			// Instantiate the SystemSetupEditor class
			if (args.length == 2) {
				File hwDataBaseDir = new File(args[1]);
				System.out.println("Hardware database root directory = " + hwDataBaseDir.getPath());
			}
			SystemSetupEditor setup = new SystemSetupEditor();
			setup.setInstallDirectory(args.length == 2 ? args[1] : null); // Use directory where the HardwareDataBase
																																		// directory is located
			setup.setUserDirectory(args[0]); // Use directory where the ti.xml file is located
			setup.loadHardwareDatabaseCache();

			long loadTime = System.currentTimeMillis();

			// List available configurations
			List<SetupItem> configurations = setup.getListOfConfigurations().getComponents();
			if (configurations.size() != 0) {
				System.out.println("Available Configurations");
				for (int i = 0; i < configurations.size(); i++)
					System.out.println("\t" + configurations.get(i).toString());
			} else {
				System.out.println("No Configurations Found");
			}

			// List available connections
			List<SetupItem> connections = setup.getListOfConnections().getComponents();
			if (connections.size() != 0) {
				System.out.println("Available Connections");
				for (int i = 0; i < connections.size(); i++)
					System.out.println("\t" + connections.get(i).toString());
			} else {
				System.out.println("No Connections Found");
			}

			// List available devices
			List<SetupItem> devices = setup.getListOfDevices().getComponents();
			if (devices.size() != 0) {
				System.out.println("Available Devices");
				for (int i = 0; i < devices.size(); i++)
					System.out.println("\t" + devices.get(i).toString());
			} else {
				System.out.println("No Devices Found");
			}

			long endTime = System.currentTimeMillis();
			System.out.format("\nElapsed Time = %d milliseconds", (endTime - startTime));
			System.out.format(" (load time = %d milliseconds)\n", loadTime - startTime);

			setup.storeHardwareDatabaseCache();
		}
	}

	/**
	 * Fixed list holding the single subpath item; addComponent recognizes that item by its class
	 * and creates a subpath instead of including a file.
	 */
	private class SubpathComponentList implements IComponentList {
		private class SubPathSetupItem extends SetupItem {
			SubPathSetupItem() { this.name = "subpath"; }
			@Override public String toString() { return name; }
		}
		SubpathComponentList() {
			// The field initializer has already created the list when this body runs.
			subpaths.add(new SubPathSetupItem());
		}
		@Override public SetupItem addToList(File file) throws HardwareDbException { return null; }
		@Override public ArrayList<SetupItem> getComponents() { return subpaths; }
		@Override public SetupItem findComponent(String componentFileName) { throw new UnsupportedOperationException(); }
		@Override public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType) { return subpaths; }
		@Override public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName) { return subpaths; }
		@Override public String getComponentName() { return "subpath"; }
		@Override public String toString() { return "subpath"; }
		@Override public List<SetupItem> findComponents(IFlatSystemSetupFile setupFile) { return new ArrayList<SetupItem>(1); }

		ArrayList<SetupItem> subpaths = new ArrayList<SetupItem>(1);
	}

	// Component list restricted to one connection type
	public class FilteredComponentList implements IComponentList {
		private IComponentList originalList;
		private String connectionTypeFilter;
		FilteredComponentList(IComponentList componentsToFilter, String connectionType) {
			originalList = componentsToFilter;
			connectionTypeFilter = connectionType;
		}
		@Override public SetupItem addToList(File file) throws HardwareDbException { return originalList.addToList(file); }
		@Override public List<SetupItem> getComponents() { return getFilteredListOfComponents(null, connectionTypeFilter); }
		@Override public SetupItem findComponent(String componentFileName) { throw new UnsupportedOperationException(); }
		@Override public List<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName) {
			return getFilteredListOfComponents(isa, connectionType);
		}
		@Override public List<SetupItem> getFilteredListOfComponents(String isa, String connectionType) {
			// The connectionType argument is ignored in favour of the type fixed at construction;
			// the ISA is passed through.
			return originalList.getFilteredListOfComponents(isa, connectionTypeFilter);
		}
		@Override public String getComponentName() { return originalList.getComponentName(); }
		@Override public String toString() { return originalList.toString(); }
		@Override public List<SetupItem> findComponents(IFlatSystemSetupFile setupFile) { return originalList.findComponents(setupFile); }
	}

	// Filtered component list which ignores the ISA filter
	private class FilteredComponentListAllISAs extends FilteredComponentList {
		public FilteredComponentListAllISAs(IComponentList componentsToFilter, String connectionType) {
			super(componentsToFilter, connectionType);
		}
		@Override public List<SetupItem> getFilteredListOfComponents(String isa, String connectionType) {
			// Passes null for the ISA, so every ISA's routers are listed for the fixed connection
			// type.
			return super.getFilteredListOfComponents(null, connectionType);
		}
	}

	// Listener interface for the tree view.
	public interface IChangedListener {

		// Called when the tree changes.
		// @param changedNode null for a general change, otherwise the node to refresh
		public void changedEvent(Object changedNode, boolean refreshChildren);

		// called to expand or collapse a tree element
		public void expandEvent(Object node, boolean expanded);
	}

	/**
	 * Contract behind every property id. setProperty returns the flat-tree tag it changed, or null
	 * when nothing has to be copied to the written tree, and getValueAttributeName names the
	 * attribute that the editor copies.
	 */
	private interface IPropertyDescriptor {
		Tag setProperty(Object value);

		Object getProperty();

		String getValueAttributeName();

		boolean hasSubProperties();

		void setHasSubProperties(boolean hasSubProperties);

		boolean isFilePathProperty();

		boolean isReadOnly();

		String getPropertyError();
	}
	
	/**
	 * View wrapper around a flat-tree node, with cached children. The id, taken from the node's id
	 * attribute, lets rebuilt child arrays reuse the elements of nodes that were re-created.
	 */
	private static class TreeElement {
		private Node item;
		private TreeElement[] children;
		private TreeElement parent;
		String id;
		
		TreeElement(String id, Node item, TreeElement parent) { 
			this.item = item;
			this.parent = parent;
			this.children = null;
			this.id = id == null ? "" : id;
		}

		// reuses the existing child elements with the same id so the tree keeps its state
		TreeElement[] getChildren(SystemSetupEditor systemSetup, Node[] rawChildren) {
			if (rawChildren == null || rawChildren.length == 0) {
				children = null;
				return null;
			}
			TreeElement[] newChildren = new TreeElement[rawChildren.length];
			int nOldChildren = children == null ? 0 : children.length;
			// Each old child is claimed at most once: a match is swapped with the last unclaimed
			// entry and the unclaimed count shrinks, so two nodes with the same id get two
			// separate elements.
			for (int i = rawChildren.length; i --> 0;) {
				TreeElement newChild = null;
				String childID = XMLParser.GetAttributeString(rawChildren[i], "id");
				if (children != null)
				vigorousSearch:
				for (int j = nOldChildren; j-- > 0;) {
					if (children[j].id.compareTo(childID) == 0) {
						newChild = children[j];
						newChild.item = rawChildren[i];
						children[j] = children[--nOldChildren];
						break vigorousSearch;
					}
				}
				if (newChild == null) {
					newChild = new TreeElement(childID, rawChildren[i], this);
				}
				newChildren[i] = newChild;
			}
			children = newChildren;
			return children;
		}
		
		TreeElement getParent() { return parent; }
		
		/**
		 * Cpus, routers and subpaths are located by the nearest connection element above them, as
		 * the connection's label, a backslash, and the item's label; connections are located by
		 * their own label. The root and all other kinds have no location.
		 */
		String getErrorLocation(SystemSetupEditor systemSetup) {
			if (parent != null) {
				String type = XMLParser.GetName(item);
				if (type.compareTo("cpu") == 0 || type.compareTo("subpath") == 0 || type.compareTo("router") == 0) {
					for (TreeElement parentConnection = this; parentConnection != null; parentConnection = parentConnection.getParent()) {
						type = XMLParser.GetName(parentConnection.item);
						if (type.compareTo("connection") == 0) {
							StringBuilder location = new StringBuilder();
							location.append(getLabel(parentConnection.item, systemSetup));
							location.append("\\");
							location.append(getLabel(item, systemSetup));
							return location.toString();
						}
					}
				} else if (type.compareTo("connection") == 0) {
					return getLabel(item, systemSetup);
				}
			}
			return null;
		}

		String getTextToDisplay(SystemSetupEditor systemSetup) {
			return getLabel(item, systemSetup);
		}

		/**
		 * Labels prefer desc and fall back to id, which are the same names that createUniqueNames
		 * keeps distinct.
		 */
		private static String getLabel(Node item, SystemSetupEditor systemSetup) {
			String label = "";
			if (item != null && systemSetup.flatRootNode != null) {
				Tag node = new Tag(systemSetup.flatRootNode, item);
				label = node.getAttribute("desc");
				if (label == null || label.length() == 0) {
					label = node.getAttribute("id");
				}
			}
			return label;
		}
		
		/**
		 * Only cpus whose bypass property is "1" get the (bypassed) suffix.
		 */
		String getDecoratorText(SystemSetupEditor systemSetup) {
			if (item != null && systemSetup.flatRootNode != null) {
				Tag node = new Tag(systemSetup.flatRootNode, item);
				if (node.getName().compareTo("cpu") == 0) {
					if (node.getName().compareTo("cpu") == 0 && node.getPropertyString("bypass", "0").compareTo("1") == 0) {
						return "(bypassed)";
					}
				}
			}
			return null;
		}
		
		/**
		 * Depth-first search, last child first, through children that are already built; elements
		 * that were never expanded are not found.
		 */
		TreeElement findElement(Node node) {
			TreeElement found = null;
			if (item == node) {
				found = this;
			} else if (children != null && children.length > 0) {
				for (int i = children.length; i --> 0 && found == null;)
					found = children[i].findElement(node);
			}
			return found;
		}

		String getErrorMessage() {
			String tag = item.getNodeName();
			if (tag.compareTo("connection") == 0) {
				if (parent != null) {
					for (int i = parent.children.length; i-- > 0;) {
						TreeElement element = parent.children[i];
					}
					return null;
				}
			} else if (tag.compareTo("cpu") != 0 && tag.compareTo("router") != 0) {
				tag.compareTo("subpath");
			}
			return null;
		}

		@Override
		public String toString() {
			String result = null;
			if (item != null)
				result = XMLParser.GetAttributeString(item, "desc");
			if (result == null || result.length() == 0)
				result = id;
			return result == null ? super.toString() : result;
		}
	}
}
