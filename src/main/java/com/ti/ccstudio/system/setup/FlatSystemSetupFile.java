package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.ti.ccstudio.system.setup.SystemSetupReader.Board;
import com.ti.ccstudio.system.setup.SystemSetupReader.Connection;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.Device;
import com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile;

/**
 * A flattened view of a system setup file that gives quick access to its
 * CPUs, devices, board and connection.
 */
class FlatSystemSetupFile implements IFlatSystemSetupFile  {
    private IHardwareDbCachedFile cachedFile;
    
    private String fileName;
    private String[] installDirectories;
    
    /** All CPUs on the board */
    private ArrayList<Cpu> cpus = null;
    /** All debuggable CPUs on the board except routers & subpaths */
    private ArrayList<Cpu> cpusNoRouters = null;
    /** All debuggable CPUs on the board except subpaths */
    private ArrayList<Cpu> cpusNoSubPath = null;

    private Board board;
    private Connection connection;
    private ArrayList<Device> devices = null;
    /**
     * Creates a SystemSetupFile from hardware database cache
     * @param cacheFile
     * @param setupElements List of elements that will be scanned for Cpus, Devices,
     * a Connection, and a Board.
     * @param fileName
     * @param installDirectories list of installation directories used to resolve
     * <tt>INSTALL_DIR</tt> macros and blueprint macros of the form
     * <tt>${dirName}</tt>.
     */
    FlatSystemSetupFile(IHardwareDbCachedFile cacheFile, ArrayList<ISystemSetupComponent> setupElements,
            String fileName,
            String[] installDirectories) {
        cachedFile = cacheFile;
        this.fileName = fileName;
        this.installDirectories = installDirectories;
        
        // The order of setupElements matters. The first board and the first connection win, and
        // device order decides which device index 0 means in the null-filter lookups below.
        if (setupElements != null)
            for (ISystemSetupComponent elem : setupElements) {
                if (elem instanceof Cpu) {
                    if (cpus == null)
                        cpus = new ArrayList<Cpu>();
                    
                    cpus.add( (Cpu) elem );
                    
                } else if (elem instanceof Device) {
                    if (devices == null)
                        devices = new ArrayList<Device>();
                    
                    devices.add( (Device) elem );
                    
                } else if (elem instanceof Board) {
                    // take the first board
                    if (board == null)
                        board = (Board) elem;
                    
                } else if (elem instanceof Connection) {
                    // A later connection element is ignored, just as a later board is.
                    if (connection == null)
                        connection = (Connection) elem;
                }
            }
        
        // If there are CPUs, determine what subsets of the complete CPU
        // list to save to speed these checks up later.
        if (cpus != null) {
            // cpusNoSubPath keeps debuggable, non-subpath CPUs, and cpusNoRouters is built from
            // it, so it is always a subset. Order is preserved. For example, a plain CPU, a
            // router, a subpath and a second plain CPU give 3 and 2 entries. With no CPUs all
            // three lists stay null.
            cpusNoSubPath = new ArrayList<Cpu>(cpus.size());
            for (Cpu cpu : cpus) {
                if (!cpu.isSubpath() && cpu.isDebuggable())
                    cpusNoSubPath.add(cpu);
            }

            cpusNoRouters = new ArrayList<Cpu>(cpusNoSubPath.size());
            for (Cpu cpu : cpusNoSubPath) {
                if (!cpu.isRouter())
                    cpusNoRouters.add(cpu);
            }
        }
    }

    /**
     * Get the properties of the specified cpu.
     * 
     * @param cpu  the cpu whose properties are requested
     * @return  a map of properties and values read from System Setup file 
     * that pertain to the specified cpu.
     */
    @Override
    public Map<String, String> getCpuProperties(Cpu cpu) {
        // The complete CPU list, including subpaths, is passed here. On a missing cache or CPU
        // this returns a new modifiable empty map, unlike the unmodifiable empty maps returned
        // below.
        if (this.cachedFile != null && cpu != null) {
            return Cpu.getProperties(cpu, this.cpus, this.cachedFile, fileName, installDirectories);
        }
        return new HashMap<String, String>();
    }
    
    /**
     * Get the value of a specific cpu property.
     * 
     * @param cpu  the cpu whose property is requested
     * @param propertyName name of the property whose value is requested.
     * @return  value of the specified property, or null if the cpu doesn't define the property
     */
    @Override
    public String getCpuProperty(Cpu cpu, String propertyName) {
        if (this.cachedFile != null && cpu != null) {
            // Every call rebuilds the whole property map, so reading several properties is cheaper
            // through one getCpuProperties call.
            Map<String, String> properties = Cpu.getProperties(cpu, this.cpus, this.cachedFile, fileName, installDirectories);
            return properties.get(propertyName);
        }
        return null;
    }

