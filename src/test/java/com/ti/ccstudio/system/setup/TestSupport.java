package com.ti.ccstudio.system.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** Helpers shared by the tests. */
final class TestSupport {

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what it printed on standard output. */
	static String captureOut(Action action) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	/** Copies the sample database and setups of stubs/ into dir, as dir/targetdb and dir/setups. */
	static void copySample(Path dir) throws IOException {
		for (String name : new String[] { "targetdb", "setups" }) {
			Path from = Paths.get("stubs", name);
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path to = dir.resolve(name).resolve(from.relativize(file).toString());
					if (Files.isDirectory(file))
						Files.createDirectories(to);
					else
						Files.copy(file, to);
				}
			}
		}
	}

	/** Runs the main class in a new JVM on the test class path and returns what it printed. */
	static String runJava(Class<?> mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
