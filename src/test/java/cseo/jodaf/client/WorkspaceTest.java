/*
 * Workspace scenarios that often span several client runs: one run changes a workspace and usually
 * exits, and the @Test method then checks the server copy through serverWorkspace and the local
 * copy through jodaf, or starts another run to see what the client does with them at start. Later
 * runs depend on what earlier runs left, so the order of run calls within a test matters.
 */
package cseo.jodaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cseo.jodaf.client.desktop.Desktop;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

/** Jobs 6 to 11: choosing, creating, renaming and deleting workspaces, exit, the online switch. */
public class WorkspaceTest extends JobBase {

	File serverWorkspace(String name) {
		return new File(data, "workspaces/1001/" + name + ".xml");
	}

	@Test public void chosenWorkspaceShowsItsApplications() throws Exception {
		// The copy's name holds an ampersand, which must appear escaped in saved workspace XML,
		// for example notes&drafts becomes notes&amp;drafts.
		String example = exampleCopy("notes&drafts", "", "");
		run(0, "workspaceWithExample", example);
		assertTrue(read(serverWorkspace("w1")).contains(example.replace("&", "&amp;")));
		// The second run reads the workspace back online; the third deletes it on the server and
		// still opens the local copy, which must keep the descriptor.
		run(0, "chooseOnline", example);
		run(0, "chooseMissingOnServer");
		assertTrue(read(jodaf("user/demo/w1/w1.xml")).contains(example.replace("&", "&amp;")));
	}

	public static void workspaceWithExample(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Ui.addByURL(Ui.newWorkspace("w1"), a[0]);
		Ui.launch(Ui.desktop(), "Example Notepad");
		Ui.window("Example Notepad - demo");
	}

	public static void chooseOnline(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.chooseWorkspace("w1");
		// Loading must undo the XML escaping and give back the exact location with its plain
		// ampersand.
		assertEquals(a[0], desktop.getApplicationList().getApplication(0).descriptor_url);
		Ui.launch(desktop, "Example Notepad");
	}

	/** The server no longer has the workspace listed at sign-in (deleted from elsewhere): the local copy stays. */
	public static void chooseMissingOnServer(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Window w = Ui.window("Select Workspace");
		// assertTrue proves the server copy existed until this moment.
		assertTrue(new File(System.getProperty("stub.server.data"), "workspaces/1001/w1.xml").delete());
		// Index 0 is w1, the only workspace this test creates.
		Ui.find(w, JList.class).setSelectedIndex(0);
		Ui.doubleClick(Ui.find(w, JList.class), 5, 5);
		Ui.gone(w);
		// Gives the client time to open the local copy before the scenario returns.
		Ui.settle();
	}

	@Test public void newWorkspaceChecksNameAndIsSaved() throws Exception {
		// A local folder of this name makes "taken" count as an existing workspace.
		new File(home, "cseo/JODAF1.X/user/demo/taken").mkdirs();
		run(0, "newWorkspaceNames");
		assertTrue(jodaf("user/demo/w2/w2.xml").exists());
		assertTrue(read(serverWorkspace("w2")).contains("<Workspace>"));
	}

	public static void newWorkspaceNames(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Ui.click(Ui.window("Select Workspace"), "New Workspace");
		Window w = Ui.window("Workspace Name");
		// Each pair is a rejected name and the title of the error it brings up; the name dialog
		// stays open between tries, so the same field is reused.
		String[][] rejected = {{"", "Zero length"}, {"Desktop", "Naming Workspace Desktop"}, {"a b", "Space detected"},
			{"a|b", "Illegal Character Detected"}, {"taken", "Workspace Name Exists"}};
		for (String[] name : rejected) {
			Ui.type(Ui.find(w, JTextField.class), name[0]);
			Ui.click(w, "OK");
			Ui.answer(name[1], "OK");
		}
		Ui.type(Ui.find(w, JTextField.class), "w2");
		Ui.click(w, "OK");
		// Accepting opens the catalog; adding with nothing selected sends nothing to the
		// workspace.
		Ui.answer("Launch CSEO Catalog?", "Yes");
		Ui.answer("CSEO App Catalog", "Add to Workspace");
		Ui.desktop();
	}