    /**
     * Get the properties of the selected <board> tag in the system setup
     * @return Map.Entry for each property; attribute = key; value = value
     */
    @Override
    public Map<String, String> getBoardProperties() {
        if (this.board != null)
            return board.getProperties(this.cachedFile, fileName, installDirectories);
        else
            return Collections.unmodifiableMap(new HashMap<String, String>());
    }
    
    /**
     * Get the properties of the selected <connection> tag in the system setup
     * @return Map.Entry for each property; attribute = key; value = value
     */
    @Override
    public Map<String, String> getConnectionProperties() {
        if (this.connection != null)
            return this.connection.getProperties(this.cachedFile, fileName, installDirectories);
        else
            return Collections.unmodifiableMap(new HashMap<String, String>());
    }

    /**
     * Gets the properties of the specified device. If the device isn't in the list
     * of devices, an empty set of properties will be returned.
     * @param deviceFileNameFilter the name of the device file to be used as
     * a filter. The file name has to be an exact match.
     * 
     * @return  a map of properties and values read from System Setup file
     */
    @Override
    public Map<String, String> getDeviceProperties(String deviceFileNameFilter) {
        if (this.devices != null && this.devices.size() > 0) {
            for(Device device : this.devices) {
                // File.equals compares abstract pathnames without resolving them, so "dev.xml" and
                // "./dev.xml" differ, and case sensitivity follows the platform. A null filter
                // throws NullPointerException once any device exists.
                if (new File(device.getFileName()).equals(new File(deviceFileNameFilter)))
                    return device.getProperties(this.cachedFile, fileName, installDirectories);
            }
        }
        return Collections.unmodifiableMap(new HashMap<String, String>());
    }
    
    /**
     * Gets the properties of the specified device
     * @param cpuFilter the cpu for which the device is desired.
     * If null, then the first device in the list of devices is used.
     * @return  a map of properties and values read from System Setup file
     */
    @Override
    public Map<String, String> getDeviceProperties(Cpu cpuFilter) {
        
        if (this.devices != null && this.devices.size() > 0) {
            // A null filter selects the first device in element order.
            if (cpuFilter == null) {
                return this.devices.get(0).getProperties(this.cachedFile, fileName, installDirectories);
            } 
            
            Device parentDevice = cpuFilter.findParentDevice(this.devices);
            if (parentDevice != null)
                return parentDevice.getProperties(this.cachedFile, fileName, installDirectories);
        }
        return Collections.unmodifiableMap(new HashMap<String, String>());
    }
    
    /**
     * Get a list of all the cpus on this setup, not including subpaths or
     * routers if requested. 
     * @param includeRouters If this is true, any device that is designated 
     * as a router (meaning it is on the free chain) will be included in the list.
     * 
     * @return ArrayList of Cpus that includes only the cpus for this
     * particular board, device or card.
     */
    @Override
    public ArrayList<Cpu> getListofCpus(boolean includeRouters) {
        // These are the internal lists, not copies, so a caller that modifies them changes this
        // object. Both are null when the setup has no CPUs.
        if (!includeRouters)
            return cpusNoRouters;
        else
            return cpusNoSubPath;
    }
    
    
    /**
     * Get a list of all the cpus on this configuration, not including subpaths
     * Filtered by a specified device. (Only applicable if the file is a board.)
     * @param includeRouters If this is true, any device that is designated 
     * as a router (meaning it is on the free chain) will be included in the list.
     * @param filter If this list represents a device that is part of a board, only the 
     * CPUs on this device will be returned. 
     * 
     * @return ArrayList of Cpus that includes only the cpus for this
     * particular board, device or card. If cpu list is null, returns null
     */
    @Override
    public ArrayList<Cpu> getListofCpus(String filter, boolean includeRouters) {
        ArrayList<Cpu> listOfAllCpus = this.getListofCpus(includeRouters);
        if (listOfAllCpus == null)
        	return null;
        
		// For a device or card configuration the filter is ignored and the internal unfiltered
		// list is returned.
		if (!this.isBoard()) {
			return listOfAllCpus;
		}

		// For a board, a CPU is kept only if its parent device's file matches the filter. With no
		// devices the result is a new empty list, not null.
		List<Cpu> filteredCpus = new LinkedList<Cpu>();
		// If this is a board and there are CPUs, then filter out
		// those not included based on the specified filter.
		if (devices != null && !devices.isEmpty()) {
			for (Cpu cpu : listOfAllCpus) {
				Device parentDevice = cpu.findParentDevice(devices);
				if ((null != parentDevice)
						&& (new File(parentDevice.getFileName()).equals(new File(filter)))) {
					filteredCpus.add(cpu);
				}
			}
		}

		return new ArrayList<Cpu>(filteredCpus);
    }
    
