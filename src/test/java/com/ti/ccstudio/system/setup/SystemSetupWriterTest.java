/*
 * Checks SystemSetupWriter on a fresh copy of the sample database and setups for each test, with
 * the install and user directories set before any other call. Lists of connections, devices and
 * boards are filtered by ISA and connection type. New configurations are written and read back as
 * text. A driver-selection callback is tried for the case where two driver files fit, and
 * getRelativePath is checked against several roots.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/** Database lists and new configurations on the sample database. */
class SystemSetupWriterTest {

	@TempDir
	Path dir;
	/**
	 * Both directories are set in setUp; device and driver files copied into the user directory
	 * are expected to join the lists.
	 */
	private SystemSetupWriter writer;
	private Path user;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.copySample(dir);
		user = dir.resolve("setups");
		writer = new SystemSetupWriter();
		writer.setInstallDirectory(dir.resolve("targetdb").toString());
		writer.setUserDirectory(user.toString());
	}

	private static List<String> names(List<?> items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items)
			names.add(item.toString());
		return names;
	}

	/**
	 * Returns the first item whose name field matches, or null.
	 */
	private SetupItem item(SystemSetupWriter.IComponentList list, String name) {
		for (SetupItem item : list.getComponents())
			if (item.name.equals(name))
				return item;
		return null;
	}

	@Test
	void databaseListsFilteredByConnectionTypeAndIsa() throws Exception {
		// A copy of the simulator device in the user directory gives a second Sample Sim Device
		// entry.
		Files.copy(dir.resolve("targetdb/devices/sample_sim_device.xml"), user.resolve("my_device.xml"));
		SystemSetupWriter.IComponentList connections = writer.getListOfConnections();
		assertEquals(List.of("Sample Emulator", "Sample Simulator"), names(connections.getComponents()));
		assertEquals(List.of("Sample Simulator"), names(connections.getFilteredListOfComponents(null, "TISIM")));
		// A null argument leaves that field unfiltered; ARM7 alone keeps only the emulator, and
		// Cortex M alone keeps only the simulator.
		assertEquals(List.of("Sample Emulator"), names(connections.getFilteredListOfComponents("ARM7", null)));
		assertEquals(List.of("Sample Simulator"), names(connections.getFilteredListOfComponents("Cortex M", null)));

		SystemSetupWriter.IComponentList devices = writer.getListOfDevices();
		assertEquals(List.of("Sample Emu Device", "Sample Sim Device", "Sample Sim Device"), names(devices.getComponents()));
		// The user copy is expected at index 1 and keeps its user-directory path as its file name.
		assertEquals(user.resolve("my_device.xml").toString(), devices.getComponents().get(1).fileName);
		assertEquals(List.of("Sample Emu Device"), names(devices.getFilteredListOfComponents(null, "SampleJTAG")));
		assertEquals(List.of("Sample Emu Device"), names(devices.getFilteredListOfComponents("ARM7", "SampleJTAG")));
		// No device fits both Cortex M and SampleJTAG, which gives an empty list rather than null.
		assertEquals(List.of(), names(devices.getFilteredListOfComponents("Cortex M", "SampleJTAG")));
		assertEquals(List.of("Sample Sim Device", "Sample Sim Device"), names(devices.getFilteredListOfComponents(null, "TISIM")));
		assertEquals(List.of("Sample Board"), names(writer.getListOfBoards().getFilteredListOfComponents(null, "SampleJTAG")));

		// With no argument the set holds every ISA in the database; with a connection type, only
		// the ISAs for that type.
		assertEquals(Set.of("ARM7", "Cortex M"), writer.getListOfISAs());
		assertEquals(Set.of("Cortex M"), writer.getListOfISAs("TISIM"));
		assertTrue(writer.isDriverAvailable("SampleJTAG", "ARM7"));
		assertFalse(writer.isDriverAvailable("TISIM", "ARM7"));

		SetupItem emuDevice = item(devices, "Sample Emu Device");
		assertEquals(List.of("Sample Emulator"), names(writer.getFilteredListOfConnections(emuDevice)));
		// The device at index 2 is a simulator device, so only the simulator connection fits it.
		assertEquals(List.of("Sample Simulator"), names(writer.getFilteredListOfConnections(devices.getComponents().get(2))));

		ArrayList<Cpu> cpus = writer.getListOfCpus(user.resolve("sample.ccxml").toString(), true);
		assertEquals(List.of("Sample Emulator\\Arm7_0"), names(writer.filterListOfCpus(cpus, "ARM7", "SampleJTAG")));
		assertEquals(List.of(), names(writer.filterListOfCpus(cpus, "ARM7", "TISIM")));
		// With both filters null, the same list object is returned, not a copy.
		assertSame(cpus, writer.filterListOfCpus(cpus, null, null));
	}

	@Test
	void newConfigurationIncludesDriverAndDeviceWithTheJtagDefaults() throws Exception {
		String file = user.resolve("new.ccxml").toString();
		// A null return means success; the connection and device are looked up by name in fresh
		// lists.
		assertNull(writer.createNewConfiguration(file, item(writer.getListOfConnections(), "Sample Emulator"),
				item(writer.getListOfDevices(), "Sample Emu Device")));
		String text = TestSupport.read(new File(file));
		// The written file holds the connection instance, the drivers reference inside the
		// connection, the device instance inside the platform, and a JTAG Clock choicelist set to
		// the Fixed choice at 5MHz.
		assertTrue(text.contains("<instance XML_version=\"1.2\" desc=\"Sample Emulator\" href=\"connections/sample_emulator.xml\" id=\"Sample Emulator\" xml=\"sample_emulator.xml\" xmlpath=\"connections\"/>"), text);
		assertTrue(text.contains("<connection XML_version=\"1.2\" id=\"Sample Emulator\"><instance XML_version=\"1.2\" href=\"drivers/sample_emu_drivers.xml\" id=\"drivers\""), text);
		assertTrue(text.contains("<platform XML_version=\"1.2\" id=\"platform_0\"><instance XML_version=\"1.2\" desc=\"Sample Emu Device\" href=\"devices/sample_emu_device.xml\""), text);
		assertTrue(text.contains("<property Type=\"choicelist\" Value=\"2\" id=\"JTAG Clock\"><choice Name=\"Fixed\" value=\"FIXED\">"
				+ "<property Type=\"stringfield\" Value=\"5MHz\" id=\"Clock Frequency\"/></choice></property>"), text);
		assertEquals("Sample Emulator\\Arm7_0", names(writer.getListOfCpus(file, false)).get(0));

		// The simulator connection paired with the emulator device finds no TISIM driver for
		// ICEPICK_C, and the message is returned in place of null.
		String error = writer.createNewConfiguration(user.resolve("bad.ccxml").toString(), item(writer.getListOfConnections(), "Sample Simulator"),
				item(writer.getListOfDevices(), "Sample Emu Device"));
		assertEquals("Unable to find an appropriate device driver for the connection type \"TISIM\" and isa \"ICEPICK_C\"", error);
	}

	@Test
	void selectDriverCallbackWhenTwoDriversFit() throws Exception {
		// A copy of the emulator driver file in the user directory makes two driver files fit, so
		// the callback is asked to choose.
		Files.copy(dir.resolve("targetdb/drivers/sample_emu_drivers.xml"), user.resolve("my_drivers.xml"));
		List<List<String>> offered = new ArrayList<List<String>>();
		writer.setSelectDriverCallbackHandler(drivers -> {
			List<String> files = new ArrayList<String>();
			for (SetupItem driver : drivers)
				files.add(new File(driver.fileName).getName());
			offered.add(files);
			// The first call returns null to abort; later calls pick the first driver offered.
			return offered.size() == 1 ? null : drivers.get(0);
		});
		SetupItem connection = item(writer.getListOfConnections(), "Sample Emulator");
		SetupItem device = item(writer.getListOfDevices(), "Sample Emu Device");
		// An aborted choice returns the text User Aborted, and the user copy is offered before the
		// database file.
		assertEquals("User Aborted", writer.createNewConfiguration(user.resolve("aborted.ccxml").toString(), connection, device));
		assertEquals(List.of("my_drivers.xml", "sample_emu_drivers.xml"), offered.get(0));

		String file = user.resolve("mine.ccxml").toString();
		assertNull(writer.createNewConfiguration(file, connection, device));
		String text = TestSupport.read(new File(file));
		// Picking the first offer writes the user copy's href, and the database driver file is no
		// longer referenced.
		assertTrue(text.contains("href=\"my_drivers.xml\""), text);
		assertFalse(text.contains("drivers/sample_emu_drivers.xml"), text);
	}

	@Test
	void relativePathTakesTheLongestCommonRoot() throws Exception {
		File root = dir.toFile().getCanonicalFile();
		File target = new File(root, "a/b/c/x.xml");
		File[] roots = { new File(root, "a/b/p"), new File(root, "a/q") };
		// For a/b/c/x.xml, root a/b/p shares a/b while a/q shares only a, so a/b/p wins and the
		// path climbs one level: ../c/x.xml.
		assertEquals(new File("../c/x.xml"), SystemSetupWriter.getRelativePath(target, roots));
		// Root a/b/c holds the file directly, giving just x.xml.
		assertEquals(new File("x.xml"), SystemSetupWriter.getRelativePath(target, new File[] { new File(root, "a/q"), new File(root, "a/b/c") }));
	}
}
