/*
 * Runs TargetConfigurationUtils.setFirstFoundTargetConfigToActive against Mockito mocks of an
 * Eclipse project, folders and files. The first ccxml file found depth first, with its extension
 * matched regardless of case, must be stored as the project's target-configuration property under
 * its project-relative path. When no such file exists, no property is set.
 */
package com.ti.ccstudio.system.setup.internal;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/** The Eclipse workspace is the host: its project, folders and files are stood in for here. */
class TargetConfigurationUtilsTest {

	private final IProject project = mock(IProject.class);

	/**
	 * Each file mock reports the extension and project-relative path of the given path and belongs
	 * to the shared project mock.
	 */
	private IFile file(String path) {
		IFile file = mock(IFile.class);
		Path projectPath = new Path(path);
		when(file.getFileExtension()).thenReturn(projectPath.getFileExtension());
		when(file.getProjectRelativePath()).thenReturn(projectPath);
		when(file.getProject()).thenReturn(project);
		return file;
	}

	private IFolder folder(IResource... members) throws Exception {
		IFolder folder = mock(IFolder.class);
		when(folder.members()).thenReturn(members);
		return folder;
	}

	@Test
	void firstSetupFoundDepthFirstBecomesActive() throws Exception {
		IFile nested = file("configs/b.CCXML");
		IFile later = file("c.ccxml");
		// The folder comes before c.ccxml, so the nested b.CCXML is found first, and its
		// upper-case extension still matches.
		IResource[] members = { file("readme"), folder(file("configs/a.txt"), nested), later };
		when(project.members()).thenReturn(members);
		TargetConfigurationUtils.setFirstFoundTargetConfigToActive(project);
		verify(project).setPersistentProperty(TargetConfigurationUtils.TARGET_CONFIGURATION_ID, "configs/b.CCXML");
		// The search stops at the first match, so the later file's path is never asked for.
		verify(later, never()).getProjectRelativePath();
	}

	@Test
	void noSetupLeavesThePropertyAlone() throws Exception {
		IResource[] members = { folder(file("src/main.c")), file("readme") };
		when(project.members()).thenReturn(members);
		TargetConfigurationUtils.setFirstFoundTargetConfigToActive(project);
		// Neither main.c nor readme has the ccxml extension, so setPersistentProperty must not be
		// called at all.
		verify(project, never()).setPersistentProperty(any(), anyString());
	}
}
