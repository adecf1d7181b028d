package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.model.JODAFDescriptor;
import cseo.jodaf.client.model.JODAFRequest;
import cseo.jodaf.client.resources.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Displays the properties of an application which includes application
 * description, authorship, homepage, request list, etc. for both the
 * cached and the latest remote descriptor.
 */
public class VAppProperties extends JFrame {
	//***********************************************************************
	//* MEMBER VARIABLES
	//***********************************************************************
	VAppProperties me;
	Desktop desktop;
	MApplication app;
	JODAFDescriptor descCached;
	JODAFDescriptor descRemote;
	JEditorPane epCached;
	JEditorPane epRemote;

	//***********************************************************************
	//* CONSTRUCTOR
	//***********************************************************************
	/** Creates a window showing the application properties */
	public VAppProperties (Desktop desktop, MApplication app) {
		super ("About "+app.appname);
		setIconImage (desktop.jodaf.getIcon ("cse-online16x16").getImage ());

		// Initialize the member variables as these are used everywhere
		me = this;
		this.desktop = desktop;
		this.app = app;
		// Either descriptor may be null, when nothing is cached or the latest one cannot be
		// obtained. Every use below checks for that case.
		descCached = desktop.jodaf.getCachedDescriptor (app.descriptor_url);
		descRemote = desktop.jodaf.getRemoteDescriptor (app.descriptor_url);
		createMenuBar();
		getContentPane().setLayout (new BorderLayout ());

		// ----------------------------------------------------------------
		// Create the version labels
		// ----------------------------------------------------------------
		String strSpacer = "                                      ";
		// strSpacer pads the version text, which makes the label wider than the text alone.
		JLabel lblCachedVersion = new JLabel ();
		if (descCached == null)
			lblCachedVersion.setText ("Cached Version (No Version Cached)");
		else
			lblCachedVersion.setText (
				"Cached Version - " + descCached.strVersion + strSpacer);
		lblCachedVersion.setFont (new Font (
			lblCachedVersion.getFont().getFamily(), Font.BOLD, 12));
		lblCachedVersion.setHorizontalAlignment (JLabel.LEFT);

		JLabel lblRemoteVersion = new JLabel ();
		if (descRemote == null)
			lblRemoteVersion.setText ("Latest Version (Not Available)");
		else
			lblRemoteVersion.setText (
				"Latest Version - " + descRemote.strVersion + strSpacer);
		lblRemoteVersion.setFont (new Font (
			lblRemoteVersion.getFont().getFamily(), Font.BOLD, 12));
		lblRemoteVersion.setHorizontalAlignment (JLabel.LEFT);

		// Create the update button
		JButton butUpdate = new JButton ("Update Now");
		// The button is enabled only when a latest descriptor exists, and the check below can
		// still disable it.
		if (descRemote == null)
			butUpdate.setEnabled (false);
		else
			butUpdate.setEnabled (true);
		butUpdate.addActionListener (new DownloadRemoteActionListener ());

		// An application that has already been used cannot be updated
		if (descCached != null && descCached.bHasBeenInstantiated == true)
			butUpdate.setEnabled (false);

		// Create the tool tip to let the user know why he cannot update this application.
		String strToolTip = "<HTML><BODY>";
		strToolTip += "An application cannot be updated <BR>";
		strToolTip += "after it has been used.  Restart<BR>";
		strToolTip += "CSE-Online to enable this button.<BR>";
		strToolTip += "</HTML></BODY>";
		// The tooltip is set whatever the button's state, and its text explains the disabled case.
		butUpdate.setToolTipText (strToolTip);

		// Make the version panel
		JPanel panelVersion = new JPanel (new GridLayout (3, 1));
		panelVersion.add (lblCachedVersion);
		panelVersion.add (lblRemoteVersion);
		panelVersion.add (butUpdate);
		panelVersion.setBorder (BorderFactory.createTitledBorder ("Manual Update"));

		// The panelVersion is hard to see, so make a super panel
		JPanel panelSuperVersion = new JPanel ();
		panelSuperVersion.setLayout (new FlowLayout ());
		panelSuperVersion.add (panelVersion);

		// ----------------------------------------------------------------
		// Update Properties
		// ----------------------------------------------------------------
		// Make the update properties panel
		JPanel panelUpdateProps = new JPanel ();
		// The empty panel takes the left half, so the version panel sits in the right half.
		panelUpdateProps.setLayout (new GridLayout (1, 2));
		panelUpdateProps.add (new JPanel ());
		panelUpdateProps.add (panelSuperVersion);

		// Make an empty set of borders around the outside to it looks good
		getContentPane().add (panelUpdateProps, BorderLayout.SOUTH);
		getContentPane().add (new JLabel ("  "), BorderLayout.WEST);
		getContentPane().add (new JLabel ("  "), BorderLayout.EAST);

		// ----------------------------------------------------------------
		// Create the editor panels for cached and remote data
		// ----------------------------------------------------------------
		// Create the cached screen
		epCached = new JEditorPane ();
		// epRemote is still null at this point, so ep == epRemote is false inside setupTextarea
		// and the cached links are tagged 0.
		setupTextarea (epCached, descCached);
		epCached.setEditable (false);
		epCached.addHyperlinkListener (new Hyperactive ());
		// The caret is reset after the text is set so the view starts at the top.
		epCached.setCaretPosition(0);

		// Create the remote screen
		epRemote = new JEditorPane ();
		// epRemote must be assigned before this call, because setupTextarea compares ep with
		// epRemote to tag these links 1.
		setupTextarea (epRemote, descRemote);
		epRemote.setEditable (false);
		epRemote.addHyperlinkListener (new Hyperactive ());
		epRemote.setCaretPosition(0);

		// Create the tabbed panel and add the two tabs
		JTabbedPane tabbedpane = new JTabbedPane ();
		if (descCached == null)
			tabbedpane.addTab ("Cached Version (No version is cached)",
				new JScrollPane (epCached));
		else
			tabbedpane.addTab ("Cached Version (Version "+
				descCached.strVersion+")",
				new JScrollPane (epCached));
		if (descRemote == null)
			tabbedpane.addTab ("Latest Version (Not Available)",
				new JScrollPane (epRemote));
		else
			tabbedpane.addTab ("Latest Version (Version "+
				descRemote.strVersion+")",
				new JScrollPane (epRemote));

		// Add the tab pane to our border layout
		getContentPane().add (tabbedpane, BorderLayout.CENTER);

		// Display the screen
		setSize (800, 700);
		this.setLocationRelativeTo (null);
		this.setVisible (true);
	}

