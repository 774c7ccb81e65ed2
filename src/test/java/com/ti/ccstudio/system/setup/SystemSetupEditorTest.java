/*
 * Drives the editor model through a loaded sample setup. The tests cover tree labels and icons,
 * properties, and adding, moving, renaming, deleting and replacing components. They also cover the
 * basic page's connection and device choices, error messages, and saving and reloading. Before
 * each test a fresh editor loads the copied sample.ccxml, with targetdb as install folder and
 * setups as user folder. Tree nodes are reached only by paths of child indices from the root.
 * Properties are read back through getProperty as name=value strings, so one list assertion checks
 * their order and their shown values together.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupEditor.AbstractProperty;
import com.ti.ccstudio.system.setup.SystemSetupEditor.FileProperty;
import com.ti.ccstudio.system.setup.SystemSetupEditor.FilteredListProperty;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/** The editor model on the sample database, installed under an absolute folder. */
class SystemSetupEditorTest {

	@TempDir
	Path dir;
	private SystemSetupEditor editor;
	private File setup;

	@BeforeEach
	void load() throws Exception {
		TestSupport.copySample(dir);
		setup = dir.resolve("setups/sample.ccxml").toFile();
		editor = load(setup);
	}

	private SystemSetupEditor load(File file) throws Exception {
		SystemSetupEditor editor = new SystemSetupEditor();
		editor.setInstallDirectory(dir.resolve("targetdb").toString());
		editor.setUserDirectory(dir.resolve("setups").toString());
		try (InputStream in = new FileInputStream(file)) {
			editor.load(in, file.getPath());
		}
		return editor;
	}

	/**
	 * Follows child indices from a node, so child(root, 0) is the first connection. An index out
	 * of range throws and fails the test.
	 */
	private Object child(Object node, int... path) {
		for (int i : path)
			node = editor.getChildren(node)[i];
		return node;
	}

	private List<String> labels(Object node) {
		List<String> labels = new ArrayList<String>();
		for (Object child : editor.getChildren(node))
			labels.add(editor.getTextToDisplay(child));
		return labels;
	}

	private AbstractProperty property(Object node, String name) {
		for (AbstractProperty property : editor.getProperties(node))
			if (name.equals(property.getName()))
				return property;
		return null;
	}

	/**
	 * Values are read by property id, so a choice property shows its text rather than the index
	 * stored in the XML.
	 */
	private List<String> properties(Object node) {
		List<String> result = new ArrayList<String>();
		for (AbstractProperty property : editor.getProperties(node))
			result.add(property.getName() + "=" + editor.getProperty(property.id));
		return result;
	}

	private static List<String> names(List<SetupItem> items) {
		List<String> names = new ArrayList<String>();
		for (SetupItem item : items)
			names.add(item.name);
		return names;
	}

	private SetupItem item(List<SetupItem> items, String name) {
		for (SetupItem item : items)
			if (item.name.equals(name))
				return item;
		return null;
	}

