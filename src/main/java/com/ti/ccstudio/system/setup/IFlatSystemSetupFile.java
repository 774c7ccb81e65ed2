package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This interface is used to parse and collect information about a 'flat' system setup file. The
 * 'flat' file is one that is a first-level abstraction of the system setup file found in
 * the hardware database.
 */
public interface IFlatSystemSetupFile {
	/**
	 * Fetch list of CPUs
	 * 
	 * @param bChildren
	 *            If true, get the child CPU lists if found
	 * 
	 * @return The object containing the list of CPUs
	 */
	ArrayList<SystemSetupReader.Cpu> getListofCpus(boolean bChildren);

	/**
	 * Fetch list of CPUs given a processor node in the hardwareDatabase
	 * 
	 * @param sProcessorXmlPath
	 *            string path of xml file containing hardwareDatabase processor
	 *            node
	 *            
	 * @param bChildren
	 *            If true, get the children CPU lists if found
	 * 
	 * @return new object containing the list of CPUs
	 */
	ArrayList<SystemSetupReader.Cpu> getListofCpus(String sProcessorXmlPath, boolean bChildren);

	/**
	 * Return the board properties
	 * 
	 * @return map of board properties
	 */
	Map<String, String> getBoardProperties();

	/**
	 * Given the processor node in hardwareDatabase, get the config file data
	 * 
	 * @param sProcessorXmlPath
	 *            string path of xml file containing hardwareDatabase processor
	 *            node
	 * @return map object with all device properties
	 */
	Map<String, String> getDeviceProperties(String sProcessorXmlPath);

	/**
	 * Return a list of all device properties for the given device. These
	 * extracted from the nodes outside of the processors list. The returned
	 * object is a new object.
	 * 
	 * @return map of device properties
	 */
	Map<String, String> getDeviceProperties(SystemSetupReader.Cpu processor);

	/**
	 * Return a list of all properties that appear within the processor node.
	 * The returned object is a new object.
	 * 
	 * @return map of processor properties
	 */
	Map<String, String> getCpuProperties(SystemSetupReader.Cpu processor);

	/**
	 * Return a list of all connection properties. Does not include connection
	 * information found within properties of "properties". The returned object
	 * is a new object.
	 * 
	 * @return properties of the connection
	 */
	Map<String, String> getConnectionProperties();

	/**
	 * Get a processor property given a processor object
	 * 
	 * @param processor
	 *            processor object
	 * @param sPropertyName
	 *            string name of the property
	 * @return property value or null if not found
	 */
	String getCpuProperty(SystemSetupReader.Cpu processor, String sPropertyName);

	/**
	 * Get the port property given a processor object
	 * 
	 * @param processor
	 *            processor object
	 * @return value associated with '@' subpath element
	 */
	int getSubpathPortProperty(SystemSetupReader.Cpu processor);

	/**
	 * Get the type property given a processor object
	 * 
	 * @param processor
	 *            processor object
	 * @return value associated with '@' subpath element or NULL if not found
	 */
	String getSubpathTypeProperty(SystemSetupReader.Cpu processor);

	/**
	 * Get the property 'sName' in the subpath tree given a processor object
	 * 
	 * @param processor
	 *            processor object
	 * @param sPropertyName
	 *            name of propert to look for
	 * @return value associated with property in subpath tree or NULL if not
	 *         found
	 */
	String getSubpathProperty(SystemSetupReader.Cpu processor, String sPropertyName);

	/**
	 * Find the parent processor of a processor This will use the id of the
	 * processor to determine who the parent is. To be the parent, the id of the
	 * candidate must prefix the given processor.
	 * 
	 * @param processor
	 * @return Parent of given processor
	 */
	SystemSetupReader.Cpu getParentCpu(SystemSetupReader.Cpu processor);

	/**
	 * Get the value of the 'id' field in the Processor object
	 * 
	 * @return the id value
	 */
	String getUniqueId();

	/**
	 * Fetch the part number
	 * 
	 * @return String containing value of attribute or null if element not found
	 */
	String getPartNumber();

	/**
	 * Fetch the part number for a processor
	 * 
	 * @param cpu
	 *            cpu object containing processor which scope the search is to
	 *            be performed
	 * 
	 * @return String containing value of attribute or null if element not found
	 */
	String getPartNumber(SystemSetupReader.Cpu cpu);

	/**
	 * Fetch a list of files included in the system setup file
	 * 
	 * @return list of full path names of included part-level setup files. If
	 *         empty, there are no included files
	 */
	List<String> getIncludedDeviceFileNames();

	/**
	 * Return if file is the big board file. This file has two initial tags: 1)
	 * IncludedDevices 2) BoardProperties
	 * 
	 * @return true if big board file
	 */
	boolean isBoard();

	/**
	 * Return if the file contains children (another level of processors)
	 * 
	 * @return true if a processors tag is present
	 */
	boolean doesDeviceHaveProcessorsTag();

	/**
	 * Return a list of other device instances contained in this file
	 * 
	 * @param deviceId id of the device
	 * @return list of files which represent the instances
	 */
	ArrayList<File> getInstances(String deviceId);
}
