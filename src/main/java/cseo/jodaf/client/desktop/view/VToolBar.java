/*
 * Builds the desktop toolbar: a Global File Explorer button, a catalog button, a URL field with a
 * Go button, and an Online/Offline radio pair. Pressing Enter in the field or clicking Go calls
 * go. go turns the text into a URL, adds it to the desktop, then saves the workspace and sends it.
 * Each radio button calls switchModes only when its mode differs from the current one, and the
 * selection is then set from the mode that results. createToolBar must run before setActive,
 * because setActive uses tfURL.
 */
package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class VToolBar extends JToolBar implements KeyListener {
	
	/**
	 * This shared desktop handle gives every handler access to jodaf for icons, the current mode
	 * and application loading.
	 */
	Desktop desktop;

	JLabel lblURL;
	JTextField tfURL;
	JButton butGFE;
	JButton butRB;
	JButton butCat;
	JButton butResolve;
	JRadioButton butOffline;
	JRadioButton butOnline;
	
	public VToolBar(Desktop desktop) {
		super();
		this.desktop = desktop;
		createToolBar();
		// The toolbar and the URL field both use this object as key listener, so Enter typed in
		// either one reaches keyTyped.
		addKeyListener(this);
		setActive(true);
	}

	public void setActive(boolean bEnabled) {
		tfURL.setFocusable(true);
	}

	//Create the tool bar
	void createToolBar() {
		ImageIcon ii;
		
		ii = desktop.jodaf.getIcon("GlobalFileExplorer");
		butGFE = new JButton(ii);
		butGFE.setToolTipText("Global File Explorer");
		butGFE.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				desktop.jodaf.launchGlobalFileExplorer();				
			}			
		});
		add(butGFE);
		
		ii = desktop.jodaf.getIcon("Catalog");
		butCat = new JButton(ii);
		butCat.setToolTipText("CSE-Online Application Catalog");
		butCat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				launchJODAFCatalog();
			}			
		});
		add(butCat);

		add(new JLabel("   "));

		lblURL = new JLabel(" URL ");
		add(lblURL);

		tfURL = new JTextField();
		tfURL.addKeyListener(this);
		add(tfURL);
		
		butResolve = new JButton("Go");
		butResolve.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				go();
			}			
		});
		// The Go button takes no focus, so keyboard focus stays in the URL field after a click.
		butResolve.setFocusable(false);
		add(butResolve);

		add(new JLabel("     "));

        // The group keeps at most one mode selected. The line after each add preselects whichever
        // matches the current mode.
        ButtonGroup group = new ButtonGroup();
		butOnline = new JRadioButton("Online");
		butOnline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicking the radio button for the mode already in effect does nothing.
				if (!desktop.jodaf.isOnlineMode()) switchModes();
			}			
		});
		butOnline.setFocusable(false);
		add(butOnline);
        group.add(butOnline);
        if (desktop.jodaf.isOnlineMode()) butOnline.setSelected(true);

		butOffline = new JRadioButton("Offline");
		butOffline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (desktop.jodaf.isOnlineMode()) switchModes();
			}			
		});
		butOffline.setFocusable(false);
		add(butOffline);
        group.add(butOffline);
        if (!desktop.jodaf.isOnlineMode()) butOffline.setSelected(true);
    }
	
	//Start the GUI to the JODAF Registry		
	private void launchJODAFCatalog() {
		try {
		// loadApplication returns an id, and the sendRequest call below targets that id.
		String child_id = desktop.jodaf.loadApplication("CSEO App Catalog");
		desktop.jodaf.reqboxLocal.sendRequest(child_id, "LaunchJODAFRegistry", null, "AddDescriptorFiles");
		} catch (JODAFException e) {
			// A failure in either step shows a popup, and the toolbar stays usable.
			e.displayErrorAsPopup();
		}
	}

	//Ignore
	public void keyPressed(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		// The Enter key reaches keyTyped as the character '\n'.
		if (e.getKeyChar()=='\n') {
			go();
		}
	}

	//Ignore
	public void keyReleased(KeyEvent e) {
	}

	//Resolve a descriptor file from the URL
	public void go() {
		MApplication app;
		String url = tfURL.getText().trim();
		
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:/")) {
			url = createURLFilePrefix() + url;
		}
		
		app = desktop.addApplication(url);
		// When nothing is added, the field keeps its text and the workspace is neither saved nor
		// sent.
		if (app==null) return;

		app.on_desktop = true;
		
		if (app!=null) {
			tfURL.setText("");
		}
		// The workspace is saved locally first, then sent.
		desktop.saveWorkspace();
		desktop.sendWorkspaceToCSEOnline();
	}
	
	//Switch between online and offline mode
	public void switchModes() {
		// The wait cursor stays on while switchToOthermode runs on the calling thread.
		desktop.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		desktop.setStatusBar("Switching to online mode.");
		// The radio selection comes from the mode that switchToOthermode returns, not from the
		// button that was clicked.
		boolean bOnlineMode = desktop.jodaf.switchToOthermode();
		desktop.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (bOnlineMode) butOnline.setSelected(true);
		else butOffline.setSelected(true);
	}

	private String createURLFilePrefix() {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("windows")>-1) return "file:///";
		else if (OS.indexOf("nt")>-1) return "file:///";
		else return "file://";		
	}
}