	private String saved() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		editor.save(out);
		return out.toString();
	}

	@Test
	void editSaveAndLoadAgain() throws Exception {
		// The editor's root lists connections directly. The configuration and platform levels of
		// the file are not shown, and the cpu lies five levels below the connection: board,
		// device, router, subpath, cpu.
		Object connection = child(editor.getRoot(), 0);
		assertEquals("Sample Emulator", editor.getTextToDisplay(connection));
		assertEquals("connection", editor.getIconNameToDisplay(connection));
		Object cpu = child(connection, 0, 0, 0, 0, 0);
		assertEquals("Arm7_0", editor.getTextToDisplay(cpu));
		assertEquals("cpu", editor.getIconNameToDisplay(cpu));
		assertEquals("router", editor.getIconNameToDisplay(editor.getParent(editor.getParent(cpu))));
		assertEquals(List.of("JTAG Clock=Adaptive", "Port Address=0x100", "Board Data File="), properties(connection));
		assertEquals(List.of("bypass=No", "Reset Mode=Hard"), properties(cpu));
		assertTrue(editor.isPropertySet(property(connection, "JTAG Clock").id));
		// Reset Mode shows Hard although the file does not set it, while JTAG Clock is set there.
		assertFalse(editor.isPropertySet(property(cpu, "Reset Mode").id));

		assertTrue(editor.setProperty(property(connection, "JTAG Clock").id, "Fixed"));
		// Clock Frequency is not among the connection's properties until JTAG Clock is Fixed, so
		// it can only be looked up after the step above. Once set, it appears right after JTAG
		// Clock.
		editor.setProperty(property(connection, "Clock Frequency").id, "2MHz");
		assertEquals(List.of("JTAG Clock=Fixed", "Clock Frequency=2MHz", "Port Address=0x100", "Board Data File="), properties(connection));

		SetupItem device = item(editor.getListOfDevices().getComponents(), "Sample Emu Device");
		// addComponent returns null on success, and the new device's label is its name with _0
		// appended.
		assertNull(editor.addComponent(connection, device, null, setup));
		assertEquals(List.of("Sample Board", "Sample Emu Device_0"), labels(connection));
		editor.rename(child(connection, 1), "Second");
		assertTrue(editor.canMoveUp(child(connection, 1)));
		// moveUp swaps the node with the one before it, so Sample Board ends up at index 1. That
		// is the node deleted next.
		editor.moveUp(child(connection, 1));
		assertEquals(List.of("Second", "Sample Board"), labels(connection));
		editor.delete(child(connection, 1));
		assertEquals(List.of("Second"), labels(connection));

		String text = saved();
		// save writes exactly the text getXmlText shows. Reloading it must give the same labels
		// and property values, including Clock Frequency.
		assertEquals(editor.getXmlText(), text);
		SystemSetupEditor again = new SystemSetupEditor();
		again.setInstallDirectory(dir.resolve("targetdb").toString());
		again.load(new ByteArrayInputStream(text.getBytes()), setup.getPath());
		editor = again;
		connection = child(editor.getRoot(), 0);
		assertEquals(List.of("Second"), labels(connection));
		assertEquals(List.of("JTAG Clock=Fixed", "Clock Frequency=2MHz", "Port Address=0x100", "Board Data File="), properties(connection));
	}

	@Test
	void basicPageRebuildsTheSetupForTheChosenConnectionAndDevice() throws Exception {
		List<AbstractProperty> basic = editor.getBasicProperties();
		assertEquals(3, basic.size());
		assertEquals("Sample Emulator", editor.getProperty(basic.get(0).id));
		assertEquals("Sample Board", editor.getProperty(basic.get(1).id));

		editor.setConnection(item(editor.getListOfConnections().getComponents(), "Sample Simulator"));
		assertEquals("Sample Simulator", editor.getConnection().name);
		basic = editor.getBasicProperties();
		// After the connection is switched, choosing the simulator device through the basic page
		// replaces the connection's children with that one device.
		editor.setProperty(basic.get(1).id, "Sample Sim Device");
		Object connection = child(editor.getRoot(), 0);
		assertEquals(List.of("Sample Sim Device_0"), labels(connection));
		Object cpu = child(connection, 0, 0);
		// The simulator cpu is one level below its device and offers Simulator Mode and Trace File
		// in place of Reset Mode.
		assertEquals(List.of("bypass=No", "Simulator Mode=Fast", "Trace File="), properties(cpu));

		String boardName = editor.getRecommendedBoardName(cpu);
		assertEquals("FastSim", boardName);
		// Renaming the board relabels the root's first node, and the saved text carries FastSim as
		// a desc.
		editor.renameBoard(cpu, boardName);
		assertEquals("FastSim", editor.getTextToDisplay(child(editor.getRoot(), 0)));
		String text = saved();
		// The rebuilt setup refers to the simulator connection, drivers and device by hrefs
		// relative to the database.
		assertTrue(text.contains("href=\"connections/sample_simulator.xml\""), text);
		assertTrue(text.contains("href=\"drivers/sample_sim_drivers.xml\""), text);
		assertTrue(text.contains("href=\"devices/sample_sim_device.xml\""), text);
		assertTrue(text.contains("desc=\"FastSim\""), text);
	}

	@Test
	void choiceListIsStoredAsItsIndexAndShownAsItsText() {
		Object connection = child(editor.getRoot(), 0);
		editor.setProperty(property(connection, "JTAG Clock").id, "Fixed");
		// A choice is stored as its index: Fixed is saved as Value 2. Text that matches no choice
		// is saved as 0 and reads back as Default.
		assertTrue(editor.getXmlText().contains("Value=\"2\" id=\"JTAG Clock\""), editor.getXmlText());
		assertEquals("Fixed", editor.getProperty(property(connection, "JTAG Clock").id));
		editor.setProperty(property(connection, "JTAG Clock").id, "Unknown");
		assertTrue(editor.getXmlText().contains("Value=\"0\" id=\"JTAG Clock\""), editor.getXmlText());
		assertEquals("Default", editor.getProperty(property(connection, "JTAG Clock").id));
	}

	@Test
	void bypassedCpuShowsOnlyTheBypassProperty() {
		Object cpu = child(editor.getRoot(), 0, 0, 0, 0, 0, 0);
		// With bypass set to Yes the cpu hides all its other properties, switches to the bypass
		// icon and gets the (bypassed) decorator.
		editor.setProperty(property(cpu, "bypass").id, "Yes");
		assertEquals(List.of("bypass=Yes"), properties(cpu));
		assertEquals("bypass", editor.getIconNameToDisplay(cpu));
		assertEquals("(bypassed)", editor.getDecoratorText(cpu));
	}

	@Test
	void bypassComponentKeepsItsBitsInTheIsa() {
		Object connection = child(editor.getRoot(), 0);
		// The bypass component is added after the board as bypass_0 with 8 bits, stored in its isa
		// as BYPASS08. The hex input 0x10 is read as 16, shown as 16 and stored as BYPASS16.
		editor.addBypassComponent(connection, null);
		assertEquals(List.of("Sample Board", "bypass_0"), labels(connection));
		Object bypass = child(connection, 1);
		assertEquals("bypass", editor.getIconNameToDisplay(bypass));
		assertEquals(List.of("Bypass Bits=8"), properties(bypass));
		assertTrue(editor.getXmlText().contains("isa=\"BYPASS08\""), editor.getXmlText());
		editor.setProperty(property(bypass, "Bypass Bits").id, "0x10");
		assertEquals(List.of("Bypass Bits=16"), properties(bypass));
		assertTrue(editor.getXmlText().contains("isa=\"BYPASS16\""), editor.getXmlText());
	}

	@Test
	void secondAddGetsUniqueNamesAndTheMultiProcessorErrorOnItsCpu() {
		Object connection = child(editor.getRoot(), 0);
		SetupItem device = item(editor.getListOfDevices().getComponents(), "Sample Emu Device");
		// Before anything is added, the setup has no global error.
		assertNull(editor.getErrorMessage(null));
		editor.addComponent(connection, device, null, setup);
		editor.addComponent(connection, device, null, setup);
		assertEquals(List.of("Sample Board", "Sample Emu Device_0", "Sample Emu Device_1"), labels(connection));
		// Each added device takes the next suffix, _0 then _1. The cpu of the second one is
		// numbered Arm7_2, after the sample's Arm7_0 and the first addition's Arm7_1.
		assertEquals("Arm7_2", editor.getTextToDisplay(child(connection, 2, 0, 0, 0)));

		String error = "One or more drivers does not support multiple processors.\nPlease bypass all but one processor.";
		assertEquals(error, editor.getErrorMessage(null));
		List<String> cpusWithTheError = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			// The sample's cpu sits under the board, one level deeper than the cpus of the added
			// devices, hence the two index paths.
			Object cpu = i == 0 ? child(connection, 0, 0, 0, 0, 0) : child(connection, i, 0, 0, 0);
			if (error.equals(editor.getErrorMessage(cpu)))
				cpusWithTheError.add(editor.getTextToDisplay(cpu));
		}
		// The three ARM7 cpus raise one global multiprocessor error, and exactly one of them
		// carries it.
		assertEquals(1, cpusWithTheError.size());
	}

	@Test
	void componentsOfferedUnderAConnectionAndReplaced() {
		Object connection = child(editor.getRoot(), 0);
		List<String> offered = new ArrayList<String>();
		for (SystemSetupWriter.IComponentList list : editor.getComponents(connection))
			offered.add(list + "=" + names(list.getComponents()));
		// The offer depends on the connection: under the emulator connection the simulator device
		// is left out.
		assertEquals(List.of("Boards=[Sample Board]", "Devices=[Sample Emu Device]", "Cpus=[ARM7]"), offered);
		SetupItem device = item(editor.getListOfDevices().getComponents(), "Sample Emu Device");
		// replaceComponent returns null on success and puts the device where the board was,
		// labelled with _0.
		assertNull(editor.replaceComponent(child(connection, 0), device, setup));
		assertEquals(List.of("Sample Emu Device_0"), labels(connection));
		assertEquals("device", editor.getIconNameToDisplay(child(connection, 0)));
	}

	@Test
	void filePathPropertyIsMadeRelativeAndKeepsItsExtensions() {
		Object connection = child(editor.getRoot(), 0);
		FileProperty file = (FileProperty) property(connection, "Board Data File");
		assertArrayEquals(new String[] { "*.dat" }, file.extensions);
		assertArrayEquals(new String[] { "Data files" }, file.extensionNames);
		String absolute = dir.resolve("setups/data/board.dat").toString();
		// A path under the user folder is turned into one relative to it, using the platform
		// separator. A value for a non-file property comes back unchanged.
		assertEquals("data" + File.separator + "board.dat", editor.validatePropertyInput(file.id, absolute));
		assertEquals("0x100", editor.validatePropertyInput(property(connection, "Port Address").id, "0x100"));
	}

	@Test
	void basicPageReadsTheConnectionOfAnInclude() throws Exception {
		Path included = dir.resolve("setups/included.ccxml");
		Files.write(included, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configurations XML_version=\"1.2\" id=\"configurations_0\">"
				+ "<include href=\"configurations/sample_configuration.xml\" id=\"configuration_0\"/></configurations>\n").getBytes());
		editor = load(included.toFile());
		assertEquals("Sample Emulator", editor.getConnection().name);
		// The connection's instance is turned into an include, to check that the connection is
		// still found through an include as well as through an included configuration file.
		Files.write(included, TestSupport.read(setup).replace("<instance XML_version=\"1.2\" href=\"connections", "<include href=\"connections").getBytes());
		editor = load(included.toFile());
		assertEquals("Sample Emulator", editor.getConnection().name);
		FilteredListProperty devices = (FilteredListProperty) editor.getBasicProperties().get(1);
		// The device choices list the board, the device and the configuration by their shown
		// names.
		assertEquals("[Sample Board, Sample Emu Device, Sample Emulator]", Arrays.toString(devices.elements));
	}

	@Test
	void deviceChoiceReportsAConfigurationThatFailsToInclude() throws Exception {
		// The broken copy is saved in the setups folder under the desc Broken, with an extra
		// instance whose module file does not exist.
		Files.write(dir.resolve("setups/broken_configuration.xml"), TestSupport.read(dir.resolve("targetdb/configurations/sample_configuration.xml").toFile())
				.replace("id=\"configuration_0\"", "id=\"configuration_0\" desc=\"Broken\"")
				.replace("</platform>", "<instance href=\"Modules/missing.xml\" id=\"extra\"/></platform>").getBytes());
		editor = load(setup);
		AbstractProperty device = editor.getBasicProperties().get(1);
		editor.setProperty(device.id, "Broken");
		// Choosing it does not throw. The include failure is reported as the property's error
		// instead.
		assertTrue(editor.getPropertyError(device.id).startsWith("Trouble parsing include or instance xml file\n"), editor.getPropertyError(device.id));
	}

	@Test
	void addedComponentRenamesOnlyItsShownNodes() throws Exception {
		// The extra device holds a cpu and a property with the same id Arm7_0. This checks how the
		// cpu is renumbered when added next to the sample's Arm7_0.
		Files.write(dir.resolve("setups/extra_device.xml"), ("<device id=\"Extra\" desc=\"Extra\"><cpu id=\"Arm7_0\" desc=\"Arm7_0\" isa=\"ARM7\"/>"
				+ "<property Type=\"stringfield\" Value=\"1\" id=\"Arm7_0\"/></device>").getBytes());
		editor = load(setup);
		Object connection = child(editor.getRoot(), 0);
		assertNull(editor.addComponent(connection, item(editor.getListOfDevices().getComponents(), "Extra"), null, setup));
		assertEquals("Arm7_1", editor.getTextToDisplay(child(connection, 1, 0)));
		// The cpu is renamed Arm7_1, and the property sharing its id must not push the numbering
		// on to Arm7_2.
		assertFalse(editor.getXmlText().contains("desc=\"Arm7_2\""), editor.getXmlText());
		// A null parent adds a whole configuration at the root. It is expected first in the list,
		// labelled with _1.
		assertNull(editor.addComponent(null, item(editor.getListOfConfigurations().getComponents(), "Sample Emulator"), null, setup));
		assertEquals(List.of("Sample Emulator_1", "Sample Emulator"), labels(editor.getRoot()));
	}
}
