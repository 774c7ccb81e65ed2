/*
 * Runs the processor ID self test and checks that a bare ARM name parses and prints back
 * unchanged.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessorIDTest {

	@Test
	void selfTestPasses() {
		// The self test reports only on standard out, so its output is captured and searched.
		String out = TestSupport.captureOut(() -> ProcessorID.main(new String[0]));
		assertTrue(out.contains("Test Cases Passed"), out);
		assertFalse(out.contains("Test Case Failed"), out);
	}

	@Test
	void plainArmNameParsesBack() {
		ProcessorID id = new ProcessorID();
		id.parse("ARM");
		assertEquals("ARM", id.toString());
	}
}
