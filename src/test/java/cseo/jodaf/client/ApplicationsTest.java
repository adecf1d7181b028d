/*
 * Covers adding, launching, updating, arranging and managing applications, one scenario per test.
 * Each test prepares files under its own home, often an edited copy of the example application
 * from exampleCopy, then calls run, which starts the named static scenario in a child JVM and
 * requires exit code 0. The scenario signs in through workspace, drives the Swing client and
 * asserts on the Desktop's application list. Where a result only shows on disk or in the browser,
 * the test method checks it after the child has ended.
 */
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
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/** Jobs 12 to 17: adding, launching and managing the applications of a workspace. */
public class ApplicationsTest extends JobBase {

	/**
	 * Returns the application at position i of the desktop's list, where i counts in the order the
	 * applications were added.
	 */
	public static MApplication app(Desktop desktop, int i) {
		return desktop.getApplicationList().getApplication(i);
	}

	static final String LONG_NAME = "Example Notepad for the notes of a whole working week";

	@Test public void addByURLOrPath() throws Exception {
		run(0, "addApplications", exampleCopy("long", "Example Notepad", LONG_NAME).substring("file://".length()));
	}

	public static void addApplications(String[] a) throws Exception {
		final Desktop desktop = workspace();
		// The HTTPS form of the local server's URL cannot be reached, so a not-found message is
		// expected before the working URL is added.
		String https = url("example.xml").replace("http:", "https:");
		Ui.addByURL(desktop, https);
		Ui.windowWithText("Could not find a descriptor file at " + https + ".");
		Ui.answer("URL not Found", "OK");
		Ui.addByURL(desktop, url("example.xml"));
		final JTextField field = Ui.find(Ui.find(desktop, cseo.jodaf.client.desktop.view.VToolBar.class), JTextField.class);
		Ui.type(field, a[0]);
		// A typed Enter is dispatched on the event thread to submit the path that was typed into
		// the toolbar field.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n')));
		Ui.waitFor("two icons", () -> desktop.getApplicationList().getApplicationCount() == 2);
		assertEquals(url("example.xml"), app(desktop, 0).descriptor_url);
		assertEquals("file://" + a[0], app(desktop, 1).descriptor_url);
		assertTrue(app(desktop, 1).on_desktop && app(desktop, 1).getLaunchCount() == 2);
		final MApplication app = Ui.icon(desktop, LONG_NAME);
		// A name this long must wrap onto more than two title lines. Joining those lines with
		// single spaces must give the name back, so the wrap may only split at spaces.
		Ui.waitFor("the title lines", () -> app.getTitleCount() > 2);
		String lines = app.getTitle(0);
		for (int i = 1; i < app.getTitleCount(); i++) lines += " " + app.getTitle(i);
		assertEquals(LONG_NAME, lines);
	}

	@Test public void launchDownloadsAndUpdates() throws Exception {
		// The homepage reference in the copied descriptor is changed from index.html to
		// files.html, and the scenario checks that change through the cached descriptor.
		String url = exampleCopy("app", "index.html", "files.html");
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
		assertEquals(a[0].replace("example.xml", "files.html"), desktop.jodaf.getCachedDescriptor(a[0]).strHomepage);
		// The copy's descriptor file is raised from version 1 to 2 on disk, so the next launch
		// must pick up the newer version.
		Files.write(new File(a[1]).toPath(), read(new File(a[1])).replace("<version>1</version>", "<version>2</version>").getBytes());
		Ui.launch(desktop, "Example Notepad");
		Ui.window("Example Notepad - demo");
		assertEquals("2", desktop.jodaf.getCachedDescriptor(a[0]).strVersion);
	}

	@Test public void launchErrorsAreShown() throws Exception {
		StringBuilder libraries = new StringBuilder("<download_dont_load_library_list>\n");
		// Forty extra libraries make the download long enough to cancel. They are listed as
		// download-only, so none of them is loaded.
		for (int i = 0; i < 40; i++) libraries.append("<library>lib" + i + "</library>\n");
		String slow = exampleCopy("slow", "<native_library_list>", libraries + "</download_dont_load_library_list>\n<native_library_list>");
		for (int i = 0; i < 40; i++) write(new File(home, "slow/lib" + i), "a library that is downloaded and not loaded");
		// The three descriptors expected to fail are a slow download, a request box class that
		// does not exist, and a folder that was never created.
		run(0, "launchErrors", slow, exampleCopy("bad", "stubs.example.ExampleRequestBox", "stubs.example.Missing"),
			"file://" + new File(home, "gone/example.xml"));
	}

