/*
 * Tests what running applications get from the client: requests between applications, file dialogs
 * and sandboxes, class loaders, refused exits and sockets, and the cache used offline. As in the
 * other job tests, each test calls run, which runs a static scenario of this class in a child JVM.
 * Some tests prepare files first, such as a request box compiled and packed into a jar, or junk
 * placed in the client's folders. They check the disk after the child has ended. The helpers box
 * and notepad are shared by several scenarios.
 */
package cseo.jodaf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cseo.jodaf.client.desktop.Desktop;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

/** Jobs 22 to 26: requests, file dialogs, libraries, the security policy and the cache. */
public class ClientServicesTest extends JobBase {

	/** The running request box of the application with the given descriptor URL. */
	static JODAFRequestBox box(JODAF jodaf, String url) throws Exception {
		// The map of running request boxes is private, so it is read by reflection, keyed by the
		// id that getExistingRequestBox returns for the descriptor URL.
		Field field = JODAF.class.getDeclaredField("hmRequestBox");
		field.setAccessible(true);
		return (JODAFRequestBox) ((Map) field.get(jodaf)).get(jodaf.getExistingRequestBox(url));
	}

	static Window notepad(Desktop desktop) throws Exception {
		Ui.launch(desktop, "Example Notepad");
		return Ui.window("Example Notepad - demo");
	}

	@Test public void requestsBetweenApplications() throws Exception {
		run(0, "requests");
		// The child has ended here, so the configuration is read from the saved workspace file,
		// where it is stored as hex text.
		assertTrue(read(new File(data, "workspaces/1001/w.xml")).contains("<configuration>" + "6b656570206d65" + "</configuration>"));
	}

	public static void requests(String[] a) throws Exception {
		Desktop desktop = workspace();
		JODAF jodaf = desktop.jodaf;
		Ui.addByURL(desktop, url("example.xml"));
		Window notepad = notepad(desktop);
		Ui.type(Ui.find(notepad, JTextArea.class), "keep me");
		Ui.close(notepad);
		Ui.gone(notepad);
		// Text typed before the window was closed must still be there after a new launch.
		assertEquals("keep me", Ui.find(notepad(desktop), JTextArea.class).getText());

		String example = jodaf.getExistingRequestBox(url("example.xml"));
		String local = jodaf.reqboxLocal_id;
		// The seeds are expected to be the lines of seeds-1001.txt in the server data folder.
		assertArrayEquals(read(new File(System.getProperty("stub.server.data"), "seeds-1001.txt")).trim().split("\n"),
			(String[]) jodaf.sendRequest(example, local, "GetUserSeeds", null, null));
		assertEquals("jnp://localhost:1099", jodaf.sendRequest(example, local, "EJBnameToJNP", "ExampleEJB", null));
		try {
			// A configuration that is not a byte array must be refused with JODAFException.
			jodaf.sendRequest(example, local, "SetMyConfiguration", "not bytes", null);
			fail("A configuration that is not a byte[] was taken.");
		}
		catch (JODAFException expected) { }
		assertNull(jodaf.sendRequest(example, local, "AddDescriptorFiles", url("feedback.xml"), null));
		// The request is expected to return null and to leave the desktop with one application.
		assertEquals(1, desktop.getApplicationList().getApplicationCount());

		String feedback = jodaf.loadApplication("Feedback System");
		// Loading an application by name twice must give the same id both times. Loading by the
		// example's URL must give an id other than the running box's.
		assertEquals(feedback, jodaf.loadApplication("Feedback System"));
		assertNotEquals(example, jodaf.loadApplication(url("example.xml")));
		jodaf.sendRequest(example, local, "DeleteMyConfiguration", null, null);
		assertNull(jodaf.sendRequest(example, local, "GetMyConfiguration", null, null));
		// The configuration is set after the delete, so this one is left for the test method's
		// check of the workspace file.
		jodaf.sendRequest(example, local, "SetMyConfiguration", "keep me".getBytes(), null);
	}

	/** Waits for the explorer's file dialog, chooses the file and approves it. */
	static void choose(String title, final File f) throws Exception {
		final JFileChooser chooser = Ui.find(Ui.window(title), JFileChooser.class);
		// The selection and the approval run on the event thread, as Swing components need.
		SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
	}

	@Test public void fileDialogsThroughTheExplorer() throws Exception {
		run(0, "fileDialogs");
	}

	public static void fileDialogs(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		Window notepad = notepad(desktop);
		File common = new File(desktop.jodaf.getCommonSandbox());
		Ui.type(Ui.find(notepad, JTextArea.class), "first");
		Ui.click(notepad, "Save As");
		choose("Save", new File(common, "n1.txt"));
		Ui.waitFor("the saved file", () -> new File(common, "n1.txt").exists());
		assertEquals("first", read(new File(common, "n1.txt")));
		Ui.type(Ui.find(notepad, JTextArea.class), "");
		Ui.click(notepad, "Open");
		choose("Open", new File(common, "n1.txt"));
		Ui.waitFor("the opened file", () -> Ui.find(notepad, JTextArea.class).getText().equals("first"));

		final JODAFRequestBox box = box(desktop.jodaf, url("example.xml"));
		// A package with a null id is saved by name into the common sandbox, overwriting the file
		// saved through the dialog.
		assertTrue(box.fileSave(new FilePackage(null, "n1.txt", "second".getBytes())));
		assertEquals("second", read(new File(common, "n1.txt")));
		// The dialog call waits until it is answered, so it runs on the common pool while this
		// thread chooses the file. The result's file id must be the absolute path.
		CompletableFuture<FilePackage[]> opened = CompletableFuture.supplyAsync(() -> box.fileOpenDialogForAbsolutePath(new FilePackage(null, "txt")));
		choose("Open", new File(common, "n1.txt"));
		assertEquals(new File(common, "n1.txt").getAbsolutePath(), opened.get()[0].getFileID());
		File sandbox = new File(box.getSandbox());
		// The application's sandbox is expected to sit in a folder whose name ends with the
		// application name in parentheses.
		assertTrue(sandbox.getPath(), sandbox.getParentFile().getName().endsWith("(Example Notepad)"));
		final FilePackage file = new FilePackage(null, "n2.txt", "third".getBytes());
		CompletableFuture<Void> saved = CompletableFuture.runAsync(() -> box.fileSaveToDirectoryDialog(new FilePackage[] {file}));
		choose("Save", sandbox);
		saved.get();
		assertEquals("third", read(new File(sandbox, "n2.txt")));
	}

