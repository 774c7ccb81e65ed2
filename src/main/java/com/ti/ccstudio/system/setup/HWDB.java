/*
 * Holds, as compile-time string constants, the element and attribute names that the setup code
 * matches against in configuration, device and chip XML files, plus a few property-type keywords,
 * an icon key and the schema file name. Other classes use these names instead of literals; for
 * example, the subpath type and port look-ups query a CPU's parent subpath with
 * SUBPATH_TYPE_PROPERTY and SUBPATH_PORT_PROPERTY. Because the values are static final string
 * literals, they are inlined into callers at compile time, so changing one means rebuilding every
 * class that uses it.
 */
package com.ti.ccstudio.system.setup;

/**
 * Tags and properties used by xml files in the HWDB
 * 
 */
@SuppressWarnings("nls")
public class HWDB {
    
	//
	// Tags and properties that are used in the main setup file.
	//
    public final static String CONFIGURATIONS_TAG  = "configurations";
    public final static String CONFIGURATION_TAG   = "configuration";
    public final static String CONNECTION_TYPE_TAG = "connectionType";
    public final static String CONNECTION_TAG      = "connection";
    public final static String PLATFORM_TAG        = "platform";
    public final static String BOARD_TAG           = "board";
    public final static String CPU_TAG             = "cpu";
    public final static String DEVICE_TAG          = "device";
    public final static String CORE_TAG            = "core";
    public final static String SUBPATH_TAG         = "subpath";
    public final static String ROUTER_TAG          = "router";
    public final static String PROCESSORS_TAG      = "processors";
    public final static String DRIVERS_TAG         = "drivers";
    public final static String DRIVER_TAG          = "driver";
    public final static String ISA_TAG             = "isa"; 

    public final static String PROPERTY_TAG         = "property";  
    public final static String INSTANCE_TAG         = "instance";  

	
	//
	// Tags and properties used in device definition files.
	//
    public final static String INCLUDE_TAG            = "include";
    public final static String CHOICE_TAG             = "choice";
    public final static String DRIVER_PROPERTIES_TAG  = "driverProperties";
    public final static String HIERARCHY_TAG          = "hierarchy";
    public final static String CURRENT_TAG            = "current";
    public final static String CHOICELIST_TAG         = "choicelist";
    public final static String INFERENCE_TAG          = "inference";
    public final static String CURRENT_CHOICE_TAG     = "cchoice";
    public final static String HIERACHY_CHOICE_TAG    = "hchoice";
    public final static String JTAG_TAG               = "jtag";
	/**
	 * XML names are case-sensitive, so "Type" here is distinct from the lower-case "type" of
	 * DRIVER_TYPE_ATTRIBUTE.
	 */
	public final static String TYPE_ATTRIBUTE         = "Type";

	
	//
	// Tags and properties used in chip files. 
	//
    public final static String NAME_ATTRIBUTE         = "desc";
    public final static String PROPERTY_NAME_ATTRIBUTE = "Name";
    public final static String DESCRIPTION_ATTRIBUTE  = "description";
    public final static String ID_ATTRIBUTE           = "id";
    public final static String ISA_ATTRIBUTE          = "isa";
    public final static String PARTNUM_ATTRIBUTE      = "partnum";
    public final static String HW_REV_ATTRIBUTE       = "HW_revision";

    
	public final static String PROCID_ATTRIBUTE       = "ProcID";
    public final static String DATA_FILE_PROPERTY                 = "dataFile";
	public final static String INITINDEX_PROPERTY     = "initIndex";
    
    public final static String SUBPATH_ATTRIBUTE         = "SubPath";
    /**
     * Alias of TYPE_ATTRIBUTE, so a subpath's type is read from its "Type" property; the look-up
     * through this constant gives null instead of throwing when there is no parent subpath or the
     * read fails.
     */
    public final static String SUBPATH_TYPE_PROPERTY     = TYPE_ATTRIBUTE;
    /**
     * The name contains a space. The port look-up passes the value to Integer.decode, so "0x10"
     * gives 16 and "010" gives 8, while a missing or unparsable value gives -1.
     */
    public final static String SUBPATH_PORT_PROPERTY     = "Port Number";
    public final static String SUBPATH_ADDRESS           = "subpath.address";
    public final static String SUBPATH_COUNT_PROPERTY    = "subPathCount";
    public final static String BYPASS_PROPERTY           = "bypass";
    
    public final static String COM_PORT_PROPERTY     = "COM Port";
    public final static String BAUD_RATE_PROPERTY    = "Baud Rate";

    public final static String FILE_ATTRIBUTE         = "file";
    public final static String VALUE_ATTRIBUTE        = "Value";
    /**
     * Lower-case counterpart of VALUE_ATTRIBUTE; XML treats "value" and "Value" as different
     * attributes.
     */
    public final static String CHOICE_VALUE_ATTRIBUTE = "value";

        public final static String INTEGER_TYPE    = "numericfield";
        public final static String NUMERIC_TYPE    = "numeric";
        public final static String STRING_TYPE     = "stringfield";
        public final static String FILE_TYPE       = "filepathfield";
        public final static String FILE_PATH_TYPE  = "FILE_PATH_EXTN";
        /**
         * Same text as CHOICELIST_TAG; one names a property type, the other an element, so a
         * string equal to one also equals the other.
         */
        public final static String CHOICE_TYPE     = "choicelist";
        public final static String STRING_LIST_TYPE = "string_list";
        public final static String HIDDEN_TYPE     = "hiddenfield";



        public final static String UART_CONNECTION_NAME = "UARTConnection";

        public final static String NONDEBUG_ATTRIBUTE = "nonDebug";
    	
        public final static String HREF_ATTRIBUTE         = "href";
        public final static String XML_ATTRIBUTE          = "xml";
        public final static String XMLPATH_ATTRIBUTE      = "xmlpath";

        
        
        
	
	//
	// Tags and properties used in the split metadata files. 
	//
      public final static String EXTENSIONS_ATTRIBUTE = "Extensions";
      /**
       * Together with VERSION, this matches the XML_version="1.2" attribute written on the root
       * element of a newly created setup file.
       */
      public final static String VER_ATTRIBUTE = "XML_version";
      public final static String VERSION       = "1.2";
      public final static String MOVABLE_ATTRIBUTE = "CanChildNodesBeMoved";
      public final static String KEY_ATTRIBUTE = "key";
      public final static String EXTN_ATTRIBUTE = "extn";
      public final static String UPPER_RANGE_ATTRIBUTE = "upper_range";
      public final static String LOWER_RANGE_ATTRIBUTE = "lower_range";
      public final static String UPPER_BOUND_ATTRIBUTE = "UpperBound";
      public final static String LOWER_BOUND_ATTRIBUTE = "LowerBound";
      public final static String ADVICE_ATTRIBUTE = "advice";
      public final static String SUMMARY_ATTRIBUTE = "summary";
      public final static String DRIVER_TYPE_ATTRIBUTE = "type";

      /** The icon to use when a CPU is a bypass device in the system setup */
      public final static String BYPASS_ROUTER_ICON = "bypass_router";
    
    //
	// Miscellaneous
	//
	
	/** The schema file name. */
	public final static String SCHEMA_FILENAME = "setup_parser.xsd";
}