	@Test public void changeNameRenamesOnServerAndAtNextStart() throws Exception {
		run(0, "renameWorkspace");
		// The server copy is renamed during the run, while the local folder keeps its old name
		// until the next start, as the second run checks.
		assertFalse(serverWorkspace("a").exists());
		assertTrue(serverWorkspace("b").exists());
		run(0, "startAndCancel");
		assertTrue(jodaf("user/demo/b/b.xml").exists());
		assertFalse(jodaf("user/demo/a").exists());
	}

	public static void renameWorkspace(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Ui.click(Ui.newWorkspace("a").getJMenuBar(), "Change Name");
		Window w = Ui.window("Workspace Name");
		Ui.type(Ui.find(w, JTextField.class), "b");
		Ui.click(w, "OK");
		// Confirming the rename ends the client.
		Ui.click(Ui.window("Workspace Renamed"), "OK");
		expectExit();
	}

	@Test public void deleteWorkspaceRemovesItOnServerAndAtNextStart() throws Exception {
		run(0, "deleteWorkspace");
		assertFalse(serverWorkspace("a").exists());
		// Deletion reaches the server during the run, but the local folder is removed only at the
		// next start.
		assertTrue(jodaf("user/demo/a").exists());
		run(0, "startAndCancel");
		assertFalse(jodaf("user/demo/a").exists());
	}

	public static void deleteWorkspace(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.newWorkspace("a");
		Ui.click(desktop.getJMenuBar(), "Delete Workspace");
		// Closing the confirmation by its window must not delete, which the check on the server
		// copy right after proves.
		Ui.close(Ui.window("Delete Workspace"));
		Ui.settle();
		assertTrue(new File(System.getProperty("stub.server.data"), "workspaces/1001/a.xml").exists());
		Ui.click(desktop.getJMenuBar(), "Delete Workspace");
		Ui.answer("Delete Workspace", "Yes");
		Ui.click(Ui.window("Workspace Deleted"), "OK");
		expectExit();
	}

	@Test public void exitSavesWorkspaceBoundsAndUsage() throws Exception {
		run(0, "useAndExit");
		String usage = read(new File(data, "usage.txt"));
		// usage.txt must start with 1001 and list the launched example's descriptor but not
		// server.xml.
		assertTrue(usage, usage.startsWith("1001 ") && usage.contains(url("example.xml")));
		assertFalse(usage, usage.contains("server.xml"));
		assertTrue(read(serverWorkspace("w")).contains(url("example.xml")));
		run(0, "boundsComeBack");
	}

	public static void useAndExit(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.newWorkspace("w");
		Ui.addByURL(desktop, url("example.xml"));
		Ui.launch(desktop, "Example Notepad");
		Ui.window("Example Notepad - demo");
		// Set directly before exit, which must save these bounds for boundsComeBack to find.
		desktop.setBounds(100, 120, 900, 700);
		Ui.click(desktop.getJMenuBar(), "Exit");
		expectExit();
	}

	public static void boundsComeBack(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.chooseWorkspace("w");
		assertEquals(new Rectangle(100, 120, 900, 700), desktop.getBounds());
		Ui.close(desktop);
		expectExit();
	}

	@Test public void onlineOfflineSwitch() throws Exception {
		run(0, "switchModes");
	}

	public static void switchModes(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.newWorkspace("w");
		// Pressing Online while already online must bring up no Offline Mode message; settle gives
		// such a message time to appear.
		Ui.click(desktop, "Online");
		Ui.settle();
		assertFalse(Ui.titles().toString().contains("Offline Mode"));
		Ui.click(desktop, "Offline");
		Ui.answer("Offline Mode", "OK");
		// Offline mode disables Delete Workspace; polled since the change need not be done when
		// the message closes.
		Ui.waitFor("offline mode", () -> !Ui.button(desktop.getJMenuBar(), "Delete Workspace").isEnabled());
		Ui.click(desktop, "Online");
		Ui.answer("Online Mode", "OK");
		// Back online, both the menu item and the mode flag must follow.
		Ui.waitFor("online mode", () -> Ui.button(desktop.getJMenuBar(), "Delete Workspace").isEnabled() && desktop.jodaf.isOnlineMode());
	}
}
