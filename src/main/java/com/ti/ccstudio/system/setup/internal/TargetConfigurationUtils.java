/*
 * Searches a project's resource tree depth-first and stores the project-relative path of the first
 * file with the system setup extension, matched case-insensitively, as a persistent property on
 * the project.
 */
package com.ti.ccstudio.system.setup.internal;

import com.ti.ccstudio.system.setup.DefaultSystemSetupGenerator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class TargetConfigurationUtils {

    public static final QualifiedName TARGET_CONFIGURATION_ID = 
            new QualifiedName("com.ti.ccstudio.debug.core", "targetConfiguration");
    
    /**
     * If no matching file exists, no property is written and any earlier value stays.
     */
    public static void setFirstFoundTargetConfigToActive(IProject proj) throws CoreException {
        setFirstFoundTargetConfigToActive0(proj);
    }
    
    private static boolean setFirstFoundTargetConfigToActive0(IResource res) throws CoreException {
        boolean found = false;
        
        if (res instanceof IContainer) {
            for (IResource m : ((IContainer) res).members()) {
                // The assignment carries a match upward, and the break skips the remaining
                // siblings, so which file wins depends on the order that members() returns.
                if (found = setFirstFoundTargetConfigToActive0(m)) { 
                    break;
                }
            }
        }
        else if (res instanceof IFile) {
            if (DefaultSystemSetupGenerator.SYSTEM_SETUP_FILE_EXTENSION.equalsIgnoreCase(res.getFileExtension())) {
                IProject project = res.getProject();
                // Stored as a path relative to the project, so the value still works if the
                // project is moved.
                project.setPersistentProperty(TARGET_CONFIGURATION_ID, res.getProjectRelativePath().toString());
                found = true;
            }
        }
        
        return found;
    }
}
