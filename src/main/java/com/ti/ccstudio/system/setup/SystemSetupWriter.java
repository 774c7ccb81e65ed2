package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * This class is a wrapper for the HardwareDatabaseReader.java class which
 *  makes it easy to give the end user acces to resources from the TargetDb
 *  (located in the INSTALL_ROOT/ccs_base/common/targetdb directory) and the
 *  System Setup Files (located in the INSTALL_ROOT/ccs_base/common/hardware
 *  directory).
 */
public class SystemSetupWriter extends SystemSetupReader
{
    /** helper class to hold an item that will be shown to the user */
    static public class SetupItem implements Comparable<SetupItem>
    {
        /** callback handle used to indicate high level type of component */
        enum Type {
            CONFIGURATION,
            CONNECTION,
            CPU,
            BOARD,
            DEVICE,
            /**
             * EMU_DEVICE and SIM_DEVICE never come from a list name. addToListSorted derives them
             * from a device file's simulation attribute.
             */
            EMU_DEVICE,
            SIM_DEVICE,
            DRIVER,
            ROUTER;
        }

        //member variables
        public String fileName;
        public String name;
        public String description;
        public String connectionType;
        public String isa;
        public String subIsa;
        Type componentType;

        /**
         * Used to convert this object into a string to make it possible to
         *  display this object in Combo box controls.
         * @return a name used to identify this object to the user
         */
        public String toString()
        {
            // A null name displays and sorts as the empty string.
            return name == null ? "" : name;
        }

        /**
         * Return a description of this object that can be viewed by the user
         *  as an aid in helping them choose the correct object
         * @return a description used to help the user.
         */
        public String getDescription()
        {
            return description == null ? "" : description;
        }

        /**
         * Comparator method for comparing two SetupItem objects.
         * @param obj - second object to compare.
         * @return 0 if obj equals this object, -1 if obj is before this
         *  object in the collating sequences, or 1 if it os after.
         */
        public int compareTo(SetupItem obj) {
            // Ordering compares display names, so two distinct items with the same name compare as
            // 0. The sorted insert in addToListSorted relies on this.
            return (toString().compareTo(obj.toString()));
        }
    }

    /** interface which can be used to implement callback methods */
    public interface IComponentList
    {
        /**
         * returns a collection of all components.  Each component in the
         *  collection will be a SetupItem.
         * @return a list of all found components.
         */
        List<SetupItem> getComponents();

        /**
         * Called to register the necessary components for a particular
         * flat system setup file.
         * @param setupFile - system setup file
         * @return list of component to use
         */
        List<SetupItem> findComponents(IFlatSystemSetupFile setupFile);

        /**
         * returns a collection of all components that support particular isa and connection type.
         * @param isa - isa required to be supported by the component
         * @param connectionType - connection type used to connect to the cpu
         * @return a list of all found components.
         */
        List<SetupItem> getFilteredListOfComponents(String isa, String connectionType);

        /**
        * returns a collection of all components that support particular isa and connection type.
        * @param isa - isa required to be supported by the component
        * @param connectionType - connection type used to connect to the cpu
        * @param connectionName - connection name used to get connection specific device filespath
        * @return a list of all found components.
        */
       List<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName);



        /**
         * Attempts to add the xml file to the list of configurations that are
         *  displayed to the user when creating a new project.
         * @param xmlFile - xml file being loaded
         * @return component found in xml file.  This result can be used to check
         *  to see if the file had a valid root node and can also be used to
         *  validate the connection type.  Null is returned if the file is
         *  invalid and not suitable to be part of this list
         * @throws HardwareDbException when file can't be opened or isn't
         *  properly formed.
         */
        SetupItem addToList(File xmlFile) throws HardwareDbException;

        /**
         * Returns the first component in the list of components that has the
         *  xmlFileSpec as a full path to its xml file.
         * @param xmlFileSpec - name of xml file for requested object.
         * @return component named in specified file.
         */
        SetupItem findComponent(String xmlFileSpec);

