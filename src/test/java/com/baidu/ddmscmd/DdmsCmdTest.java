/*
 * Checks Main end to end. Before the tests, three device processes start, each in its own folder
 * of a temp root. Each test runs Main in a child JVM whose combined output goes to one log file,
 * then inspects the saved files or that log. After all tests, the devices are destroyed and the
 * adb server is killed.
 */
package com.baidu.ddmscmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs Main as users do, in a child JVM, against stand-in devices (stubs/device.py). */
public class DdmsCmdTest {
	/**
	 * Holds every started device process so stopDevices can destroy them all.
	 */
	private static final List<Process> sDevices = new ArrayList<Process>();
	private static File sRoot;

	@BeforeClass
	public static void startDevices() throws Exception {
		sRoot = Files.createTempDirectory("ddmscmd").toFile();
		startDevice("--stream", "5571", "a");
		startDevice("5573", "b");
		// Only device b gets an sdcard folder; dumpOnDeviceIsPulled compares b/sdcard/b.hprof with
		// Main's copy.
		new File(sRoot, "b/sdcard").mkdir();
		startDevice("5575", "c");
	}

	@AfterClass
	public static void stopDevices() throws Exception {
		sDevices.forEach(Process::destroy);
		new ProcessBuilder("adb", "kill-server").start().waitFor();
	}

	/** Starts a stand-in device whose storage is the folder of sRoot named after its last app. */
	private static void startDevice(String... args) throws Exception {
		// The last argument names both the app and the folder, so for ("5573", "b") the storage is
		// sRoot/b.
		File storage = new File(sRoot, args[args.length - 1]);
		storage.mkdir();
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3",
				new File("stubs/device.py").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		sDevices.add(new ProcessBuilder(cmd).directory(storage).inheritIO().start());
	}

	/** Runs Main in sRoot/main, asserts that it ends by itself, and returns its output. */
	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "dumphprof"));
		cmd.addAll(Arrays.asList(args));
		File log = new File(sRoot, "log");
		new File(sRoot, "main").mkdir();
		Process main = new ProcessBuilder(cmd).directory(new File(sRoot, "main"))
				.redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false if Main is still running after 60 seconds, which fails the test.
		assertTrue("Main did not end", main.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(log.toPath()));
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(sRoot, path).toPath());
	}

	@Test
	public void streamedDumpIsSaved() throws Exception {
		run("-pa", "-semulator-5570");
		// ISO-8859-1 maps each byte to one char, so any binary dump decodes, and (?s) lets .*
		// cross line breaks.
		assertTrue(new String(read("main/a.hprof"), "ISO-8859-1").matches("(?s)JAVA PROFILE.*a"));
	}

	@Test
	public void dumpOnDeviceIsPulled() throws Exception {
		run("-pb", "-semulator-5572");
		assertArrayEquals(read("b/sdcard/b.hprof"), read("main/b.hprof"));
	}

	@Test
	public void errorsEndTheProgram() throws Exception {
		assertTrue(run("-pa").contains("-s param need"));
		assertTrue(run("-semulator-5570").contains("packageName is needed"));
		assertTrue(run("-px", "-semulator-5570").contains("client not found"));
		assertTrue(run("-pc", "-semulator-5574").contains("Unable to create HPROF file"));
	}
}
