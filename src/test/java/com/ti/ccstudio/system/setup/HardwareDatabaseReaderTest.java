/*
 * Exercises the reader that loads a setup or database file and flattens its includes and instances
 * into one tree, using the tag and attribute names registered before each test. Each test copies
 * the sample database into a temporary folder and uses its targetdb folder as the only root
 * directory. It then inspects the returned Tag through the Tag and XMLParser helpers. Small XML
 * files written on the fly cover where includes are resolved, stripping of processors wrappers,
 * merging of repeated elements and copying of driver properties under each isa.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/** Flattening the hardware database. */
class HardwareDatabaseReaderTest {

	@TempDir
	Path dir;
	private String[] roots;
	private HardwareDatabaseReader reader;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.copySample(dir);
		// Hrefs that are not found next to the including file are looked up under this single
		// root, for example connections/sample_simulator.xml.
		roots = new String[] { dir.resolve("targetdb").toString() };
		reader = new HardwareDatabaseReader();
		// The filters are registered on a fresh reader before every test. HW_revision is not in
		// the attribute list, and a later test expects it to read back as "" on the cpu.
		reader.addTagsToFilter(new String[] { "configurations", "configuration", "connection", "connectionType", "drivers", "isa",
				"driver", "driverProperties", "platform", "board", "device", "router", "subpath", "cpu", "property", "jtag" });
		reader.addAttributesToFilter(new String[] { "id", "desc", "isa", "Type", "Value", "ProcID" });
	}

	/**
	 * Serialises the whole document that owns the tag, not just its subtree, because
	 * writeXMLDocument transforms the owner document.
	 */
	private static String text(Tag tag) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tag.writeXMLDocument(out);
		return out.toString();
	}

	/**
	 * Descends by taking the first child element of each name in turn. If a name is missing the
	 * Tag wraps null, and later lookups on it give null or "" instead of throwing.
	 */
	private Tag child(Tag tag, String... names) {
		for (String name : names)
			tag = new Tag(tag, tag.getChildByName(name, 0));
		return tag;
	}

	/**
	 * Creates parent folders first so names such as setups/local/cpus/arm7.xml can be written, and
	 * returns the path as the string loadFlatConfig takes.
	 */
	private String write(String name, String xml) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, xml.getBytes());
		return file.toString();
	}

	@Test
	void flattenASetup() throws Exception {
		Tag flat = reader.loadFlatConfig(dir.resolve("setups/sample.ccxml").toString(), roots, null);
		Tag connection = child(flat, "configuration", "connection");
		assertEquals(1, child(flat, "configuration").countChildrenByName("connection"));
		assertEquals("Sample Emulator", connection.getAttribute("desc"));
		assertEquals("SampleJTAG", connection.getChildAttribute("connectionType", "Type"));
		assertEquals("1", new Tag(connection, connection.getChildByID("property", "JTAG Clock")).getAttribute("Value"));
		// The cpu sits six element levels below the connection, so the referenced files were
		// expanded in place at the points where they were referenced.
		Tag cpu = child(connection, "platform", "board", "device", "router", "subpath", "cpu");
		assertEquals("Arm7_0", cpu.getAttribute("id"));
		assertEquals("", cpu.getAttribute("HW_revision"));
		assertEquals("ARM7", HardwareDatabaseReader.getISA(cpu).getAttribute("Type"));
		assertEquals("multiProcessor", new Tag(cpu, HardwareDatabaseReader.getDriver(cpu).getChildByName("property", 0)).getAttribute("id"));
		Node isa = HardwareDatabaseReader.getISA(connection, "ARM7");
		assertEquals("0x75800400", XMLParser.GetAttributeString(isa, "ProcID"));
		// Returns null for an isa name that is not present under this connection.
		assertNull(HardwareDatabaseReader.getISA(connection, "CORTEX_M3"));
		// No instance element may remain in the flattened output; each must be replaced by the
		// content it references.
		assertFalse(text(flat).contains("<instance"), text(flat));
	}

	@Test
	void includesResolveFromTheIncludingFolderThenTheRoots() throws Exception {
		// arm7.xml is placed beside device.xml under local/cpus, so the first href resolves from
		// the including folder. The second href exists only under targetdb, so it must fall back
		// to the root.
		write("setups/local/cpus/arm7.xml", "<cpu id=\"Local\" isa=\"ARM7\"/>");
		String device = write("setups/local/device.xml", "<device id=\"dev\"><instance href=\"cpus/arm7.xml\" id=\"a\"/>"
				+ "<instance href=\"connections/sample_simulator.xml\" id=\"b\"/></device>");
		Tag flat = reader.loadFlatConfig(device, roots, null);
		// The cpu is found by the instance id a, not by its own id Local. The second instance
		// brings in a connection, so only one cpu is counted.
		assertEquals("ARM7", new Tag(flat, flat.getChildByID("cpu", "a")).getAttribute("isa"));
		assertEquals(1, flat.countChildrenByName("cpu"));
		// This href resolves neither from the including folder nor from the root, so loading must
		// throw with the include error text at the start of its message.
		String missing = write("setups/missing.xml", "<device id=\"dev\"><instance href=\"cpus/none.xml\" id=\"a\"/></device>");
		HardwareDbException e = org.junit.jupiter.api.Assertions.assertThrows(HardwareDbException.class, () -> reader.loadFlatConfig(missing, roots, null));
		assertTrue(e.getMessage().startsWith("Trouble parsing include or instance xml file\n"), e.getMessage());
	}

	@Test
	void processorsAreStrippedAndWhatFollowsThemIsKept() throws Exception {
		// Two processors wrappers, one of them empty, are followed by cpu b and a property.
		// Flattening lifts cpu a out of its wrapper, giving 2 cpus, and the property after the
		// empty wrapper must still be there.
		String device = write("processors.xml", "<device id=\"dev\"><processors><cpu id=\"a\"/></processors><processors/>"
				+ "<cpu id=\"b\"/><property id=\"p\" Value=\"1\"/></device>");
		Tag flat = reader.loadFlatConfig(device, roots, null);
		assertEquals(2, flat.countChildrenByName("cpu"));
		assertEquals("1", flat.getPropertyString("p", null));
	}

	@Test
	void singletonsMergeAndDriverPropertiesGoUnderEachIsa() throws Exception {
		// The two jtag siblings must merge into one jtag holding both properties. The two cpus
		// with id c must merge into one that keeps isa ARM7 from the second.
		String device = write("device.xml", "<device id=\"dev\"><jtag><property id=\"a\" Value=\"1\"/></jtag>"
				+ "<jtag><property id=\"b\" Value=\"2\"/></jtag><cpu id=\"c\"/><cpu id=\"c\" isa=\"ARM7\"/></device>");
		Tag flat = reader.loadFlatConfig(device, roots, null);
		assertEquals(1, flat.countChildrenByName("jtag"));
		assertEquals(2, child(flat, "jtag").countChildrenByName("property"));
		assertEquals(1, flat.countChildrenByName("cpu"));
		assertEquals("ARM7", child(flat, "cpu").getAttribute("isa"));

		// driverProperties is written once at drivers level but is expected under each of the two
		// isa elements; the loop checks isa 0 and isa 1.
		String drivers = write("drivers.xml", "<drivers id=\"drivers\"><isa Type=\"A\"><driver/></isa><isa Type=\"B\"><driver/></isa>"
				+ "<driverProperties><property id=\"p\" Value=\"1\"/></driverProperties></drivers>");
		flat = reader.loadFlatConfig(drivers, roots, null);
		for (int i = 0; i < 2; i++) {
			Tag isa = new Tag(flat, flat.getChildByName("isa", i));
			assertEquals("1", new Tag(isa, isa.getChildByName("driverProperties", 0)).getPropertyString("p", null));
		}
	}

	@Test
	void newConfigAndIncludedFiles() throws Exception {
		Tag configuration = HardwareDatabaseReader.newConfig();
		assertEquals("configuration", configuration.getName());
		assertEquals("configurations", XMLParser.GetName(configuration.getParent(null)));
		// includeFile is expected to add an instance child. Its xmlpath is connections, its xml is
		// sample_simulator.xml, its href is the whole relative name and its desc comes from the
		// fourth argument.
		HardwareDatabaseReader.includeFile(configuration, new File("connections/sample_simulator.xml"), "sim", "Simulator", null);
		Tag instance = child(configuration, "instance");
		assertEquals("connections", instance.getAttribute("xmlpath"));
		assertEquals("sample_simulator.xml", instance.getAttribute("xml"));
		assertEquals("connections/sample_simulator.xml", instance.getAttribute("href"));
		assertEquals("Simulator", instance.getAttribute("desc"));

		// The connection read from the file must become the configuration's first child. Its desc
		// must come from the name passed in (My Simulator), not from the file.
		Tag flat = reader.createFlatNodeFromFile(configuration, dir.resolve("targetdb/connections/sample_simulator.xml").toString(),
				"sim", "My Simulator", roots, instance.getNode());
		assertEquals("connection", XMLParser.GetName(configuration.getFirstChild()));
		assertEquals("My Simulator", flat.getAttribute("desc"));
		assertEquals("TISIM", flat.getChildAttribute("connectionType", "Type"));
		assertEquals("no", child(flat, "connectionType").getAttribute("CanChildNodesBeMoved"));
	}

	@Test
	void compatibleIsaWildcards() {
		// Matching ignores case, and a trailing star needs at least one more character: C28*
		// matches c2800 but not C28. Without the star, C28 does not match C2800.
		assertTrue(HardwareDatabaseReader.isCompatibleISA("C28*", "c2800"));
		assertTrue(HardwareDatabaseReader.isCompatibleISA("arm7", "ARM7"));
		assertFalse(HardwareDatabaseReader.isCompatibleISA("C28", "C2800"));
		assertFalse(HardwareDatabaseReader.isCompatibleISA("C28*", "C28"));
		assertFalse(HardwareDatabaseReader.isCompatibleISA("C27*", "C28"));
	}
}
