/*
 * Checks that a new setup file named after a board replaces an existing, longer file, and that the
 * result reads back as an empty tree. The file is first filled with old text, then generated
 * again, then loaded into the editor.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/** New empty setup files. */
class DefaultSystemSetupGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void newSetupFileLoadsInTheEditorAndReplacesAnOldOne() throws Exception {
		SetupItem board = new SetupItem();
		board.name = "MyBoard";
		String name = DefaultSystemSetupGenerator.composeDefaultTargetConfigurationFileName(board);
		assertEquals("MyBoard.ccxml", name);
		// The old content is ten copies of a long sentence, far longer than the new document, so
		// the endsWith check below fails if old bytes remain past the end of the new text.
		Files.write(dir.resolve(name), "old content that is longer than the new one, and more so".repeat(10).getBytes());

		IPath path = DefaultSystemSetupGenerator.createSystemSetup(dir.toString(), name, new NullProgressMonitor());
		File file = path.toFile();
		assertEquals(dir.resolve(name).toFile(), file);
		String text = TestSupport.read(file);
		assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<configurations XML_version=\"1.2\" id=\"configurations_0\">"), text);
		assertTrue(text.endsWith("</configurations>\n"), text);

		SystemSetupEditor editor = new SystemSetupEditor();
		editor.setUserDirectory(dir.toString());
		try (InputStream in = new FileInputStream(file)) {
			editor.load(in, file.getPath());
		}
		// The generated file holds only the configurations root, so the editor's root has no
		// children.
		assertEquals(0, editor.countChildren(editor.getRoot()));
		assertTrue(editor.getXmlText().contains("<configurations XML_version=\"1.2\" id=\"configurations_0\">"), editor.getXmlText());
	}
}
