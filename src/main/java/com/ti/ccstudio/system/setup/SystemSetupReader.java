package com.ti.ccstudio.system.setup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

public class SystemSetupReader {
	
	/**
	 * An empty name is stored as null. Properties come from the board's own id.
	 */
	public static class Board  extends AbstractSystemSetupComponent 
	{
		// ========================== Constructors =======================		
		private Board(String name, CpuIdentifier id)
		{   
			this.name = 
			(name == null || name.length() == 0) 
			? null 
			: name;
			this.id = id;
		}

		// ========================= Implementation of  ISystemSetupComponent ==========
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
		 */
		@Override
		public String getIconDescriptor() {
			return "board";  //$NON-NLS-1$
		}
		
		Map<String, String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
		{
		    ArrayList<Property> properties = cacheFile.getListOfProperties(id, false, fileName, installDirectories);
		    if (properties != null)
		    {
		        return Property.getProperties(properties, null);
		    }
		    else
		    {
		        return Collections.unmodifiableMap(new HashMap<String, String>());
		    }
		}
	}

	
	/**
	 * connectionName holds the id attribute of the connection element, and connectionType the Type
	 * of its connectionType child.
	 */
	public static class Connection extends AbstractSystemSetupComponent 
	{
		// ========================= Fields ==============================
		/**
		 * Private name set by the user in CCstudio - usually something like USB0.
		 */
		private String connectionName  = null;
		
		/**
		 *  JTAG | SK | SC | RTDX
		 */
		private String connectionType = null;
		
		private ArrayList<Driver> drivers;
	
		// ========================== Constructors =======================
		private Connection(String name, String connectionType, String connectionName, CpuIdentifier id)
		{
			this.name = 
				(name == null || name.length() == 0) 
				? null 
				: name;
			this.id = id;
			 this.connectionName = (connectionName == null || connectionName.length() == 0) ? null :  connectionName;
			 this.connectionType = (connectionType == null || connectionType.length() == 0) ? null : connectionType;		 
		}
		
		/**
		 * Fields start null so assign copies every value from copy.
		 */
		private Connection(Connection copy)
		{
			this.name = null;
			this.connectionName  = null;
			this.connectionType = null;
		        
		 
		    assign(copy);
		}
		
		// ========================= Implementation of  ISystemSetupComponent ==========
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
		 */
		@Override
		public String getIconDescriptor() {
			return "connection";  //$NON-NLS-1$
		}

		Map<String, String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories) 
		{
		    ArrayList<Property> properties = cacheFile.getListOfProperties(id, false, fileName, installDirectories);
		    if (properties != null)
		    {
		        return Property.getProperties(properties, null);
		    }
		    else
		    {
		        return Collections.unmodifiableMap(new HashMap<String, String>());
		    }
		}
		
		// ======================= Other Methods =========================			 	
		 private void assign(Connection from)
		 {
			 // connectionName and connectionType are kept once set, so when merging into an
			 // existing connection its first values win.
			 if (from != null)
			 {
			 	super.assign(from);
	
				// First Set Name
				if (connectionName == null)
					connectionName = from.connectionName;

				// Set connectionType
				if (connectionType == null)
					connectionType = from.connectionType;

			   
			 }
		 }

		 /**
		  * Adds the driver to this connection, or merges it into an already
		  * added driver with the same id.
		  * @param driver
		  */
		 private void addDriver(Driver driver)
		 {
		     if (drivers == null)
		         drivers =  new ArrayList<Driver>(3);
		     
		     for (Iterator<Driver> it = drivers.iterator() ; it.hasNext() ;)
		     {
		         Driver  d = it.next();
		         // A driver with an equal id merges into the kept one by Driver.assign rules.
		         if (d.id.compareTo(driver.id) == 0)
		         {
		             d.assign(driver);
		             return;         
		         }
		     }
		     drivers.add(driver);        
		 }
		 
		 /**
		  * This method returns the first driver that is compatible with the ISA passed in
		  * @param isa
		  * @return
		  */
		 private Driver findDriver(String isa)
		 {
		     // drivers is null until the first addDriver. The first compatible driver in insertion
		     // order wins.
		     if (drivers != null)
		     {
                 for (Iterator<Driver> it = drivers.iterator() ; it.hasNext() ;)
                 {
                     Driver d = it.next();
                     if ((d.isa != null) && HardwareDatabaseReader.isCompatibleISA(d.isa,isa)) 
                     {
                         return d;         
                     }
                 }		         
		     }
		     return null;
		 }
		 