    /**
     * Get the parent CPU of the cpu passed in
     * @return Parent CPU or null if no parent Cpu
     */
    @Override
    public Cpu getParentCpu(Cpu child) {
        // Only debuggable, non-subpath CPUs can be found as parents. When the setup has no CPUs,
        // the list passed here is null.
        return child.findParentCpu(this.cpusNoSubPath);
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccstudio.system.setup.IFlatSystemSetupFile#getSubpathTypeProperty(com.ti.ccstudio.system.setup.SystemSetupReader.Cpu)
     */
    @Override
    public String getSubpathTypeProperty(Cpu directTap) {
    	// No exception propagates from here; a failed look-up gives null, as a missing value does.
    	try {
			return getSubpathProperty(directTap, HWDB.SUBPATH_TYPE_PROPERTY);
		} catch (Exception e) {
			return null;
		}
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccstudio.system.setup.IFlatSystemSetupFile#getSubpathPortProperty(com.ti.ccstudio.system.setup.SystemSetupReader.Cpu)
     */
    @Override
    public int getSubpathPortProperty(Cpu directTap) {
    	try {
			String propertyValue = getSubpathProperty(directTap, HWDB.SUBPATH_PORT_PROPERTY);
			if (propertyValue == null)
				return -1;
			// Integer.decode accepts decimal, hex and octal forms: "16" gives 16, "0x10" gives 16
			// and "010" gives 8. A missing or unparseable value gives -1.
			return Integer.decode(propertyValue);
		} catch (Exception e) {
			return -1;
		}
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccstudio.system.setup.IFlatSystemSetupFile#getSubpathProperty(com.ti.ccstudio.system.setup.SystemSetupReader.Cpu, java.lang.String)
     */
    @Override
    public String getSubpathProperty(Cpu cpu, String propertyName) {
        if (this.cpus != null) {
        	// The full list is searched because subpath CPUs are excluded from both filtered
        	// lists.
        	Cpu parentSubpath = cpu.findParentSubPath(this.cpus);
        	if (null != parentSubpath) {
        		return getCpuProperty(parentSubpath, propertyName);
        	}
        }
        return null;
    }

    /**
     * @return The root id for a board and the part number for a device/card.
     */
    @Override
    public String getUniqueId() {
        // A board is identified by the cached file's root id. Otherwise the first device's part
        // number is used, which is null when there are no devices.
        if (isBoard())
            return cachedFile.getRootId();
        else
            return getPartNumber();
   }

    @Override
    public String getPartNumber() {
        return getPartNumber(null);
    }

    
	/**
	 * @return The part number of the device containing the cpu passed in, 
	 * or if null passed in, the part number of the first device.
	 */
	@Override
	public String getPartNumber(Cpu cpuFilter) {
		if (this.devices == null || this.devices.isEmpty()) {
			return null;
		}
    	
		if (cpuFilter == null) {
			return this.devices.get(0).getPartNumber();
		}

		Device parentDevice = cpuFilter.findParentDevice(this.devices);
		if (parentDevice != null)
			return parentDevice.getPartNumber();

		// If we get here, the device doesn't exist in the list.
		return null;
	}

    @Override
    public List<String> getIncludedDeviceFileNames() {
        List<String> fileNames = new LinkedList<String>();
        // A device or card configuration always yields an empty list. Each call builds a new list.
        if (isBoard() && devices != null) {
            for (Device device : devices)
                fileNames.add( device.getFileName() );
        }
        return fileNames;
    }
    /**
     * @return true if this is a board, false if a device/card config
     */
    @Override
    public boolean isBoard() {
        // Whether a board element was present decides every board-specific branch in this class.
        if (board != null)
            return true;
        return false;
    }
    
    /**
     * @return <code>true</code> if at least one device/card defined in a setup
     *         configuration has a <tt>&lt;processors&gt;</tt> tag; returns
     *         <code>false</code> otherwise. If no devices cards are defined,
     *         this returns <code>false</code>.
     */
    @Override
    public boolean doesDeviceHaveProcessorsTag() {
    	if (cachedFile != null)
    		return cachedFile.doesDeviceHaveProcessorsTag();
    	return false;
    }
    
    @Override
    public ArrayList<File> getInstances(String driverName) {
    	// With no cached file the result is an empty list. A HardwareDbException yields null, so
    	// callers can tell a failed lookup from an absent cache.
    	ArrayList<File> result = new ArrayList<File>(1);
    	if (cachedFile != null)
    		try {
    			result = cachedFile.getInstances(driverName, fileName, installDirectories);
    		} catch (HardwareDbException e) {
    			result = null;
    		}

    	return result;
	}
}
