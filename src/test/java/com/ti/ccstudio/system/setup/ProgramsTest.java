/*
 * Runs the writer, reader and editor main programs on a copy of the sample database and checks
 * what they print and the files they leave behind. Each program takes a setups path and the
 * targetdb root. The reader test runs the writer first, because it dumps the targetdb.cache file
 * that the writer stores in the setups folder.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line programs on a copy of the sample database. */
class ProgramsTest {

	@TempDir
	Path dir;

	/**
	 * Copies the sample, runs the writer on the setups folder and the targetdb root, and returns
	 * everything it printed.
	 */
	private String writer() throws Exception {
		TestSupport.copySample(dir);
		return TestSupport.captureOut(() -> SystemSetupWriter.main(new String[] {
				dir.resolve("setups").toString(), dir.resolve("targetdb").toString() }));
	}

	@Test
	void setupSurvey() throws Exception {
		String out = writer();
		assertTrue(out.contains("System Setup xml file " + dir.resolve("setups/sample.ccxml")), out);
		assertTrue(out.contains("\tSample Emulator\\Arm7_0\n"), out);
		assertTrue(out.contains("\t\tDevice Family = SampleFamily\n"), out);
		assertTrue(out.contains("Available Connections\n\tSample Emulator\n\tSample Simulator\n"), out);
		assertTrue(out.contains("Available Devices\n\tSample Emu Device\n\tSample Sim Device\n"), out);
		assertTrue(out.contains("\tARM7 - SampleJTAG\n") && out.contains("\tCORTEX_M3 - TISIM\n"), out);
		assertTrue(out.contains("ISAs\n") && out.contains("\tARM7\n") && out.contains("\tCortex M\n"), out);
		assertFalse(out.contains("Trouble writing"), out);

		// Besides its survey, the writer leaves three files behind: systemSetupTest.xml, which
		// refers to the simulator drivers and device by relative href, a new cpu file under
		// TargetDB/Cpus/new, and the cache.
		String written = TestSupport.read(dir.resolve("setups/systemSetupTest.xml").toFile());
		assertTrue(written.contains("href=\"drivers/sample_sim_drivers.xml\""), written);
		assertTrue(written.contains("href=\"devices/sample_sim_device.xml\""), written);
		String cpu = TestSupport.read(dir.resolve("targetdb/TargetDB/Cpus/new/arm7.xml").toFile());
		assertTrue(cpu.contains("isa=\"ARM7\""), cpu);
		assertTrue(Files.isRegularFile(dir.resolve("setups/targetdb.cache")));
	}

	@Test
	void cacheDumpOfTheStoredCache() throws Exception {
		writer();
		String cache = dir.resolve("setups/targetdb.cache").toString();
		// The dump of one board lists its file path with a hash, the element with its attributes,
		// and the steps recorded for it. It must not mention the emulator connection file. With
		// the cache path alone, the program prints its usage line.
		String out = TestSupport.runJava(SystemSetupReader.class, cache, "sample_board");
		assertTrue(out.contains(new File(dir.toFile(), "targetdb/boards/sample_board.xml").getPath() + " hash = "), out);
		assertTrue(out.contains("<board id=SampleBoard desc=Sample Board"), out);
		assertTrue(out.contains("\tAdd Board <null>\n\tAdd Property Board Revision\n\tInstance devices/sample_emu_device.xml\n"), out);
		assertFalse(out.contains("sample_emulator.xml"), out);

		assertTrue(TestSupport.runJava(SystemSetupReader.class, cache).startsWith("Usage: SystemSetupReader"));
	}

	@Test
	void editorSurvey() throws Exception {
		TestSupport.copySample(dir);
		String out = TestSupport.captureOut(() -> SystemSetupEditor.main(new String[] {
				dir.resolve("setups").toString(), dir.resolve("targetdb").toString() }));
		assertTrue(out.contains("Available Configurations\n\tSample Emulator\n"), out);
		assertTrue(out.contains("Available Connections\n\tSample Emulator\n\tSample Simulator\n"), out);
		assertTrue(out.contains("Available Devices\n\tSample Emu Device\n\tSample Sim Device\n"), out);
		assertTrue(Files.isRegularFile(dir.resolve("setups/targetdb.cache")));
	}

	@Test
	void brokenSetupFilePrintsTheParseErrorWithItsLine() throws Exception {
		TestSupport.copySample(dir);
		Path broken = dir.resolve("setups/broken.ccxml");
		// The configuration element opened on the third line is never closed, so parsing fails at
		// the closing configurations tag on the fourth line. The writer must print that error with
		// the file path and the line.
		Files.write(broken, "<?xml version=\"1.0\"?>\n<configurations>\n<configuration>\n</configurations>\n".getBytes());
		String out = TestSupport.captureOut(() -> SystemSetupWriter.main(new String[] {
				broken.toString(), dir.resolve("targetdb").toString() }));
		assertTrue(out.contains("\tError Parsing file (" + broken + " @ line 4)"), out);
	}
}