        /**
         * Returns the name of the components in this list.
         * @return name of components.
         */
        String getComponentName();
    }

    /** class to manage a list of components of particular type */
    protected class ComponentList implements IComponentList
    {
        private ArrayList<SetupItem> components;
        private Map<File, SetupItem> componentIndex;
        private String componentName;
        private SetupItem.Type componentType;

        /**
         * Create a new list of components
         * @param componentName name of component to include in list. Must
         *  be a valid component and is case-sensitive
         */
        ComponentList(String componentName)
        {
            setComponentName(componentName);
            initialize();
        }

        /** initializes a component set by loading up all the component xml files */
        private void initialize()
        {
            try {
                components = new ArrayList<SetupItem>();
                componentIndex = new HashMap<File, SetupItem>();
                File curDir = new File(getUserDirectory());
                // The folder is the component name plus "s"; "device" loads from the devices
                // folder.
                File installDir = new File(getTargetDbDirectory() + componentName + "s");
                // LinkedHashSet keeps the user directory first and lists a directory only once
                // when both paths are the same File.
                Set<File> dirs = new LinkedHashSet<File>();
                if (curDir.exists()) dirs.add(curDir);
                if (installDir.exists()) dirs.add(installDir);

                for (File dir : dirs) {
                    // File.listFiles returns null when the path is not a listable directory. The
                    // resulting NullPointerException ends loading through the catch below.
                    File[] curFiles = dir.listFiles();

                    for (int i = 0; i < curFiles.length; i++) {
                        if (curFiles[i].getName().endsWith(".xml")) {
                            try {
                                // Sorting is deferred to a single sort after all files are read.
                                addToListSorted(curFiles[i], false);
                            }
                            catch (HardwareDbException e)
                            { /* ignored.  just don't add file to list */ }
                        }
                    }
                }

                // Collections.sort is stable, so equally named items keep user-directory entries
                // ahead of installed ones.
                Collections.sort(components);
            }
            catch (NullPointerException e)
            { /* means there is nothing to load */ }
        }

        private void setComponentName(String componentName)
        {
            this.componentName = componentName;

            // Names are matched case-sensitively. An unknown name leaves componentType null, and
            // every item from that list then carries a null type.
            if (componentName.compareTo("configuration") == 0)
                this.componentType = SetupItem.Type.CONFIGURATION;
            else if (componentName.compareTo("connection") == 0)
                this.componentType = SetupItem.Type.CONNECTION;
            else if (componentName.compareTo("board") == 0)
                this.componentType = SetupItem.Type.BOARD;
            else if (componentName.compareTo("cpu") == 0)
                this.componentType = SetupItem.Type.CPU;
            else if (componentName.compareTo("device") == 0)
                this.componentType = SetupItem.Type.DEVICE;
            else if (componentName.compareTo("router") == 0)
                this.componentType = SetupItem.Type.ROUTER;
            else if (componentName.compareTo("driver") == 0)
                this.componentType = SetupItem.Type.DRIVER;
            else
                this.componentType = null;
        }

        /**
         * returns a collection of all components.  Each component in the
         *  collection will be a SetupItem.
         * @return a list of all found components.
         */
        public ArrayList<SetupItem> getComponents()
        {
            // This is the live list that addToList inserts into. Callers must not modify it or
            // rely on it staying unchanged.
            return this.components;
        }

        /**
         * Returns the first component in the list of components that has the
         *  xmlFileSpec as a full path to its xml file.
         * @param xmlFileSpec - name of xml file for requested object.
         * @return component named in specified file.
         */
        public SetupItem findComponent(String xmlFileSpec)
        {
            // Only the exact path used when loading matches; no canonicalisation is done.
            return this.componentIndex.get(new File(xmlFileSpec));
        }

        /**
         * returns a collection of all components that support particular isa and connection type.
         * @param isa - isa required to be supported by the component
         * @param connectionType - connection type used to connect to the cpu
         * @return a list of all found components.
         */
        public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType)
        {
        	return getFilteredListOfComponents(isa, connectionType, null);
        }

        /**
        * returns a collection of all components that support particular isa and connection type.
        * @param isa - isa required to be supported by the component
        * @param connectionType - connection type used to connect to the cpu
        * @param connectionName - connection name used to get connection specific device filespath
        * @return a list of all found components.
        */
       public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName)
       {
    	   // Both filters null returns the live list itself.
    	   if (isa == null && connectionType == null)
    		   return this.components;

    	   //filter list of devices to only accept devices with a
    	   //cpu that has valid driver
    	   ArrayList<SetupItem> retVal = new ArrayList<SetupItem>();
    	   for (int i = 0; i < this.components.size(); i++) {
    		   SetupItem component = this.components.get(i);

    		   // Filter out emulation-only devices when TISIM is the connection,
    		   // and simulation-only devices for every other connection
       	       if (connectionType != null)
       	       {
       	    	   if (connectionType.compareTo("TISIM") == 0) {
       	    		   if (component.componentType == SetupItem.Type.EMU_DEVICE)
       	    			   continue;
       	    	   } else {
       	    		   if (component.componentType == SetupItem.Type.SIM_DEVICE)
	       	    		   continue;
	       	       }
       	       }

    		   // get list of cpu's that can be debug from this device
    		   ArrayList<Cpu> cpus = null;
    		   // Items without a file name cannot be looked up and are dropped.
    		   if (component.fileName == null)
    			   continue;

    		   try {
    			   cpus = getFilteredListOfCpus(component.fileName, connectionName);
    		   }
    		   catch (HardwareDbException e) { cpus = null; }

    		   // A device without debuggable cpus is never offered.
    		   if (cpus == null || cpus.size() <= 0)
    			   continue;

    		   //filter list of cpu's to make sure there is a valid
    		   // driver for every available cpu.  If there is
    		   // one cpu that doesn't have a driver then skip this device
    		   boolean keep = (isa == null);  // if isa was null then don't bother comparing isa's
    		   // Walks the cpus from the last index down to 0.
    		   for (int j = cpus.size(); j-->0;) {
    			   Cpu cpu = cpus.get(j);

    			   if ((keep && connectionType == null) || cpu.isBypassed() || cpu.isSubpath())
    				   continue; // no need to check this cpu

    			   // ensure that the cpu has appropriate driver
    			   List<SetupItem> drivers = findDeviceDriver(connectionType, cpu.isa);

    			   // One cpu without a driver for the connection type drops the whole device.
    			   if (drivers.size() == 0)
    			   {
    				   keep = false;
    				   break;
    			   }

    			   // ensure that the cpu has isa that matches isa filter
    			   for (int n = 0; !keep && n < drivers.size(); n++)
    			   {
    				   if (HardwareDatabaseReader.isCompatibleISA(drivers.get(n).isa, isa))
    				   {
    					   keep = true;
    					   break;
    				   }
    			   }
    		   }

    		   if (keep)
    			   retVal.add(component);
    	   }

           return retVal;
       }

        /**
         * Attempts to add the xml file to the list of configurations that are
         *  displayed to the user when creating a new project.
         * @param xmlFile - xml file being loaded
         * @return component found in xml file.  This result can be used to check
         *  to see if the file had a valid root node and can also be used to
         *  validate the connection type.  Null is returned if the file is
         *  invalid and not suitable to be part of this list
         * @throws HardwareDbException when file can't be opened or isn't
         *  properly formed.
         */
        public SetupItem addToList(File file) throws HardwareDbException
        {
            return addToListSorted(file, true);
        }

        private SetupItem addToListSorted(File file, boolean sort) throws HardwareDbException
        {
            // Lookup is by File, which compares path strings, so the same file reached through a
            // differently spelled path is loaded again as a separate item.
            SetupItem component = this.componentIndex.get(file);
            if (component != null) return component;

            String filename = file.getAbsolutePath();
            HardwareDbFileInfo cachedFile = getHardwareDbFileInfo(filename);
            // A file whose root tag differs from the component name, ignoring case, gives null
            // rather than an exception, so mixed folders are filtered out.
            if (cachedFile == null ||  cachedFile.rootTagName.compareToIgnoreCase(this.componentName) != 0)
            {
                return null;
            }

            // add component to list
            component = new SetupItem();
            component.fileName = filename;
            component.name = cachedFile.rootName;
            // A blank name throws. initialize and findComponents catch it, so the file is skipped.
            if (component.name == null || component.name.length() == 0)
                throw new HardwareDbException("blank name for " + this.componentName + " xml file.");
            component.description = cachedFile.rootDescription;
            component.connectionType = cachedFile.rootConnectionType;
            component.componentType = this.componentType;
            if (this.componentType == SetupItem.Type.DEVICE)
            {
                // A missing simulation attribute or "no" marks the device emulation-only, and
                // "only" marks it simulation-only. Any other value leaves it DEVICE, which passes
                // both the TISIM and the non-TISIM filters.
                if (cachedFile.simulation == null || cachedFile.simulation.compareToIgnoreCase("no") == 0)
                    component.componentType = SetupItem.Type.EMU_DEVICE;
                else if (cachedFile.simulation != null && cachedFile.simulation.compareToIgnoreCase("only") == 0)
                    component.componentType = SetupItem.Type.SIM_DEVICE;
            }
            else if (this.componentType == SetupItem.Type.CPU)
            {
                // Only cpu items get an isa here. subIsa is set only for drivers.
                component.isa = cachedFile.rootIsa;
            }

            if (sort)
            {
                // sort system setup files in alphabetical order
                int insertPos = 1 + Collections.binarySearch(this.components, component);
                this.components.add(Math.abs(insertPos), component);
            }
            else
                this.components.add(component);

            // Indexed under the File given, not under the absolute path stored in fileName.
            this.componentIndex.put(file, component);

            return component;
        }

        /**
         * Returns this list of components
         * @return name of components.
         */
        public String toString()
        {
            // Capitalises the first letter and appends "s", so "device" becomes "Devices".
            StringBuilder text = new StringBuilder(this.componentName);
            text.replace(0, 1, text.substring(0,1).toUpperCase());
            text.append('s');
            return text.toString();
        }

        /**
         * Returns the name of the components in this list.
         * @return name of components.
         */
        public String getComponentName()
        {
            return this.componentName;
        }

        /**
         * Called to register the necessary components for a particular
        * flat system setup file.
         * @param setupFile - system setup file
         * @return list of component to use
         */
        public List<SetupItem> findComponents(IFlatSystemSetupFile setupFile)
        {
            final ArrayList<SetupItem> result = new ArrayList<SetupItem>(1);

            if (setupFile != null)
            {
                List<File> instances = setupFile.getInstances(this.componentName);
                if (instances != null)
                {
                    // look through list of all components for item that is
                 // identified within flat file as instance number 0
                 for (File include : instances)
                 {
                     try {
                        // Each instance goes through addToList, so a file not yet known is also
                        // inserted, in sorted position, into this list's shared items.
                        SetupItem found = this.addToList(include);
                        if (found != null)
                        {
                            result.add(found);
                        }
                     }
                     catch (HardwareDbException e)
                     { /* ignore hardware dbs that don't work.  Just don't use them. */ }
                 }
                }
            }

            // Never null; it is empty when setupFile or its instances are null.
            return result;
        }
    }

    /** class to manage a list of connection xml files */
    private class ConnectionList extends ComponentList
    {
        /**
         * Create a new list of components
         * @param componentName name of component to include in list. Must
         *  be a valid component and is case-sensitive
         */
        ConnectionList(String componentName)
        {
           super(componentName);
        }

        /**
         * returns a collection of all ConnectionName that support particular isa and connection type.
         * @param isa - isa required by connections
         * @param connectionType - connection type used to connect to the cpu
         * @param connectionName_not_used - connection name, not used for connections
         * @return a list of all found connections.
         */
        public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName_not_used)
        {
            if (isa == null && connectionType == null)
               return this.getComponents();

            //get the list of all drivers to ensure that a valid
            // driver exists for all connections
            HashMap<String, DriverInfo> drivers = getListOfDrivers();

            // filter list of all driver types to only find the ones that support requested ISA
            LinkedHashSet<String> connectionTypes = new LinkedHashSet<String>();
            if (isa != null)
            {
                // if isa is null then that means any connection type is OK.
                for (String connectType : drivers.keySet())
                {
                    // this assures that only one driver type will be used if caller specified type
                    if (connectionType != null)
                        connectType = connectionType;

                    // lookup drivers of this particular connection type
                    DriverInfo driverList = drivers.get(connectType);
                    if (driverList != null){
	                    for (SetupItem driver : driverList.drivers) {
	                    	if (HardwareDatabaseReader.isCompatibleISA(driver.isa, isa))
	                    	{
	                    		// we found a driver so remember the connection type
	                    		connectionTypes.add(driver.connectionType);
	                    		break;
	                    	}
	                    }
                    }
                    if (connectionType != null)
                    	break;
                }
            }
            else
            {
                // just add requested connection name
                // the fact that the caller passed a connection type means
                // we know there is a driver for it.
                connectionTypes.add(connectionType);
            }

            // now search through connection list to find the ones with supported connection types
            ArrayList<SetupItem> retVal = new ArrayList<SetupItem>();
            ArrayList<SetupItem> connections = getComponents();
            for (int i = 0; i < connections.size(); i++)
            {
                // Connections without a connection type never match, since null is never put into
                // connectionTypes.
                if (connectionTypes.contains(connections.get(i).connectionType))
                    retVal.add(connections.get(i));
            }

            return retVal;
        }
    }

    /** helper class to hold information about a particular ISA */
    private static class DriverInfo
    {
        private ArrayList<SetupItem> drivers = new ArrayList<SetupItem>();
        private TreeSet<String> isas = new TreeSet<String>();
    }

    /**
     * Returns a list of Isas supported by the installed driver. ISAs are
     *  returned using sub revision 0x00 and main revision 0xFF.  Thus,
     *  ARM7_1.0 would be returned as ARM7_FF.00.00
     * @return list of isas
     */
    public Set<String> getListOfISAs()
    {
        HashMap<String, DriverInfo> drivers = getListOfDrivers();
        LinkedHashSet<String> isas = new LinkedHashSet<String>();

        for (DriverInfo driverInfo : drivers.values())
        {
            isas.addAll(driverInfo.isas);
        }

        // This is the union of each type's sorted isas. Order across types follows the HashMap, so
        // the result is not sorted overall.
        return isas;
    }

    /**
     * Returns a list of Isas supported with the requested connection.
     * @param connectionType - connection to get ISAs for
     * @return list of isas
     */
    public Set<String> getListOfISAs(String connectionType)
    {
        if (connectionType == null || connectionType.length() == 0)
           return getListOfISAs();

        HashMap<String, DriverInfo> drivers = getListOfDrivers();
        DriverInfo driver = drivers.get(connectionType);
        if (driver == null)
            return new LinkedHashSet<String>();
        else
            return driver.isas;
    }

    /**
     * Returns a collection of all SetupItem objects that are Drivers supported by the
     *  system.
     * @param connectionType - driver type to return.  Pass null to get a list
     *  of all drivers.
     * @return a collection of all SetupItem objects for installed drivers.
     */
    private List<SetupItem> getListOfDrivers(String connectionType)
    {
        HashMap<String, DriverInfo> drivers = getListOfDrivers();

        if (connectionType == null){
            ArrayList<SetupItem> allDrivers = new ArrayList<SetupItem>();
       	    for (DriverInfo driverList : drivers.values()) {
    	        allDrivers.addAll(driverList.drivers);
    	    }
            return allDrivers;
        }

    	DriverInfo driverInfo = drivers.get(connectionType);
        // An unknown type gives null and a known type gives the cached list itself. Only the
        // null-type branch builds a new list.
        return driverInfo == null ? null : driverInfo.drivers;
    }

    /** cache of all drivers by connection name plus isa supported by each driver */
    private HashMap<String, DriverInfo> drivers = null;

    /**
     * Returns a collection of all SetupItem objects that are Drivers supported by the
     *  system.
     * @return a collection of all SetupItem objects for installed drivers.
     */
    private synchronized HashMap<String, DriverInfo> getListOfDrivers()
    {
        if (this.drivers == null)
        {
            // The cache is assigned before it is filled, so an exception partway through leaves
            // whatever was loaded as the lasting result; later calls never rescan.
            this.drivers = new HashMap<String, DriverInfo>();

            try {
                File curDir = new File(getUserDirectory());
                File installDir = new File(getTargetDbDirectory() + "drivers");
                File[] curFiles = curDir.listFiles();

                // first pass scans the user directory, second pass the install directory
                for (int j = 0; j++ < 2;)
                {
                    for (int i = 0; curFiles != null && i < curFiles.length; i++) {
                        if (curFiles[i].getName().endsWith(".xml")) {
                            try {
                                HardwareDbFileInfo driverFile = getHardwareDbFileInfo(curFiles[i].getAbsolutePath());

                                // The root tag is compared case-sensitively here, unlike in
                                // addToListSorted.
                                if (driverFile.rootTagName.compareTo("drivers") == 0)
                                {
                                    HardwareDbFileInfo.IDriverIterator it = driverFile.getDrivers();

                                    while (it.next())
                                    {
                                        ProcessorID processorID = new ProcessorID(it.getProcId());
                                        String subIsa = processorID.toString();

                                        // use the largest revision so the isa covers
                                        // all revisions of a single variant
                                        processorID.setRevision(255L);
                                        // Both forms are kept. filterListOfCpus accepts a driver
                                        // when either isa or subIsa is compatible with its filter.
                                        String isa = processorID.toString();

                                        SetupItem component = new SetupItem();
                                        component.fileName = curFiles[i].getAbsolutePath();
                                        component.name = it.getName();
                                        component.connectionType = it.getConnectionType();
                                        component.isa = isa;
                                        component.subIsa = subIsa;
                                        component.description = it.getDescription();

                                        // Entries without a connection type or a name are dropped
                                        // and never reach the cache.
                                        if (component.connectionType == null || component.name == null)
                                            continue;

                                        // associate driver with all the isa's it is available for
                                        DriverInfo driverList = drivers.get(component.connectionType);
                                        // initilize driverList if necessary

                                        if (driverList == null)
                                        {
                                            driverList = new DriverInfo();
                                            drivers.put(component.connectionType, driverList);
                                        }

                                        driverList.drivers.add(component);

                                        // Every driver goes into the per-type driver list, but
                                        // only ids whose type is below NONDEBUG are added to the
                                        // isa set reported by getListOfISAs.
                                        if (processorID.getType() < ProcessorID.DriverType.NONDEBUG)
                                            driverList.isas.add(isa);
                                    }
                                }
                            }
                            catch( HardwareDbException e)
                            {
                                // ignore invalid file
                            }
                        }
                    }

                    curFiles = installDir.listFiles();
                }
            }
            catch (NullPointerException e)
            {
                // means there are no drivers loaded.
            }
        }

        return this.drivers;
    }

    /**
     * Returns a list helper object that is used to get to the list of
     *  connections available in the system.
     * @return an IComponentList that can be used to access the connections
     *  in the system.
     */
    private ConnectionList connections = null;
    /**
     * Built once on the first call under the lock; later calls share the same list.
     */
    public synchronized IComponentList getListOfConnections()
    {
        if (this.connections == null)
            this.connections = new ConnectionList("connection");

        return this.connections;
    }

    /**
     * Gets a connection list that is filtered for a particular device or board
     * @param boardOrDevice
     *      Device or board you want to list the device for
     * @return
     *      Array of connection filepaths that match the requested filtering specs
     */
    public ArrayList<SetupItem> getFilteredListOfConnections(SetupItem boardOrDevice)
    {
    	List<SetupItem> connections = getListOfConnections().getComponents();
    	ArrayList<SetupItem> result = new ArrayList<SetupItem>(connections.size());

    	for (SetupItem connection : connections)
    	{
    		if (connection.connectionType != null)
    		{
    			if (connection.connectionType.compareTo("TISIM") == 0)
    			{
    				// TISIM connection can't be used with emulation-only devices
    				// so filter those devices out
    				boolean isEmulationDevice = (boardOrDevice.componentType == SetupItem.Type.EMU_DEVICE);
    				if (isEmulationDevice)
    					continue;
    			}
    			else
    			{
    				// all other connections can't be used with simulation-only devices
    				// so filter those devices out.
    				boolean isSimulationDevice = (boardOrDevice.componentType == SetupItem.Type.SIM_DEVICE);
    				if (isSimulationDevice)
    					continue;
    			}
    		}

    		// make sure that all of the necessary drivers can be found with
    		// connection file before adding it to this list.
    		String errMsg = addDeviceDrivers(null, connection.connectionType, boardOrDevice, null);
    		if (errMsg == null)
    			result.add(connection);
	    }

    	return result;
    }

    /**
     * Returns a list helper object that is used to get to the list of
     *  devices available in the system.
     * @return an IComponentList that can be used to access the devices
     *  in the system.
     */
    private ComponentList devices = null;
    public synchronized IComponentList getListOfDevices()
    {
        if (this.devices == null)
            this.devices = new ComponentList("device");

        return this.devices;
    }

    /**
     * Returns a list helper object that is used to get to the list of
     *  boards available in the system.
     * @return an IComponentList that can be used to access the boards
     *  in the system.
     */
    private ComponentList boards = null;
    public synchronized IComponentList getListOfBoards()
    {
        if (this.boards == null)
            this.boards = new ComponentList("board");

        return this.boards;
    }

    /**
     * Finds the SetupItem board item with the specified file path is returns it.
     * @param boardFilePath path to xml file that describes the board to return
     * @return SetupItem object if found, null is returned when board isn't found.
     */
    public SetupItem findBoard(String boardFilePath)
    {
        // An empty path returns null without loading the board list.
        if (boardFilePath == null || boardFilePath.length() == 0)
            return null;

        return this.getListOfBoards().findComponent(boardFilePath);
    }

    /**
     * Finds the SetupItem device item with the specified file path is returns it.
     * @param deviceFilePath path to xml file that describes the device to return
     * @return SetupItem object if found, null is returned when device isn't found.
     */
    public SetupItem findDevice(String deviceFilePath)
    {
        if (deviceFilePath == null || deviceFilePath.length() == 0)
            return null;

        return this.getListOfDevices().findComponent(deviceFilePath);
    }

    /**
     * Finds the SetupItem connection item with the specified file path is returns it.
     * @param connectionFilePath path to xml file that describes the connection to return
     * @return SetupItem object if found, null is returned when connection isn't found.
     */
    public SetupItem findConnection(String connectionFilePath)
    {
        if (connectionFilePath == null || connectionFilePath.length() == 0)
            return null;

        return this.getListOfConnections().findComponent(connectionFilePath);
    }

    /**
     * Filters the specified Cpu list to eliminate all that aren't part
     *  of the specified connection group or that don't have an appropriate
     *  isa for the specified connection.  Specify either a connection group
     *  or a connection or pass null to both to eliminate filtering.
     * @param allCpus - list of Cpus to filter
     * @param isaFilter - only allow ISAs for this ISA to show
     * @param connectionType - connection type use to connect to device the Cpu is
     *  on.  null means don't filter by connection type.
     * @return new list of filtered Cpus.
     */
    public ArrayList<Cpu> filterListOfCpus(ArrayList<Cpu> allCpus, String isaFilter, String connectionType)
    {
        // When nothing is filtered, the same list object is returned, and null stays null.
        // Otherwise a new list is built.
        ArrayList<Cpu> result = allCpus;

        if (allCpus == null || (connectionType == null && isaFilter == null))
            return result;

        result = new ArrayList<Cpu>(allCpus.size());

        // get the drivers registered for the connection type and
        // keep those that match the isa filter
        List<SetupItem> driverList = getListOfDrivers(connectionType);
        ArrayList<SetupItem> foundDrivers = new ArrayList<SetupItem>();
        if(driverList != null){
	        for (SetupItem driver : driverList)
	        {
	        	 // look for driver that matches filter isa
	            if ((driver.isa != null && HardwareDatabaseReader.isCompatibleISA(driver.isa, isaFilter))
	            		|| (driver.subIsa != null && HardwareDatabaseReader.isCompatibleISA(driver.subIsa, isaFilter)))
	            {
	            	foundDrivers.add(driver);
	            }
	        }
        }
        // filter list of all cpu's looking for one that has
        // driver matches one of the valid drivers for the filter
        loop:
        for (Cpu cpu : allCpus)
        {
            for (SetupItem driver : foundDrivers)
            {
            	// The cpu isa is matched against the driver's name, not its isa field.
            	if (HardwareDatabaseReader.isCompatibleISA(cpu.isa, driver.name))
            	{
            		// we found a driver for this cpu so keep it in the list
            		result.add(cpu);
            		// Moving to the next cpu adds each cpu at most once, in allCpus order.
            		continue loop;
            	}
            }
        }

        return result;
    }

    /**
     * Finds the appropriate driver based on connectionType and isa.
     *
     * @param connectionType - connection type to find drivers with
     * @param isaName - main isa supported by the driver
     * @return
     *      list of all drivers that support the specified connectionType
     *      and the specified ISA
     */
    private List<SetupItem> findDeviceDriver(String connectionType, String isaName)
    {
        ArrayList<SetupItem> foundDrivers = new ArrayList<SetupItem>();
        // A null connection type searches drivers of every type. An unknown type gives an empty
        // list, never null.
        List<SetupItem> driverList = getListOfDrivers(connectionType);
        if (driverList != null)
        {
	        for (SetupItem driver : driverList)
	        {
	            // look for driver that matches filter isa
	        	if (HardwareDatabaseReader.isCompatibleISA(driver.name, isaName))
	        	{
	        		foundDrivers.add(driver);
	            }

	        }
        }

        return foundDrivers;
    }

    /**
     * Checks if a driver is available that support the specified connectionType
     * and the specified ISA
     *
     * @param connectionType - connection type to find drivers with
     * @param isaName - main isa supported by the driver
     * @return
     *      true if a driver is available that match the filter
     */
    public boolean isDriverAvailable(String connectionType, String isaName)
    {
        return !findDeviceDriver(connectionType, isaName).isEmpty();
    }

    /**
     * Makes sure that the file that contains the device driver
     * is included in the hardware xml file being created.
     *
     * @param connection - flattened configuration used to get board/device xml information
     * @param relDriverXmlFile - file to be included
     * @param absDriverXmlFile - file being included
     * @return null on success or error string otherwise
     */
    protected String addDeviceDriver(Tag connection, File relDriverXmlFile, File absDriverXmlFile)
    {
        // we found a unique item to add to the setup file so add it to the correct location.
        Node insertBefore = connection.getChildByName("connectionType", 0);
        // Driver includes go before the first existing connectionType, property, drivers or
        // platform child, tried in that order.
        if (insertBefore == null) insertBefore = connection.getChildByName("property", 0);
        if (insertBefore == null) insertBefore = connection.getChildByName("drivers", 0);
        if (insertBefore == null) insertBefore = connection.getChildByName("platform", 0);

        HardwareDatabaseReader.includeFile(connection, relDriverXmlFile, "drivers", null, insertBefore);

        return null;
    }

    /**
     * Ensures that the correct device driver files are included
     * in the hardware xml file being created.
     *
     * @param connection - xml tag to add file to
     * @param connectionType - connection type that is eventually used to find the cpu
     * @param boardOrDevice - board or device information used to identify necessary driver
     * @param relativeTo - array of directories to use in reference to complete path to file being included
     * @return null on success or error string otherwise
     */
    String addDeviceDrivers(Tag connection, String connectionType, SetupItem boardOrDevice, File[] relativeTo)
    {
        // gets full list of cpu's for board or device that we are trying to match a connection up with
        ArrayList<Cpu> cpus = null;
        try {
            // With connection null nothing is written and no handler is asked; the call only
            // checks that every non-bypassed cpu has a driver. A null connectionType lets drivers
            // of any type match.
            cpus = getFilteredListOfCpus(boardOrDevice.fileName, null);
        }
        catch (HardwareDbException e) {
            return "Device or Board xml file contains errors\n" + e.getMessage()
                + "\nPlease select a different device or board";
        }
        // An empty cpu list is not an error. The loop finds nothing to check and null is returned.
        if (cpus == null)
            return "Device or Board does not contain any debuggable CPU's\n"
                + "Please select a different device or board";

        // keep a list of all drivers added so that we never add the same driver twice
        HashSet<String> driversAlreadyIncluded = new HashSet<String>(3);

        for (int i = 0; i < cpus.size(); i++)
        {
            Cpu cpu = cpus.get(i);

            if (cpu.isBypassed())
                continue;

            Node isa = null;
            try {
                // When the connection already defines an ISA for this cpu, no driver is looked up.
                // A lookup error counts as not defined.
                if (connection != null) isa = HardwareDatabaseReader.getISA(connection, cpu.isa);
            }
            catch (HardwareDbException e) { /* ignored */ }

            if (isa == null)
            {
                List<SetupItem> driversToPickFrom= findDeviceDriver(connectionType, cpu.isa);
                if (driversToPickFrom.size() == 0)
                    return "Unable to find an appropriate device driver for the"
                        + " connection type \"" + connectionType
                        + "\" and isa \"" + cpu.isa + "\"";

                SetupItem driverXmlFilename = driversToPickFrom.get(0);
                // The handler is asked only when writing (connection non-null), when more than one
                // driver fits and when a handler is set. Otherwise the first match is used, and
                // for a given connection type user-directory drivers come first.
                if (driversToPickFrom.size() > 1 && this.selectDriverCallbackHandler != null && connection != null)
                    driverXmlFilename = this.selectDriverCallbackHandler.selectDriver(driversToPickFrom);

                // A null from the handler aborts the whole operation with "User Aborted".
                if (driverXmlFilename == null)
                    return "User Aborted";

                // One driver file can declare several drivers, each a SetupItem sharing its
                // fileName, so includes are deduplicated by file name, not by driver.
                if (connection != null && !driversAlreadyIncluded.contains(driverXmlFilename.fileName))
                {
                    driversAlreadyIncluded.add(driverXmlFilename.fileName);

                    File driverXmlFile = new File(driverXmlFilename.fileName);
                    String errMsg = addDeviceDriver(connection, getRelativePath(driverXmlFile, relativeTo), driverXmlFile);
                    if (errMsg != null)
                        return errMsg;
                }
            }
        }

        return null;
    }

    /**
     * Creates a new configuration xml file by resolving the connection
     * name specified and by including the relative path to the connection
     * specified.
     * @param xmlFilename file to create to store the hardware information
     * @param connection type of connection being used by project
     * @param boardOrDevice the device to associate with the configuration
     * @return null on success or error string otherwise
     */
    public String createNewConfiguration(String xmlFilename, SetupItem connection, SetupItem boardOrDevice)
    {
    	try (FileOutputStream outputStream = new FileOutputStream(xmlFilename)) {
    	    return createNewConfiguration(outputStream, xmlFilename, connection, boardOrDevice);
    	}
    	catch (IOException e) {
    	    return e.getLocalizedMessage();
    	}
    }

    /**
     * Creates a new configuration xml file by resolving the connection
     * name specified and by including the relative path to the connection
     * specified.
     * @param outputStream output stream to write hardware information to
     * @param xmlFilename file that the hardware information is being stored to
     *      (used for determining relative path of include items)
     * @param connection type of connection being used by project
     * @param boardOrDevice the device to associate with the configuration
     * @return null on success or error string otherwise
     */
    public String createNewConfiguration(OutputStream outputStream, String xmlFilename, SetupItem connection, SetupItem boardOrDevice)
    {
    	// the directories array is used to get the relative paths from
    	// when referencing files.  The first element is always the
    	// directory of the new project.
    	int nRootDirectories = getRootDirectories().length;
        File[] relativeTo = new File[nRootDirectories+1];
        // The new file's folder comes first, and the root directories follow it. getRelativePath
        // keeps the later entry on a full tie.
        relativeTo[0] = new File(xmlFilename).getAbsoluteFile().getParentFile();
        for (int i = 0; i < nRootDirectories; i++)
            relativeTo[i+1] = new File(getRootDirectories()[i]);

        // create a new configuration jaxp tag object tree
        Tag configuration = HardwareDatabaseReader.newConfig(boardOrDevice.componentType != SetupItem.Type.CONFIGURATION);

        if (boardOrDevice.componentType == SetupItem.Type.CONFIGURATION)
        {
        	// A configuration item is included whole as configuration_0. The connection argument
        	// is not used on this path, and no drivers or jtag defaults are added.
        	HardwareDatabaseReader.includeFile(configuration, getRelativePath(new File(boardOrDevice.fileName), relativeTo), "configuration_0", null, configuration.getChildByName("configuration", 0));
        }
        else
        {
	    	// add connection to configuration
        	HardwareDatabaseReader.includeFile(configuration, getRelativePath(new File(connection.fileName), relativeTo), connection.name, connection.name, configuration.getChildByName("connection", 0));

        	// add connection tag to config file
        	Tag emulator = new Tag(configuration, configuration.createChild("connection", connection.name, HWDB.VERSION));

            // add device drivers to config but first
            // make sure that there is an appropriate driver for the device.
            String errMsg = addDeviceDrivers(emulator, connection.connectionType, boardOrDevice, relativeTo);
            // On error nothing is written to outputStream, but the file-name overload has already
            // created or truncated the file by then.
            if (errMsg != null)
                return errMsg;

	    	// add board/device include to config file
	    	Tag platform = new Tag(emulator, emulator.createChild("platform", 0, HWDB.VERSION));

	        HardwareDatabaseReader.includeFile(platform, getRelativePath(new File(boardOrDevice.fileName), relativeTo), boardOrDevice.name, boardOrDevice.name, null);

	        // preset the default jtag values for properties
	        try {
	            // make a copy of the configuration information so that the original isn't messed up by flattening
	        	HardwareDatabaseReader flatFileGenerator = new HardwareDatabaseReader();

	        	flatFileGenerator.addTagsToFilter( new String[] { "connection", "platform", "board", "processors", "cpu", "device", "router", "subpath", "property", "choice", "jtag" });
	        	flatFileGenerator.addAttributesToFilter( new String[] { "id", "desc", "Name", "Value", "value", "Type", "ID" });

	        	Tag flatConfiguration = flatFileGenerator.convertToFlatFile(
	                configuration,
	                xmlFilename,
	                getRootDirectories());
	            // Defaults are read from the flattened copy but written into emulator, the
	            // unflattened tag whose document is written below.
	            Node flatConnection = flatConfiguration.getChildByName("connection", 0);
	            if (flatConnection != null)
	                setDefaultJtagProperties(new Tag(flatConfiguration, flatConnection), emulator);
	        }
	        catch (HardwareDbException e) { /* ignore and don't bother with default property */ }
        }

        // Also reached when flattening failed; only the jtag defaults are missing then.
        configuration.writeXMLDocument(outputStream);
        return null;
    }

    /**
     * Gets the path of <code>absPath</code> relative to <code>relativeTo</code>.
     * <p/>It's recommended to provide as most roots as possible in
     * order to get relative path shorter after standardization.
     * So, the returned path could be different any time
     * when the set of <code>relativeTo</code> is changed.
     * The absolute path is returned back if it is not relative
     * to any of the roots.
     * @param absPath - path to make relative to rootDirectories
     * @param relativeTo - path list; each of them must be
     * a directory, not a file;
     * method do not check it.
     */
    public static File getRelativePath(File absPath, File[] relativeTo)
    {
        try {
            String absFile = absPath.getCanonicalPath();
            String commonRoot = "";
            int upDirCount = 0;
            // Each root is tried, last entry first. Its directory is walked upward until the path
            // starts with it, counting the steps. The longest shared prefix wins, ties go to fewer
            // steps up, and on a full tie the later array entry is kept. Example: for /a/b/c/x.xml
            // with roots [/a/b/p, /a/q], /a/b/p climbs 1 step to /a/b/ and /a/q climbs 1 step to
            // /a/. /a/b/ is longer, so the result is ../c/x.xml.
            for (int i = relativeTo.length; i-->0;)
            {
                int tmpDirCount = 0;
                File tmpRoot = relativeTo[i].getCanonicalFile();
                String tmpRootPath = tmpRoot == null ? "" : tmpRoot.getPath();
                // The trailing separator keeps /a/bc from matching the root /a/b.
                tmpRootPath = tmpRootPath.endsWith(File.separator)
                    ? tmpRootPath
                    : tmpRootPath + File.separator;
                while (tmpRoot != null && !absFile.startsWith(tmpRootPath))
                {
                    tmpRoot = tmpRoot.getParentFile();
                    tmpRootPath = tmpRoot == null ? "" : tmpRoot.getPath();
                    tmpRootPath = tmpRootPath.endsWith(File.separator)
                        ? tmpRootPath
                        : tmpRootPath + File.separator;
                    tmpDirCount++;
                }
                if (tmpRoot != null
                        && (tmpRootPath.length() > commonRoot.length()
                            || (tmpRootPath.length() == commonRoot.length() && tmpDirCount < upDirCount)))
                {
                    upDirCount = tmpDirCount;
                    commonRoot = tmpRootPath;
                }
            }

            StringBuilder result = new StringBuilder();
            // On a file system with a single root every path shares that root, so the result is
            // always relative there. The canonical absolute path comes back only when no root
            // shares even a drive with it.
            if (commonRoot.length() > 0)
            {
                while (upDirCount-->0)
                    result.append(".." + File.separator);
                absFile = absFile.substring(commonRoot.length());
                if (absFile.startsWith(File.separator))
                    absFile = absFile.substring(File.separator.length());
            }
            result.append(absFile);

            return new File(result.toString());
        }
        catch (IOException e) {
            // A canonicalisation failure returns the path exactly as passed, neither canonical nor
            // relative.
            return absPath;
        }
    }

	/**
	 * Creates a CPU xml file given a ISA type (toy method for expanding the targetdb database).
	 * @param isaType	The type of ISA as reported by the CPU device driver
	 * @param location	The folder where ISA files should be created.
	 */
    private static void createCpuXmlFile(String isaType, String location)
    {
    	String cpuName = isaType.trim();
    	if (cpuName.startsWith("TMS320")) {
    		// Drops the six-character prefix checked above; the rest, lower-cased, becomes the
    		// file name.
    		cpuName = cpuName.substring(6);
    	}

    	File xmlFile = new File(location + "/new/" + cpuName.toLowerCase() + ".xml");
    	// An existing file is never overwritten.
    	if (xmlFile.exists()) return;

    	// use jaxp commands to create cpu's xml file
		XMLParser parser = new XMLParser();
		Node root = parser.CreateNewDocument("cpu");
		if (root != null) {
    		Tag cpu = new Tag(parser, root);
    		cpu.setAttribute("id", cpuName);
    		cpu.setAttribute("XML_version", HWDB.VERSION);
    		cpu.setAttribute("HW_revision", "1.0");
    		cpu.setAttribute("isa", isaType);
    		cpu.writeXMLDocument(xmlFile.getPath());
		}
    }

    /**
     * Iterates over the properties defined in the connection and copies the
     * default jtag values to the instance of the property in the configuration
     */
    protected void setDefaultJtagProperties(Tag connectionDefaults, Tag connectionOverrides)
    {
        // Nothing happens when the flattened connection has no platform child.
        Node platformNode = connectionDefaults.getChildByName("platform", 0);
        if (platformNode != null)
        {
            Tag platform = new Tag(connectionDefaults, platformNode);
            setDefaultJtagPropertyForDevices(
                platform,
                connectionDefaults,
                connectionOverrides);
        }
    }

    /**
     * Walks the children of parent recursively and applies the jtag defaults
     * of every child that has a jtag tag
     */
    private void setDefaultJtagPropertyForDevices(Tag parent, Tag connectionDefaults, Tag connectionOverrides)
    {
        if (parent != null)
        {
            final String jtagTagName = "jtag";
            // Every child at any depth below the platform is visited, and each one with a jtag
            // child applies its defaults. Recursion depth follows the XML nesting.
            for (Node deviceNode = parent.getFirstChild(); deviceNode != null; deviceNode = deviceNode.getNextSibling())
            {
                Tag device = new Tag(parent, deviceNode);
                Node jtagNode = device.getChildByName(jtagTagName, 0);
                if (jtagNode != null)
                    setDefaultJtagProperties(connectionDefaults, connectionOverrides, new Tag(device, jtagNode));

                setDefaultJtagPropertyForDevices(device, connectionDefaults, connectionOverrides);
            }
        }
    }

    /**
     * Iterates over the properties defined in the connection and copies the
     * default jtag values to the instance of the property in the configuration
     */
    private void setDefaultJtagProperties(Tag connectionDefaults, Tag connectionOverrides, Tag jtagDefaults)
    {
        final String propertyTagName = "property";
        final String choiceTagName = "choice";
        final String choiceListValue = "choicelist";

        int nProperties = connectionDefaults.countChildrenByName(propertyTagName);

        for (int i = 0; i < nProperties; i++)
        {
            Tag connectionDefault = new Tag(
                connectionDefaults,
                connectionDefaults.getChildByName(propertyTagName, i));
            //
            // The name of this property.
            //
            String idAttribute = "id";
            // A property is keyed by id, or by Name when id is blank. The same key and attribute
            // are used below to look for an existing override.
            String id = connectionDefault.getAttribute(idAttribute);
            if (id == null || id.length() == 0)
            {
                //
                // Id not specified, lets use Name
                //
                idAttribute = "Name";
                id = connectionDefault.getAttribute(idAttribute);
            }
            //
            // Look to see if there is a jtag default for this property,
            //    first we match on Name = value unless there was an ID,
            //    then we match ID = value
            //
            Node jtagDefaultNode = jtagDefaults.getChildByID(propertyTagName, id);
            if (jtagDefaultNode == null)
            {
                String ID = connectionDefault.getAttribute("ID");
                if (ID != null && ID.length() > 0)
                {
                    //
                    // ID is defined, lets match it
                    //     but if this fails, then lets match on name
                    //     for compatability with older versions of connection xml files
                    //     that had ID instead of Name
                    //
                    jtagDefaultNode = jtagDefaults.getChildByID(propertyTagName, ID, "ID");
                    if (jtagDefaultNode == null)
                        jtagDefaultNode = jtagDefaults.getChildByID(propertyTagName, ID);
                }
            }
            if (jtagDefaultNode != null)
            {
                //
                // A default exists, now see if the default has already been set, if so
                //   then we don't mess with it.
                //
                Node connectionOverrideNode = connectionOverrides.getChildByID(
                    propertyTagName,
                    id,
                    idAttribute);

                // An existing override for this id wins. The jtag default is then not applied, and
                // no choice handling is done for the property.
                if (connectionOverrideNode == null)
                {
                    //
                    // Default has not been set yet, so go ahead and override connection's
                    //    value with jtag defualt
                    //
                    Tag jtagDefault = new Tag(jtagDefaults, jtagDefaultNode);
                    String value = jtagDefault.getAttribute("Value");
                    String type = jtagDefault.getAttribute("Type");

                    value = value.trim();
                    // A choicelist default that does not start with a digit is a choice's "value"
                    // text and is turned into that choice's index. One that starts with a digit is
                    // taken as the index already. Example: with choices whose values are "A" and
                    // "B", a default of "B" becomes "1". Unknown text skips the property entirely,
                    // so neither the connection nor the overrides change.
                    if (type.compareTo(choiceListValue) == 0
                        && !Character.isDigit(value.charAt(0)))
                    {
                        //
                        // Choice list, and we need to remap the value in the
                        //    jtag default value into an index value in the
                        //    connection's choice list
                        //
                        int choice = connectionDefault.getChildIndexByID(choiceTagName, value, "value");
                        if (choice < 0)
                        {
                            //
                            // Illegal choice list default - skip this one
                            //
                            continue;
                        }
                        value = Integer.toString(choice);
                    }

                    //
                    // Set the value in the connection xml file
                    //
                    connectionDefault.setAttribute("Value", value);
                    connectionDefault.setAttribute("Type", type);

                    //
                    // Now lets set the value we chose in the newly created
                    //    connection.xml.conf file
                    //
                    connectionOverrideNode = connectionOverrides.createChild(
                        propertyTagName,
                        id,
                        null);
                    Tag connectionOverride = new Tag(connectionOverrides, connectionOverrideNode);
                    connectionOverride.setAttribute("Value", value);
                    connectionOverride.setAttribute("Type", type);

                    //
                    // If this property is a choice list, we also need to see if there are properties
                    //   defined in the selected choice that should have default values
                    //
                    if (type.compareTo(choiceListValue) == 0)
                    {
                        //
                        // Find the selected property in the connection's xml
                        //
                        long choice = connectionDefault.getAttributeInteger("Value");
                        Node connectionDefaultChoiceNode = connectionDefault.getChildByName(choiceTagName, (int)choice);
                        if (connectionDefaultChoiceNode != null)
                        {
                            //
                            // This connection has this value defined in it, lets see if
                            //   the jtag default has some overrides for this value
                            //
                            Tag connectionDefaultChoice = new Tag(connectionDefault, connectionDefaultChoiceNode);

                            // Reusing id and idAttribute is harmless because both are recomputed
                            // at the top of each property iteration.
                            idAttribute = "Name";
                            id = connectionDefaultChoice.getAttribute(idAttribute);
                            if (id == null || id.length() == 0)
                            {
                                //
                                // Name not defined, use value
                                //
                                idAttribute = "value";
                                id = connectionDefaultChoice.getAttribute(idAttribute);
                            }
                            Node jtagDefaultChoiceNode = jtagDefault.getChildByID(choiceTagName, id, idAttribute);
                            if (jtagDefaultChoiceNode != null)
                            {
                                //
                                // There are override values defined for this choice, lets
                                //    use them
                                //
                                Tag connectionOverrideChoice = new Tag(
                                    connectionOverride,
                                    connectionOverride.createChild(choiceTagName, null, null));
                                // The override choice carries the selected choice's value and Name
                                // so it can be matched later. The recursive call then fills the
                                // properties nested in that choice from the jtag choice defaults.
                                connectionOverrideChoice.copyAttribute(connectionDefaultChoice, "value");
                                connectionOverrideChoice.copyAttribute(connectionDefaultChoice, "Name");
                                //
                                // Process each property here recursively
                                //
                                setDefaultJtagProperties(
                                    connectionDefaultChoice,
                                    connectionOverrideChoice,
                                    new Tag(jtagDefault, jtagDefaultChoiceNode));
                            }
                        }
                    }
                }
            }
        }
    }

    private ISelectDriverCallback selectDriverCallbackHandler = null;

    /**
     * Registers an class that is used to handle if more than one driver is available
     * to drive a particular cpu.
     *
     * @param handler    object to handle the select driver processing
     */
    public void setSelectDriverCallbackHandler(ISelectDriverCallback handler)
    {
        // Null removes the handler; the first matching driver is then always used.
        this.selectDriverCallbackHandler = handler;
    }



    /**
     * Used for simple testing of classes
     * @param args    command line arguments
     */
    static public void main(String[] args)
    {
        // One argument names the setup directory or a single setup file. A second names the
        // install directory, which also enables writing cpu files below.
        if (args.length != 2 && args.length != 1)
            System.out.println("Usage: SystemSetupWriter systemSetupDir hwDataBaseDir");
        else
        {
            long startTime = System.currentTimeMillis();

            SystemSetupWriter setup = new SystemSetupWriter();
            // set to specified install directory when valid.  Otherwise, set to null
            // so currently logged in user's hardware directory is used.
            setup.setInstallDirectory(args.length == 2 ? args[1] : null);

            File systemSetupDir = new File(args[0]);
            setup.setUserDirectory(systemSetupDir.getAbsolutePath());
            setup.loadHardwareDatabaseCache();
            // loadTime covers setup and cache loading only.
            long loadTime = System.currentTimeMillis();

            // get list of all system setup xml files
            File[] setupFiles = (systemSetupDir.isDirectory()) ? setup.getListOfSetupXMLFiles(args[0]) : new File[] { systemSetupDir };
            if (setupFiles != null)
            {
                for (int i = 0; i < setupFiles.length; i++)
                {
                    System.out.println("System Setup xml file " + setupFiles[i]);

                    // parse out debuggable cpu's in each board and device file
                    try {
                        ArrayList<Cpu> debuggableCpus = setup.getListOfCpus(setupFiles[i].getPath(), false);
                        if (debuggableCpus == null || debuggableCpus.size() == 0)
                            System.out.println("\tThere are no Debuggable Cpus.");
                        else
                        {
                            for (int j = 0; j < debuggableCpus.size(); j++)
                                System.out.println("\t" + debuggableCpus.get(j).toString());

                            // get list of extra device level properties
                            Map<String, String> deviceProperties = setup.getDeviceProperties(setupFiles[i].getPath(), null);
                            if (deviceProperties != null && deviceProperties.size() != 0)
                            {
                                System.out.println("\tDevice Properties");
                                Set<String> propNames = deviceProperties.keySet();
                                Iterator<String> j = propNames.iterator();
                                while (j.hasNext())
                                {
                                    String name = j.next();
                                    System.out.println("\t\t" + name + " = " + deviceProperties.get(name).toString());
                                }
                            }
                        }
                    }
                    catch( HardwareDbException e)
                    {
                        System.out.print("\tError Parsing file (");
                        System.out.print(setupFiles[i].getPath());
                        System.out.print(" @ line ");
                        System.out.print(Integer.toString(e.getLineNumber()));
                        System.out.print(")\n\t\t");
                        System.out.println(e.getMessage());
                    }
                }
            }
            else
            {
                System.out.println("No system setup xml files found in directory " + args[0]);
            }

            List<SetupItem> connections = setup.getListOfConnections().getComponents();
            if (connections.size() != 0)
            {
                System.out.println("Available Connections");
                for (int i = 0; i < connections.size(); i++)
                    System.out.println("\t" + connections.get(i).toString());
            }
            else
                System.out.println("No Connections Found");

            List<SetupItem> devices = setup.getListOfDevices().getComponents();
            if (devices.size() != 0)
            {
                System.out.println("Available Devices");
                for (int i = 0; i < devices.size(); i++)
                    System.out.println("\t" + devices.get(i).toString());
            }
            else
                System.out.println("No Devices Found");


            // main is inside the class, so it can call the private getListOfDrivers(null).
            List<SetupItem> deviceDrivers = setup.getListOfDrivers(null);
            if (deviceDrivers.size() != 0)
            {
                System.out.println("Device Drivers");
                for (int i = 0; i < deviceDrivers.size(); i++){
                    System.out.println("\t" + deviceDrivers.get(i).toString() + " - " + deviceDrivers.get(i).connectionType);
                }
            }
            else
                System.out.println("No Drivers Found");

            if (connections.size() > 0 && devices.size() > 0)
            {
                String errorMsg = setup.createNewConfiguration(
                    setup.getUserDirectory() + "/systemSetupTest.xml",
                    connections.get(connections.size()-1),
                    devices.get(devices.size()-1));

                if (errorMsg != null)
                    System.out.println("Trouble writing system setup XML file\n\t" + errorMsg);
            }

            Set<String> isaList = setup.getListOfISAs();
            if (isaList.size() != 0)
            {
                System.out.println("ISAs");
                for (Iterator<String> i = isaList.iterator(); i.hasNext(); ) {
                    String isa = i.next();
                    System.out.println("\t" + isa);

                    // Create CPU's from the ISAs...
                    if (args.length == 2)
                    	createCpuXmlFile(isa, args[1] + "/TargetDB/Cpus");
                }
            }
            else
                System.out.println("No ISAs found");

            long endTime = System.currentTimeMillis();
            System.out.format("\nElapsed Time = %d milliseconds", endTime - startTime);
            System.out.format(" (load time = %d milliseconds)\n", loadTime - startTime);

            // Writes back the hardware database cache loaded above.
            setup.storeHardwareDatabaseCache();
        }
    }

    /**
     * Implement this interface if more than one driver is found to support
     * a particular cpu and to provide a method to select the correct driver
     */
    public interface ISelectDriverCallback
    {
        /**
         * Called when more than one driver is found to support the particular
         * cpu and the handler is to determine which driver to use
         *
         * @param foundDrivers - all drivers that can be used
         * @return the driver to use.  Null means to abort the process.
         */
        public SetupItem selectDriver(List<SetupItem> foundDrivers);
    }

}