		 static private Connection findConnectionInList(ArrayList<ISystemSetupComponent> setupElements, CpuIdentifier setupElementId)
		 {
		     ISystemSetupComponent connection;
		     connection = AbstractSystemSetupComponent.findElementInList(setupElements, setupElementId);
		     // An element with this id that is not a Connection gives null.
		     if ((connection != null) && (connection instanceof Connection))
		     {
		         return (Connection) connection;
		     }
		     return null;
		 }
		 
	}

	/**
	 * A cpu, router or subpath. Subpaths carry SUB_PATH as isa, and bypassed cpus an isa starting
	 * with BYPASS.
	 */
	public static class Cpu extends AbstractSystemSetupComponent 
	{
		// ==========================Constants ========================
		private static final String SUB_PATH = "<subpath>"; //$NON-NLS-1$
        
		// ========================= Fields ==============================
		
		/**
		 * The associated connection object.  Remember that 
		 * for shared microprocessors. there may be multiple cpus for the same
		 * connection type.
		 */
		private  Connection connection;
		
		public String isa;
		
		// ========================= Constructors =========================
		/**
		 * Private Cpu constructor.
		 * 
		 * @param id cpu id
		 * @param isa class string of instruction set associated with the cpu
		 */
		private Cpu(CpuIdentifier id, String name, String isa, Connection connection)
		{ 
		    this.id = id;
			this.name = 
				(name == null || name.length() == 0) 
				? null 
				: name;
			this.isa  = 
				(isa == null || isa.length() == 0) 
				? null 
				: isa;

		    this.connection = connection;  
		}

		/**
		 * Copy constructor
		 * @param cpu cpu to copy
		 */
		public Cpu(Cpu cpu)
		{			
			// Fields start unset and assign copies them. The connection is shared, not copied.
			assign(cpu);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() 
		{
		    if ((name == null) && (id == null))
		    {
		        return ""; //$NON-NLS-1$
		    }
		    
            if (connection == null)
            	 
            {
                // Without a connection the label is the name, or the id when there is no name.
                return (name == null)? id.id : name;
            }
                
                
		    // Example: name "C28xx_0" on connection "XDS" gives "XDS\C28xx_0". getErrorMessages
		    // uses this label for duplicate checks.
		    return connection.toString() + '\\' + ((name == null)? id.id : name);
		}
		
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getDecoratedLabelText()
		 */
		@Override
		public String getDecoratedLabelText() 
		{
            // Routers and subpaths get no "(bypassed)" suffix even when their isa starts with
            // BYPASS.
            if (isBypassed() && !isRouter() && !isSubpath())
            {
                return getName() + " (bypassed)"; //$NON-NLS-1$
            }
            		    
		   return getName();
		} 

		/**
		 * This method is used to get the idString of the connection object 
		 * with which the cpu is attached.  It is used to construct the Cpu 
		 * Display Name. 
		 * @return					The idString of the connection or NULL if no id
		 */
		public String getBoardName()
		{
	        return (connection == null) ? null : connection.toString();
		}
		
		/**
		 * This method is used to search a given array of Cpu objects 
		 * to find the "parent Cpu" of the Cpu object that is making this call.
		 * SubPaths are not considered as parents.
		 * 
		 * @param potentialParents	The array of Cpu objects to search through.
		 * @return					A Cpu object of the parent if found, Null otherwise.
		 */
		public Cpu findParentCpu(ArrayList<Cpu> potentialParents)
		{
		    Cpu result = null;
		    
			// Keeps the nearest ancestor. Itself and subpaths are skipped.
			int highScore = Integer.MAX_VALUE;
			for(Iterator<Cpu> i = potentialParents.iterator(); i.hasNext(); )
			{ 
				Cpu c = i.next();
				if ((id.compareTo(c.id) != 0) && !c.isSubpath()) 
				{
					int score = id.isChildOf(c.id);
					if ((score > 0) && (score < highScore)) 
					{
						highScore = score;
						result = c;
					}
				}
			}
			return result;
		}
		
		/**
		 * This method is used to search a given array of Cpu objects
		 * to find the "parent SubPath" of the Cpu object that is making this call.
		 *
		 * @param potentialParents	The array of Cpu objects to search through.
		 * @return					A Cpu object of the parent if found, Null otherwise.
		 */
		Cpu findParentSubPath(ArrayList<Cpu> potentialParents)
		{
			Cpu result = null;
		    
			// Same as findParentCpu, but only subpaths qualify.
			int highScore = Integer.MAX_VALUE;
			for(Iterator<Cpu> i = potentialParents.iterator(); i.hasNext(); )
			{
				Cpu c = i.next();
				if ((id.compareTo(c.id) != 0) && c.isSubpath())
				{
					int score = id.isChildOf(c.id);
					if ((score > 0) && (score < highScore))
					{
						highScore = score;
						result = c;
					}
				}
			}
			return result;
		}
		
		/**
		 * This method is used to search a given array of Device objects
		 * to find the "parent Device" of the Cpu object that is making this call.
		 * 
		 * @param potentialParents 	The array of Device objects to search through.
		 * @return					The closest parent Device if found, Null otherwise.
		 */
		Device findParentDevice(ArrayList<Device> potentialParents)
		{
		    Device result = null;
			// No self check is needed: isChildOf gives 0 for an equal identifier.
			int highScore = Integer.MAX_VALUE;
			for(Iterator<Device> i = potentialParents.iterator(); i.hasNext(); )
			{
				Device c = i.next();
				int score = id.isChildOf(c.id);
				if ((score > 0) && (score < highScore)) 
				{
					highScore = score;
					result = c;
				}
			}
			return result;
		} 
		
		/**
		 * This method is used to copy the properties of one Cpu object into another Cpu object.
		 * Note: The properties are only copied one way. The "from" object must be of the higher priority.
		 * The properties of the "to" object(this object) will only be changed if a property of the
		 * "from" object is specified.
		 * 
		 * @param from		The parent to copy values from.
		 */
		private void assign(Cpu from)
		{
		    // isa and connection change only when from has them. id always changes and name only
		    // when non-empty, through super.assign.
		    if (from != null)
		    {
		        super.assign(from);
			   	isa = (from.isa == null) ? isa : from.isa;
				connection = (from.connection == null) ? connection : from.connection;
			 }
		}

		/**
		 * This method is used to determine if the Cpu object that is making this call is a SubPaths node.
		 * @return		Whether or not this Cpu object is a SubPath node.
		 */
		boolean isSubpath()		
		{
			return (isa == null) ? false : isa.compareTo(SUB_PATH) == 0;
		}

		
		/**
		 * This method is used to determine if the Cpu object that is making this call has an associated driver
		 * @return		Whether or not this Cpu object is does/doesn't have an associated driver.
		 */
		boolean isDebuggable()		
		{
		    // Without a connection a non-bypassed cpu counts as debuggable. With one, it needs a
		    // compatible driver marked debuggable.
		    if ((isa == null) || isa.startsWith("BYPASS")) //$NON-NLS-1$
		        return false;
		    
		    if (connection == null)
		        return true;

		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		        return driver.isDebuggable();
	
		  
			return false;
		}
		
		/**
		 * This method is used to determine if the Cpu object that is making this call is bypassed.
		 * @return		Whether or not this Cpu object is bypassed.
		 */
		boolean isBypassed()	
		{
			if ((isa == null) || !isa.startsWith("BYPASS")) //$NON-NLS-1$
				return false;
			else
				return true;
		}
		
		/**
		 * This method is used to determine if the Cpu object that is making this call has an associated driver
		 * @return		Whether or not this Cpu object is does/doesn't have an associated driver.
		 */
		boolean isMissingDriver()		
		{
		    // Cpus without a connection or isa, and bypassed ones, never count as missing a
		    // driver.
		    if ((connection == null) || (isa == null) || isa.startsWith("BYPASS")) //$NON-NLS-1$
		        return false;

		    Driver driver = connection.findDriver(isa);
			return (driver==null);

		}		
		
		/**
		 * This method is used to determine if the driver of this Cpu supports multiple boards
		 * @return		Whether or not the driver supports the given board location.
		 */
		boolean isMultiBoard(String boardLocation)		
		{
            // Unknown cases count as capable, so only a known driver can fail the check.
            if ((connection == null) || (isa == null) || isa.startsWith("BYPASS")) //$NON-NLS-1$
                return true;
            
		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		    {
		        return driver.isMultiBoard(boardLocation);
			}
	    
		    return true;

		}

		
		/**
		 * This method is used to determine if the driver of this Cpu supports multiple processors
		 * @return		Whether or not the driver supports multiple processors.
		 */
		boolean isMultiProcessor()		
		{
            if ((connection == null) || (isa == null) || isa.startsWith("BYPASS")) //$NON-NLS-1$
                return true;

		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		    {
		        return driver.isMultiProcessor();
			}
	    
		    return true;

		}
		
		/**
		 * This method is used to determine the location of the driver file
		 * @return		The driver location, or null if there is none.
		 */
		String getDriverLocation()		
		{
            if ((connection == null) || (isa == null) || isa.startsWith("BYPASS")) //$NON-NLS-1$
                return null;

		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		    {
		        return driver.getDriverLocation();
			}
	    
			return null;
		}


		/**
		 * This method is used to determine if the Cpu object that is making this call is a router.
		 * @return		Whether or not this Cpu object is a router.
		 */
		public boolean isRouter()				
		{
            // Unlike the checks above, a bypassed cpu can still be a router when a compatible
            // driver exists for its isa.
            if ((connection == null) || (isa == null))
                return false;
                
		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		    {
		        return driver.isRouter();
			}
	    
			return false;

		}	
		
		
		/**
		 * This method is used to determine the associated ProcessorID object of the Cpu object that 
		 * is making this call.  The ProcessorID object is described in the ProcessorID class.
		 * @return		The associated ProcessorID object.
		 */
		public ProcessorID getProcID()		
		{
            if ((connection == null) || (isa == null))
                return null;

		    Driver driver = connection.findDriver(isa);
		    if (driver != null)
		    {
		        return new ProcessorID(driver.procId);
		        
		    }   
			return null;
		} 
				
		
		public boolean isNonDebug() 		
		{
			ProcessorID procID = getProcID();

			if (procID == null)
				return false;
			else
				return procID.isNonDebug();
		}
		
		// ========================= Implementation of  ISystemSetupComponent ==========
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
		 */
		@Override
		public String getIconDescriptor() {
			// The order decides which icon wins: a bypassed router shows "router", and a non-debug
			// processor wins over a missing driver.
			if (isRouter()) {
				return "router"; //$NON-NLS-1$
	        }	
		    
			if (isSubpath()) {
				return "subpath"; //$NON-NLS-1$
			} 
			
			if (isBypassed()) {
				return "bypass"; //$NON-NLS-1$
			} 
			
			// There is not much difference in the ISA between TI simulator cpu's and JTAGOnly cpu's
			// so the ProcID decides whether it is a non debug core.
			if(isNonDebug()) {
				return "nondebug"; //$NON-NLS-1$
			} 
						 			
			if (isDebuggable()) {
				return "cpu"; //$NON-NLS-1$
			}		
			    						
			return "nodriver"; //$NON-NLS-1$
		}
		
		/**
		 * This method is used to get the properties associated with a certain Cpu object. 
		 * If the Cpu is a SubPath then, the SubPath was just added to the list of Cpu objects provided so, we will search that
		 * list for a parent Cpu object to get the properties from. Otherwise, it is a normal Cpu object so, that Cpu object's properties are simply returned back.
		 * 
		 * @param cpu					The Cpu object to get the properties of.
		 * @param cpusAndRouters		The Array of all Cpu objects to search through.
		 * @return 						The Properties object of the Cpu object.
		 */
		static Map<String, String> getProperties(Cpu cpu, ArrayList<Cpu> cpusAndRouters, IHardwareDbCachedFile  cacheFile,
		        String fileName, String[] installDirectories)
		{
		    ArrayList<Property> defaultProperties = null;
			// A subpath takes its driver from the nearest non-subpath ancestor Cpu. Every other
			// cpu uses itself, and a subpath without such an ancestor gets an empty map.
			Cpu router = cpu.isSubpath() ? cpu.findParentCpu(cpusAndRouters) : cpu;

			if ((router != null) && (router.connection != null) && (router.isa != null)) 
			{ 
		        Driver driver = router.connection.findDriver(router.isa);
		        if (driver != null)
		        {
		            // A subpath gets only the driver's SubPath properties. Values set on the cpu's
		            // own id then override by property id.
		            defaultProperties = cacheFile.getListOfProperties(driver.id, cpu.isSubpath(), fileName, installDirectories);
		            if (defaultProperties != null)
		            {
		                ArrayList<Property> overrideProperties = cacheFile.getListOfProperties(cpu.id, false, fileName, installDirectories);
		                return Property.getProperties(defaultProperties, overrideProperties);  
		            }
			    }
			} 
			else if (router != null) 
			{
			    // Without a connection or isa, the cpu's own properties are used with no
			    // overrides.
			    defaultProperties = cacheFile.getListOfProperties(cpu.id, false, fileName, installDirectories);
	            if (defaultProperties != null)
	            {
	                return Property.getProperties(defaultProperties, null);  
	            }
			}
			// Also reached when no compatible driver exists or it defines no properties. The empty
			// result is unmodifiable, while non-empty results are plain HashMaps.
			return Collections.unmodifiableMap(new HashMap<String, String>());
		}
	}
	
	private static class CpuCache
	{
	    
	    // ========================= Types =================================
		private static class FileStamp implements ISystemSetupFileStamp
		{
		    private ArrayList<CpuCacheItem> includedFiles;
		    
		    FileStamp() 
		    {
		        includedFiles = new ArrayList<CpuCacheItem>(5);
		    }
		    
		    void addIncludeFile(CpuCacheItem file)
		    {
		        includedFiles.add(file);
		    }
            /* (non-Javadoc)
             * @see java.lang.Comparable#compareTo(java.lang.Object)
             */
		    @Override
            public int compareTo(ISystemSetupFileStamp obj) 
		    {
		        // Never positive. Returns 0 when both stamps list the same number of files with
		        // equal modified times position by position, -1 otherwise. It works as an equality
		        // test, not an ordering.
		        FileStamp fileStamp;
			        
		        if (obj instanceof FileStamp)
		        {
		            fileStamp = (FileStamp) obj;
		            
		            if (includedFiles.size() !=  fileStamp.includedFiles.size())
		            {
		                return -1;
		            }

		            // Positions matter: the same files in another include order compare as
		            // different.
		            for (int i = includedFiles.size() ; i-- > 0; )
		            {
		                if (includedFiles.get(i).lastModified != fileStamp.includedFiles.get(i).lastModified)
		                {
		                    return -1;
		                }
		            }
		        }
		        else
	            {
		            return -1;		                
		        }
		        
		        return 0;
            }
		}
	    
		private  interface ICpuOperation  extends Serializable
		{
			void addToListOfSetupElements(ArrayList<ISystemSetupComponent> cpuList,  String newName, String newIsa, Connection connection,
			        String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)  throws HardwareDbException;
			
			void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly,
		            String fileName, String[] installDirectories) ;
		}		 
	
		private static abstract class AbstractCpuOperation  implements ICpuOperation
		{
			public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, 
					String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
			{
				// do nothing
			}

	        public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly,
	                String fileName, String[] installDirectories) 
	        {
	            // do nothing;
            }			
		}

		private static class AddCpuOperation  extends AbstractCpuOperation
		{
		    private Cpu cpuToAdd;

		    AddCpuOperation(Cpu cpuToAdd)
			{
			    super();
		        this.cpuToAdd = cpuToAdd;
			}
		    
		    @Override
			public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> cpus, String newName, String newIsa, Connection connection, 
			        String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
            {
                if (cpus != null)
                {
                    Cpu newCpu;
                    
                    //-------------------------------------------
                    newCpu = new Cpu(cpuToAdd);
                    
                    // Instance overrides apply only to a cpu without an id, i.e. one that is the
                    // root element of its file.
                    if ((newName != null) && (newCpu.id == null))
                    {
                        newCpu.name = newName;
                    }
                    if ((newIsa != null) && (newCpu.id == null))
                    {
                        newCpu.isa = newIsa;
                    }
                    
                    if (parentId != null)
                    {
                        // Moves the id under parentId, e.g. "c1" under "b.sys" becomes "c1.b.sys".
                        // A null id takes parentId itself.
                        newCpu.id       = new CpuIdentifier(newCpu.id, parentId);
                    }
                    if (newCpu.connection != null)  // Note we need to find the connection under the new parent
                    {
                        // The template's connection belongs to the unmoved file. Its moved copy
                        // must already be in cpus, so the connection operation has to replay
                        // first. No match leaves the cpu without a connection.
                        newCpu.connection = Connection.findConnectionInList(cpus, new CpuIdentifier(newCpu.connection.id, parentId));
                    }
                    else
                    {
                        newCpu.connection = connection;
                    }
                    // With a connection filter, only cpus whose connection name equals it exactly
                    // are added.
                    if ((connectionName == null)
                            || ((newCpu.connection != null)  && (newCpu.connection.connectionName != null) 
                                    && (connectionName.compareTo(newCpu.connection.connectionName) == 0)))
                    {
                        addCpu(cpus, newCpu);
                    }
                }
            }
		    
		    
			/**
			 * An element with an equal id is merged by Cpu.assign instead of adding another. An
			 * element with a cpu id is assumed to be a Cpu.
			 */
			private void addCpu(ArrayList<ISystemSetupComponent> cpuList, Cpu newCpu)
			{
				for(Iterator<ISystemSetupComponent> i = cpuList.iterator(); i.hasNext(); )
				{
					ISystemSetupComponent s = i.next();
					if (((AbstractSystemSetupComponent)s).id.compareTo(newCpu.id) == 0)
					{   
					    ((Cpu)s).assign(newCpu);
						return; 			
					}
				}    
				cpuList.add(newCpu);
			}
		    
		    /* (non-Javadoc)
		     * @see java.lang.Object#toString()
		     */
		    @Override
		    public String toString() 
		    {
		        if (cpuToAdd.isSubpath())
		        {
		            return "Add subpath " + cpuToAdd.getName();//$NON-NLS-1$
		        }
		        return "Add Cpu " + cpuToAdd.getName();//$NON-NLS-1$
		    }
		    
		}

		private static class AddDriverOperation  extends AbstractCpuOperation
		{
		    private Driver driverToAdd;
		    private String connectionType;
		    private CpuIdentifier connectionId;
		    
		    AddDriverOperation(String connectionType, Driver driverToAdd, CpuIdentifier connectionId)
			{
			    this.connectionType  = connectionType;
			    this.driverToAdd     = driverToAdd;
			    this.connectionId    = connectionId; 
			}
		    
		    @Override
			public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection,
					String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
            {
                Driver newDriver;

                // A Driver is only needed if its connection is in the list
                //-------------------------------------------
            	if(connection == null) {
            		// Inside an included file the connection comes from the enclosing include.
            		// Otherwise the connection from the same file is looked up under parentId.
            		connection = Connection.findConnectionInList(setupElements, new CpuIdentifier(connectionId, parentId));		                
            	}
                if ((connection != null) && (connection.connectionType != null) 
                        && (connection.connectionType.compareTo(connectionType) == 0))
                {
                    // The copy starts debuggable, so only a non-debuggable template makes it
                    // false.
                    newDriver = new Driver(driverToAdd);
                    
                    if (parentId != null)
                    {
                        newDriver.id    = new CpuIdentifier(newDriver.id, parentId);
                    }
                   
                    
                    connection.addDriver(newDriver);
                }
            }

		    /* (non-Javadoc)
		     * @see java.lang.Object#toString()
		     */
		    @Override
		    public String toString() 
		    {
		        return "Add Driver " + (driverToAdd.id != null ? driverToAdd.id.toString()  : "<null>");
		    }
			
		}

		private static class AddPropertyOperation  extends AbstractCpuOperation
		{
		    private Property propertyToAdd;
		    private boolean subPathProperty;
		    
		    AddPropertyOperation(Property propertyToAdd, boolean subPathProperty)
			{
			    this.propertyToAdd   = propertyToAdd;
			    this.subPathProperty = subPathProperty; 
			}
		    
            @Override
            public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly,
                    String fileName, String[] installDirectories) 
            {
                // A property belongs to the owner whose identifier equals its id's parent. Subpath
                // and normal properties are kept apart, so a subpath query gets only
                // SubPath="true" entries. parentId must not be null.
                if ((parentId.compareTo(propertyToAdd.id.parent) == 0) && (this.subPathProperty == subPathPropertiesOnly))
                {
                	properties.add(propertyToAdd);
                }   
	            }

		    /* (non-Javadoc)
		     * @see java.lang.Object#toString()
		     */
		    @Override
		    public String toString() 
		    {
		        return "Add Property " + (propertyToAdd.id != null ? propertyToAdd.id.toString()  : "<null>");
		    }

	  }

		private static class AddDeviceOperation  extends AbstractCpuOperation
		{
		    private CpuIdentifier id;
		    private String name;
		    private String partnum;
		    private boolean  hasProcessorsTag;
		    
		    AddDeviceOperation(CpuIdentifier id, String name, String partnum, boolean hasProcessorsTag)
			{
		        super();
			    this.id              = id; 
			    this.name            = (name == null || name.length() == 0) ? null : name;
			    this.partnum         = partnum;
			    this.hasProcessorsTag  = hasProcessorsTag;
			}
		    
		    @Override
			public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, 
			        String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
            {
                if (setupElements != null)
                {
                    CpuIdentifier newId;
                    newId       = new CpuIdentifier(this.id, parentId);
                    
                    // fileName is the file this device operation was read from.
                    addDevice(setupElements, new Device(newId, 
                            ((newName != null) && (this.id == null)) ? newName : name, fileName, partnum));

                }
            }
		    
		    /**
		     * Device.assign does not copy fileName, so a merged device keeps the file of the first
		     * one added. partnum is replaced, even by null.
		     */
		    private void addDevice(ArrayList<ISystemSetupComponent> deviceList, Device newDevice)
			{
				for(Iterator<ISystemSetupComponent> i = deviceList.iterator(); i.hasNext(); )
				{
					ISystemSetupComponent s = i.next();
					if (((AbstractSystemSetupComponent)s).id.compareTo(newDevice.id) == 0)
					{
					    ((Device)s).assign(newDevice);
						return; 			
					}
				}    
				deviceList.add(newDevice);
			}

		    /* (non-Javadoc)
		     * @see java.lang.Object#toString()
		     */
		    @Override
		    public String toString() 
		    {
		        return "Add Device " + (id != null ? id.toString()  : "<null>");
		    }
		}


		private static class AddBoardOperation  extends AbstractCpuOperation
		{
		    private CpuIdentifier id;
		    private String name;
		    private boolean  hasProcessorsTag;
		    
		    AddBoardOperation(CpuIdentifier id, String name, boolean hasProcessorsTag)
			{
		        super();
			    this.id              = id; 
			    this.name            = (name == null || name.length() == 0) ? null : name;
			    this.hasProcessorsTag  = hasProcessorsTag;
			}
			    
		    public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection,
					String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
            {
                if (setupElements != null)
                {
                    CpuIdentifier newId;
                    newId       = new CpuIdentifier(this.id, parentId);
                    
                    this.addBoard(setupElements, new Board(((newName != null) && (this.id == null)) ? newName : this.name, newId));
                    
                }
            }
            private void addBoard(ArrayList<ISystemSetupComponent> deviceList, Board newBoard)
			{
				for(Iterator<ISystemSetupComponent> i = deviceList.iterator(); i.hasNext(); )
				{
					ISystemSetupComponent s = i.next();
					if (((AbstractSystemSetupComponent)s).id.compareTo(newBoard.id) == 0)
					{
					    ((Board)s).assign(newBoard);
						return; 			
					}
				}    
				deviceList.add(newBoard);
			}

		    /* (non-Javadoc)
		     * @see java.lang.Object#toString()
		     */
		    @Override
		    public String toString() 
		    {
		        return "Add Board " + (id != null ? id.toString()  : "<null>");
		    }
			    
		}    
		
		private static class AddConnectionOperation  extends AbstractCpuOperation
		{
		    private Connection connectionToAdd;
		    
		    AddConnectionOperation(Connection connectionToAdd)
			{
		        super();
			    this.connectionToAdd = connectionToAdd; 
			}
		    
		    public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, 
					String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
            {
                Connection newConnection;

                //-------------------------------------------
                newConnection = new Connection(connectionToAdd);
              
                if ((newName != null) && (newConnection.id == null))
                {
                	newConnection.name = newName;
                }

                newConnection.id        = new CpuIdentifier(newConnection.id, parentId);
                
                addConnection(setupElements, newConnection);
            }
            		    
			
			private void addConnection(ArrayList<ISystemSetupComponent> connectionList, Connection newConnection)
			{
				if ((newConnection != null) && (connectionList != null))
				{
					for(Iterator<ISystemSetupComponent> i = connectionList.iterator(); i.hasNext(); )
					{
						ISystemSetupComponent s = i.next();
						if (((AbstractSystemSetupComponent)s).id.compareTo(newConnection.id) == 0)
						{
						    ((Connection)s).assign(newConnection);
							return; 			
						}
					}  
					connectionList.add(newConnection);
				}  
			}
		    
            /* (non-Javadoc)
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString() 
            {
                return "Add Connection " + (connectionToAdd.id != null ? connectionToAdd.id.toString()  : "<null>");
            }



		}
		
		private static class IncludeFileOperation  implements ICpuOperation
		{
		    private String newName;
		    private String newId;
		    private String newIsa;
		    private String includeFile;
		    private CpuIdentifier parentId;
		    private Connection newConnection;
		    /**
		     * transient means that the field is not serialized, but since it does not have to be, it will be set to null
		     */
		    private transient File includeAbsPath = null;
		    /**
		     * Transient like includeAbsPath. Together they hold the resolved path for one install
		     * directory.
		     */
		    private transient String installDir = null;
		    
		    /**
		     * Empty desc, id and isa attributes are stored as null so later checks treat them as
		     * absent. href is kept as given.
		     */
		    IncludeFileOperation(Tag instanceTag, CpuIdentifier parentId, Connection connection) throws HardwareDbException
			{
			    this.newName    = instanceTag.getAttribute("desc");          //$NON-NLS-1$
			    this.newName    = (this.newName == null || this.newName.length() == 0) ? null : this.newName;
			    this.newId      = instanceTag.getAttribute("id");            //$NON-NLS-1$
			    this.newId      = (this.newId == null || this.newId.length() == 0) ? null : this.newId;
			    this.newIsa     = instanceTag.getAttribute("isa");           //$NON-NLS-1$
			    this.newIsa     = (this.newIsa == null || this.newIsa.length() == 0) ? null : this.newIsa;
			    this.includeFile = instanceTag.getAttribute("href");         //$NON-NLS-1$
			    this.newConnection  = connection;
			    this.parentId   = parentId;
			   
			}
		    
            /**
             * Resolves href against the directory of the including file and the install
             * directories, and caches the result. Throws when the resolved file does not exist,
             * and nothing is cached then.
             */
            File getAbsolutePath(String fileName, String[] installDirectories) throws HardwareDbException
            {
                // installDirectories[0] is compared by reference, so an equal path held in another
                // String object still forces resolution again. After deserialization both
                // transient fields are null, so the path is always recomputed.
                if ((includeAbsPath == null) || (installDirectories[0] != installDir))
                {
                    File file = new File(this.includeFile);

                    File curDirectory = new File(fileName);
                    file = HardwareDatabaseReader.convertToAbsPath(file, curDirectory.getParent(), installDirectories);    
                    try
                    {
                        // If canonicalization fails, the non-canonical path is kept. The cache is
                        // keyed by getPath(), so the same file spelled differently gets its own
                        // entry.
                        file  = file.getCanonicalFile();
                    }
                    catch(IOException ioException)
                    {
                        // well we tried to be more efficient but no joy
                    }
                    if (!file.exists())
                    {
                        throw new HardwareDbException("File " + this.includeFile + " does not exist.  Was included by file " + fileName);  //$NON-NLS-1$//$NON-NLS-2$
                    }
                    this.includeAbsPath = file;
                    installDir = installDirectories[0];
                }
                return this.includeAbsPath;
            }
		        
            /**
             * Replays the included file's operations with every id moved under this instance.
             * Example: an included root "c1", included under "board" in a file that is itself
             * included under "sys", gives "c1.board.sys". An element "x" of that file becomes
             * "x.c1.board.sys".
             */
            public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String name, String isa, Connection connection, 
			        String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)  throws HardwareDbException
            {
                if (this.includeFile != null)
                {
                    File file = getAbsolutePath(fileName, installDirectories);
                    
                    String includeFilePath = file.getPath();
                    String id;
                    CpuCacheItem cpuCacheItem = cacheOfCpus.getListOfCpus(includeFilePath, null);
                    if (cpuCacheItem != null)
                    {
                        if (cpuCacheItem.lastErrorMessage != null)
                        {
                            // A parse error cached for the included file is rethrown to the
                            // including file on every call.
                            throw cpuCacheItem.lastErrorMessage;
                        }
    
                        if ((this.newId != null) && (this.newId.length() > 0))
                        {
                        	id = this.newId; 
                        }
                        else
                        {
                            id = cpuCacheItem.getRootId(); 
                        }
                        CpuIdentifier newParentId = new CpuIdentifier(id, new CpuIdentifier(this.parentId, parentId));
                        // newConnection was recorded relative to the including file, so it is
                        // looked up again under parentId to get the copy actually added to
                        // setupElements.
                        if (this.newConnection != null)
                        {
                            connection = Connection.findConnectionInList(setupElements, new CpuIdentifier(this.newConnection.id, parentId));
                        }
                        
                        // newName and newIsa only replace values of components without an id of
                        // their own, i.e. the root element of the included file.
                        cpuCacheItem.addToListOfSetupElements(setupElements, this.newName, this.newIsa, 
                                connection, connectionName,  newParentId, includeFilePath, installDirectories);
                    }
                }
    		}

            /**
             * Answers a property query given as a full identifier by stripping the prefix this
             * include adds. HardwareDbException is swallowed, so a missing or broken include
             * contributes no properties.
             */
            public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly,
                    String fileName, String[] installDirectories) 
            {
                try
                {
                    if (this.includeFile != null)
                    {
                        File file = getAbsolutePath(fileName, installDirectories);
                        
                        String includeFilePath = file.getPath();
                        String id;
                        CpuCacheItem cpuCacheItem = cacheOfCpus.getListOfCpus(includeFilePath, null);
                        if ((cpuCacheItem != null) && (cpuCacheItem.lastErrorMessage == null))
                        {
                            if ((this.newId != null) && (this.newId.length() > 0))
                            {
                            	id = this.newId; 
                            }
                            else
                            {
                                id = cpuCacheItem.getRootId(); 
                            }
                            // Only this.parentId is appended, not the outer parentId. Each nesting
                            // level of includes peels its own prefix off the query.
                            CpuIdentifier newParentId = new CpuIdentifier(id, this.parentId);
                            
                            // Example: query "p.c1.board" against newParentId "c1.board" gives
                            // size 1. The truncated query "p" is the id as seen inside the
                            // included file.
                            int size = parentId.isChildOf(newParentId);
                            if (size > 0)
                            {
                                cpuCacheItem.addToListOfProperties(properties, new CpuIdentifier(parentId, size - 1), 
                                        subPathPropertiesOnly,
                                        includeFilePath, installDirectories);
                            }
                            else if (newParentId.compareTo(parentId) == 0)
                            {
                                // The query names the include root itself. ("", null) matches
                                // properties declared directly under the included root, whose
                                // parent is null.
                                cpuCacheItem.addToListOfProperties(properties, new CpuIdentifier("", null), //$NON-NLS-1$
                                        subPathPropertiesOnly, includeFilePath, installDirectories);
                            }
                        }
                    }
                }
                catch (HardwareDbException hardwareDbException)
                {
                    // addToListOfProperties can't handle errors
                }
            }
		    
            /* (non-Javadoc)
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString() 
            {
                return "Instance " + includeFile.toString(); //$NON-NLS-1$
            }
		}		

		/***
		 * This class is an instance of an information that exists in a cpuCache - i.e. there is 
		 * an instance of an include file in the stream of includes and commands that can be 
		 * used to regenerate a Tag file in that cache.
		 */
		private static class CpuCacheItem extends HardwareDbFileInfo implements   ICpuOperation, IHardwareDbCachedFile
		{
		    // ========================= Constants =============================

			// this constant is used for serialiazation - if you change the definition of this class
			// then update the version no
			private static final long serialVersionUID = 2;

		    // ========================= Inner Classes ===========================
			private static class DriverIterator  implements  HardwareDbFileInfo.IDriverIterator 
			{
			    private Iterator<ICpuOperation> it;
			    private AddDriverOperation cur;

				private DriverIterator(Iterator<ICpuOperation> listOfOperations)
				{
					this.it = listOfOperations;
				}
				/* (non-Javadoc)
				 * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo.IDriverIterator#next()
				 */
				public boolean next()
				{
					// it is null when the item has no operations, and next() then returns false.
					if (it != null)
					{
						while(it.hasNext())
						{
							ICpuOperation op = it.next();
							if (op instanceof AddDriverOperation)
							{
								cur = (AddDriverOperation) op;
								return true;
							}
						}
					}            
					return false;
				}
                /* (non-Javadoc)
                 * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo.IDriverIterator#getConnectionType()
                 */
                public String getConnectionType()
                {
				    // The getters read the last driver operation found and are valid only after
				    // next() returned true.
				    return cur.connectionType;
				}
				/* (non-Javadoc)
                 * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo.IDriverIterator#getName()
                 */
				public String getName()
				{
				    return cur.driverToAdd.isa;
				}
				/* (non-Javadoc)
                 * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo.IDriverIterator#getDescription()
                 */
				public String getDescription()
				{
				    return cur.driverToAdd.description;
				}
				/* (non-Javadoc)
                 * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo.IDriverIterator#getProcId()
                 */
				public long getProcId()
				{
				    return cur.driverToAdd.procId;
				}
			}
		    // ========================= Fields ================================
		    private long lastModified         = 0;
			/**
			 * Read-only entries skip the per-access time check in getListOfCachedCpus.
			 */
			private transient boolean readOnly = false;
			/**
			 * Null until the first add and reset to null by clear().
			 */
			private ArrayList<ICpuOperation> cpuOperations;
			/**
			 * When set, the item stands for a file that failed to load and holds no operations.
			 */
			private HardwareDbException lastErrorMessage;
			
			// =========================Constructors ===========================
			/**
			 * Constructor used to create an Item for a file.
			 * 
			 * @param lastModified
			 * @param file
			 * @param root
			 */
			private CpuCacheItem(long lastModified, File file, Tag root)
			{
			    // root may be null, and then every root field stays null.
			    super(root);
			    this.lastModified = lastModified;
			    setReadOnly(file);
				this.cpuOperations = null;
			}
			
			/**
			 * Constructor used for an item that is not backed by a file
			 */
			private CpuCacheItem(Tag  root)
			{
			    super(root);
				this.lastModified   = 0; 
				this.readOnly       = false; 
				this.cpuOperations = null;
			}
            // ========================= Implementation of Interfaces ==========
			/* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.HardwareDbFileInfo#getDrivers()
             */
            @Override
		    protected HardwareDbFileInfo.IDriverIterator getDrivers()
		    {
		        return new CpuCacheItem.DriverIterator(this.cpuOperations != null ? this.cpuOperations.iterator() : null);
		    }

    		/**
    		 * Replays operations in document order against one shared list. A later operation for
    		 * an existing id merges into the earlier element.
    		 */
    		public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> cpuList, String newName, String newIsa, Connection connection,
			        String connectionName, CpuIdentifier parentId, String filename, String[] installDirectories) throws HardwareDbException
    		{
    	 		// Go through the list of operations  and add them to the list
    	 		if (cpuOperations != null)
    	 		{
    	 			for(ICpuOperation operation : this.cpuOperations)
     				{
     					operation.addToListOfSetupElements(cpuList, newName, newIsa, connection, connectionName, parentId, filename, installDirectories);
     				}
    	 		}  
    		}

    		public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly,
    	            String filename, String[] installDirectories)
    		{
    	 		// Go through the list of operations  and add them to the list
    	 		if (cpuOperations != null)
    	 		{
    	 			for(ICpuOperation operation : this.cpuOperations)
     				{
     					operation.addToListOfProperties(properties, parentId, subPathPropertiesOnly, filename, installDirectories);
     				}
    	 		}  
    		}
            /* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getSetupElements(java.lang.String, java.lang.String, java.lang.String[])
             */
            public ArrayList<ISystemSetupComponent> getSetupElements(String connectionNameFilter, String fileName, String[] installDirectories)
		            throws HardwareDbException
		    {
				ArrayList<ISystemSetupComponent> result = null;
	    	 	// Returns null rather than an empty list when nothing results.
	    	 	if (this.cpuOperations != null && this.cpuOperations.size() > 0)
	        	{
					// Set All of the objects in cpuOperations
					result = new ArrayList<ISystemSetupComponent>(8);
	                this.addToListOfSetupElements(result, null, null, null, connectionNameFilter, null, fileName, installDirectories);
					if (result.size() == 0)
					{
					    result = null;
					}
				} 
				return result;
            }
			/* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getConnections(java.lang.String, java.lang.String[])
             */
            public ArrayList<Connection> getConnections(String fileName, String[] installDirectories)
		            throws HardwareDbException
		    {
				ArrayList<Connection> result = null;
	    	 	if (this.cpuOperations != null && this.cpuOperations.size() > 0)
	        	{
					// Set All of the objects in cpuOperations
					result = new ArrayList<Connection>(1);

                    ArrayList<ISystemSetupComponent> setupElements = new ArrayList<ISystemSetupComponent>();
            
	    		    // Built without a connection filter so every connection is seen.
	    		    this.addToListOfSetupElements(setupElements, null, null, null, null, null, fileName, installDirectories);
	                for (ISystemSetupComponent setupElement : setupElements)
	                {
	                    if (setupElement instanceof Connection)
	                    {
	                        result.add((Connection)setupElement);
	                    }
	                }            
	                if (result.size() == 0)
					{
					    result = null;
					}
				} 
				return result;
            }
            
            
			/* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getListOfProperties(com.ti.ccstudio.system.setup.SystemSetupReader.CpuIdentifier, boolean, java.lang.String, java.lang.String[])
             */
            public ArrayList<Property> getListOfProperties(CpuIdentifier id, boolean subPathPropertiesOnly, String fileName, 
                    String[] installDirectories) 
            {
				ArrayList<Property> result = null;
	    	 	if (this.cpuOperations != null && this.cpuOperations.size() > 0)
	        	{
					// Set All of the objects in cpuOperations
					result = new ArrayList<Property>(5);
	                this.addToListOfProperties(result, id, subPathPropertiesOnly, fileName, installDirectories);
					if (result.size() == 0)
					{
					    result = null;
					}
				} 
				return result;
			
			}
            
            /* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getDevicePartNum()
             */
            public String getDevicePartNum()
            {
                // The first device operation supplies the part number.
                for(ICpuOperation operation : this.cpuOperations)
                {
                    if (operation instanceof AddDeviceOperation)
                    {
                        return ((AddDeviceOperation) operation).partnum;
                    }
                }
                return null;
            }
            
            /* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#doesDeviceHaveProcessorsTag()
             */
            public boolean doesDeviceHaveProcessorsTag()
            {
                // The first board or device operation decides, whichever comes first.
                for(ICpuOperation operation : this.cpuOperations)
                {
                    if (operation instanceof AddBoardOperation)
                    {
                        return ((AddBoardOperation) operation).hasProcessorsTag;
                    }
                    else if (operation instanceof AddDeviceOperation)
                    {
                        return ((AddDeviceOperation) operation).hasProcessorsTag;
                    }
                }
                return false;
            }
               
            /* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getRootId()
             */
            public String getRootId()
            {
                return rootId;
            }
			// ======================= Other Methods & Functions ===============
			/**
			 *  Remove all cpu operations
			 */
			private void clear()
			{
				this.cpuOperations = null;
			}
			/**
			 * Appends an operation to the list of operations of this item.
			 * @param newOperation
			 */
			private void add(ICpuOperation newOperation)
			{
				if (cpuOperations == null)
					cpuOperations  = new ArrayList<ICpuOperation>(2);
				
				cpuOperations.add(newOperation);
			}
			
			/**
			 * Adds each included item before that item's own includes. Includes that cannot be
			 * resolved are left out of the stamp.
			 */
			private void addToFileStamp(CpuCache cpuCache, FileStamp fileStamp,  String fileName, String[] installDirectories)
			{
		 		if (cpuOperations != null)
		 		{
		 			for(ICpuOperation operation : this.cpuOperations)
		 			{
		 			    if (operation instanceof IncludeFileOperation)
		 			    {
		 			        try
		 			        {
		 			            File includeFile = ((IncludeFileOperation)operation).getAbsolutePath(fileName, installDirectories);
		 			            
		 			            String includeFilePath = includeFile.getPath();
		 			  
		 			            CpuCacheItem cacheItem = cpuCache.getListOfCpus(includeFilePath, null);
		 			            if (cacheItem != null)
		 			            {
		 			                fileStamp.addIncludeFile(cacheItem);
		 			                cacheItem.addToFileStamp(cpuCache, fileStamp, includeFilePath, installDirectories);
		 			            }
		 			            
		 			        }
		 			        catch( HardwareDbException hardwareDbException)
		 			        {
		 			            // Do nothing in this snap shot
		 			        }
		 			    }
		 			}
		 		}  
			    
			}

            /* (non-Javadoc)
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString() 
            {
                StringBuilder  result = new StringBuilder();
                result.append(" last modified = "); //$NON-NLS-1$
                result.append(lastModified);
                if (lastErrorMessage != null)
                {
                    result.append("\n\tException = "); //$NON-NLS-1$
                    result.append(lastErrorMessage.getMessage());
                    result.append("\n\tClass = "); //$NON-NLS-1$
                    result.append(lastErrorMessage.getClass().toString());
                    result.append("\n");  //$NON-NLS-1$
                }
                else
                {
                    result.append("\n<"); //$NON-NLS-1$
                    result.append(rootTagName);
                    if (rootId != null)
                    {
                        result.append(" id="); //$NON-NLS-1$
                        result.append(rootId);
                    }
                    if (rootName != null)
                    {
                        result.append(" desc="); //$NON-NLS-1$
                        result.append(rootName);
                    }
                    if (rootDescription != null)
                    {
                        result.append(" description="); //$NON-NLS-1$
                        result.append(rootDescription);
                    }
                    if (simulation != null)
                    {
                        result.append(" simulation="); //$NON-NLS-1$
                        result.append(simulation);
                    }
                    result.append(">\n"); //$NON-NLS-1$
                    if (rootConnectionType != null)
                    {
                        result.append("\t<connectionType type="); //$NON-NLS-1$
                        result.append(rootConnectionType);
                        result.append(">\n"); //$NON-NLS-1$
                    }
                    if (cpuOperations != null)
                    {
                        for(ICpuOperation operation : this.cpuOperations)
                        {
                            result.append("\t");//$NON-NLS-1$
                            result.append(operation.toString());
                            result.append("\n");//$NON-NLS-1$
                        }
                    }
                }
                return result.toString();
            }

            /**
			 * @param file
			 */
			void setReadOnly(File file) 
			{
			    // Don't check lastModified for debug ccxml files
			    if (file.getPath().endsWith(".ccxml")) //$NON-NLS-1$
			        readOnly = false;

			    // for target db files check the readonly status
			    else 
			        readOnly = !file.canWrite();
				
			}

            /* (non-Javadoc)
             * @see com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile#getInstances(java.lang.String, java.lang.String, java.lang.String[])
             */
            public ArrayList<File> getInstances(String type, String fileName, String[] installDirectories) throws HardwareDbException
            {
                // An include whose root tag matches type is returned without looking inside it.
                // Other includes are searched recursively.
                ArrayList<File> result = new ArrayList<File>(1);
                
                if (this.cpuOperations != null)
                {
                    for(ICpuOperation operation : this.cpuOperations)
                    {
                        if (operation instanceof IncludeFileOperation)
                        {
                             File file = ((IncludeFileOperation)operation).getAbsolutePath(fileName, installDirectories);
                             String includeFilePath = file.getPath();
                             CpuCacheItem cpuCacheItem = cacheOfCpus.getListOfCpus(includeFilePath, null);
                             if (cpuCacheItem !=  null)
                             {
                                 if  (cpuCacheItem.rootTagName.compareTo(type) == 0)
                                 {
                                     result.add(file);
                                 }
                                 else
                                 {
                                     result.addAll(cpuCacheItem.getInstances(type, includeFilePath, installDirectories));
                                 }               
                             }
                        }
                   }
               }
                return result;
            }                 
		}
		
		private int dirtyCount = 0;
		
		/**
		 * Writes the whole map only when something changed since the last load or store. A failed
		 * write leaves dirtyCount set, so the next call tries again.
		 */
		private synchronized void storeCachedCpus(String cpuCacheFilename)
		{
          if ((cacheOfCpuListsByFilename != null) && (dirtyCount > 0))
          {
              try (OutputStream fos = new FileOutputStream(cpuCacheFilename))
              {
                  OutputStream buffer = new BufferedOutputStream(fos);
                  ObjectOutputStream out = new ObjectOutputStream(buffer);
                  out.writeObject(cacheOfCpuListsByFilename);
                  out.close();
                  dirtyCount = 0;
              }
                      

              catch (IOException ioException)
              {
                  // We cannot store the cache to a file
              }
          }
		}
		
		/**
		 * Loads only while no map is held, so later calls keep the first map. With system property
		 * ccs.inCleanMode set to true, the disk file is skipped and the cache starts empty.
		 */
		private synchronized void loadCachedCpus(String cpuCacheFilename, boolean doPurgeAfter)
		{
		    if (cacheOfCpuListsByFilename == null)
		    {
                long start = System.currentTimeMillis();
                if (SystemSetupPlugin.TRACE__INIT_DEVICES && SystemSetupPlugin.getDefault() != null && SystemSetupPlugin.getDefault().getLog() != null)
                {
                    final String msg = "SystemSetupReader.CpuCache.loadCachedCpus() - restoring cache from disk"; //$NON-NLS-1$
    
                    System.out.println(msg);
                }

                if (!Boolean.parseBoolean(System.getProperty("ccs.inCleanMode"))) {
		            try (InputStream fis = new FileInputStream(cpuCacheFilename))
		            {
	                    InputStream buffer = new BufferedInputStream(fis);
	                    ObjectInputStream in = new ObjectInputStream(buffer);
	                    cacheOfCpuListsByFilename = (Hashtable)in.readObject();
	
	                    if (SystemSetupPlugin.TRACE__INIT_DEVICES && SystemSetupPlugin.getDefault() != null && SystemSetupPlugin.getDefault().getLog() != null)
	                    {
	                        long elapsed =  System.currentTimeMillis() - start;
	                        final String msg = "SystemSetupReader.CpuCache.loadCachedCpus() - After reading in cache file: " + elapsed + "ms"; //$NON-NLS-1$ //$NON-NLS-2$
	        
	                        System.out.println(msg);
	                    }

	                    in.close();
	
		            }
	                catch (InvalidClassException invalidClassException)
	                {
	                    // the cache was written by an incompatible version
	                    cacheOfCpuListsByFilename = null;
	                }
	                
	                catch (IOException | ClassNotFoundException e)
	                {
	                    // the cache file either doesn't exist or cannot be read
	                    cacheOfCpuListsByFilename = null;
	                }
                }
                if (cacheOfCpuListsByFilename == null)
                {
                    cacheOfCpuListsByFilename = new Hashtable<String, CpuCacheItem>();
                }
                // A freshly loaded map counts as clean. Only entries purged below make it dirty.
                dirtyCount = 0;
				
                // next check that the time stamps on the files are up to date.
				if (doPurgeAfter)
				{
					// Now purge any file that does not exist and whose modified time as changed.
	                start = System.currentTimeMillis();
					Iterator<Map.Entry<String, CpuCacheItem>> elements = cacheOfCpuListsByFilename.entrySet().iterator();
					while(elements.hasNext())
					{
						Map.Entry<String, CpuCacheItem> element = elements.next();
				
				        CpuCacheItem item = element.getValue();
						// Drops entries without a time stamp and files that changed or vanished
						// (File.lastModified gives 0 for a missing file).
						if (item.lastModified == 0  || new File(element.getKey()).lastModified() != item.lastModified)
						{
						    elements.remove();
						    dirtyCount++;
						}
						else
						{
						    // readOnly is transient and reads back as false, so it is recomputed
						    // for each kept entry. With doPurgeAfter false it stays false, and
						    // every entry is time-checked on use.
						    item.setReadOnly(new File(element.getKey()));
						    
						}
					}
	                 if (SystemSetupPlugin.TRACE__INIT_DEVICES && SystemSetupPlugin.getDefault() != null && SystemSetupPlugin.getDefault().getLog() != null)
                    {
                        long elapsed =  System.currentTimeMillis() - start;
                        final String msg = "SystemSetupReader.CpuCache.loadCachedCpus() - finished scanning file modified time: " + elapsed + "ms"; //$NON-NLS-1$ //$NON-NLS-2$
        
                        System.out.println(msg);
                    }
 				}
            }
		}
		
		private Hashtable<String, CpuCacheItem> cacheOfCpuListsByFilename = null;
			
		/**
		 *  This method returns the cached item for the file, or null if there is none
		 *  or the cached item of a writable file is out of date.
		 *
		 * @param file
		 */
		private synchronized CpuCacheItem getListOfCachedCpus(File file)
		{
			
			// The map is null until loadCachedCpus has run.
			CpuCacheItem cpus = cacheOfCpuListsByFilename.get(file.getPath());
            // Read-only entries are kept until the next purge. Writable ones are dropped as soon
            // as the file's modified time differs.
            if (cpus != null  &&  !cpus.readOnly)
            {	
			    if (file.lastModified() != cpus.lastModified)
			    {
				
			        cacheOfCpuListsByFilename.remove(file.getPath());
			        cpus = null;
			    }
            }  
      	    
			return cpus;
		}
		
		/**
		 * This method does the file caching work for getfileName but allows you to pass in a connection Name.
		 * If the result is not cached, then if will call the hardware reader to fetch it.  
		 * 
		 * 
		 * @param fileName
		 * @param connectionName
		 * @param installDirectories
		 * @param schemaFilename
		 * @return
		 * @throws HardwareDbException
		 */
        ArrayList<ISystemSetupComponent> getFilteredListOfSetupElements(String fileName, String connectionName, String[] installDirectories, String schemaFilename)
	    		throws HardwareDbException
		{   		    
			ArrayList<ISystemSetupComponent> result = null;
		    CpuCacheItem cpus = getListOfCpus(fileName, schemaFilename);
		    if (cpus != null)
		    {
			    result = cpus.getSetupElements(connectionName, fileName, installDirectories);
		    }

			return result;
		}

		
		/**
		 *  This method builds a new item for the file and stores it in the cache
		 *  under the path of the file.
		 * 
		 * @param node
		 * @param fileName
		 * @param error
		 */
		private synchronized CpuCacheItem updateListOfCachedCpus(Tag node, File fileName, HardwareDbException error)
		{
			CpuCacheItem cpus;
			
		    // The item is stored even when parsing failed, so the same error keeps coming from the
		    // cache until the entry is dropped.
		    cpus = new CpuCacheItem(fileName.lastModified(), fileName, node);
			cpus.lastErrorMessage = error;
			if (node != null)
			{
				 try
				{   
					 // includeRouters is true here, so cached items always contain routers and
					 // callers filter them out.
					 addToListOfCpuOperations(node, null, cpus, true, null);
				} 
				catch (HardwareDbException e)
				{
					// clear out the list of cpu operations
					cpus.clear();
					// After a structural error the item keeps no operations, only the error.
					cpus.lastErrorMessage = e;
				}
			}   
			cacheOfCpuListsByFilename.put(fileName.getPath(), cpus);
			dirtyCount++;
			return cpus;
		}
		
		/**
		 * This method returns the cached item for the file, parsing the file if needed
		 * 
		 * @return CpuCacheItem
		 */
		private CpuCacheItem getListOfCpus(String systemSetupXmlFilename, String schemaFile)
		throws HardwareDbException
		{
			
			CpuCacheItem cachedCpus = getListOfCachedCpus(new File(systemSetupXmlFilename));
			// Do we need to read in file - Did not find the id in the map or the last modified time was out of date.
			if (cachedCpus == null)
			{ 
			    HardwareDbException error = null;
			    Tag rootNode = null;
			    try
			    {   
	            
    		        // We need to parse the fill to create a new list of cpu operations
			        XMLParser instanceParser = new XMLParser();

			        instanceParser.ParseAndValidate(systemSetupXmlFilename,  schemaFile);
			        Node  root = instanceParser.GetDocumentElement();
			        if(root != null)
			        {
			            rootNode = new Tag(instanceParser, root); 
			        }

	            }
	            catch (HardwareDbException e)
	            {
	                // Keeps the line and column and adds the file name to the message.
	                error = new HardwareDbException(e.getLocalizedMessage() + " in file " + systemSetupXmlFilename, e.getLineNumber(), e.getColumnNumber()); 
	            }

			    // Update the latest result in the caches list of System Setup previous data
	            cachedCpus = updateListOfCachedCpus(rootNode, new File(systemSetupXmlFilename), error);
			}
			
			// Also rethrows an error cached by an earlier call.
			if (cachedCpus.lastErrorMessage != null)
			{
				throw cachedCpus.lastErrorMessage;
			}
			return cachedCpus;
		}
		

		/**
		 * Adds the operations for the node and its children to the cache item.
		 * <p>
		 * @param node
		 * @param parentId parent id  
		 * @param includeRouters 
		 * @param connection 
		 */
		private static void addToListOfCpuOperations(Tag node, CpuIdentifier parentId, CpuCacheItem cpus, boolean includeRouters,
				Connection connection) throws HardwareDbException
		{ 
			String nodeName;
			
			// parentId is the identifier of node itself, built by the caller from node's id
			// attribute, and null for the document root. Cpu, device and board operations use it
			// as their own id.
			nodeName = node.getName(); 

			// A module element and everything below it contributes nothing. Include hrefs into a
			// Modules directory are skipped below as well.
			if (nodeName.compareTo("module") == 0) //$NON-NLS-1$
			{
				return;	
			} 
			else if (nodeName.compareTo("connection") == 0) //$NON-NLS-1$
			{
				// The connection's id attribute becomes connectionName and its desc the display
				// name. The local connection variable then passes down, so cpus, drivers and
				// includes below bind to this connection.
				connection = new Connection(node.getAttribute("desc"), node.getChildAttribute("connectionType", "Type"), node.getAttribute("id"), parentId);			        //$NON-NLS-1$ //$NON-NLS-2$
				// Operations replay in document order, so this one precedes the cpu and driver
				// operations of the children. Those look the connection up by id when they are
				// replayed.
				cpus.add(new AddConnectionOperation(connection));
			} else if (nodeName.compareTo("isa") == 0) { //$NON-NLS-1$

				String isaType = node.getAttribute("id");		        //$NON-NLS-1$
				if(isaType == null || isaType.length() == 0) 
					isaType = node.getAttribute("Type"); //$NON-NLS-1$
				
				String isaDescription = node.getAttribute("description");	//$NON-NLS-1$	
				long procId = node.getAttributeInteger("ProcID");		        //$NON-NLS-1$
				// Every driver and connection type of this isa shares this id, so
				// Connection.addDriver merges them into one Driver per connection.
				CpuIdentifier driverId = new CpuIdentifier(isaType, parentId);
					
				int nDrivers = node.countChildrenByName("driver"); //$NON-NLS-1$
				int nConnectionTypes;
				for (int i = 0 ; i < nDrivers ; i++)
				{
		            Tag driverTag = new Tag(node, node.getChildByName("driver", i)); //$NON-NLS-1$
				    String driverFilename = driverTag.getAttribute("file");
				    boolean debuggable = true;
				    // A driver file name ending in "NONE" makes the driver non-debuggable.
				    if ((driverFilename != null) && (driverFilename.endsWith("NONE")))
				    {
				        debuggable = false;  // this cpu does not have any real hardware either. so don't display it.
				    }			    
				    
	
					nConnectionTypes = driverTag.countChildrenByName("connectionType"); //$NON-NLS-1$
					for (int j = 0 ; j < nConnectionTypes ; j++)
					{						
						Tag connectionTypeTag = new Tag(driverTag, driverTag.getChildByName("connectionType", j)); //$NON-NLS-1$
						
				        // A driver that supports multiple boards does not keep its file name
					    if (driverTag.getPropertyString("multiBoard", "yes").compareToIgnoreCase("yes") == 0)
					    {
					        driverFilename = null;
					    }	
					    boolean capableMultiProcessor =  driverTag.getPropertyString("multiProcessor", "yes").compareToIgnoreCase("yes") == 0;
					    
						 Driver driver = new Driver(isaType, procId, driverId, debuggable, isaDescription, driverFilename, capableMultiProcessor);
						 // One operation per connectionType child. It only takes effect on a
						 // connection whose type equals this Type attribute.
						 cpus.add(new AddDriverOperation(connectionTypeTag.getAttribute("Type"), driver, (connection != null) ? connection.id : null));
					}
					
					// In installed driver file, a cpu can have a series of properties that override properties found in the cpu xml node
					int nProperties = driverTag.countChildrenByName("property"); //$NON-NLS-1$
					
					for (int p = 0 ; p < nProperties ; p++)
					{
					    Tag property = new Tag(driverTag, driverTag.getChildByName("property", p)); //$NON-NLS-1$
						// Driver properties are keyed under driverId, which is what
						// Cpu.getProperties queries with driver.id.
						addToListOfCpuOperations(property, new CpuIdentifier(property.getAttribute("id"), driverId), cpus, includeRouters,  connection);
					}		
				}
				// Below an isa, only drivers and their properties are read; other children are not
				// visited.
				return;
			} 
			else if ((nodeName.compareTo("cpu") == 0) //$NON-NLS-1$
					|| (includeRouters == true && nodeName.compareTo("router") == 0)) //$NON-NLS-1$
			{  	
				// Routers become Cpu objects only when includeRouters is set. Otherwise nothing
				// matches and their children are still walked.
				String isaType = node.getAttribute("isa");   //$NON-NLS-1$   			
				// bypass="1" replaces the isa with "BYPASS", which Cpu tests by prefix.
				if (node.getPropertyString("bypass", "0").compareTo("1") == 0)     //$NON-NLS-1$ //$NON-NLS-2$
					isaType = "BYPASS"; //$NON-NLS-1$								
				cpus.add(new AddCpuOperation(new Cpu(parentId, node.getAttribute("desc"), isaType, connection))); //$NON-NLS-1$
			} else if (nodeName.compareTo("subpath") == 0) { //$NON-NLS-1$
				// A subpath is a Cpu whose isa is the SUB_PATH marker.
				cpus.add(new AddCpuOperation(new Cpu(parentId, node.getAttribute("desc"), Cpu.SUB_PATH, connection)));		 //$NON-NLS-1$
			} else if (nodeName.compareTo("device") == 0) { //$NON-NLS-1$
				cpus.add(new AddDeviceOperation(parentId, node.getAttribute("desc"), node.getAttribute("partnum"), node.countChildrenByName("processors") != 0)); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (nodeName.compareTo("board") == 0) { //$NON-NLS-1$
				cpus.add(new AddBoardOperation(parentId, node.getAttribute("desc"), node.countChildrenByName("processors") != 0)); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (nodeName.compareTo("property") == 0) { //$NON-NLS-1$  			
				
				String attrStr =node.getAttribute("SubPath"); //$NON-NLS-1$ 
		        // Only the exact text "true" marks a subpath property.
		        boolean subPathProperty = ((attrStr != null) && (attrStr.compareTo("true") == 0)) ? true : false; //$NON-NLS-1$	
		        
			    // At the document root a property gets ("", null), which createPropertyOperation
			    // fills with its name.
			    cpus.add(new AddPropertyOperation(createPropertyOperation(node, (parentId == null) ? new CpuIdentifier("", null) : parentId), subPathProperty)); //$NON-NLS-1$
				
				return;  // It is a child property it gets added to the drive, device, subpath etc..	
			} else if (nodeName.compareTo("jtag") == 0) { //$NON-NLS-1$  			
				return;
			} 
						 			
			Node childNode = node.getFirstChild();
			Tag child;
			while (childNode != null)
			{   
				child = new Tag(node, childNode); //$NON-NLS-1$
				
				nodeName = child.getName();
				if (nodeName.compareTo("processors") == 0) //$NON-NLS-1$
				{
				    // descend into the processors node keeping the id of the current node
					childNode = child.getFirstChild() != null ? child.getFirstChild() : HardwareDatabaseReader.getNextSibling(childNode, node);
					// continue skips getNextSibling. After the processors children run out the
					// walk goes on with the elements following the processors element.
					continue;
			    }
				else if (nodeName.compareTo("instance") == 0 || nodeName.compareTo("include") == 0) //$NON-NLS-1$ //$NON-NLS-2$
				{
                    String href = child.getAttribute("href");
				    // Includes pointing into a Modules directory, with either separator, are not
				    // recorded.
				    if (!href.contains("/Modules/") && !href.contains("\\Modules\\") && !href.startsWith("Modules\\") && !href.startsWith("Modules/"))
				    {
				        // The include keeps the current node's id as parent and the current
				        // connection. Its own ids are applied when it is replayed.
				        IncludeFileOperation newOp = new IncludeFileOperation(child, parentId, connection);
				        cpus.add(newOp);	    
				    }
				}
				else
				{
					// Each child gets its id attribute under the current identifier, e.g. cpu "c1"
					// inside board "b" becomes "c1.b".
					addToListOfCpuOperations(child, new CpuIdentifier(child.getAttribute("id"), parentId), cpus, includeRouters, connection); //$NON-NLS-1$
				}
				childNode = HardwareDatabaseReader.getNextSibling(childNode, node);
			}
		}
		
		/**
		 * Create a single property operation.  Used by AddPropertyOperation. Can call
		 * recursively when the property is a choice list with subproperties
		 * @param node
		 * @param parentId 
		 * @return
		 */
		private static Property createPropertyOperation(Tag node, CpuIdentifier parentId)
		    throws HardwareDbException
		{
		    String propertyType;
		    String propertyName;

		    propertyType = node.getAttribute("Type");  //$NON-NLS-1$ 
		    propertyName = node.getAttribute("Name");  //$NON-NLS-1$         
            // parentId is changed in place: an empty id becomes the Name attribute, else the ID
            // attribute. The same object goes to the sub-properties below, so they share the
            // choice list's identifier.
            if ((parentId.id == null) || (parentId.id.length() == 0))
            {
            	parentId.id = propertyName;
            }   
		    if ((parentId.id == null) || (parentId.id.length() == 0))
		    {
		    	parentId.id =  node.getAttribute("ID");  //$NON-NLS-1$	
		    }   
		    // The display name falls back from Name to desc to the id.
		    if ((propertyName == null) || (propertyName.length() == 0)) {
		        propertyName = node.getAttribute("desc");  //$NON-NLS-1$	
		    }
		    if ((propertyName == null) || (propertyName.length() == 0)) {
		        propertyName = parentId.id;	
		    }
		    // Only "choicelist" builds choices. Every other type gives a plain Property.
		    if (propertyType.compareTo("choicelist") != 0)  //$NON-NLS-1$
		    {
		        return new Property(parentId, propertyName, node.getAttribute("Value"));
		    }
		    else
		    {
		        ChoiceListProperty choiceList = new ChoiceListProperty(parentId, propertyName, node.getAttribute("Value"));
		        Node choiceChild;
		        Tag choiceElement;
		        
                for (Node  choiceNode =  node.getFirstChild(); choiceNode != null; choiceNode = choiceNode.getNextSibling())
                {
                    choiceElement = new Tag(node, choiceNode); //$NON-NLS-1$
                    String nodeName = choiceElement.getName();
                    
                    if (nodeName.compareTo("choice") == 0) //$NON-NLS-1$
                    {
                        // A choice's value comes from Name, else from value.
                        String value = choiceElement.getAttribute("Name"); //$NON-NLS-1$
                        if ((value == null) || (value.length() == 0))
                        {
                            value = choiceElement.getAttribute("value"); //$NON-NLS-1$
                        }
                        ChoiceListProperty.Choice choice = choiceList.addChoice(value);
                        
                        for (choiceChild =  choiceNode.getFirstChild(); choiceChild != null; choiceChild = choiceChild.getNextSibling())
                        {
                            // Only property children of a choice become its sub-properties.
                            choiceElement = new Tag(node, choiceChild); //$NON-NLS-1$
                            nodeName = choiceElement.getName();
                            
                            if (nodeName.compareTo("property") == 0) //$NON-NLS-1$
                            {
                                Property choiceProperty = createPropertyOperation(choiceElement, parentId);
                                choice.addSubProperty(choiceProperty);
                            }
                        }
                    }
                }			        
 		        return choiceList;
		    }
		}

		/**
		 * This method is called to get the name of the first connection in the file.
		 * 
		 * @param fileName
		 * @return
		 */
		String getConnectionName(String fileName, String[] installDirectories)
		{
		
			// Any error gives null.
			try
			{
				CpuCacheItem cachedConnection = getListOfCpus(fileName, null);
				if (cachedConnection != null)
                {
					ArrayList<Connection> connections = cachedConnection.getConnections(fileName, installDirectories); 
							
					if (connections !=null && connections.size() > 0)
						return connections.get(0).connectionName;
                }
			}
			catch (HardwareDbException e)
			{
			}
			
			return null; 
		}

		/**
		 * @param ccxmlfileName
		 */
		ISystemSetupFileStamp getSystemSetupFileStamp(String ccxmlfileName, String[] installDirectories, String schemaFilename)
		{
		    // The root file comes first, then its includes depth first. On error the stamp holds
		    // only what was added before it.
		    FileStamp result = new FileStamp();
		    
		    try
		    {
                CpuCacheItem cachedFile = getListOfCpus(ccxmlfileName, schemaFilename);
                result.addIncludeFile(cachedFile);
                cachedFile.addToFileStamp(this, result, ccxmlfileName, installDirectories);
		    }
            catch (HardwareDbException hardwareDbException)
            {
                // do nothing for now
            }
		    
		    return result;
        }
		
		
		protected synchronized void printCachedCpus(String filter)
		{
		    
			Iterator<Map.Entry<String, CpuCacheItem>> elements = cacheOfCpuListsByFilename.entrySet().iterator();
			while(elements.hasNext())
			{
				Map.Entry<String, CpuCacheItem> element = elements.next();
				if (filter == null || element.getKey().contains(filter)) {
					CpuCacheItem item = element.getValue();
                
					System.out.print(element.getKey());
					System.out.print(" hash = ");  //$NON-NLS-1$
					System.out.print(element.getKey().hashCode());
					System.out.print(item.toString());
				}
			}
		}
		
	}
	
	private static class CpuIdentifier  implements Comparable<CpuIdentifier>, Serializable
	{
		private String id;  // if should start with alphanumeric and contain only alphanumeric and underscore
		private CpuIdentifier  parent;
		
		/**
		   * @param id
		 * @param parent
		 */
		CpuIdentifier(String id, CpuIdentifier parent)
		{
			this.id     = (id == null) ? "" : id; //$NON-NLS-1$
			// A parent with an empty id is skipped and its own parent used, so "" acts as "no
			// level". Example: ("cpu", ("", X)) becomes "cpu.X".
			this.parent = 
				(parent != null && parent.id.length() == 0) 
				? parent.parent 
				: parent;
		}
		  // deep copy constructor
		 // that appends newParent to the copied chain of parents
		 CpuIdentifier(CpuIdentifier copy, CpuIdentifier newParent)
		{
			// Deep copy of copy's chain with newParent appended after its last ancestor. The
			// copied links are new objects and newParent is shared. Example: copy "cpu.board" with
			// newParent "dev.sys" gives "cpu.board.dev.sys". A null or empty copy gives
			// newParent's own id and parent instead.
			CpuIdentifier  cur, tmp, prev ;
			if (copy == null || copy.id.length() == 0)
			{
				if (newParent == null)
				{
					id = ""; //$NON-NLS-1$
					parent = null;
				}  
				else
				{
					id = newParent.id;
					parent = newParent.parent;
				}
			}
			else
			{
				id = copy.id;
				parent = newParent;
				prev = null;
				for(cur = copy.parent; cur != null; cur = cur.parent)
				{
					// Each copied link is created pointing at newParent and is then relinked by
					// the next pass. Only the last copied ancestor keeps newParent as its parent.
					tmp = new CpuIdentifier(cur.id,  newParent);
					if (prev != null)
						prev.parent = tmp;
					else
						parent = tmp;
					prev = tmp; 
				}
			}
		}
		
		 /**
		  * Copies copy's id and only its first num_parents ancestors, all as new objects. Example:
		  * "p.c1.board" with 1 gives "p.c1". copy must have at least num_parents ancestors.
		  */
		 public CpuIdentifier(CpuIdentifier copy,  int num_parents) 
		  {
		    CpuIdentifier  cur;
		    cur = this;
			cur.id = copy.id;
			cur.parent = null;
		    for (int i = num_parents ; i-- > 0 ; ) 
		    {
			cur.parent    = new CpuIdentifier(copy.parent.id, null);
			cur = cur.parent;
			copy = copy.parent;
		    }
		  }

		 /**
		  * Orders by id, then by the parent chains recursively. With equal ids, the chain that
		  * ends first sorts lower. A null argument equals only an empty id with no parent, which
		  * is how the ("", null) query matches root-level properties whose parent is null.
		  */
		 public int compareTo(CpuIdentifier to)
		 {
			 int result;

			 if (to == null)
				 result = (id == null || id.length() == 0) && parent == null ? 0 : 1;
			 else 
			 {
				 result = id.compareTo(to.id);
				 if (result == 0)
				 {
					 if (parent == null)
						 result = (to.parent == null) ? 0 : -1;
					 else if (to.parent == null)
						 result = 1;
					 else 						
						 result = parent.compareTo(to.parent);
				 }
			 }
			return result;
		 }
		/**
		 * Counts how many levels up obj sits in this identifier's parent chain, starting at 1, or
		 * 0 when it is not an ancestor. An identifier is never its own child. Example:
		 * "cpu.board.sys" gives 1 for "board.sys", 2 for "sys" and 0 for itself. Callers take the
		 * smallest positive value as the nearest ancestor.
		 */
		public int isChildOf(CpuIdentifier obj)
		{
			CpuIdentifier  cur;
			int result = 0;
			if (obj != null)
			{
				for(cur = parent; cur != null; cur = cur.parent)
				{
					result++;
					if (obj.compareTo(cur) == 0)
						return result;
				}
			}
			return 0;  // note parent child relationship just could not be established
		}
		
	    /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() 
        {
            // Child first, dot separated: id "cpu" under "board" prints "cpu.board".
            StringBuilder result;
            CpuIdentifier cur;
            
            result = new StringBuilder(id);
            for(cur = parent; cur != null; cur = cur.parent) {
              result.append('.');  
              result.append(cur.id);
            }
            return result.toString();
        }		
	}
	
    public static class Device extends AbstractSystemSetupComponent 
    {
        private String fileName;
        private String partnum;

        Device(CpuIdentifier id, String name, String fileName, String partnum)
        {   
        	this.id = id;
        	this.name = 
        		(name == null || name.length() == 0)
        		? null
        		: name;
            this.fileName = fileName;
            this.partnum = partnum;
        }
        
        Device(Device copyFrom)
        { 			
            assign(copyFrom);
        }		     
        private void assign(Device from)
        {
            if (from != null)
            {
                super.assign(from);
                this.partnum = from.partnum;
            }
        }

		Map<String, String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
		{
		    ArrayList<Property> properties = cacheFile.getListOfProperties(this.id, false, fileName, installDirectories);
		    if (properties != null)
		    {
		        return Property.getProperties(properties, null);
		    }
		    else
		    {
		        return Collections.unmodifiableMap(new HashMap<String, String>());
		    }
		}
		
		// ======================= Other Methods =========================

        String getFileName() 
        {
            return this.fileName;
        }
        
        String getPartNumber() 
        {
            return this.partnum;
        }
        
        /* (non-Javadoc)
         * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
         */
        @Override
        public String getIconDescriptor() {
            return "device";  //$NON-NLS-1$
        }

    
      
    }
    
    
    public static class ErrorReport implements Comparable<ErrorReport>
	{
		private String errorMessage;
		private String location;
		
		public String getErrorMessage()
		{
			return this.errorMessage;
		}
		public String getLocation()
		{
			return this.location;
		}

		protected  ErrorReport(String errorMessage, String location)
		{
			this.location = location;
			this.errorMessage = errorMessage;
		}
		
		public int compareTo(ErrorReport errorReport) 
		{
			int result;
			
			// Sorts by message, then by location, with a null location first.
			result = errorMessage.compareTo(errorReport.errorMessage);
			if (result == 0)
			{
				if (this.location == null)
					result =  errorReport.location == null ? 0 : -1;
				else if (errorReport.location == null)
					result = this.location == null ? 0 : 1;
				else
					result = this.location.compareTo(errorReport.location);
			}
			return result;
		}
	}
    
    static public class SystemRoot extends AbstractSystemSetupComponent
    {
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
		 */
		@Override
		public String getIconDescriptor() {
			return "system";  //$NON-NLS-1$
		}
		
		/* (non-Javadoc)
		 * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getName()
		 */
		@Override
		public String getName() {
		    return "System"; //$NON-NLS-1$
		}
    }
    
	abstract static class AbstractSystemSetupComponent implements ISystemSetupComponent, Serializable 
	{
	    // ========================= Fields ==============================
	    protected String name;
        protected CpuIdentifier id;
        private transient ArrayList<ISystemSetupComponent> children = null;
        
        // ========================= Implementation of  ISystemSetupComponent ==========        
        public String getId() 
        {
        	return (id == null) ? "" : id.id; //$NON-NLS-1$
        }
        
        /* (non-Javadoc)
         * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getName()
         */
        public String getName() {
        	// An empty name falls back to the id text.
        	return (name == null || name.length() == 0) ? getId() : name ;
        }

        /* (non-Javadoc)
         * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getDecoratedLabelText()
         */
        public String getDecoratedLabelText() {
        	return getName();
        }
        
      	/* (non-Javadoc)
      	 * @see java.lang.Object#toString()
      	 */
      	@Override
        public String toString()
      	{
      	    return getName();
      	}

      	/* (non-Javadoc)
         * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getIconDescriptor()
         */
        abstract public String getIconDescriptor();
        
        /* (non-Javadoc)
         * @see com.ti.ccstudio.system.setup.ISystemSetupComponent#getChildren()
         */
        public ArrayList<ISystemSetupComponent> getChildren() {
        	return children;
        }
       
        void addChild(ISystemSetupComponent child)
        {
        	if (children == null)
        	{
        		children = new ArrayList<ISystemSetupComponent>();
        	}
        	children.add(child);
        }
        AbstractSystemSetupComponent findParent(ArrayList<ISystemSetupComponent> elements)
        {
        	// Keeps the nearest ancestor in the list.
        	int highScore = Integer.MAX_VALUE;
        	AbstractSystemSetupComponent result = null;
        	for(ISystemSetupComponent element : elements)
        	{
        		int score = id.isChildOf(((AbstractSystemSetupComponent)element).id);
        		if (score > 0 && score < highScore) 
        		{
        			highScore = score;
        			result = (AbstractSystemSetupComponent) element;

        		}
        	}

        	return result;
        }
        
        /**
         * The id is always taken from from, even when it is null.
         */
        protected void assign(AbstractSystemSetupComponent from)
        {
            if (from != null)
            {
                this.id = from.id;
            	
            	// only a non empty name replaces the display name
            	if (from.name != null && from.name.length() > 0)
                    this.name = from.name;
            }
        }
        
        

        protected static ISystemSetupComponent findElementInList(ArrayList<ISystemSetupComponent> setupElements,  CpuIdentifier setupElementId)
		{
            ISystemSetupComponent setupElement;
			for(Iterator<ISystemSetupComponent> i = setupElements.iterator(); i.hasNext(); )
			{
			    setupElement = i.next();
				// Every element in the list needs a non-null id.
				if (((AbstractSystemSetupComponent)setupElement).id.compareTo(setupElementId) == 0)
				{
				    return setupElement;			
				}
			}    
			return null;
		}
    }
    
    
    /**
     * Contains the minimum information to distinguish a driver with the
     * same isa but for a different connection type
	 */
	private static class Driver implements Serializable
	{
	    // ========================= Fields ==============================		
		private String isa;
		
		/**
		 *  The same as the ProcID in the xml file
		 */
		private long procId;		
		
		/**
		 * The id is used to uniquely identify a particular driver.
		 * For now, the id consists of the Isa and the path in xml file to the driver.
		 */
		private CpuIdentifier id;
		
		private boolean debuggable;
		
		private String	  description;
		
		/**
		 * This is an optional string holding the driver file of a driver
		 * that does not support multiple boards
		 */
		private String driverFilename;

		/**
		 * Used to determine if multiple processors on the same driver can be 
		 * selected 
		 */
		private boolean multiProcessorSupport;
		
		Driver(String isa, long procId, CpuIdentifier id,  boolean debuggable, String description, String driverFilename,
		        boolean multiProcessorSupport)
		{
			this.isa           = (isa == null || isa.length() == 0) ? null : isa;
			this.procId        = procId;
			this.id            = id;
			this.debuggable    = debuggable;
			this.description   = (description == null || description.length() == 0) ? null : description;
			this.driverFilename    = driverFilename;
			this.multiProcessorSupport = multiProcessorSupport;
		}
		
		Driver(Driver copyFrom)
		{
		    // Set first so the copy ends with copyFrom's flag, since assign can only clear it.
		    this.debuggable = true;
		    assign(copyFrom);
		}

		
		/**
		 * id is always taken. isa is taken only when non-empty and procId only when non-zero.
		 * debuggable can only turn false. Description, driver file and the multiprocessor flag are
		 * always replaced, even with null.
		 */
		private void assign(Driver obj)
		{
			if (obj != null)
			{
	            this.id            = obj.id;

				// do not override first vlaue if it is non null
				if (obj.isa != null && obj.isa.length() > 0)
				    this.isa           = obj.isa;
	
				// do not override first vlaue if it is non zero
	            if (obj.procId != 0)
	                this.procId        = obj.procId;
	            
	            // only override debuggable if it is being overriden to be false . 
	            if (obj.debuggable == false)
	                this.debuggable        = obj.debuggable;

	            // always overriden
	            this.description        = obj.description;
	            this.driverFilename    = obj.driverFilename;
	            this.multiProcessorSupport = obj.multiProcessorSupport;
			 }
		}
		
        // ======================= Other Methods  ===========================
		boolean isDebuggable()
		{
			return debuggable;
		}
		
		boolean isRouter()
		{
		     // Router status comes from procId alone.
		     return new ProcessorID(procId).isRouter();  
		}
		
		
		boolean isMultiProcessor()
		{
		    return multiProcessorSupport;  
		}
		
		// If this does not contain a filename then we are capable of multiboard
		// if this contains a filename then it must match the given location
		boolean isMultiBoard(String driverLocation)
		{
		    // Example: file "a.dll" matches only location "a.dll". An empty location matches no
		    // named file.
		    return (this.driverFilename == null) ? true : this.driverFilename.compareTo(driverLocation) == 0;  
		}
		
		// if null, then we can do multiboard
		String getDriverLocation()
		{
		    return this.driverFilename;  
		}
		
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() 
        {
            return "Driver for " + this.isa; //$NON-NLS-1$
        }
	}
	
	protected static class Property implements Serializable
	{
		protected CpuIdentifier  id;
		protected String name;
		protected String defaultValue;
		
        // ========================= Constructors ===========================
		private Property(CpuIdentifier id, String name, String defaultValue)
		{
			this.id = id; 
			this.name = name;
			this.defaultValue = defaultValue;
		}
		/**
		 * Returns the sub properties selected by the value; a plain property has none.
		 * 
		 * @param overrideValue
		 * @return
		 */
		Property[] getSubProperties(String overrideValue)
		{
			return null;
		}
		
		String getValue(String overrideValue)
		{
			// An empty override counts as none.
			return (overrideValue == null || overrideValue.length() == 0) ? defaultValue : overrideValue; 
		}
		
		String getName()
		{
			return name; 
		}
		
	    /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() 
        {
            return "Property " + this.name + " = " + this.defaultValue; //$NON-NLS-1$ //$NON-NLS-2$
        }
        
		// ======================= Other Methods  ===========================
    	private static Property findLastProperty(ArrayList<Property> properties, String id)
		{
    	    Property property;
			// Scans from the end, so the last override declared for an id wins.
			for (int i = properties.size() ; i-- > 0 ; ) 
			{
			    property = properties.get(i);
				// Matches on the property's own id only, not its parent chain.
				if (property.id.id.compareTo(id) == 0)
				{
					return property;
				}	
			}
			return null;
	   }

    	private static Map<String, String> getProperties(ArrayList<Property> defaults, ArrayList<Property> overrides)
    	{
    	    HashMap<String, String>  result = new HashMap<String, String>();
    	    Property override;

            // Results are keyed by display name, so of two defaults with the same name the later
            // one stays.
            for(Property property : defaults)
			{
				override = null;
				if (overrides != null)
				{
	                override = Property.findLastProperty(overrides, property.id.id);
				}
			    // An exception from one value, e.g. an unparsable choice index, drops only that
			    // property.
			    try
			    {
                    result.put(property.getName(), property.getValue((override == null) ? null : override.defaultValue));
			    }
			    catch(Exception e)
			    {
			        // Simply leave property out of hashmap if there was a failure
			    }
            }
		    return result;
    	}
   	}
	/**
     * A property whose value is a decimal or 0x prefixed hexadecimal number
     */
    protected static class NumericProperty extends Property
    {
        // ========================= Constructors ===========================
    	private NumericProperty(CpuIdentifier id, String name, String defaultValue)
    	{
    		super(id, name, defaultValue);
    	}
        
        // ======================= Other Methods  ===========================
    	long getIntValue(String overrideValue)
    	{
    	    long result;
    	    String value;
    	    
            value = (overrideValue == null || overrideValue.length() == 0) ? defaultValue : overrideValue; 
    	    // Only lower-case "0x" means hex: "0x1F" and "31" both give 31, while "0X1F" throws
    	    // NumberFormatException.
    	    if (value.startsWith("0x"))
    	    {
    	        result = Long.parseLong(value.substring(2), 16);
    	    }
    	    else
    	    {
	    	    result = Long.parseLong(value);
    	    }
    	    return result;
    	}
    }
    
    /**
     * A property whose numeric value selects one of a list of choices
     */
    protected static class ChoiceListProperty extends NumericProperty
    {
    	protected static class Choice implements Serializable
    	{
    		private String value;
    		private ArrayList<Property> subProperties;
    		
    		private Choice(String value)
    		{
    			this.value = value;	
    		}
    		void addSubProperty(Property subProperty)
    		{
    			if (subProperties == null)
    				subProperties = new ArrayList<Property>(2);
    			subProperties.add(subProperty);
    		}
    		
    		Property[] getSubProperties() 
    		{
    		    // subProperties stays null until the first addSubProperty; a choice without any
    		    // has none, as a plain property.
    		    return subProperties == null ? null : subProperties.toArray(new Property[subProperties.size()]);
    		}
    	    String getValue()
    	    {
    	        return value; 
    	    }
    	    
    	    /* (non-Javadoc)
    	     * @see java.lang.Object#toString()
    	     */
    	    @Override
            public String toString() 
    	    {
                return "Choice " + this.value;
    	    }
    	}
        
        // ========================= Fields =================================
        ArrayList<Choice> choices;
        // ========================= Constructors ===========================
        
    	private ChoiceListProperty(CpuIdentifier id, String name, String value)
    	{
    		super(id, name, value);
    	}
    	String[] getChoices() 
    	{
    		// choices stays null until the first addChoice.
    		if (choices.size() > 0)
            {
                String[] result = new String[choices.size()];
                for (int i = 0 ; i < choices.size() ; i++)
                {
                    result[i] = choices.get(i).getValue();
                }
    		    return result;
            }
    		else
    			return null;
    	}
    	
    	Property[] getSubProperties(String overrideValue) 
    	{
    		return getChoice(overrideValue).getSubProperties(); 
    	}
    	
    	private Choice getChoice(String overrideValue)
    	{
    		long  index = getIntValue(overrideValue);
    		
    		// The stored value is an index. Out of range falls back to the first choice, e.g. "5"
    		// with 3 choices selects choice 0.
    		if (index < 0 || index >= choices.size())
    			index = 0;
    		
    		return choices.get((int)index);
    	}
    	
    	String getValue(String overrideValue) 
    	{
    		// Returns the chosen choice's text, not the stored number.
    		return getChoice(overrideValue).getValue();			
    	}
    	
        // ======================= Other Methods & Functions ===============
    	Choice addChoice(String value)
    	{
            Choice choice = new Choice(value);
    		if (choices == null)
    			choices = new ArrayList<Choice>(2); 
    		choices.add(choice);
    		return choice;
    	}
    
    	Property[] findSubProperties(String choiceValue)
    	{
            for(Choice choice : choices) {
                // Compares against the choice text, not its index.
                if (choice.getValue().compareTo(choiceValue) == 0) {
                    return choice.getSubProperties();
                }
    	    }
    		return null;
    	}  		
    }
        
    /**
     * A Hardware file can refer to many drivers.  Also a pre-installed configuration
     * is very similar to an hardware file.  They both contain drivers, and instance files.
     */
	protected abstract static class HardwareDbFileInfo  implements  Serializable
	{
		protected String rootId = null;
		protected String rootName = null;
		protected String rootDescription = null;
		protected String rootConnectionType = null;
		protected String rootTagName = null;
		protected String rootIsa = null; 
		protected String simulation = null;
		
        protected interface IDriverIterator
		{
			boolean next();
		    String getConnectionType();
			String getName();
			String getDescription();
			long   getProcId();
		}

        protected abstract IDriverIterator getDrivers();
        
	    /**
	     * Reads the information from the attributes of the root tag.
	     * 
	     * @param root
	     */
	    protected HardwareDbFileInfo(Tag root)
	    {
	        if (root != null)
	        {
		            this.rootId                  = root.getAttribute("id");          //$NON-NLS-1$
		            this.rootId                  = (this.rootId == null || this.rootId.length() == 0) ? null : this.rootId;
		            this.rootName                = root.getAttribute("desc");        //$NON-NLS-1$
		            // An empty desc falls back to the id, while a missing desc stays null.
		            this.rootName                = (this.rootName != null && this.rootName.length() == 0) ? this.rootId : this.rootName;

	            // There are several files that do not have useful desc's so we try the connection
	            if (rootName != null && rootName.compareTo("configuration_0") == 0)    //$NON-NLS-1$
	            {
	                // The first connection's desc replaces "configuration_0", or its id when the
	                // desc is empty.
	                org.w3c.dom.Node  connection = root.getChildByName("connection", 0);  //$NON-NLS-1$
	                if (connection != null)
	                {
	                    rootName                      = XMLParser.GetAttributeString(connection, "desc");  //$NON-NLS-1$
	                    if (rootName == null || rootName.length() == 0)
	                        rootName                  = XMLParser.GetAttributeString(connection, "id");  //$NON-NLS-1$
	                }
	            }

	            this.rootDescription         = root.getAttribute("description");  //$NON-NLS-1$
	            this.rootDescription         = (this.rootDescription == null || this.rootDescription.length() == 0) ? null : this.rootDescription;
	            this.rootConnectionType      = root.getChildAttribute("connectionType", "Type"); //$NON-NLS-1$ //$NON-NLS-2$
	            this.rootConnectionType     = (this.rootConnectionType ==null || this.rootConnectionType.length() == 0) ? null : this.rootConnectionType;
	            this.rootTagName             = root.getName();
	            this.rootTagName             = (this.rootTagName == null || this.rootTagName.length() == 0) ? null : this.rootTagName;
	            this.rootIsa                = root.getAttribute("isa");          //$NON-NLS-1$
	            this.rootIsa             = (this.rootIsa == null || this.rootIsa.length() == 0) ? null : this.rootIsa;
	            this.simulation                       = root.getAttribute("simulation");  //$NON-NLS-1$
	            this.simulation                       = (this.simulation == null || this.simulation.length() == 0) ? null : this.simulation;
	        }
	    }
	}

	public SystemSetupReader()
	{
		// Exactly one install directory slot. getRootDirectories returns this same array.
		installDirectories = new String[1];
	}
	
	public SystemSetupReader(String installDir)
	{
	    installDirectories = new String[1];
		setInstallDirectory(installDir);
	}
	
	// ========================= Constants ==============================
    private static final String SchemaDir   = "/../schemas";         //$NON-NLS-1$
	// ============================ Fields ==============================	
	/**
	 * Default target XML files directory
	 */
	private String[]  installDirectories;
	private String schemaDirectory;
	private String userDirectory;

	
	/**
	 * Note that the schemaDirectory ends with a file separator character
	 */
	protected String getSchemaDirectory()
	{
		return schemaDirectory;
	}
	
	
	/**
	 * Returns the install directory followed by a file separator character
	 */
	public String getTargetDbDirectory()
	{
		// Example: "/opt/ccs/targetdb" gives "/opt/ccs/targetdb/".
		return installDirectories[0] + '/'; //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * get an array of the top level directories
	 */
	public String[] getRootDirectories()
	{
		return installDirectories;
	}


	/**
	 * Note: that there is an extra / in the schemaDirectory value.
	 * @param installDir
	 */
	public void setInstallDirectory(String installDir) 
	{
	    installDirectories[0] = installDir;
		if (installDir != null)
		{
		    File file = new File(installDirectories[0]);

			// Example: install "/opt/ccs/targetdb" gives "/opt/ccs/../schemas/". Falls back to the
			// install directory when setup_parser.xsd is not there.
			schemaDirectory = file.getParent() + SchemaDir;  

	        file = new File(schemaDirectory + '/' + "setup_parser.xsd"); //$NON-NLS-1$
			
			if (!file.isFile())
			{
				schemaDirectory = installDirectories[0];
			}

			schemaDirectory = schemaDirectory + '/';
		}
		else
		{
			installDirectories[0] = null;
			schemaDirectory = null;
		}
	}
	
	public String getUserDirectory() {
		
		return (userDirectory == null)? "" : userDirectory;
	}
	
	/**
	 * Sets the user directory and loads the cache stored in it
	 * @param userDir
	 */
	public void setUserDirectory(String userDir) {
		
		userDirectory = userDir;
	    // cacheOfCpus is static and loads only once, so a second user directory reuses the first
	    // map.
	    cacheOfCpus.loadCachedCpus(userDirectory + cpuCacheFilename, true);
	}
	
	public java.io.File[] getListOfSetupXMLFiles(String directory)
	{
		File curDir = new File(directory);
		File[] curFiles = curDir.listFiles(); 
		ArrayList<File> setupFiles = new ArrayList<File>();
		
		for (int i=0; curFiles != null && i < curFiles.length; i++)
		{
			if (curFiles[i].getName().endsWith(".xml") || curFiles[i].getName().endsWith(".ccxml")) { //$NON-NLS-1$ //$NON-NLS-2$
				HardwareDatabaseReader xmlReader = new HardwareDatabaseReader();
			    xmlReader.addTagsToFilter(new String []{"configurations", "configuration"});      //$NON-NLS-1$ //$NON-NLS-2$
				try {
					// get the configurations node
					Tag root = xmlReader.loadFlatConfig(curFiles[i].getAbsolutePath(), installDirectories, schemaDirectory);
					if (root == null || root.getName().compareTo("configurations") != 0) //$NON-NLS-1$
						throw new HardwareDbException("XML configuration file has no configurations root node\n", 1, 1);  //$NON-NLS-1$
					
					// get the configuration node
				    org.w3c.dom.Node configuration = root.getChildByName("configuration", 0);  //$NON-NLS-1$
					if (configuration == null) 
						throw new HardwareDbException("XML configuration file has no configuration\n", 1, 1);  //$NON-NLS-1$
											
					setupFiles.add(curFiles[i]);
				} catch (HardwareDbException e) {
					System.out.println("Non System Setup XML File - " + curFiles[i].getName()); //$NON-NLS-1$
					System.out.println("\t" + e.getMessage());  //$NON-NLS-1$
				}
			}
		}
		// Returns null instead of an empty array when no file qualifies.
		return (setupFiles.size() > 0) ? setupFiles.toArray(new File[setupFiles.size()]) : null;
		

		
				
	}

	// ============================ Methods ==============================
	private static CpuCache cacheOfCpus = new CpuCache();

   	/**
	 * Returns the debuggable cpus of the file, or null if the file has no setup elements
     * @param includeRouters
	 * @return ArrayList
	 */
	public ArrayList<Cpu> getListOfCpus(String systemSetupXmlFilename, boolean includeRouters) throws HardwareDbException
	{
		String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
		ArrayList<Cpu> results = null;
		
		ArrayList<ISystemSetupComponent> setupElements = cacheOfCpus.getFilteredListOfSetupElements(systemSetupXmlFilename, null, installDirectories, schemaFilename);
		if (setupElements != null)
		{
		    results = new ArrayList<Cpu>();
		    Cpu cpu;
		    for(ISystemSetupComponent setupElement : setupElements)
		    {
		        if (setupElement instanceof Cpu)
		        {
		        	cpu = (Cpu)setupElement;
		            // Returns null when the file yields no elements, and an empty list when none
		            // pass. Subpaths, non-debuggable cpus and, unless requested, routers are left
		            // out.
		            if ((!cpu.isSubpath()) && cpu.isDebuggable() && (includeRouters || !cpu.isRouter()))
		            {
		                results.add(cpu);
		            }
		        }
		    } 
		}     
		return results;
	}	
	
	/**
     * Returns the cpus of the file that are not subpaths.
     * passing in a null name means the caller does not care
	 */
	protected ArrayList<Cpu> getFilteredListOfCpus(String fileName, String connectionName) 
	    throws HardwareDbException
	{
        ArrayList<Cpu> results = null;
                
        ArrayList<ISystemSetupComponent> setupElements = cacheOfCpus.getFilteredListOfSetupElements(fileName, connectionName, installDirectories, null);
        if (setupElements != null)
        {
            results = new ArrayList<Cpu>();
            Cpu cpu;
            for(ISystemSetupComponent setupElement : setupElements)
            {
                if (setupElement instanceof Cpu)
                {
                	cpu = (Cpu)setupElement;
                    if ((!cpu.isSubpath()))
                    {
                        results.add(cpu);
                    }
                }
            } 
        }     
        return results;
    }
	
	
    /**
     * Returns the cached information about the file.
     */
	protected HardwareDbFileInfo getHardwareDbFileInfo(String fileName)
	throws HardwareDbException
	{
		// Goes through the cache, so a cached parse error is rethrown.
		return cacheOfCpus.getListOfCpus(fileName, null);
    }

	/** 
     * Returns the name of the first connection in the file.
     */
	protected String getConnectionName(String fileName)
	{
		return cacheOfCpus.getConnectionName(fileName, installDirectories);
	}

	protected String getConnectionName(Tag rootNode, String fileName)
	{
		if (rootNode != null)
		{
		    Tag instance = null;
			if (rootNode.countChildrenByName("instance") >  0)  //$NON-NLS-1$
			{
			    instance = new Tag(rootNode, rootNode.getChildByName("instance", 0));  //$NON-NLS-1$
			} 
			else if(rootNode.countChildrenByName("include") >  0)  //$NON-NLS-1$
			{
				instance = new Tag (rootNode, rootNode.getChildByName("include", 0));	//$NON-NLS-1$
			}
			else if(rootNode.countChildrenByName("configuration") > 0)  //$NON-NLS-1$
			{
				Tag configuration = new Tag(rootNode, rootNode.getChildByName("configuration", 0));  //$NON-NLS-1$
				if (configuration.countChildrenByName("instance") > 0)  //$NON-NLS-1$
				{
					instance = new Tag(configuration, configuration.getChildByName("instance", 0));	 //$NON-NLS-1$
				}
				else if (configuration.countChildrenByName("include") > 0)  //$NON-NLS-1$
				{
					instance = new Tag (configuration, configuration.getChildByName("include", 0));	 //$NON-NLS-1$
				}		
			}
			if (instance != null)
			{
				File file = instance.getAttributeFile("href", new File(fileName).getPath(), installDirectories); //$NON-NLS-1$
				if (file != null)
				{
					return getConnectionName(file.getPath());
				}

			}
		}
		return null;
	} 

   	/**
     * This method returns the list of error messages associated with the file.
     * Even if a text based scheme element is illegal, everything that has been processed to this point is returned.
     * 
	 * @param systemSetupXmlFilename
	 * @return
	 */
	public ArrayList<ErrorReport> getErrorMessages(String systemSetupXmlFilename) throws HardwareDbException
	{
		String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
		CpuCache.CpuCacheItem cpuCacheItem = cacheOfCpus.getListOfCpus(systemSetupXmlFilename, schemaFilename);
		return getErrorMessages(cpuCacheItem, systemSetupXmlFilename);
	}

	/**
	 * Returns the error messages for a root node that is not read from the cache
	 * 
	 * @param flatRootNode			-- Root Node 
	 * @param fileName				-- Includefile
	 * @return
	 */
	protected ArrayList<ErrorReport> getErrorMessages(Tag flatRootNode, String fileName)
	{
		try
        {   
		    CpuCache.CpuCacheItem cpuCacheItem = null;
			if (flatRootNode != null)
			{
			    cpuCacheItem = new CpuCache.CpuCacheItem(flatRootNode);  
				// Builds an uncached item for this tree. A HardwareDbException becomes a single
				// report without location.
				CpuCache.addToListOfCpuOperations(flatRootNode, null, cpuCacheItem, true, null);
			}            
			return getErrorMessages(cpuCacheItem, fileName);
        }
        catch (HardwareDbException e)
        {
			ArrayList<ErrorReport> errors = new ArrayList<ErrorReport>(1); 
			errors.add(new ErrorReport(e.getLocalizedMessage(), null));
			return errors;
		}
	}
	
	/**
	 * Scan the cpuCacheItem and return the A complete list of errors 
	 * @param cpuCacheItem
	 * @return
	 */
	private ArrayList<ErrorReport> getErrorMessages(CpuCache.CpuCacheItem cpuCacheItem, String fileName) 
	    throws HardwareDbException
    {
        // Returns null when nothing is wrong.
        ArrayList<String>						    connectionNames = new ArrayList<String>();
        ArrayList<String>  	        cpuNames        = new ArrayList<String>();
        ArrayList<String>  	        subpathNames    = new ArrayList<String>();
        ArrayList<ErrorReport> 		errorMessages   = new ArrayList<ErrorReport>(); 
        Cpu	                        cpu;
        int 				        debuggableCpuCount = 0;
        String                      driverLocation;
        boolean                     capableMultiProcessor;
        boolean                     capableMultiBoard;
        Cpu                         lastMultiBoardCapableCpu = null;
        Cpu                         lastMultiProcessorCapableCpu = null;

		//   - 0 drivers
        //   - more than 1 connection with same name
        //   - 2 or more cpus with same name
        //   - Don't have needed drivers for a cpu
		if (cpuCacheItem != null)
        {
            ArrayList<ISystemSetupComponent> setupElements  = cpuCacheItem.getSetupElements(null, fileName, installDirectories);
            if (setupElements != null)
            {
                // Check for connections with the same name
                for(ISystemSetupComponent setupElement : setupElements)
                {
                    if (setupElement instanceof Connection)
			        {
                    	Connection connection = (Connection)setupElement;
                    	// Connections are compared case-insensitively by display name.
                    	String connectionName = connection.toString();
 			            if (connectionName != null && connectionName.length() > 0) {
				            connectionName = connectionName.toLowerCase();
				            if (connectionNames.contains(connectionName))
				            {        
				            	errorMessages.add(new ErrorReport("More that one connection is named " + connectionName, connectionName));   //$NON-NLS-1$
				            }
				            else 
				            {
				            	connectionNames.add(connectionName);
				            }
			            }
			        }
	            }  
            }

            if (setupElements != null)
            {                             
                driverLocation = null;
                capableMultiProcessor = true;
                capableMultiBoard = true;
		        for(ISystemSetupComponent setupElement : setupElements)
		        {
                    if (setupElement instanceof Cpu)
                    {
                        // The first cpu's driver location ("" when it has none) is the reference
                        // that every other cpu's driver file must match for multiboard support.
                        driverLocation = ((Cpu)setupElement).getDriverLocation();
                        if (driverLocation == null)
                        {
                            driverLocation = ""; //$NON-NLS-1$
                        }
                        break;
                    }
                }    
                            
			    // Cpus are checked from the end of the list backwards.
			    for(int i = setupElements.size() ; i-- > 0 ; ) 
			    {
					ISystemSetupComponent setupElement = setupElements.get(i);
			        if (setupElement instanceof Cpu)
			        {
				        cpu = (Cpu) setupElement;
				        // 1st check name's legality
				        String name = cpu.getName();
				        // there must be atleast one character 
				        if (Character.isLetter(name.charAt(0)))
				        {
				            // { A_Z a-z 0-9 }/_
				        	for(int j = name.length() - 1 ; j > 0 ; j--)
				        	{
				        		char ch = name.charAt(j);
				        		 
				        		if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '+')   // '+' is accepted as well
				        		{
				        			errorMessages.add(new ErrorReport("Name has invalid characters.  Cpu, router, and subpath names must contain only alpanumeric and underscore characters.", cpu.toString())); //$NON-NLS-1$
				        			break;
				        		}
				        	}
				    	}
				        else
	        			errorMessages.add(new ErrorReport("Name has invalid characters.  Cpu, router, and subpath names must begin with an alphabetic letter", cpu.toString()));  //$NON-NLS-1$
					    
				    	// Duplicates are detected on connection\name lower-cased, so equal names
				    	// on different connections are allowed.
				    	name = cpu.toString().toLowerCase();
				        if (cpu.isSubpath())
				        {
				            if (subpathNames.contains(name))
				            {        
				            	errorMessages.add(new ErrorReport("More than one subpath is named " + cpu.getName(), cpu.toString()));  //$NON-NLS-1$
				            }
				            else 
				            {
				            	subpathNames.add(name);
				            }
			        	}
				        else
				        {
				            if (cpuNames.contains(name))
				            {        
				            	errorMessages.add(new ErrorReport("More than one cpu is named " +  cpu.getName(), cpu.toString())); //$NON-NLS-1$
				            }
				            else 
				            {
				            	cpuNames.add(name);
				            }

						    if (cpu.isMissingDriver())
						    {
								debuggableCpuCount++; // we don't actually have it so count it, so we  don't get an extra warning about zero processors 
					    		errorMessages.add(new ErrorReport("Cannot find a driver for Cpu " + cpu.getName(), cpu.toString())); //$NON-NLS-1$
					    	}
						    else if (cpu.isDebuggable() && !cpu.isRouter())
						    {
						        debuggableCpuCount++;

						    	// Once a check fails its flag stays false, and the recorded cpu is
						    	// the one that failed, which the report names.
						    	if(capableMultiProcessor) {
						    		
						    		capableMultiProcessor = capableMultiProcessor && cpu.isMultiProcessor();
						    		lastMultiProcessorCapableCpu = cpu;
						    	}
					    	    
						    	if(capableMultiBoard) {
						    		
						    		capableMultiBoard = capableMultiBoard && cpu.isMultiBoard(driverLocation);
						    		lastMultiBoardCapableCpu = cpu;
						    	}
						    }
				        }					
				    }
		        }
			    // The multiboard report takes precedence. The multiprocessor one needs more than
			    // one debuggable cpu.
			    if (!capableMultiBoard) {
			    	
			    	errorMessages.add(new ErrorReport("One or more drivers does not support hetrogeneous multiprocessing.\n" +  //$NON-NLS-1$
			    			"Please bypass one or more processors.", lastMultiBoardCapableCpu.toString()));  //$NON-NLS-1$
			    }
			    else if (!capableMultiProcessor && (debuggableCpuCount > 1)) {
			    	
			    	errorMessages.add(new ErrorReport("One or more drivers does not support multiple processors.\n" +  //$NON-NLS-1$
			    			"Please bypass all but one processor.", lastMultiProcessorCapableCpu.toString()));  //$NON-NLS-1$
			    }
            }				
	    }
	    // Also added when cpuCacheItem is null.
	    if (debuggableCpuCount == 0)
	    { 
	    	errorMessages.add(new ErrorReport("There are no debuggable cpus", null));  //$NON-NLS-1$
	    }
	    if (errorMessages.size() == 0) 
	    {
	    	errorMessages = null;
	    }		
		return errorMessages;
    }
	
	private IFlatSystemSetupFile cachedFlatSystemSetupFile = null;
	private String cachedFlatSystemSetupFilename = null;
	private long cachedFlatSystemSetupFileLastModified;

 
	/**
	 * Returns the flat system setup file, rebuilding it when the file name
	 * or the last modified time of the file changed
	 */
	public synchronized IFlatSystemSetupFile openFlatSystemSetupFile(String ccxmlFilename)
	throws HardwareDbException
	{
		long lastModified  = new File(ccxmlFilename).lastModified();
		CpuCache.CpuCacheItem cachedFile;

		// One file is cached per reader. It is rebuilt when the file name or its modified time
		// changes.
		if (this.cachedFlatSystemSetupFile != null && (ccxmlFilename.compareTo(this.cachedFlatSystemSetupFilename) != 0 || lastModified != this.cachedFlatSystemSetupFileLastModified))
		{
			this.cachedFlatSystemSetupFile = null;
		}		
		  
		if (this.cachedFlatSystemSetupFile == null)
		{
			// If we have to rebuild go to the cache to retrieve or build the thing  
			this.cachedFlatSystemSetupFilename = ccxmlFilename;  
			this.cachedFlatSystemSetupFileLastModified = lastModified;  
		
			cachedFile = cacheOfCpus.getListOfCpus(ccxmlFilename, null);
			if (cachedFile != null) 
		    	cachedFlatSystemSetupFile =  new FlatSystemSetupFile(cachedFile, cachedFile.getSetupElements(null, ccxmlFilename, installDirectories),  ccxmlFilename, installDirectories);
		}
		return this.cachedFlatSystemSetupFile;
	}


	/**
	 * @param flatParent
	 * @param id
	 * @return
	 */
	static private Node findNode(Tag flatParent, CpuIdentifier id)
	{
		Node  flatParentNode;
		// Resolves the outermost ancestor first, then each level by id. Example: "cpu.board" finds
		// "board" under flatParent, then "cpu" under it.
		if (id.parent != null)
		{
			flatParentNode = findNode(flatParent, id.parent);
			
			if (flatParentNode == null)
				return null;
			else
				flatParent = new Tag(flatParent, flatParentNode);
		}
        return flatParent.getChildByID(null, id.id);
	}


	/**
	 * @param flatRoot
	 * @param forCpu
	 * @return
	 */
	static protected Node findNode(Tag flatRoot, Cpu forCpu)
	{
		return findNode(flatRoot, forCpu.id);
	}

	public Map<String, String> getDeviceProperties(String ccxmlFilename, Cpu cpuFilter) 
	{
		try
		{
		    IFlatSystemSetupFile flatFile = openFlatSystemSetupFile(ccxmlFilename);
			if (flatFile != null)
				return flatFile.getDeviceProperties(cpuFilter);
		}
		catch(HardwareDbException e)
		{
			// ignore exception
		}
	    return Collections.unmodifiableMap(new HashMap<String, String>());
	}

    /**
     * This method is called to check if the previous state of a file is still the same. 
     * Comparing two stamps gives 0 if the file and its include files have not changed,
     * and a negative value if they must be rebuilt.
     */
	public ISystemSetupFileStamp getSystemSetupFileStamp(String ccxmlFilename) 
	{
		String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
		return cacheOfCpus.getSystemSetupFileStamp(ccxmlFilename, installDirectories, schemaFilename);
	}
	

	private final String cpuCacheFilename     = "/targetdb.cache";  //$NON-NLS-1$
	

	public void storeHardwareDatabaseCache() 
	{
		cacheOfCpus.storeCachedCpus(this.userDirectory + cpuCacheFilename);
	}



	public void loadHardwareDatabaseCache() 
	{
	    cacheOfCpus.loadCachedCpus(this.userDirectory + cpuCacheFilename, true);
	}
	
	 
	/**
	 * Loads the given cache file and prints the entries whose key contains the filter
	 * @param cpuCacheFilename
	 * @param filter
	 */
	public static void  printCachedFileDetails(String cpuCacheFilename, String filter)
	{
		cacheOfCpus.loadCachedCpus(cpuCacheFilename, false);
		cacheOfCpus.printCachedCpus(filter);
	}
	
	public ISystemSetupComponent getSystemSetupRootComponent(String ccxmlFilename) throws HardwareDbException
	{
		String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
        CpuCache.CpuCacheItem  cpuList = cacheOfCpus.getListOfCpus(ccxmlFilename, schemaFilename);
        ArrayList<ISystemSetupComponent> setupElements = cpuList.getSetupElements(null, ccxmlFilename, installDirectories);
        SystemRoot  root = new SystemRoot();
        AbstractSystemSetupComponent element, parent;
        // Each element goes under its nearest ancestor in the list, or under the root.
        // getSetupElements builds fresh elements, so children never carry over between calls.
        // A file that yields no setup elements gives a root without children.
        for(int i = 0 ; setupElements != null && i < setupElements.size() ; i++)
        {
            element = (AbstractSystemSetupComponent)setupElements.get(i);
        	parent = element.findParent(setupElements);
        	if (parent == null)
        	{
        		root.addChild(element);
        	} 	
        	else
        	{
        		parent.addChild(element);
        	}
	    }
        return root;
	}
	
    /**
     * @param args
     */
    public static void main(String[] args)
    {
    	// Takes two or three arguments, and a third one is ignored.
    	if (args.length == 3 || args.length == 2){
    		printCachedFileDetails(args[0],
    			args.length == 2 ? args[1] : null);
    	}
    	else
    		System.out.println("Usage: SystemSetupReader targetdb.cache filterString");
  
    }

    interface IHardwareDbCachedFile 
    {
        ArrayList<ISystemSetupComponent> getSetupElements(String connectionNameFilter, String fileName, String[] installDirectories)
                throws HardwareDbException;
        
        ArrayList<Connection> getConnections(String fileName, String[] installDirectories)
                throws HardwareDbException;
        
        ArrayList<Property> getListOfProperties(CpuIdentifier id, boolean subPathPropertiesOnly, String fileName, String[] installDirectories);
        
        String getRootId();
        String getDevicePartNum();
        boolean doesDeviceHaveProcessorsTag();
        
        ArrayList<File> getInstances(String type, String fileName, String[] installDirectories) throws HardwareDbException;
    }

    public interface ISystemSetupFileStamp extends Comparable<ISystemSetupFileStamp> {}
}
