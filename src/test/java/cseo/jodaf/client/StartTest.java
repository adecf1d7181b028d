/*
 * Startup scenarios, each in two halves: a @Test method prepares files under home or data, calls
 * run or runWithoutServer with the name of a public static scenario method of this class, and then
 * checks files or the browser. The scenario method drives the client's windows through Ui and gets
 * the extra run arguments as its array, so tableWarning sees the table path in a[0] and the
 * expected warning in a[1]. Some tests run two scenarios in a row, and the second depends on what
 * the first left on disk, such as the user file that offline sign-in reads.
 */
package cseo.jodaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cseo.jodaf.client.controller.EncryptionTool;
import cseo.jodaf.client.desktop.Desktop;

import java.io.File;
import java.awt.Window;

import org.junit.Test;

/** Jobs 1 to 5: start, the connection test, the version check, online and offline sign-in. */
public class StartTest extends JobBase {

	@Test public void applicationNameTableResolvesNames() throws Exception {
		File table = new File(home, "names.txt");
		write(table, "// names\n\"Example\" \"" + url("example.xml") + "\"\n----------\n\"TestEJB\" \"jnp://localhost:1100\"\n");
		run(0, "namesFromTable", table.getPath());
	}

	public static void namesFromTable(String[] a) throws Exception {
		Ui.start(a[0]);
		Ui.signIn("demo", "demo123");
		JODAF jodaf = Ui.newWorkspace("w").jodaf;
		assertEquals(url("example.xml"), jodaf.getDescriptorURL(jodaf.loadApplication("Example")));
		// The second section is reached through a request to the local request box, which answers
		// with the address, rather than through loadApplication.
		assertEquals("jnp://localhost:1100", jodaf.sendRequest(jodaf.reqboxLocal_id, jodaf.reqboxLocal_id, "EJBnameToJNP", "TestEJB", null));
	}

	@Test public void applicationNameTableErrorsExit() throws Exception {
		File table = new File(home, "names.txt");
		write(table, "\"A\" \"x.xml\"\n\"A\" \"y.xml\"\n");
		run(0, "tableWarning", table.getPath(), "the application A is defined more than once");
		write(table, "\"A\" \"x.xml\"\n----------\nbroken\n");
		// The separator line counts as an entry, so the bad line after it is entry 3, not entry 2.
		run(0, "tableWarning", table.getPath(), "there is a problem on entry number 3");
	}

	public static void tableWarning(String[] a) throws Exception {
		Ui.start(a[0]);
		Ui.click(Ui.windowWithText(a[1]), "OK");
		expectExit();
	}

	@Test public void failedConnectionRunsOffline() throws Exception {
		runWithoutServer("connectionFailed");
	}

	public static void connectionFailed(String[] a) throws Exception {
		Ui.start();
		Ui.answer("Message From CSE-Online", "OK"); // the server component cannot be found
		Ui.answer("Connection to CSEO Failed", "Close");
		Window login = Ui.windowWithText("Please enter your username and password");
		Ui.click(login, "Cancel");
		expectExit();
	}

	@Test public void newVersionOffersInstallationPage() throws Exception {
		write(new File(data, "version.txt"), "2 install.html\n");
		run(0, "newVersion", "Run My Existing CSE-Online");
		run(0, "newVersion", "Go to Installation Page");
		// The second run chose the installation page, so install.html, named in the version file,
		// must be the address the browser was given.
		assertEquals(url("install.html"), browser());
	}

	public static void newVersion(String[] a) throws Exception {
		Ui.start();
		Ui.click(Ui.window("New Version of CSE-Online Available."), a[0]);
		// Choosing the installation page ends the client at once; only the other answer goes on to
		// the sign-in dialog.
		if (a[0].startsWith("Go")) expectExit();
		Ui.click(Ui.window("CSE-Online Authentication"), "Cancel");
		expectExit();
	}

	@Test public void onlineSignInSavesEncryptedUserFile() throws Exception {
		run(0, "signInOnline");
		String info = read(jodaf("user/demo/CSEOUser.info"));
		assertFalse(info.contains("Demo User"));
		// The key is the username and password joined with nothing between them, for example
		// "demo" and "demo123" give "demodemo123".
		String xml = EncryptionTool.decrypt(info, "demo" + "demo123");
		assertTrue(xml, xml.startsWith("<CSE-Online>") && xml.contains("<user_name>Demo User</user_name>"));
		try {
			EncryptionTool.decrypt(info, "demo" + "wrong");
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it; the test passes only if decrypt throws.
			fail("Decrypted with the wrong key.");
		}
		catch (Exception expected) { }
	}

	public static void signInOnline(String[] a) throws Exception {
		Ui.start();
		Ui.signIn("demo", "wrong");
		Ui.windowWithText("The username or password is incorrect.");
		Ui.signIn("demo", "demo123");
		// Reaching the workspace chooser shows that sign-in finished before the run ends and the
		// user file is checked.
		Ui.newWorkspace("w1");
	}

	@Test public void offlineSignInReadsUserFile() throws Exception {
		run(0, "signInOnline");
		runWithoutServer("signInOffline");
	}

	public static void signInOffline(String[] a) throws Exception {
		Ui.start();
		Ui.answer("Connection to CSEO Failed", "Close");
		Ui.signIn("demo", "wrong");
		// The offline rejection text differs from the online "The username or password is
		// incorrect.", which tells the two sign-in paths apart.
		Ui.windowWithText("Log-in incorrect.");
		Ui.signIn("demo", "demo123");
		Desktop desktop = Ui.chooseWorkspace("w1");
		assertEquals("Demo User", desktop.jodaf.user_name);
		assertFalse(desktop.jodaf.isOnlineMode());
		Ui.click(desktop, "Online"); // the switch tests the connection again
		Ui.answer("Connection to CSEO Failed", "Close");
		assertFalse(desktop.jodaf.isOnlineMode());
		// Staying offline after the failed switch leaves workspace renaming disabled.
		assertFalse(Ui.button(desktop.getJMenuBar(), "Change Name").isEnabled());
	}
}
