/*
 * Exercises SystemSetupReader against a fresh copy of the sample database and setups, made for
 * each test in a temporary directory. Tests write setups as ccxml text through the setup helpers,
 * which wrap the given platform content in a configuration whose connection is the sample
 * emulator. Results are flattened to strings (CPU names, each error message with its location, the
 * component tree with icons), so each assertion is a single equality. The tests cover CPU listing
 * with and without routers, error reports for bad names, duplicates, driver limits and parse
 * failures, schema validation, file stamps over included files, and the flat view of a setup.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.ErrorReport;

/** Reading and checking setups, and their flat view, on the sample database. */
class SystemSetupReaderTest {

	@TempDir
	Path dir;
	/**
	 * Rebuilt for each test over the copied database, with its user directory set to the copied
	 * setups folder.
	 */
	private SystemSetupReader reader;
	private String sample;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.copySample(dir);
		reader = new SystemSetupReader(dir.resolve("targetdb").toString());
		reader.setUserDirectory(dir.resolve("setups").toString());
		sample = dir.resolve("setups/sample.ccxml").toString();
	}

	/** Writes a setup with the sample emulator and its drivers around the given platform content. */
	private String setup(String name, String platform) throws Exception {
		// Most tests use the sample emulator's driver file; the three-argument form swaps in
		// another driver file, as the tests using one_board.xml and c28.xml do.
		return setup(name, "drivers/sample_emu_drivers.xml", platform);
	}

	private String setup(String name, String drivers, String platform) throws Exception {
		// The file goes into the user directory, next to any driver file a test writes there, so a
		// bare href such as one_board.xml names that file.
		Path file = dir.resolve("setups").resolve(name);
		// The first instance pulls in the connection file; the connection's own instance names the
		// drivers file, and platform holds the caller's content verbatim, so that content must be
		// well-formed XML.
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<configurations XML_version=\"1.2\" id=\"configurations_0\">\n"
				+ "<configuration XML_version=\"1.2\" id=\"configuration_0\">\n"
				+ "<instance href=\"connections/sample_emulator.xml\" id=\"Sample Emulator\"/>\n"
				+ "<connection XML_version=\"1.2\" id=\"Sample Emulator\">\n"
				+ "<instance href=\"" + drivers + "\" id=\"drivers\"/>\n"
				+ "<platform XML_version=\"1.2\" id=\"platform_0\">\n" + platform + "</platform>\n"
				+ "</connection>\n</configuration>\n</configurations>\n").getBytes());
		return file.toString();
	}

	private static List<String> names(List<Cpu> cpus) {
		List<String> names = new ArrayList<String>();
		for (Cpu cpu : cpus)
			names.add(cpu.toString());
		return names;
	}

	private List<String> errors(String file) throws Exception {
		List<String> messages = new ArrayList<String>();
		// getErrorMessages returns null for a setup without errors, and that is turned into an
		// empty list here.
		ArrayList<ErrorReport> reports = reader.getErrorMessages(file);
		if (reports != null)
			for (ErrorReport report : reports)
				messages.add(report.getErrorMessage() + " @ " + report.getLocation());
		return messages;
	}

	private static String tree(ISystemSetupComponent component) {
		// Each node prints as label[icon] with its children in parentheses, depth first, so a
		// whole tree compares as one string.
		StringBuilder text = new StringBuilder(component.getDecoratedLabelText() + "[" + component.getIconDescriptor() + "]");
		// Null children are treated the same as a leaf.
		if (component.getChildren() != null) {
			for (ISystemSetupComponent child : component.getChildren())
				text.append(" (").append(tree(child)).append(")");
		}
		return text.toString();
	}

	@Test
	void readAndCheckASetup() throws Exception {
		// CPU names are the connection, a backslash and the id; without routers only Arm7_0 is
		// listed, and with routers IcePick_C_0 comes first, ahead of the CPU it leads to.
		assertEquals(List.of("Sample Emulator\\Arm7_0"), names(reader.getListOfCpus(sample, false)));
		assertEquals(List.of("Sample Emulator\\IcePick_C_0", "Sample Emulator\\Arm7_0"), names(reader.getListOfCpus(sample, true)));
		// The sample setup is valid, so null rather than an empty list is expected.
		assertNull(reader.getErrorMessages(sample));
		File[] setups = reader.getListOfSetupXMLFiles(dir.resolve("setups").toString());
		assertArrayEquals(new File[] { new File(sample) }, setups);
		assertEquals("System[system] (Sample Emulator[connection] (Sample Board[board] (SampleEmuDevice[device] (IcePick_C_0[router] (subpath_0[subpath] (Arm7_0[cpu]))))))",
				tree(reader.getSystemSetupRootComponent(sample)));
		// A configurations element with no children still yields the System root, with no children
		// under it.
		Path empty = Files.write(dir.resolve("setups/empty.ccxml"), "<configurations XML_version=\"1.2\" id=\"configurations_0\"/>".getBytes());
		assertEquals("System[system]", tree(reader.getSystemSetupRootComponent(empty.toString())));
	}

	@Test
	void cpusAfterAProcessorsElementAreRead() throws Exception {
		// The second processors element is empty and cpu b sits directly in the device after it;
		// both a and b are expected, so reading must not stop at the first processors element.
		String file = setup("processors.ccxml", "<device id=\"d\" desc=\"d\"><processors><cpu id=\"a\" desc=\"a\" isa=\"ARM7\"/></processors>"
				+ "<processors/><cpu id=\"b\" desc=\"b\" isa=\"ARM7\"/></device>\n");
		assertEquals(List.of("Sample Emulator\\a", "Sample Emulator\\b"), names(reader.getListOfCpus(file, false)));
	}

	@Test
	void errorMessagesOfBadSetups() throws Exception {
		// Shared tail that closes a one-line cpu element with the ARM7 isa.
		String arm7 = "\" isa=\"ARM7\"/>\n";
		// A leading digit and a dash each give their own name error, located at connection\id.
		assertEquals(List.of("Name has invalid characters.  Cpu, router, and subpath names must begin with an alphabetic letter @ Sample Emulator\\0cpu"),
				errors(setup("digit.ccxml", "<cpu id=\"0cpu\" desc=\"0cpu" + arm7)));
		assertEquals(List.of("Name has invalid characters.  Cpu, router, and subpath names must contain only alpanumeric and underscore characters. @ Sample Emulator\\a-b"),
				errors(setup("dash.ccxml", "<cpu id=\"a-b\" desc=\"a-b" + arm7)));
		// Two cpus with the same desc, Same, report both the duplicate name and the
		// multi-processor driver limit, located by the desc; the order of the two reports is not
		// checked.
		List<String> twice = errors(setup("twice.ccxml", "<cpu id=\"a\" desc=\"Same" + arm7 + "<cpu id=\"b\" desc=\"Same" + arm7));
		assertTrue(twice.contains("More than one cpu is named Same @ Sample Emulator\\Same"), twice.toString());
		assertTrue(twice.contains("One or more drivers does not support multiple processors.\nPlease bypass all but one processor. @ Sample Emulator\\Same"), twice.toString());
		// Both ISAs share a ProcID, and each driver sets multiBoard to no; only the second cpu, y,
		// is expected to be reported for heterogeneous multiprocessing.
		Files.write(dir.resolve("setups/one_board.xml"), ("<drivers id=\"drivers\">"
				+ "<isa Type=\"X\" ProcID=\"0x75800400\"><driver file=\"x.drv\"><connectionType Type=\"SampleJTAG\"/><property id=\"multiBoard\" Value=\"no\"/></driver></isa>"
				+ "<isa Type=\"Y\" ProcID=\"0x75800400\"><driver file=\"y.drv\"><connectionType Type=\"SampleJTAG\"/><property id=\"multiBoard\" Value=\"no\"/></driver></isa>"
				+ "</drivers>").getBytes());
		assertEquals(List.of("One or more drivers does not support hetrogeneous multiprocessing.\nPlease bypass one or more processors. @ Sample Emulator\\y"),
				errors(setup("boards.ccxml", "one_board.xml", "<cpu id=\"x\" desc=\"x\" isa=\"X\"/><cpu id=\"y\" desc=\"y\" isa=\"Y\"/>\n")));
		// The C99 ISA has no driver in the sample driver file, so the error names the cpu.
		assertEquals(List.of("Cannot find a driver for Cpu dsp @ Sample Emulator\\dsp"),
				errors(setup("nodriver.ccxml", "<cpu id=\"dsp\" desc=\"dsp\" isa=\"C99\"/>\n")));
		// A setup whose only cpu has the BYPASS08 isa reports that there are no debuggable cpus,
		// with a null location.
		assertEquals(List.of("There are no debuggable cpus @ null"),
				errors(setup("empty.ccxml", "<cpu id=\"b\" desc=\"b\" isa=\"BYPASS08\"/>\n")));

		Path broken = dir.resolve("setups/broken.ccxml");
		Files.write(broken, "<?xml version=\"1.0\"?>\n<configurations>\n  <configuration></configurations>\n".getBytes());
		HardwareDbException e = assertThrows(HardwareDbException.class, () -> reader.getErrorMessages(broken.toString()));
		assertEquals(3, e.getLineNumber());
		assertEquals(33, e.getColumnNumber());
		assertTrue(e.getMessage().endsWith(" in file " + broken), e.getMessage());
	}

	@Test
	void eachDriverOfAnIsaKeepsItsOwnFile() throws Exception {
		// One ISA has two drivers on different connection types, and the probe driver's file ends
		// in .NONE.
		Files.write(dir.resolve("setups/c28.xml"), ("<drivers id=\"drivers\"><isa Type=\"C28XX\" ProcID=\"0x00282800\" description=\"C28 drivers\">"
				+ "<driver file=\"probe_c28.NONE\"><connectionType Type=\"SampleJTAG\"/></driver>"
				+ "<driver file=\"sim_c28.drv\"><connectionType Type=\"TISIM\"/></driver>"
				+ "</isa></drivers>").getBytes());
		String cpu = "<cpu id=\"c28\" desc=\"c28\" isa=\"C28XX\"/>\n";
		// Under the emulator's SampleJTAG connection only the .NONE driver matches, and the setup
		// is expected to have no debuggable cpus.
		assertEquals(List.of("There are no debuggable cpus @ null"), errors(setup("probe.ccxml", "c28.xml", cpu)));
		Path sim = dir.resolve("setups/sim.ccxml");
		// Renaming the connection and its href to the simulator gives the same cpu a TISIM
		// connection; the sim_c28.drv driver then applies, and c28 is listed.
		Files.write(sim, TestSupport.read(new File(setup("sim.ccxml", "c28.xml", cpu))).replace("Sample Emulator", "Sample Simulator")
				.replace("sample_emulator", "sample_simulator").getBytes());
		assertEquals(List.of("Sample Simulator\\c28"), names(reader.getListOfCpus(sim.toString(), false)));
	}

	@Test
	void schemaErrorsWhenTheSchemaIsFound() throws Exception {
		// A minimal schema saved as setup_parser.xsd accepts any content but requires XML_version
		// on the root element.
		Files.write(dir.resolve("targetdb/setup_parser.xsd"), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element name=\"configurations\"><xs:complexType>"
				+ "<xs:sequence><xs:any processContents=\"skip\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></xs:sequence>"
				+ "<xs:attribute name=\"XML_version\" use=\"required\"/><xs:anyAttribute processContents=\"skip\"/>"
				+ "</xs:complexType></xs:element></xs:schema>").getBytes());
		// The reader is built again after the schema is written, so that the new reader sees it.
		reader = new SystemSetupReader(dir.resolve("targetdb").toString());
		assertNull(reader.getErrorMessages(sample));
		Path invalid = dir.resolve("setups/invalid.ccxml");
		Files.write(invalid, "<?xml version=\"1.0\"?>\n<configurations id=\"configurations_0\">\n</configurations>\n".getBytes());
		HardwareDbException e = assertThrows(HardwareDbException.class, () -> reader.getErrorMessages(invalid.toString()));
		assertEquals(2, e.getLineNumber());
		assertTrue(e.getMessage().contains("XML_version"), e.getMessage());
	}

	@Test
	void fileStampChangesWhenAnIncludedFileChanges() throws Exception {
		SystemSetupReader.ISystemSetupFileStamp before = reader.getSystemSetupFileStamp(sample);
		// Two stamps of an unchanged setup compare equal.
		assertEquals(0, before.compareTo(reader.getSystemSetupFileStamp(sample)));
		File device = dir.resolve("targetdb/devices/sample_emu_device.xml").toFile();
		// Setting the included device file's time back by 60000 ms, one minute, must change the
		// stamp even though the ccxml file itself is untouched.
		device.setLastModified(device.lastModified() - 60000);
		assertNotEquals(0, before.compareTo(reader.getSystemSetupFileStamp(sample)));
	}

	@Test
	void flatViewOfASetup() throws Exception {
		// The platform includes the emulator device file, then overrides the cpu's Reset Mode with
		// choice value 1.
		String file = setup("flat.ccxml", "<instance href=\"devices/sample_emu_device.xml\" id=\"Dev\"/>\n"
				+ "<device id=\"Dev\"><router id=\"IcePick_C_0\"><subpath id=\"subpath_0\"><cpu id=\"Arm7_0\">"
				+ "<property Type=\"choicelist\" Value=\"1\" id=\"Reset Mode\"/></cpu></subpath></router></device>\n");
		IFlatSystemSetupFile flat = reader.openFlatSystemSetupFile(file);
		assertEquals(List.of("Sample Emulator\\Arm7_0"), names(flat.getListofCpus(false)));
		assertEquals(List.of("Sample Emulator\\IcePick_C_0", "Sample Emulator\\Arm7_0"), names(flat.getListofCpus(true)));
		Cpu cpu = flat.getListofCpus(false).get(0);
		// Connection properties come back as a flat name-to-value map, including an empty Board
		// Data File.
		assertEquals(Map.of("JTAG Clock", "Default", "Port Address", "0x100", "Board Data File", "", "Hidden Option", "1"),
				flat.getConnectionProperties());
		// The override's choice value 1 is expected back as its label, Soft, rather than the
		// number.
		assertEquals("Soft", flat.getCpuProperty(cpu, "Reset Mode"));
		assertEquals("no", flat.getCpuProperty(cpu, "multiProcessor"));
		// The subpath port comes back as the int 17, and the subpath type as text.
		assertEquals(17, flat.getSubpathPortProperty(cpu));
		assertEquals("debugger", flat.getSubpathTypeProperty(cpu));
		// The parent of Arm7_0 is expected to be its router, skipping the subpath between them.
		assertEquals("IcePick_C_0", flat.getParentCpu(cpu).getName());
		assertEquals(Map.of("Device Family", "SampleFamily"), flat.getDeviceProperties(cpu));
		// A setup that defines its device inside the platform is not a board, whereas the sample
		// setup below is.
		assertTrue(!flat.isBoard());
		// Compared by canonical path, since getInstances is expected to return canonical files.
		String device = dir.resolve("targetdb/devices/sample_emu_device.xml").toFile().getCanonicalPath();
		assertEquals(List.of(new File(device)), flat.getInstances("device"));

		IFlatSystemSetupFile board = reader.openFlatSystemSetupFile(sample);
		assertTrue(board.isBoard());
		assertEquals(Map.of("Board Revision", "rev A"), board.getBoardProperties());
		// A board setup lists its included device files as path strings, whereas getInstances
		// returned File objects.
		assertEquals(List.of(device), board.getIncludedDeviceFileNames());
		assertEquals("SED100", board.getPartNumber(board.getListofCpus(false).get(0)));
		assertEquals("configurations_0", board.getUniqueId());
		// Filtering CPUs by device file: the emulator device holds the one cpu, and the simulator
		// device holds none.
		assertEquals(1, board.getListofCpus(device, false).size());
		assertEquals(0, board.getListofCpus(dir.resolve("targetdb/devices/sample_sim_device.xml").toString(), false).size());
	}
}
