/*
 * Scenarios for the desktop's tools: each @Test runs one scenario that opens a tool from the menu
 * bar, the tool bar or the App Manager, and the result is checked in the opened window, on disk or
 * in the browser. The scenarios start from the desktop that workspace() returns, and the three
 * feedback forms are filled in through the shared sendFeedback helper.
 */
package cseo.jodaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.view.VToolBar;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;

/** Jobs 18 to 21: the file explorer, the catalog, feedback and help. */
public class ToolsTest extends JobBase {

	@Test public void globalFileExplorerFromMenuAndToolBar() throws Exception {
		run(0, "fileExplorer");
	}

	public static void fileExplorer(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.click(desktop.getJMenuBar(), "Global File Explorer");
		Window explorer = Ui.window("Global File Explorer");
		// Canonical files compare equal even when the sandbox path and the chooser's directory
		// differ by links or relative parts.
		assertEquals(new File(desktop.jodaf.getCommonSandbox()).getCanonicalFile(), Ui.find(explorer, JFileChooser.class).getCurrentDirectory().getCanonicalFile());
		// The first explorer must be gone before the tool-bar button is tried, or Ui.window would
		// find the old window and the tool bar would go untested.
		Ui.close(explorer);
		Ui.gone(explorer);
		Ui.click(Ui.find(desktop, VToolBar.class), "Global File Explorer");
		Ui.window("Global File Explorer");
	}

	@Test public void catalogAddsChosenApplications() throws Exception {
		run(0, "catalog");
	}

	public static void catalog(String[] a) throws Exception {
		final Desktop desktop = workspace();
		Ui.click(desktop.getJMenuBar(), "CSEO Catalog");
		// The first catalog is dismissed with nothing selected, so nothing is added and only the
		// menu route is proven.
		Ui.answer("CSEO App Catalog", "Add to Workspace");
		Ui.click(Ui.find(desktop, VToolBar.class), "CSE-Online Application Catalog");
		Window catalog = Ui.window("CSEO App Catalog");
		Ui.find(catalog, JList.class).setSelectedIndex(0);
		Ui.click(catalog, "Add to Workspace");
		// The first catalog entry has to be the Example Notepad for this icon to appear.
		Ui.icon(desktop, "Example Notepad");
		File onServer = new File(System.getProperty("stub.server.data"), "workspaces/1001/w.xml");
		// Polled up to Ui.TIMEOUT until the server's copy of workspace w lists the added
		// descriptor.
		Ui.waitFor("the workspace on the server", () -> read(onServer).contains(url("example.xml")));
	}

	@Test public void feedbackFromDesktopAndAppManager() throws Exception {
		run(0, "feedback");
		// The feedback system is looked up among the application folders of workspace w; apps[0]
		// takes the first match.
		File[] apps = jodaf("user/demo/w").listFiles((dir, name) -> name.endsWith("(Feedback System)"));
		String sent = read(new File(apps[0], "sandbox/feedback.txt"));
		// Each entry has the form title (values passed with the request): text, one line per send,
		// appended in order to the same file.
		assertTrue(sent, sent.contains("Report Bug (CSE-Online, 15, 52): crash\n") && sent.contains("Request Feature (CSE-Online, 15, 53): more\n")
			&& sent.contains("E-Mail (CSE-Online, 15, 52): hello\n"));
	}

	static void sendFeedback(Window owner, String title, String text) throws Exception {
		Window form = Ui.window(title + " - CSE-Online");
		// Each form must be owned by the window it was opened from, the desktop or the App
		// Manager.
		assertEquals(owner, form.getOwner());
		Ui.type(Ui.find(form, JTextArea.class), text);
		Ui.click(form, "Send");
		// Waiting for the form to close keeps the next menu click from racing the modal dialog.
		Ui.gone(form);
	}

	public static void feedback(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.click(desktop.getJMenuBar(), "Report Bug");
		sendFeedback(desktop, "Report Bug", "crash");
		Ui.click(desktop.getJMenuBar(), "E-Mail Feature");
		sendFeedback(desktop, "E-Mail", "hello");
		Ui.click(desktop.getJMenuBar(), "Manage Applications");
		Window manager = Ui.window("App Manager");
		Ui.click(manager, "Request Feature");
		sendFeedback(manager, "Request Feature", "more");
	}

	@Test public void helpTutorialAndAbout() throws Exception {
		run(0, "help");
		assertEquals("http://tutorial-site.example/", browser());
	}

	public static void help(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.click(desktop.getJMenuBar(), "Tutorial");
		Ui.click(desktop.getJMenuBar(), "About");
		// The About dialog must show the framework's full name among its labels before it is
		// dismissed.
		assertTrue(Ui.texts(Ui.window("About CSE-Online")).contains("JODAF (Java On-Demand Application Framework)"));
		Ui.answer("About CSE-Online", "OK");
	}
}
