package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.desktop.model.MApplicationList;
import cseo.jodaf.client.model.JODAFDescriptor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * GUI that lists all of the applications in this workspace and their properties.
 * Each row represents an application.
 */
public class VAppManager extends JFrame implements MouseListener {
	//***********************************************************************
	//* MEMBER VARIABLES
	//***********************************************************************
	Desktop		desktop;
	JTable		table;
	ApplicationTableModel model;
	TableSorter sorter;
	JPopupMenu popup;

	//***********************************************************************
	//* CONSTRUCTOR
	//***********************************************************************
	public VAppManager(Desktop desktop) {
		super("App Manager");
		setIconImage (desktop.jodaf.getIcon ("cse-online16x16").getImage ());

		// Create the gui
		this.desktop = desktop;
		this.setLayout(new BorderLayout());

		JLabel label = new JLabel ("Applications in this Workspace", JLabel.CENTER);
		label.setFont(new Font (label.getFont().getFamily(), Font.BOLD, 18) );
		this.add (label, BorderLayout.NORTH);

		// Create a model of the data.
		model = new ApplicationTableModel();
		// The sorter wraps the model and the table displays the sorter, so row indexes taken from
		// the table are sorted view indexes. Cell values must be read back through the sorter to
		// match the row the user sees.
		sorter = new TableSorter (model);

		// Create the table
		table = new JTable(sorter);
		JTableHeader header = table.getTableHeader ();
		// Attaching the header lets clicks on it drive sorting, as the tooltip below describes.
		sorter.setTableHeader(header);

		header.setFont (new Font (header.getFont ().getFamily (), Font.BOLD, header.getFont ().getSize ()));
		table.getTableHeader().setToolTipText
			("Click to specify sorting; Control-Click to specify secondary sorting");
		table.setRowHeight(20);
		// Columns are looked up by header text, so these names must match columnNames in
		// ApplicationTableModel exactly. JTable.getColumn throws IllegalArgumentException for an
		// unknown name. The widths are preferred values that the table scales to fit the frame.
		table.getColumn("Application").setPreferredWidth (70);
		table.getColumn("Launch Mode").setPreferredWidth (10);
		table.getColumn("URL").setPreferredWidth (300);
		table.addMouseListener(this);
		this.add (new JScrollPane (table), BorderLayout.CENTER);

		// Create the optional panels around the outside.
		this.add(new JLabel("   "), BorderLayout.WEST);
		this.add(new JLabel("   "), BorderLayout.EAST);
		this.add(new JLabel("   "), BorderLayout.SOUTH);

		// Create the menu bar
		createMenuBar();

		// Create the popup menu
		makePopup ();

		// Show the screen
		setSize (800, 700);
		this.setLocationRelativeTo (null);
		// The frame shows itself, so constructing a VAppManager is enough to open it.
		this.setVisible (true);
	}
	
	//***********************************************************************
	//* INTERNAL METHODS
	//***********************************************************************
	/** creates all of the menu items */
	protected void createMenuBar () {
		// ----------------------------------------------------------------
		// File Menu with Exit Menu Item
		// ----------------------------------------------------------------
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu ("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        
		JMenuItem menuItem = new JMenuItem ("Exit");
        menuItem.setMnemonic(KeyEvent.VK_X);
        // Alt+X, like the menu item, closes only this window, not the desktop.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
	     	KeyEvent.VK_X, ActionEvent.ALT_MASK));
        menuItem.addActionListener (new ActionListener() { 
			public void actionPerformed (ActionEvent e) {close();}
		});
        menu.add(menuItem);

		// ----------------------------------------------------------------
		// Feedback - Menu Items
		// ----------------------------------------------------------------
        JMenu menuFeedback = new JMenu ("Feedback");
        menuFeedback.setMnemonic(KeyEvent.VK_E);
        menuBar.add(menuFeedback);
        
        // Bug Report
        menuItem = new JMenuItem ("Report Bug");
        menuItem.addActionListener (new ActionListener() { 
        	public void actionPerformed (ActionEvent e) {feedback(4);}
        });
        menuItem.setMnemonic(KeyEvent.VK_B);
        menuFeedback.add(menuItem);

        // Feature Request
        menuItem = new JMenuItem ("Request Feature");
        menuItem.addActionListener (new ActionListener() { 
        	public void actionPerformed (ActionEvent e) {feedback(7);}
        });
        menuItem.setMnemonic(KeyEvent.VK_R);
        menuFeedback.add(menuItem);
        
        // General
        menuItem = new JMenuItem ("E-Mail Feature");
        menuItem.addActionListener (new ActionListener() { 
        	public void actionPerformed (ActionEvent e) {feedback(100);}
        });
        menuItem.setMnemonic(KeyEvent.VK_E);
        menuFeedback.add(menuItem);
        