	public static void launchErrors(String[] a) throws Exception {
		final Desktop desktop = workspace();
		// Launches are queued on the event thread, so this thread stays free to answer the dialogs
		// they open.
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

	static JPopupMenu popup(Desktop desktop, int app) throws Exception {
		Ui.icon(desktop, "Example Notepad");
		// The right-click lands 10 pixels inside the icon, measured from its stored position.
		Ui.rightClick(Ui.find(desktop, VDesktop.class), app(desktop, app).x_pos + 10, app(desktop, app).y_pos + 10);
		Ui.waitFor("the pop-up menu", () -> !Ui.findAll(desktop, JPopupMenu.class).isEmpty());
		return Ui.find(desktop, JPopupMenu.class);
	}

	@Test public void defaultLaunchRequest() throws Exception {
		run(0, "chooseDefaultLaunch");
	}

	public static void chooseDefaultLaunch(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		JPopupMenu popup = popup(desktop, 0);
		// The second radio button picks launch option 1, which the scenario then expects to be
		// stored in selected_launch_option.
		Ui.findAll(popup, JRadioButton.class).get(1).doClick();
		Ui.click(popup, "Open Notepad");
		Ui.window("Example Notepad - demo");
		assertEquals(1, app(desktop, 0).selected_launch_option);
		Ui.launch(desktop, "Example Notepad");
		// A launch without a request named here uses the stored option, and its result differs
		// from the notepad window of option 0.
		Ui.windowWithText("Signed in as demo (demo@localhost).");
	}

	@Test public void propertiesShowVersionsRequestsAndDescriptors() throws Exception {
		run(0, "properties");
		// The homepage link activated in the scenario must reach the opener script that
		// makeFolders puts first on PATH, which records the page in browser.txt.
		assertEquals(url("index.html"), browser());
	}

	public static void properties(String[] a) throws Exception {
		Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		Ui.click(popup(desktop, 0), "Properties");
		Window about = Ui.window("About Example Notepad");
		// Before Update Now nothing is cached; after it, the dialog shows cached version 1.
		assertTrue(Ui.texts(about).contains("Cached Version (No Version Cached)"));
		assertTrue(Ui.texts(about).contains("Latest Version - 1"));
		Ui.click(about, "Update Now");
		Ui.windowWithText("Example Notepad has been successfully updated to version 1.");
		Ui.answer("Application Updated", "OK");
		Ui.gone(about);
		Ui.click(popup(desktop, 0), "Properties");
		about = Ui.window("About Example Notepad");
		assertTrue(Ui.texts(about).contains("Cached Version - 1"));
		Ui.click(about, "Cached Descriptor File");
		assertTrue(Ui.texts(Ui.window("Cached Descriptor file for Example Notepad")).contains("Source : " + url("example.xml")));
		Ui.click(about, "Latest Descriptor File");
		assertTrue(Ui.texts(Ui.window("Latest Descriptor file for Example Notepad")).contains("Source : " + url("example.xml")));
		final JEditorPane cached = Ui.findAll(about, JEditorPane.class).get(0);
		// The link details:0:0 is expected to open the request properties. The link to index.html
		// is the page the test method later reads back from the browser file.
		for (final String link : new String[] {"details:0:0", url("index.html")})
			SwingUtilities.invokeLater(() -> cached.fireHyperlinkUpdate(new HyperlinkEvent(cached, HyperlinkEvent.EventType.ACTIVATED, null, link)));
		assertTrue(Ui.texts(Ui.window("Request Properties")).contains("Open Notepad"));
	}

	@Test public void organizeAndDragIcons() throws Exception {
		run(0, "organizeIcons", www("example.xml").toFile().getAbsolutePath());
	}

	public static void organizeIcons(String[] a) throws Exception {
		final Desktop desktop = workspace();
		Ui.addByURL(desktop, url("example.xml"));
		Ui.addByURL(desktop, a[0]);
		Ui.waitFor("two icons", () -> desktop.getApplicationList().getApplicationCount() == 2);
		VDesktop icons = Ui.find(desktop, VDesktop.class);
		// Pressing at (45, 30) and dragging to (1045, 430) moves the icon by (1000, 400), from
		// (40, 25) to the expected (1040, 425).
		Ui.mouse(icons, MouseEvent.MOUSE_PRESSED, 45, 30, 1, false, 0);
		Ui.mouse(icons, MouseEvent.MOUSE_DRAGGED, 1045, 430, 1, false, 0);
		Ui.mouse(icons, MouseEvent.MOUSE_RELEASED, 1045, 430, 1, false, 0);
		Ui.waitFor("the dragged icon", () -> app(desktop, 0).x_pos == 1040 && app(desktop, 0).y_pos == 425);
		Ui.click(desktop.getJMenuBar(), "Organize Icons");
		// Organizing puts the first icon back at (40, 25) and the second one 80 pixels lower, at y
		// 105.
		Ui.waitFor("organized icons", () -> app(desktop, 0).x_pos == 40 && app(desktop, 0).y_pos == 25 && app(desktop, 1).y_pos == 105);
		Ui.mouse(icons, MouseEvent.MOUSE_PRESSED, 45, 30, 1, false, 0);
		Ui.mouse(icons, MouseEvent.MOUSE_DRAGGED, 1045, 430, 1, false, 0);
		Ui.mouse(icons, MouseEvent.MOUSE_RELEASED, 1045, 430, 1, false, 0);
		Ui.waitFor("the dragged icon", () -> app(desktop, 0).x_pos == 1040);
		// Once the desktop shrinks to 600 by 500, an icon at x 1040 lies outside it and is
		// expected back at (40, 25).
		SwingUtilities.invokeLater(() -> desktop.setSize(600, 500));
		Ui.waitFor("icons rearranged", () -> app(desktop, 0).x_pos == 40 && app(desktop, 0).y_pos == 25);
	}

	@Test public void manageApplications() throws Exception {
		// The output must hold no exception. The saved workspace then lacks the removed example
		// but keeps Feedback System.
		assertFalse(run(0, "appManager", www("example.xml").toFile().getAbsolutePath()).contains("Exception"));
		String workspace = read(new File(data, "workspaces/1001/w.xml"));
		assertFalse(workspace.contains(url("example.xml")));
		assertTrue(workspace.contains("Feedback System"));
		// A second start that is cancelled at sign-in must leave the removal in place, with no
		// copy of the example in the cache or the workspace folder.
		run(0, "startAndCancel");
		assertFalse(read(new File(data, "workspaces/1001/w.xml")).contains(url("example.xml")));
		assertFalse(Arrays.toString(jodaf("cache").list()).contains("Example"));
		assertFalse(Arrays.toString(jodaf("user/demo/w").list()).contains("Example"));
	}

	static void clickHeader(JTable table, String column, int modifiers) {
		// The header rectangle is found by column name, and the click lands 5 pixels inside it;
		// modifiers carry Ctrl for an added sort key.
		Rectangle r = table.getTableHeader().getHeaderRect(table.getColumnModel().getColumnIndex(column));
		Ui.mouse(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, r.x + 5, r.y + 5, 1, false, modifiers);
	}

	public static void appManager(String[] a) throws Exception {
		final Desktop desktop = workspace();
		// Each add waits for the count to grow by one, so the applications enter the list in this
		// order.
		for (String file : new String[] {url("feedback.xml"), url("catalog.xml"), a[0], url("example.xml")}) {
			int count = desktop.getApplicationList().getApplicationCount();
			Ui.addByURL(desktop, file);
			Ui.waitFor(file, () -> desktop.getApplicationList().getApplicationCount() == count + 1);
		}
		SwingUtilities.invokeLater(() -> desktop.launchApplication(url("example.xml"), "Show Login"));
		Ui.answer("Example Login", "OK");
		Ui.click(desktop.getJMenuBar(), "Manage Applications");
		final JTable table = Ui.find(Ui.window("App Manager"), JTable.class);
		// Each row gives a header, the text expected at the start of the first row, and the click
		// modifiers. The Application header is clicked three times, for ascending, descending and
		// unsorted. URL is Ctrl-clicked twice, so file: sorts before http: and then after it.
		String[][] orders = {{"Application", "Example Notepad", "0"}, {"Application", "JODAF Application Catalog", "0"},
			{"Application", "Feedback System", "0"}, {"Launch Mode", "Example Notepad", "0"}, {"URL", "file:", "" + InputEvent.CTRL_DOWN_MASK},
			{"URL", "http:", "" + InputEvent.CTRL_DOWN_MASK}};
		for (final String[] order : orders) {
			clickHeader(table, order[0], Integer.parseInt(order[2]));
			// URL is the third view column; every other check reads the name in the first column.
			int column = order[0].equals("URL") ? 2 : 0;
			Ui.waitFor("sorting by " + order[0], () -> ((String) table.getValueAt(0, column)).startsWith(order[1]));
		}
		// With two rows selected, the pop-up is still expected to show the descriptor of the
		// example application.
		table.setRowSelectionInterval(0, 1);
		Rectangle row = table.getCellRect(0, 0, true);
		Ui.rightClick(table, row.x + 5, row.y + 5);
		Ui.click(Ui.window("App Manager"), "Show Descriptor");
		assertTrue(Ui.texts(Ui.window("Cached Descriptor File")).contains("Source : " + url("example.xml")));
		table.setRowSelectionInterval(0, 0);
		Ui.rightClick(table, row.x + 5, row.y + 5);
		Ui.click(Ui.window("App Manager"), "Remove From Workspace");
		Ui.answer("Preparing to Delete Applications", "OK");
		Ui.click(Ui.window("Applications Deleted"), "OK");
		// Removing applications must end the client, since expectExit fails if the JVM is still
		// running after a minute.
		expectExit();
	}
}
