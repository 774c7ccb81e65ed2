package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * This class creates a default system setup file.
 */
public class DefaultSystemSetupGenerator {
    /** The file extension that will be used for default system setups. */
    public static String SYSTEM_SETUP_FILE_EXTENSION = "ccxml";
    /** The default filename for a new system setup. */
    public static String SYSTEM_SETUP_FILENAME       = "NewTargetConfiguration." + SYSTEM_SETUP_FILE_EXTENSION;

    
    /**
     * Create a system setup file under the specified location. 
     * @param systemSetupRoot   root folder under which the system setup will be stored.
     * @param setupName         file name of the new system setup file.
     * @param monitor           progress monitor
     * @return  the total path of the file that was created
     * 
     * @throws CoreException on unexpected failure
     * @throws IOException if the file cannot be created or written
     */
    public static IPath createSystemSetup(String systemSetupRoot, String setupName, IProgressMonitor monitor) throws CoreException, IOException {
        monitor.beginTask("Creating "+setupName, 2);

        IPath systemSetupRootPath = new Path(systemSetupRoot);
        
        // setupName is appended exactly as given, so a name without the ccxml extension produces a
        // file without it.
        IPath setupPath = systemSetupRootPath.append(setupName);
        
        // create rudimentary system setup content for the specified system setup file.
        File fileJava = new File(setupPath.toString());
        if (!fileJava.exists())
            fileJava.createNewFile();
        
        // Opening the stream truncates the file, so an existing setup with the same name is
        // replaced by the default content rather than appended to.
        try (OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(fileJava))) {
            osWriter.write(getDefaultContent());
        }
        monitor.worked(1);
        
        monitor.setTaskName("Opening file for editing...");
        
       return setupPath;
    }

    /**
     * Formulate the default system setup filename.
     * @param setup  the target configuration for which a default setup filename is needed.
     * @return  the default system setup filename
     */
    public static String composeDefaultTargetConfigurationFileName(SystemSetupWriter.SetupItem setup) {
        // For example, a setup item named "MyBoard" yields "MyBoard.ccxml". The extension is read
        // on every call, while SYSTEM_SETUP_FILENAME was fixed when the class was initialized, so
        // reassigning the extension later changes only this result.
        return setup.name+"."+SYSTEM_SETUP_FILE_EXTENSION;
    }

    /** Rudimentary system setup content. This is a minimal subset of the content found in a system setup file. */
    private static String getDefaultContent() {
        StringBuilder contentBuilder = new StringBuilder(); 

        contentBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        // The XML_version value here must stay equal to HWDB.VERSION, and the root tag must stay
        // equal to HWDB.CONFIGURATIONS_TAG.
        contentBuilder.append("\n<configurations XML_version=\"1.2\" id=\"configurations_0\">");
        contentBuilder.append("\n</configurations>\n");
        
        return contentBuilder.toString();
    }
    
    /** 
     * Util function: Creates a core exception with the specified message and throws it.
     * @param message  the message that will accompany  the core exception.
     * @throws CoreException
     */
    @SuppressWarnings("unused")
    private static void throwCoreException(String message) throws CoreException {
    IStatus status = new Status(IStatus.ERROR, "com.ti.ccstudio.system.setup", IStatus.OK, message, null);
            throw new CoreException(status);
    }

}