	@Test public void librariesOfTheDescriptorAndItsRequests() throws Exception {
		run(0, "libraries");
		assertTrue(jodaf("native_libraries/example.dll").exists());
	}

	public static void libraries(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		notepad(desktop);
		// The notes library is expected in the shared class loader, while the request box class is
		// only in the box's own loader.
		assertTrue(desktop.jodaf.sscl.isClassInClassLoader("stubs.example.notes.NoteFormat"));
		assertFalse(desktop.jodaf.sscl.isClassInClassLoader("stubs.example.ExampleRequestBox"));
		assertTrue(box(desktop.jodaf, url("example.xml")).isClassInClassLoader("stubs.example.ExampleRequestBox"));
	}

	@Test public void exitAndOfflineSocketsAreRefused() throws Exception {
		File src = new File(home, "src/refused/RefusedRequestBox.java");
		// The request box exits the JVM on Exit and opens a socket to the test's file server on
		// any other request.
		write(src, "package refused;\npublic class RefusedRequestBox extends cseo.jodaf.client.JODAFRequestBox {\n"
			+ "  protected Object receiveRequest(String s, String r, Object d, String reply) {\n"
			+ "    if (r.equals(\"Exit\")) System.exit(3);\n"
			+ "    try { new java.net.Socket(\"127.0.0.1\", " + port + ").close(); } catch (java.io.IOException e) { }\n"
			+ "    return null;\n  }\n}\n");
		File app = new File(home, "refused");
		// The source is compiled against the client's classes, and 0 means the compiler succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", app.getPath(), src.getPath()));
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "refused.jar")));
		jar.putNextEntry(new ZipEntry("refused/RefusedRequestBox.class"));
		jar.write(Files.readAllBytes(new File(app, "refused/RefusedRequestBox.class").toPath()));
		jar.close();
		Files.copy(www("icon.png"), new File(app, "icon.png").toPath());
		// Both requests are launch requests, so the scenario can start the application with either
		// one.
		write(new File(app, "refused.xml"), "<jodaf_application><name>Refused</name><icon>icon.png</icon><version>1</version>"
			+ "<requestbox>refused.RefusedRequestBox</requestbox><request><name>Exit</name><launch_request>true</launch_request></request>"
			+ "<request><name>Connect</name><launch_request>true</launch_request></request>"
			+ "<local_library_list><library>refused.jar</library></local_library_list></jodaf_application>");
		run(0, "refused", "file://" + new File(app, "refused.xml").getPath());
	}

	public static void refused(String[] a) throws Exception {
		final Desktop desktop = workspace();
		SwingUtilities.invokeLater(() -> desktop.launchApplication(a[0], "Exit"));
		Ui.answer("System.exit() Called", "OK");
		// The exit is expected to be stopped and reported, and the box removed, while the client
		// keeps running.
		Ui.waitFor("the removal of the request box", () -> desktop.jodaf.getExistingRequestBox(a[0]) == null);
		Ui.click(desktop, "Offline");
		Ui.answer("Offline Mode", "OK");
		SwingUtilities.invokeLater(() -> desktop.launchApplication(a[0], "Connect"));
		// In offline mode the socket attempt must be reported instead of connecting.
		Ui.windowWithText("Refused attempted to go online.  Currently in off-line mode.");
		Ui.answer("Socket Connection Attempted", "OK");
		assertTrue(desktop.isShowing());
	}

	@Test public void cacheIsScannedAndRunsOffline() throws Exception {
		// The first run fills the cache. Junk is then added: a cache folder without a descriptor
		// and a temp folder left by a download.
		run(0, "useExample");
		write(jodaf("cache/app9(Junk)/junk.txt"), "a folder without a descriptor");
		write(jodaf("temp/temp7/part.jar"), "a download left behind");
		runWithoutServer("offlineFromCache");
		// Both planted folders must be gone after the offline start.
		assertFalse(jodaf("cache/app9(Junk)").exists());
		assertFalse(jodaf("temp/temp7").exists());
	}

	public static void useExample(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		notepad(desktop);
	}

	public static void offlineFromCache(String[] a) throws Exception {
		Ui.start();
		// With the file server stopped, the connection failure is answered with Close, and sign-in
		// and the workspace w from the first run still work.
		Ui.answer("Connection to CSEO Failed", "Close");
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.chooseWorkspace("w");
		notepad(desktop);
		JODAF jodaf = desktop.jodaf;
		// The descriptor URL must still be found offline for an application loaded by name.
		assertEquals(url("example.xml"), jodaf.getDescriptorURL(jodaf.loadApplication("Example Notepad")));
	}
}
