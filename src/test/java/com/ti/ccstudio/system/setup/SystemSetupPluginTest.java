/*
 * Boots an OSGi framework found through ServiceLoader, installs each jar on the test class path
 * whose manifest names a bundle, then installs target/classes as a bundle. It checks that the
 * plug-in's singleton exists only while that bundle is active. The framework gets an osgi.debug
 * options file that turns on the device-init debug option, so the reader's cache-restore trace is
 * expected on standard output. Classes are loaded through the bundle rather than the test class
 * loader, so calls reach the framework's copies. The finally block stops the framework whether or
 * not the assertions pass.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The plug-in started and stopped by Equinox. */
class SystemSetupPluginTest {

	@TempDir
	Path dir;

	@Test
	void startedAndStoppedByTheFramework() throws Exception {
		Path options = dir.resolve(".options");
		// The options file enables only the init-devices debug option; the trace asserted further
		// down depends on it being true.
		Files.write(options, (SystemSetupPlugin.DEBUG_OPT__INIT_DEVICES + "=true\n").getBytes());
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
		// Storage is cleaned on first init, so bundles left in target/osgi by an earlier run are
		// not reused.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		properties.put("osgi.debug", options.toString());
		// Takes the first FrameworkFactory registered on the class path; iterator().next() throws
		// NoSuchElementException if there is none.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		try {
			// Surefire publishes the test class path under surefire.test.class.path;
			// java.class.path is the fallback when that property is absent.
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			for (String entry : classPath.split(File.pathSeparator)) {
				// The framework jar is skipped because it is already running as the system bundle;
				// other jars are installed only if their manifest has a Bundle-SymbolicName, so
				// plain libraries are left out.
				if (entry.endsWith(".jar") && !new File(entry).getName().startsWith("org.eclipse.osgi-")) {
					try (JarFile jar = new JarFile(entry)) {
						if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) != null)
							framework.getBundleContext().installBundle(new File(entry).toURI().toString());
					}
				}
			}
			// The reference: prefix installs the compiled classes in place instead of copying them
			// into framework storage.
			Bundle bundle = framework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
			// The class comes from the bundle's class loader; SystemSetupPlugin.class on the test
			// class path may be a separate copy with its own static state.
			Class<?> plugin = bundle.loadClass(SystemSetupPlugin.class.getName());
			assertNotNull(plugin.getMethod("getDefault").invoke(null));

			Class<?> reader = bundle.loadClass(SystemSetupReader.class.getName());
			Object instance = reader.getConstructor().newInstance();
			// setUserDirectory is invoked reflectively on the bundle's copy of the reader while
			// standard output is captured.
			String out = TestSupport.captureOut(() -> reader.getMethod("setUserDirectory", String.class).invoke(instance, dir.toString()));
			assertTrue(out.contains("SystemSetupReader.CpuCache.loadCachedCpus() - restoring cache from disk"), out);

			bundle.stop();
			// After stop, getDefault is expected to return null, so stopping the bundle must clear
			// the singleton.
			assertNull(plugin.getMethod("getDefault").invoke(null));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