		setJMenuBar(menuBar);
	}

	/** Creates a popup menu and disables selected items */
	private void makePopup () {
		popup = new JPopupMenu ();
		JMenuItem menuitem;

		// Create the Show Descriptor Item
		menuitem = new JMenuItem ("Show Descriptor");
		menuitem.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {showDescriptor ();}
		});
		popup.add (menuitem);

		// Create the Professional Report Item
		menuitem = new JMenuItem ("Professional Report");
		menuitem.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {}
		});
		popup.add (menuitem);

		popup.addSeparator ();

		// Create the Remove From Workspace Item
		menuitem = new JMenuItem ("Remove From Workspace");
		menuitem.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {removeFromWorkspace ();}
		});
		// After this, menuitem still refers to the Remove From Workspace item, so only that item
		// is disabled when offline. Show Descriptor and Professional Report stay enabled.
		popup.add (menuitem);
		
		// Disable if not in online mode
		if (desktop.jodaf.bOnlineMode == false)
			menuitem.setEnabled (false);
	}

	//------------------------------------------------------------------------
	/** Posts feedback from the user through the Feedback System.
	 */
	//------------------------------------------------------------------------
	public void feedback (int feedback_type) {
		// Don't run this method unless we have valid local request box.
		if (desktop.jodaf.reqboxLocal == null)
			return;

		// Run the request
		Object[] obj = new Object[5];
		// GiveFeedback takes its arguments by position: the feedback type passed in, an
		// application name, two fixed integers, and this frame as the last element.
		obj[0] = new Integer (feedback_type);
		obj[1] = "CSE-Online";
		obj[2] = new Integer (15);	
		obj[3] = new Integer (53);
		obj[4] = this;

		// The Feedback System is loaded through the local request box and then sent the request.
		// Any JODAFException is shown as a popup and not rethrown.
		try {
			String child_id = desktop.jodaf.reqboxLocal.loadApplication ("Feedback System");
			desktop.jodaf.reqboxLocal.sendRequest (child_id, "GiveFeedback", obj, null);
		}
		catch (JODAFException e) {
			e.displayErrorAsPopup();
		}
	}

	//***********************************************************************
	//* EVENT HANDLING METHODS
	//***********************************************************************
	/**
	 * Posts the cached descriptor for the selected applications.
	 */
	private void showDescriptor () {
		int[] selected = table.getSelectedRows ();
		int count = selected.length;
		if (count == 0)
			return;

		// Iterate over each row and post the descriptor
		MApplicationList list = desktop.getApplicationList ();
		for (int i=0; i<count; i++) {
			// Column 2 holds the descriptor URL, which identifies the application whatever sort
			// order is active.
			String url = (String) sorter.getValueAt (selected[i], 2);
			MApplication app = list.getApplication (url);
			// One descriptor window is opened per selected row, using the cached descriptor keyed
			// by the application's descriptor URL.
			JODAFDescriptor desc = desktop.jodaf.getCachedDescriptor (app.descriptor_url);
			if (desc == null) continue;	// never launched: nothing is cached to show
			new VDescriptorFile (desktop, desc, "Cached Descriptor File for "+desc.strName);
		}

		// Refresh the entire applications list
		desktop.refreshDesktop ();
	}

	/**
	 * Removes the specified applications from a user's workspace and schedules
	 * deletion of their directories on disk. Ultimately, this method forces
	 * CSE-Online to shut down.
	 */
	private void removeFromWorkspace () {
		// Get the selected rows.
		int[] selected = table.getSelectedRows ();
		int count = selected.length;
		if (count == 0)
			return;

		// Ask the user to confirm the removal
		String message=null;
		if (count == 1) {
			message = "Clicking OK will remove this application from your workspace\n";
			message += "and cause CSE-Online to close.\n";
		}
		else {
			message = "Clicking OK will remove these applications from your workspace\n";
			message += "and cause CSE-Online to close.\n";
		}
		int nReply = JOptionPane.showConfirmDialog(
			null, message, "Preparing to Delete Applications", 
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, 
			desktop.jodaf.getIcon ("cse-online32x32"));
		// Cancel, or closing the dialog, leaves the workspace untouched.
		if (nReply != JOptionPane.OK_OPTION)
			return;

		// Create an array of strings of the URLs to be deleted
		String[] urlToDelete = new String [count];
		// All URLs are read before any removal. getValueAt reads the live application list, so
		// once one application is removed the remaining row indexes would point at different
		// applications.
		for (int i=0; i<count; i++)
			urlToDelete[i] = (String) sorter.getValueAt (selected[i], 2);

		// Do the deletions one by one
		MApplicationList list = desktop.getApplicationList ();
		for (int i=0; i<count; i++) {
			// Remove from workspace
			MApplication app = list.getApplication (urlToDelete[i]);
			list.removeApplication (app);

			// Schedule deletion of sandbox directory
			String sandbox = desktop.jodaf.findSandboxDirectory (urlToDelete[i]);
			if (sandbox != null) {
				// The path is expected to end in a separator. For example, "/ws/apps/app1/" loses
				// its last character to become "/ws/apps/app1". Cutting after the last "/" then
				// gives "/ws/apps/", so the parent directory of the sandbox is the one scheduled.
				sandbox = sandbox.substring (0, sandbox.length () - 1);	// Remove last character
				sandbox = sandbox.substring (0, sandbox.lastIndexOf ("/") + 1);	// Chop last directory
				// Directories are only queued here, not deleted. The job string is
				// "DeleteDirectory:" followed by the path.
				desktop.jodaf.jobScheduler.scheduleJob (
					"DeleteDirectory:"+sandbox);
			}

			// Schedule deletion of descriptor directory
			JODAFDescriptor descCached = desktop.jodaf.getCachedDescriptor (urlToDelete[i]);
			// Nothing is queued for an application without a cached descriptor. Otherwise its
			// codebase directory is scheduled for deletion.
			if (descCached != null)
				desktop.jodaf.jobScheduler.scheduleJob (
					"DeleteDirectory:"+descCached.strCodebase);
		}

		// Refresh the table
		model.fireTableStructureChanged();
		desktop.refreshDesktop ();

		// Inform the user for what to do next
		Object[] options = {"OK"};
		// Only an OK button is offered, and the desktop closes below however this dialog is
		// dismissed.
		JOptionPane.showOptionDialog(
			null, "Applications deleted.  CSE-Online will now close.",
			"Applications Deleted", JOptionPane.YES_NO_OPTION, 
			JOptionPane.INFORMATION_MESSAGE, 
			desktop.jodaf.getIcon ("cse-online32x32"), options, options[0]);

		// Close the desktop
		desktop.close();
	}

	/** Closes this GUI. */
	public void close() {
		// Hiding the frame and then disposing it releases the window's native resources.
		this.setVisible (false);
		this.dispose ();
	}

	//***********************************************************************
	//* MEMBER CLASSES
	//***********************************************************************
	/** Creates a table model for viewing this application */
	class ApplicationTableModel extends AbstractTableModel {
		private String[] columnNames = {
			"Application",
			"Launch Mode",
			"URL"
		};

		/** Returns the number of columns in the table. */
		public int getColumnCount() {return columnNames.length;}

		/** Returns the number of rows in the table. */
		public int getRowCount() {
			// The row count is read from the desktop's application list on every call, so the
			// table follows the list once it is told about changes.
			return desktop.getApplicationList ().getApplicationCount ();
		}

		/** Gets the name of a particular column in the table. */
		@Override
		public String getColumnName (int col) {
			return columnNames[col];
		}

		/** Gets the value of a particular cell in the table. */
		public Object getValueAt (int row, int col) {
			// Model row indexes map directly to positions in the application list.
			MApplication app = desktop.getApplicationList ().getApplication (row);
			if (col == 0)
				return app.appname;
			else if (col == 1) {
				// The launch mode is decided first by exact, case-sensitive name matches and only
				// then by on_desktop. For example, an application named "FileSystem" shows
				// "Toolbar" whatever its on_desktop value is.
				if (app.appname.compareTo ("JODAF Application Catalog") == 0)
					return "Toolbar";
				else if (app.appname.compareTo ("FileSystem") == 0)
					return "Toolbar";
				else if (app.appname.compareTo ("Feedback System") == 0)
					return "Menu";
				else if (app.on_desktop)
					return "Icon";
				else
					return "Indirect";
			}
			else if (col == 2)
				return app.descriptor_url;
			else
				return null;
		}

		/**
		 * Returns true only for the URL column.
		 *
		 *@param  row  the row whose value is to be looked up
		 *@param  col  the column whose value is to be looked up
		 *@return      true if the cell is editable.
		 *@see         #setValueAt
		 */
		@Override
		public boolean isCellEditable (int row, int col) {
			if (col == 2)
				return true;
			else
				return false;
		}

		/**
		 * Returns the class of the value in the first row of <code>column</code>.
		 *
		 *@param  c  the column being queried
		 *@return    the class of the first row's value
		 */
		@Override
		public Class getColumnClass (int c) {
			// The column class is taken from the value in row 0, so every value in a column is
			// expected to share that type.
			return getValueAt (0, c).getClass ();
		}

		/**
		 * Ignores edits; the values are not changed.
		 *
		 *@param  aValue       the new value
		 *@param  rowIndex     the row whose value is to be changed
		 *@param  columnIndex  the column whose value is to be changed
		 *@see                 #getValueAt
		 *@see                 #isCellEditable
		 */
		@Override
		public void setValueAt (Object aValue, int rowIndex, int columnIndex) {
		}
	}

	//***********************************************************************
	//* LISTENER METHODS
	//***********************************************************************
	public void mouseClicked (MouseEvent e) {}
	public void mousePressed (MouseEvent e) {mouseReleased (e);}
	public void mouseReleased (MouseEvent e) {
		// The popup appears only on the platform's popup trigger and only when rows are selected,
		// since every popup action works on the current selection. Some platforms report the
		// trigger on press and others on release, so both events come here.
		if (e.isPopupTrigger ()) {
			int[] selected = table.getSelectedRows ();
			int count = selected.length;
			if (count > 0)
				popup.show (table, e.getX (), e.getY ());
		}
	}
	public void mouseEntered (MouseEvent e) {}
	public void mouseExited (MouseEvent e) {}
}
