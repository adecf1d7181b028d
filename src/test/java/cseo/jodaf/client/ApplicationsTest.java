package cseo.jodaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.desktop.view.VDesktop;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/** Jobs 12 to 17: adding, launching and managing the applications of a workspace. */
public class ApplicationsTest extends JobBase {

	/** A copy of the example application in a folder of the test, named by a file URL. */
	String exampleCopy(String name, String from, String to) throws Exception {
		File folder = new File(home, name);
		folder.mkdirs();
		for (String file : new String[] {"example.jar", "notes.jar", "native.jar", "icon.png"})
			Files.copy(www(file), new File(folder, file).toPath());
		write(new File(folder, "example.xml"), read(www("example.xml").toFile()).replace(from, to));
		return "file://" + new File(folder, "example.xml").getPath();
	}

	public static Desktop workspace() throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		return Ui.newWorkspace("w");
	}

	public static MApplication app(Desktop desktop, int i) {
		return desktop.getApplicationList().getApplication(i);
	}

	@Test public void addByURLOrPath() throws Exception {
		run(0, "addApplications", www("example.xml").toFile().getAbsolutePath());
	}

	public static void addApplications(String[] a) throws Exception {
		final Desktop desktop = workspace();
		Ui.addByURL(desktop, url("missing.xml"));
		Ui.answer("URL not Found", "OK");
		Ui.addByURL(desktop, url("example.xml"));
		final JTextField field = Ui.find(Ui.find(desktop, cseo.jodaf.client.desktop.view.VToolBar.class), JTextField.class);
		Ui.type(field, a[0]);
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n')));
		Ui.waitFor("two icons", () -> desktop.getApplicationList().getApplicationCount() == 2);
		assertEquals(url("example.xml"), app(desktop, 0).descriptor_url);
		assertEquals("file://" + a[0], app(desktop, 1).descriptor_url);
		assertTrue(app(desktop, 1).on_desktop && app(desktop, 1).getLaunchCount() == 2);
	}

	@Test public void launchDownloadsAndUpdates() throws Exception {
		String url = exampleCopy("app", "", "");
		run(0, "launchAndUpdate", url, new File(home, "app/example.xml").getPath());
	}

	public static void launchAndUpdate(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, a[0]);
		Ui.launch(desktop, "Example Notepad");
		Ui.window("Downloading Example Notepad");
		Window notepad = Ui.window("Example Notepad - demo");
		Ui.close(notepad);
		Ui.gone(notepad);
		assertEquals("1", desktop.jodaf.getCachedDescriptor(a[0]).strVersion);
		Files.write(new File(a[1]).toPath(), read(new File(a[1])).replace("<version>1</version>", "<version>2</version>").getBytes());
		Ui.launch(desktop, "Example Notepad");
		Ui.window("Example Notepad - demo");
		assertEquals("2", desktop.jodaf.getCachedDescriptor(a[0]).strVersion);
	}

	@Test public void launchErrorsAreShown() throws Exception {
		StringBuilder libraries = new StringBuilder("<download_dont_load_library_list>\n");
		for (int i = 0; i < 40; i++) libraries.append("<library>lib" + i + "</library>\n");
		String slow = exampleCopy("slow", "<native_library_list>", libraries + "</download_dont_load_library_list>\n<native_library_list>");
		for (int i = 0; i < 40; i++) write(new File(home, "slow/lib" + i), "a library that is downloaded and not loaded");
		run(0, "launchErrors", slow, exampleCopy("bad", "stubs.example.ExampleRequestBox", "stubs.example.Missing"),
			"file://" + new File(home, "gone/example.xml"));
	}

	public static void launchErrors(String[] a) throws Exception {
		final Desktop desktop = workspace();
		SwingUtilities.invokeLater(() -> desktop.launchApplication(a[0], "Open Notepad"));
		Ui.click(Ui.window("Downloading Example Notepad"), "Cancel");
		Ui.windowWithText("Download canceled by user.");
		Ui.answer("Message From CSE-Online", "OK");
		SwingUtilities.invokeLater(() -> desktop.launchApplication(a[1], "Open Notepad"));
		Ui.windowWithText("Could not instantiate stubs.example.Missing.  The request box is likely incorrect.");
		Ui.answer("Message From CSE-Online", "OK");
		SwingUtilities.invokeLater(() -> desktop.launchApplication(a[2], "Open Notepad"));
		Ui.windowWithText("cannot be found");
	}
}
