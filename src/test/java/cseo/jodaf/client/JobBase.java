package cseo.jodaf.client;

import static org.junit.Assert.assertEquals;

import cseo.jodaf.client.desktop.Desktop;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Serves target/www (the stand-ins) on this machine, and runs each scenario in a child JVM with
 * its own user.home and stand-in server data, as the start command runs the client.
 */
public abstract class JobBase {
	static Process server;
	static int port;
	protected File home, data, bin;

	@BeforeClass public static void startServer() throws Exception {
		if (port == 0) { ServerSocket s = new ServerSocket(0); port = s.getLocalPort(); s.close(); }
		server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", "target/www", "" + port)
			.redirectErrorStream(true).redirectOutput(new File("target/http.log")).start();
		Ui.waitFor("the file server", new Ui.Check() { public boolean ok() {
			try { new java.net.URL(url("server.xml")).openStream().close(); return true; } catch (Exception e) { return false; }
		}});
	}

	@AfterClass public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	@Before public void makeFolders() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		data = new File(home, "server-data");
		bin = new File(home, "bin");
		bin.mkdirs();
		// Stands in for the system's opener, so that a test can see which page the browser was given.
		File opener = new File(bin, "xdg-open");
		Files.write(opener.toPath(), ("#!/bin/sh\necho \"$@\" >> " + home + "/browser.txt\n").getBytes());
		opener.setExecutable(true);
	}

	/** Runs a scenario while the file server is stopped, as when the server cannot be reached. */
	protected void runWithoutServer(String scenario) throws Exception {
		stopServer();
		try {
			run(0, scenario);
		}
		finally { startServer(); }
	}

	/** The pages that the client gave the browser, once the opener has written them. */
	protected String browser() throws Exception {
		final File f = new File(home, "browser.txt");
		Ui.waitFor("the browser", () -> f.length() > 0);
		return read(f).trim();
	}

	/** A copy of the example application in a folder of the test, named by a file URL. */
	String exampleCopy(String name, String from, String to) throws Exception {
		File folder = new File(home, name);
		folder.mkdirs();
		for (String file : new String[] {"example.jar", "notes.jar", "native.jar", "icon.png"})
			Files.copy(www(file), new File(folder, file).toPath());
		write(new File(folder, "example.xml"), read(www("example.xml").toFile()).replace(from, to));
		return "file://" + new File(folder, "example.xml").getPath();
	}

	public static String url(String file) {
		return System.getProperty("JodafComm_URL", "http://127.0.0.1:" + port + "/server.xml").replace("server.xml", file);
	}

	/** Runs a static scenario method of this test class in a child JVM; it must end with the exit code given. */
	protected String run(int exitCode, String scenario, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dstub.server.data=" + data,
			"-DJodafComm_URL=" + url("server.xml"), "-Dwww=" + new File("target/www").getAbsolutePath(),
			Child.class.getName(), getClass().getName(), scenario));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		File log = new File(home, scenario + ".log");
		Process p = builder.redirectOutput(log).start();
		int code = p.waitFor();
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(scenario + " ended with another code; its output:\n" + output, exitCode, code);
		return output;
	}

	public static void expectExit() throws Exception {
		Thread.sleep(60000);
		throw new AssertionError("The client did not exit.");
	}

	public static void startAndCancel(String[] a) throws Exception {
		Ui.start();
		Ui.click(Ui.window("CSE-Online Authentication"), "Cancel");
		expectExit();
	}

	/** Signs in online and creates the workspace w. */
	public static Desktop workspace() throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		return Ui.newWorkspace("w");
	}

	/** A file under the client's folder, ~/cseo/JODAF1.X/. */
	protected File jodaf(String path) {
		return new File(home, "cseo/JODAF1.X/" + path);
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	protected static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static Path www(String file) {
		return new File(System.getProperty("www", "target/www"), file).toPath();
	}
}
