/*
 * Helpers that find, wait for and operate Swing windows and components by title, visible text,
 * button text or tool tip, for scenarios running on a thread other than the event thread. Lookups
 * walk the component tree depth-first and take the first match; waits poll through waitFor for up
 * to TIMEOUT; clicks and mouse events are queued on the event thread with invokeLater, while text
 * entry uses invokeAndWait. The higher-level steps such as signIn, newWorkspace, chooseWorkspace
 * and launch chain these as a user would, each waiting for the window it expects before acting.
 */
package cseo.jodaf.client;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.desktop.model.MApplicationList;
import cseo.jodaf.client.desktop.view.VDesktop;
import cseo.jodaf.client.desktop.view.VToolBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the client's windows as a user would, inside the child JVM that runs a scenario. */
public class Ui {
	/**
	 * Milliseconds that waitFor polls before failing, that is 30 seconds.
	 */
	static final long TIMEOUT = 30000;

	/** Runs JODAF.main in its own thread, as the start command does. */
	public static void start(final String... args) {
		new Thread(new Runnable() { public void run() { JODAF.main(args); } }, "JODAF").start();
	}

	/**
	 * A condition polled on the calling thread; an exception it throws ends waitFor at once.
	 */
	public interface Check { boolean ok() throws Exception; }

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The deadline is tested only after a failed check, so a check that starts just past the
		// deadline can still succeed.
		while (!check.ok()) {
			// The error lists the title and texts of each showing window, to show what was on
			// screen instead.
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; showing: " + titles());
			Thread.sleep(50);
		}
	}

	static List<String> titles() {
		List<String> list = new ArrayList<String>();
		for (Window w : Window.getWindows()) if (w.isShowing()) list.add(title(w) + " " + texts(w));
		return list;
	}

	static String title(Window w) {
		// Windows that are neither dialogs nor frames have no title here and give an empty string.
		return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "";
	}

	/** The showing window whose title starts with the given text. */
	public static Window window(final String title) throws Exception {
		final Window[] found = new Window[1];
		waitFor("window " + title, new Check() { public boolean ok() {
			// Prefix matching lets "CSE-Online :" find the desktop whatever its workspace; with
			// several matches the first in Window.getWindows order wins.
			for (Window w : Window.getWindows()) if (w.isShowing() && title(w) != null && title(w).startsWith(title)) { found[0] = w; return true; }
			return false;
		}});
		settle();
		return found[0];
	}

	/** The showing window that shows the given text somewhere in it. */
	public static Window windowWithText(final String text) throws Exception {
		final Window[] found = new Window[1];
		waitFor("text " + text, new Check() { public boolean ok() {
			// texts puts a newline after each part, so the sought text must lie within one label
			// or text field.
			for (Window w : Window.getWindows()) if (w.isShowing() && texts(w).contains(text)) { found[0] = w; return true; }
			return false;
		}});
		settle();
		return found[0];
	}

	/** Lets a window that has just appeared handle the events of its showing (JOptionPane resets its value then). */
	static void settle() throws Exception {
		Thread.sleep(100);
		// invokeAndWait returns only after the events queued before it have run; it must not be
		// called on the event thread, where Swing throws an Error.
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static void gone(final Window w) throws Exception {
		waitFor("closing of " + title(w), new Check() { public boolean ok() { return !w.isShowing(); } });
	}

	public static String texts(Component c) {
		StringBuilder buf = new StringBuilder();
		for (Component child : all(c)) {
			// Labels and text components give one line each; password fields and button captions
			// are left out, and a label with no text adds "null".
			if (child instanceof JLabel) buf.append(((JLabel) child).getText()).append('\n');
			else if (child instanceof JTextComponent && !(child instanceof javax.swing.JPasswordField)) buf.append(((JTextComponent) child).getText()).append('\n');
		}
		return buf.toString();
	}

	static List<Component> all(Component c) {
		List<Component> list = new ArrayList<Component>();
		list.add(c);
		// Menu items sit in the menu's popup rather than among its children, so getMenuComponents
		// is needed to reach them; the Container branch still walks any direct children.
		if (c instanceof JMenu) for (Component child : ((JMenu) c).getMenuComponents()) list.addAll(all(child));
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) list.addAll(all(child));
		return list;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> findAll(Component root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		// The unchecked cast holds because isInstance filtered each element.
		for (Component c : all(root)) if (type.isInstance(c)) list.add((T) c);
		return list;
	}

	public static <T extends Component> T find(Component root, Class<T> type) {
		List<T> list = findAll(root, type);
		if (list.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " in " + texts(root));
		return list.get(0);
	}

	public static AbstractButton button(Component root, String text) {
		// Matching the tool tip as well finds buttons that show only an icon.
		for (AbstractButton b : findAll(root, AbstractButton.class)) if (text.equals(b.getText()) || text.equals(b.getToolTipText())) return b;
		throw new AssertionError("No button " + text + " in " + texts(root));
	}

	/** Presses a button or menu item later on the event thread, since it may open a modal dialog. */
	public static void click(Component root, String text) {
		// The button is looked up at once without waiting, so the window must already hold it.
		final AbstractButton b = button(root, text);
		// Because the click runs later, the caller sees its effect only by waiting for it, for
		// example with window or gone.
		SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
	}

	public static void type(final JTextComponent field, final String text) throws Exception {
		// invokeAndWait makes sure the text is set before the next step submits it.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { field.setText(text); } });
	}

	public static void mouse(final Component c, final int id, final int x, final int y, final int clicks, final boolean popup, final int modifiers) {
		mouse(c, id, x, y, clicks, popup, modifiers, MouseEvent.BUTTON1);
	}

	public static void mouse(final Component c, final int id, final int x, final int y, final int clicks, final boolean popup, final int modifiers, final int button) {
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// The synthetic event goes straight to the component, so x and y are relative to c and
			// no real pointer moves.
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, popup, button));
		}});
	}

	public static void doubleClick(Component c, int x, int y) {
		// Only the click event with a count of 2 is sent, with no press or release, so it reaches
		// handlers that test the click count in mouseClicked.
		mouse(c, MouseEvent.MOUSE_CLICKED, x, y, 2, false, 0);
	}

	/** A right-click as X11 sends it: the popup trigger comes with the press alone. */
	public static void rightClick(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1, true, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 1, false, 0, MouseEvent.BUTTON3);
	}

	public static void close(final Window w) {
		// Acts like the title-bar close button; what follows depends on the window's close
		// operation and listeners.
		SwingUtilities.invokeLater(new Runnable() { public void run() { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); } });
	}

	/** Waits for the dialog with the given title, presses one of its buttons and waits for it to close. */
	public static Window answer(String title, String button) throws Exception {
		Window w = window(title);
		click(w, button);
		gone(w);
		return w;
	}

	public static void signIn(String username, String password) throws Exception {
		Window w = window("CSE-Online Authentication");
		// In tree order the username field comes first and the password field second, since
		// JPasswordField also extends JTextField.
		List<JTextField> fields = findAll(w, JTextField.class);
		type(fields.get(0), username);
		type(fields.get(1), password);
		click(w, "OK");
		gone(w);
	}

	public static Desktop desktop() throws Exception {
		// Throws ClassCastException if the first window with this title prefix is not a Desktop.
		return (Desktop) window("CSE-Online :");
	}

	/** Creates a workspace from the chooser and declines the catalog. */
	public static Desktop newWorkspace(String name) throws Exception {
		click(window("Select Workspace"), "New Workspace");
		Window w = window("Workspace Name");
		type(find(w, JTextField.class), name);
		click(w, "OK");
		// The catalog prompt appearing also shows that the name dialog accepted the name.
		answer("Launch CSEO Catalog?", "Later");
		return desktop();
	}

	/** Types a descriptor URL or path into the tool bar and presses Go. */
	public static void addByURL(Desktop desktop, String url) throws Exception {
		// The first text field in the tool bar takes the address; Go is then searched across the
		// whole desktop.
		type(find(find(desktop, VToolBar.class), JTextField.class), url);
		click(desktop, "Go");
	}

	/** Waits for the application's icon and double-clicks it. */
	public static void launch(final Desktop desktop, final String appname) throws Exception {
		MApplication app = icon(desktop, appname);
		// The double-click is aimed 10 pixels right of and below the icon's stored x_pos and y_pos
		// on the VDesktop.
		doubleClick(find(desktop, VDesktop.class), app.x_pos + 10, app.y_pos + 10);
	}

	public static MApplication icon(final Desktop desktop, final String appname) throws Exception {
		final MApplication[] app = new MApplication[1];
		waitFor("the icon of " + appname, new Check() { public boolean ok() {
			// The list can still be null while the workspace loads, which the loop treats as not
			// found yet.
			MApplicationList list = desktop.getApplicationList();
			for (int i = 0; list != null && i < list.getApplicationCount(); i++)
				if (list.getApplication(i).appname.equals(appname) && list.getApplication(i).on_desktop) app[0] = list.getApplication(i);
			return app[0] != null;
		}});
		return app[0];
	}

	public static Desktop chooseWorkspace(String name) throws Exception {
		Window w = window("Select Workspace");
		final JList list = find(w, JList.class);
		// If no entry matches, the selection is left as it was and the double-click opens whatever
		// is selected.
		for (int i = 0; i < list.getModel().getSize(); i++) if (name.equals(list.getModel().getElementAt(i))) list.setSelectedIndex(i);
		doubleClick(list, 5, 5);
		gone(w);
		// The desktop's title carries the workspace name, so this waits for the chosen workspace
		// and not any desktop.
		return (Desktop) window("CSE-Online : " + name);
	}
}