	//***********************************************************************
	//* LISTENER METHODS
	//***********************************************************************
	//-----------------------------------------------------------------------
	/**
	 * Downloads this remote version of the descriptor to cache. 
	 */
	//-----------------------------------------------------------------------
	public class DownloadRemoteActionListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			// cacheApplication returns null on success, or the problem text otherwise. The button
			// is disabled when descRemote is null, so descRemote is set whenever this runs.
			String errors = desktop.jodaf.cacheApplication (descRemote);
			if (errors == null) {
				JOptionPane.showMessageDialog (
					null, descRemote.strName+" has been successfully updated to version "+
					descRemote.strVersion+".", "Application Updated",
					JOptionPane.INFORMATION_MESSAGE,
					desktop.jodaf.getIcon ("cse-online32x32"));
				// After a successful update the window is closed, since it shows the descriptors
				// loaded when it was built.
				me.setVisible (false);
				me.dispose ();
			}
			else {
				JOptionPane.showMessageDialog (
					null, descRemote.strName+" could not be updated.\nProblems:\n"+
					errors, "Application Updated",
					JOptionPane.ERROR_MESSAGE,
					desktop.jodaf.getIcon ("cse-online32x32"));
			}
		}
	}
	/*
	 *  ------------------------------------------------------------------------
	 *  Called when the user activates a hyperlink
	 *  @param e Describes the resulting hyperlinked selected event 
	 */
	//------------------------------------------------------------------------
	class Hyperactive implements HyperlinkListener {
		public void hyperlinkUpdate (HyperlinkEvent e) {
			if (e.getEventType () == HyperlinkEvent.EventType.ACTIVATED) {
				// The description holds the raw href text, for example "details:1:12" as written
				// by setupTextarea.
				String strURL = e.getDescription ();

				// Blindly launch the browser
				if (strURL.startsWith ("details:") == false) {
					BrowserLauncher.openURL (strURL);
					return;
				}

				// Launch a request properties if we have a request 
				int nWhich = Integer.parseInt (strURL.substring (8, 9));
				int nRequestIndex = Integer.parseInt (strURL.substring (10));
				JODAFRequest req = null;
				// 0 selects the cached descriptor, and any other value selects the latest one.
				if (nWhich == 0)
					req = descCached.getRequest (nRequestIndex);
				else
					req = descRemote.getRequest (nRequestIndex);
				new VRequestProperties (desktop, req);
			}
		}
	}
	//-----------------------------------------------------------------------
	/**
	 * Launches a version of the cached descriptor file for display.
	 */
	//-----------------------------------------------------------------------
	public void launchCachedDescriptorFile () {
		// This does nothing when no descriptor is cached. The menu item stays enabled either way.
		if (descCached != null) {
			new VDescriptorFile (desktop, descCached, 
				"Cached Descriptor file for "+descCached.strName);
		}
	}

	//-----------------------------------------------------------------------
	/**
	 * Launches a version of the remote descriptor file for display.
	 */
	//-----------------------------------------------------------------------
	public void launchRemoteDescriptorFile () {
		// This does nothing when no latest descriptor is available. The menu item stays enabled
		// either way.
		if (descRemote != null) {
			new VDescriptorFile (desktop, descRemote, 
				"Latest Descriptor file for "+descRemote.strName);
		}
	}

	//-----------------------------------------------------------------------
	/** Closes this GUI. */
	//-----------------------------------------------------------------------
	public void close() {
		this.setVisible (false);
		this.dispose ();
	}

	//***********************************************************************
	//* INTERNAL METHODS
	//***********************************************************************
	/** creates all of the menu items */
	protected void createMenuBar () {
		// ----------------------------------------------------------------
		// File Menu with Exit Menu Item
		// ----------------------------------------------------------------
		JMenuBar menuBar = new JMenuBar ();
		JMenu menu = new JMenu ("File");
        menu.setMnemonic (KeyEvent.VK_F);
        menuBar.add (menu);
        
		JMenuItem menuItem = new JMenuItem ("Exit");
        menuItem.setMnemonic (KeyEvent.VK_X);
        menuItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_X, ActionEvent.ALT_MASK));
        menuItem.addActionListener (new ActionListener() { 
			public void actionPerformed (ActionEvent e) {close();}
		});
        menu.add (menuItem);
        
		// ----------------------------------------------------------------
		// View Menu Items
		// ----------------------------------------------------------------
		// Create some new menu item and add the action handlers to them
        JMenu menuView = new JMenu ("View");
        menuView.setMnemonic (KeyEvent.VK_V);
        menuBar.add (menuView);

		//----------------------------------------------------------------
		// View Cached Descriptor
		//----------------------------------------------------------------
		menuItem = new JMenuItem ("Cached Descriptor File");
		menuItem.setMnemonic (KeyEvent.VK_C);
        menuItem.addActionListener (new ActionListener() { 
        	public void actionPerformed (ActionEvent e) {
        		launchCachedDescriptorFile ();
        	}
        });
		menuView.add (menuItem);

		//----------------------------------------------------------------
		// View Remote Descriptor
		//----------------------------------------------------------------
		menuItem = new JMenuItem ("Latest Descriptor File");
		menuItem.setMnemonic (KeyEvent.VK_L);
        menuItem.addActionListener (new ActionListener() { 
        	public void actionPerformed (ActionEvent e) {
        		launchRemoteDescriptorFile ();
        	}
        });
		menuView.add (menuItem);

		setJMenuBar (menuBar);
	}
	//-----------------------------------------------------------------------
	/**
	 * Posts the specified descriptor to a text area 
	 */
	//-----------------------------------------------------------------------
	private void setupTextarea (JEditorPane ep, JODAFDescriptor desc) {
		// Set the content type as HTML and exit if null
		ep.setContentType("text/html");
		// The content type is set first so setText parses the text as HTML. A missing descriptor
		// leaves the pane empty.
		if (desc == null) {
			ep.setText("");
			return;
		}

		// Create the HTML stream and post it
		StringBuffer buf = new StringBuffer ();
		buf.append("<html>");
		buf.append("<body bgcolor='cccccc'>");
		buf.append("<CENTER><H1>\n");
		buf.append (escapeHtml (desc.strName)+"<br>\n");
		buf.append("</H1></CENTER>\n");

		// Add the comments table
		buf.append("<CENTER>");
		buf.append("<TABLE width=98% border=0>");
		buf.append("<TR>");
		buf.append("<TD VALIGN=TOP><B>Description</B></TD>\n");
		buf.append("<TD>"+escapeHtml (desc.strBriefDescription)+"</TD>\n");
		buf.append("</TR>");
		buf.append("<TR>");
		buf.append("<TD VALIGN=TOP><B>Authorship</B></TD>\n");
		buf.append("<TD>");
		buf.append("<TABLE>\n");
		buf.append("<TR><TD>"+escapeHtml (desc.strAuthor)+"</TD></TR>");
		buf.append("<TR><TD>"+escapeHtml (desc.strOrganization)+"</TD></TR>");
		buf.append("</TABLE>\n");
		buf.append("</TD>\n");
		buf.append("</TR>");
		buf.append("<TR>");
		buf.append("<TD VALIGN=TOP><B>Homepage</B></TD>\n");
		// escapeHtml also escapes quotes, so the value can sit inside the double-quoted href
		// without ending the attribute.
		buf.append("<TD><a href=\""+escapeHtml (desc.strHomepage)+"\">"+escapeHtml (desc.strHomepage)+"</a></TD>\n");
		buf.append("</TR>");
		buf.append("<TR>");
		buf.append("<TD ><B>Descriptor</B></TD>\n");
		buf.append("<TD><a href=\""+escapeHtml (desc.descriptor_url)+"\">"+escapeHtml (desc.descriptor_url)+"</a></TD>\n");
		buf.append("</TR>");
		buf.append("<TR>");
		buf.append("<TD ><B>Version</B></TD>\n");
		buf.append("<TD>"+escapeHtml (desc.strVersion)+"</TD>\n");
		buf.append("</TR>");
		buf.append("<TR>");
		buf.append("<TD ><B>Deploy Date</B></TD>\n");
		buf.append("<TD>"+escapeHtml (desc.strDeployDate)+"</TD>\n");
		buf.append("</TR>");
		buf.append("</TABLE>");
		buf.append("</CENTER>");

		// Add the requests table and finish it.
		int nWhich = 0;
		// Links are tagged by pane, 0 for cached and 1 for latest, and Hyperactive reads this
		// digit back.
		if (ep == epRemote)
			nWhich = 1;
		buf.append ("<CENTER>");
		buf.append ("<H2>Request List</H2>");
		buf.append ("<TABLE width=98% border=1>");
		buf.append ("<TR>\n");
		buf.append ("<TH>Request</TH>\n");
		buf.append ("<TH>Description</TH>\n");
		buf.append ("<TH>Details</TH>\n");
		buf.append ("</TR>\n");

		// Row i links to request i, so Hyperactive can fetch it again with getRequest(i).
		for (int i=0; i<desc.getRequestCount(); i++) {
			JODAFRequest req = desc.getRequest (i);
			buf.append ("<TR>\n");
			buf.append ("<TD>"+escapeHtml (req.name)+"</TD>\n");
			buf.append ("<TD>"+escapeHtml (req.description)+"</TD>\n");
			buf.append (
				"<TD> <a href=details:"+nWhich+":"+i+">Details</a> </TD>\n");
			buf.append ("</TR>\n");
		}
		buf.append ("</TABLE>");
		buf.append ("</CENTER>");

		// Post the HTML
		buf.append("</body>");
		buf.append("</html>");
		ep.setText(buf.toString());
	}

	/** Encodes a descriptor value for display as text within HTML */
	private static String escapeHtml (String s) {
		// A null field shows as the text "null", the same result string concatenation would give.
		if (s == null)
			return "null";
		// The buffer starts at the input length and grows as entities are appended. For example,
		// a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuffer out = new StringBuffer (s.length ());
		for (int i=0; i<s.length (); i++) {
			char c = s.charAt (i);
			switch (c) {
				case '&': out.append ("&amp;"); break;
				case '<': out.append ("&lt;"); break;
				case '>': out.append ("&gt;"); break;
				case '"': out.append ("&quot;"); break;
				// Single quotes are escaped too, so a value stays intact inside an attribute
				// quoted either way.
				case '\'': out.append ("&#39;"); break;
				default: out.append (c);
			}
		}
		return out.toString ();
	}
}
