/*
 * Main application window, which shows the desktop of application icons, the menus and a status
 * bar, and manages the workspace currently selected. The constructor restores the window bounds
 * from Desktop.xml in the user directory, or derives them from the screen size. It then builds the
 * menu bar, toolbar, icon area and status label, shows the frame, runs the workspace selection and
 * creates the workspace directories. The selected workspace lives in the workspace field and is
 * mirrored into path fields on the shared jodaf object (workspace, workspace_directory,
 * workspace_file), which most methods here read. Application entries and their configurations are
 * written to the workspace XML file. In online mode they are also exchanged with a remote service
 * through jodaf.reqboxLocal requests. Closing saves the workspace and window bounds, sends the
 * workspace, and then calls jodaf.close().
 */
package cseo.jodaf.client.desktop;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.desktop.model.MApplicationList;
import cseo.jodaf.client.desktop.model.MWorkspace;
import cseo.jodaf.client.desktop.view.VAppManager;
import cseo.jodaf.client.desktop.view.VDesktop;
import cseo.jodaf.client.desktop.view.VToolBar;
import cseo.jodaf.client.desktop.view.VWorkspaceProperties;
import cseo.jodaf.client.desktop.workspace_wizard.WorkspaceSelection;
import cseo.jodaf.client.model.JODAFDescriptor;
import cseo.jodaf.client.resources.BrowserLauncher;
import cseo.jodaf.client.xml.XMLParser;
import cseo.jodaf.client.xml.XMLWriter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

//*************************************************************************************************
//Desktop
//*************************************************************************************************
public class Desktop extends JFrame
{

    //****************************************************
    public JODAF jodaf;    
    /**
     * Window bounds, filled by openDesktopInfo from the saved XML or the screen-size fallback and
     * applied once in the constructor. getPersistentData reads the live frame bounds instead, so
     * these fields are not updated when the user moves or resizes the window.
     */
    int x_position;
    int y_position;
    int width;
    int height;
    
    //****************************************************
    public MWorkspace workspace=null;
    
    //****************************************************
    JDesktopPane desktop;
    /**
     * Child components built in the constructor. vDesktop must exist before any method that
     * repaints or asks for an icon position, and lblStatus must exist before setStatusBar is
     * called.
     */
    VToolBar toolBar;
    VDesktop vDesktop;
    JLabel lblStatus;
    public VAppManager vAppManager;
    /**
     * Kept as fields, unlike the other menu items, so setMenuForOnlineMode can enable or disable
     * them after the menu bar is built.
     */
    JMenuItem miChangeName;
    JMenuItem miDeleteWorkspace;

//=================================================================================================
// Desktop
//=================================================================================================
public Desktop(JODAF jodaf)
{
    //set window properties...
    setTitle("CSE-Online : (no workspace selected)");

    //set the window icon...
    setIconImage(jodaf.getIcon("cse-online16x16").getImage());

    //link the references...
    this.jodaf = jodaf;
    // Registers this frame on the shared jodaf object early in construction, so code that holds
    // only jodaf can reach the desktop.
    this.jodaf.desktop = this;

    // set the close operation...
    this.addWindowListener(new WindowAdapter() {
    // The window's close button takes the same save-and-shutdown path as the Exit menu item.
    public void windowClosing(WindowEvent e) {
         close();
    }});

    //load cached settings...
    openDesktopInfo();

    //create the desktop pane, menubar and contents...
    desktop = new JDesktopPane();

    // In outline drag mode, only an outline of an internal frame is drawn while it is dragged, not
    // its full contents.
    desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
    // The JDesktopPane becomes the content pane and then gets a BorderLayout, because
    // JFrame.setLayout and add forward to the content pane; the toolbar, icon area and status
    // label fill its north, center and south regions.
    setContentPane(desktop);
    setLayout(new BorderLayout());
    setJMenuBar(createMenuBar());
    toolBar = new VToolBar(this);
    add(toolBar,BorderLayout.NORTH);

    vDesktop = new VDesktop(this);
    add(vDesktop,BorderLayout.CENTER);
    // The label starts with a single space rather than empty text so that it keeps a text height
    // and the status row stays visible; setStatusBar keeps the same rule.
    lblStatus = new JLabel(" ");
    add(lblStatus,BorderLayout.SOUTH);

    // The bounds come from openDesktopInfo, which ran earlier in the constructor, so these fields
    // are already set here.
    setLocation(x_position,y_position);
    setSize(width,height);
    setVisible(true);

    //allow user to select workspace...
    WorkspaceSelection workspaceSelection = new WorkspaceSelection(this);
        // setupWorkspaceDirectories, called next, builds its paths from jodaf.workspace, so
        // whatever this selection step leaves in that field decides which directories are created.
        workspaceSelection.selectWorkspace();

    // create directories for this workspace...    
    setupWorkspaceDirectories();
}
//=================================================================================================

//=================================================================================================
// setupWorkspaceDirectories
//=================================================================================================
private void setupWorkspaceDirectories()
{
    // The paths are built by plain concatenation, so user_directory must end with a separator.
    // With user_directory "/home/u/ws/" and workspace "alpha", workspace_directory is
    // "/home/u/ws/alpha/" and common_sandbox is "/home/u/ws/alpha/common_sandbox/". The parent
    // directory is created before its subdirectory.
    jodaf.workspace_directory = jodaf.user_directory+jodaf.workspace+"/";
    jodaf.createDirectory(jodaf.workspace_directory);
    jodaf.common_sandbox = jodaf.user_directory+jodaf.workspace+"/common_sandbox/";
    jodaf.createDirectory(jodaf.common_sandbox);
}
//=================================================================================================

/** Create the workspace JMenuBar
  * : Workspace
    : Desktop
    : Tools
    : Feedback
    : Help
*/
//=================================================================================================
// createMenuBar
//=================================================================================================
protected JMenuBar createMenuBar()
{
    JMenuBar menuBar;
    JMenu menuWorkspace, menuDesktop, menuTools,menuFeedback,menuHelp;
    // menuItem is reused for every item whose reference is not kept; only miChangeName and
    // miDeleteWorkspace survive as fields.
    JMenuItem menuItem;

    //Create the menu bar.
    menuBar = new JMenuBar();

    //Build the Workspace menu.
    menuWorkspace = new JMenu("Workspace");
    menuWorkspace.setMnemonic(KeyEvent.VK_W);
    menuBar.add(menuWorkspace);

    //Add a menu item for changing the name of the workspace...
    miChangeName = new JMenuItem("Change Name");
    miChangeName.setMnemonic(KeyEvent.VK_N);
    miChangeName.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
         // Starts the rename flow, which ends by exiting the application.
         renameWorkspace();
    }});
    menuWorkspace.add(miChangeName);


    //Add a menu item for managing the applications of the workspace...
    JMenuItem miAppManager = new JMenuItem("Manage Applications");
    miAppManager.setMnemonic(KeyEvent.VK_E);
    miAppManager.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
         showAppManager();
    }});
    menuWorkspace.add(miAppManager);


    //Add a menu item to delete the workspace...
    miDeleteWorkspace = new JMenuItem("Delete Workspace");
    miDeleteWorkspace.setMnemonic(KeyEvent.VK_D);
    miDeleteWorkspace.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
         // Asks for confirmation first; a confirmed delete also exits the application.
         deleteWorkspace();
    }});
    menuWorkspace.add(miDeleteWorkspace);

    //-----------------------------------

    menuWorkspace.addSeparator();


    //Add a menu item for exiting the application...
    menuItem = new JMenuItem("Exit");
    menuItem.setMnemonic(KeyEvent.VK_X);
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
         // Calls the same close() as the window listener, so both exits save the same data.
         close();
    }});
    menuWorkspace.add(menuItem);


    //Build the Desktop menu...
    menuDesktop = new JMenu("Desktop");
    menuDesktop.setMnemonic(KeyEvent.VK_D);
    menuBar.add(menuDesktop);
    menuItem = new JMenuItem("Organize Icons");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // Icon arrangement is left entirely to VDesktop.
        vDesktop.organizeIcons();
    }});
    menuItem.setMnemonic(KeyEvent.VK_O);
    menuDesktop.add(menuItem);

    //Build the Tools menu.
    menuTools = new JMenu("Tools");
    menuTools.setMnemonic(KeyEvent.VK_T);
    menuBar.add(menuTools);


    //Add menu item for Global File Explorer...
    menuItem = new JMenuItem("Global File Explorer");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // The explorer is started by jodaf, not by this frame.
        jodaf.launchGlobalFileExplorer();
    }});
    menuItem.setMnemonic(KeyEvent.VK_G);
    menuTools.add(menuItem);

    //------------------------------
    menuTools.addSeparator();
    //------------------------------

    //Add menu item for JODAF Catalog...
    menuItem = new JMenuItem("CSEO Catalog");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // The catalog is opened through a request box; see launchJODAFCatalog for the arguments it
        // sends.
        launchJODAFCatalog();

    }});
    menuItem.setMnemonic(KeyEvent.VK_L);
    menuTools.add(menuItem);



    //Build the Feedback menu...
    menuFeedback = new JMenu("Feedback");
    menuFeedback.setMnemonic(KeyEvent.VK_F);
    menuBar.add(menuFeedback);


    //Add menu item...
    menuItem = new JMenuItem("Report Bug");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // The number is not interpreted here; feedback forwards it unchanged as the first element
        // of its request arguments. The same holds for the 7 and 100 used below.
        feedback(4);
    }});
    menuItem.setMnemonic(KeyEvent.VK_B);
    menuFeedback.add(menuItem);

    //Add menu item...
    menuItem = new JMenuItem("Request Feature");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        feedback(7);
    }});
    menuItem.setMnemonic(KeyEvent.VK_R);
    menuFeedback.add(menuItem);

    //Add menu item...
    menuItem = new JMenuItem("E-Mail Feature");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        feedback(100);
    }});
    menuItem.setMnemonic(KeyEvent.VK_E);
    menuFeedback.add(menuItem);
    //-------------------------------------------------


    //Build the Help menu...
    menuHelp = new JMenu("Help");
    menuHelp.setMnemonic(KeyEvent.VK_H);
    menuBar.add(menuHelp);

    String strMenuTutorial = "Tutorial";

    //Add a menu item (informing the user of where to get a tutorial)...
    menuItem = new JMenuItem(strMenuTutorial);
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
       // Opens a fixed address in the system browser rather than inside the application.
       launchTutorial();
    }});
    menuItem.setMnemonic(KeyEvent.VK_A);
    menuHelp.add(menuItem);

    //------------------------------
    menuHelp.addSeparator();
    //------------------------------

    //Add menu item...
    menuItem = new JMenuItem("About");
    menuItem.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
        // Shows a static text dialog.
        about();
    }});
    menuItem.setMnemonic(KeyEvent.VK_A );
    menuHelp.add(menuItem);

    return menuBar;
}
//=================================================================================================

/** Enables the workspace rename and delete menu items only in online mode.
*/
//=================================================================================================
// setMenuForOnlineMode
//=================================================================================================
public void setMenuForOnlineMode(boolean bOnlineMode)
{
    // Only these two items change: true enables both, and false greys them out. Manage
    // Applications, Exit and every other menu item stay enabled in both modes.
    miChangeName.setEnabled(bOnlineMode);
    miDeleteWorkspace.setEnabled(bOnlineMode);
}
//=================================================================================================

//=================================================================================================
// showAppManager...
//=================================================================================================
private void showAppManager()
{
    // A fresh VAppManager is built on every call and receives this frame; the reference is not
    // stored here.
    new VAppManager(this);
}
//=================================================================================================

//=================================================================================================
// launchTutorial ... opens the tutorial site in a browser
//=================================================================================================
private void launchTutorial()
{
    String url = "http://tutorial-site.example/";
    // BrowserLauncher hands the fixed address to a browser outside the application.
    BrowserLauncher.openURL(url);
}
//=================================================================================================

//=================================================================================================
// setCursor...
//=================================================================================================
public void setCursor(String type)
{
    // Overloads Component.setCursor(Cursor). Only the exact string "wait" picks the wait cursor,
    // because compareTo is case-sensitive; "Wait" or any other text restores the default cursor.
    if ( type.compareTo("wait") == 0 ) 
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    else
        setCursor(Cursor.getDefaultCursor());
}
//=================================================================================================


//=================================================================================================
// refreshDesktop
//=================================================================================================
public void refreshDesktop()
{
    //if there is a workspace selected...
    if(workspace != null)
    {
        // The title is read from workspace.workspace_name each time, so after renameWorkspace
        // changes that field, a call here updates the title.
        setTitle("CSE-Online : "+workspace.workspace_name);
    } else
    {
        setTitle("CSE-Online : (no workspace selected)");
    }
    // Repaints the icon area so that added entries and on_desktop changes become visible.
    vDesktop.repaint();
}
//=================================================================================================

//=================================================================================================
// getWorkspaceList ...
//=================================================================================================
public String[] getWorkspaceList()
{
    File        fDesktopSandbox;
    File[]      files;
    File        f;
    String      workspace_name;
    Vector      vectWorkspace;
    String[]    strWorkspace;

    // Every directory directly inside the user directory counts as a workspace, while plain files
    // such as Desktop.xml are skipped. The order follows listFiles, which does not guarantee any
    // sorting.
    fDesktopSandbox = new File(jodaf.user_directory);
    files = fDesktopSandbox.listFiles();
    vectWorkspace = new Vector();
    for(int i=0;i<files.length;i++)
    {
        f = files[i];
        if(f.isDirectory())
        {
            workspace_name = f.getName();
            vectWorkspace.add(workspace_name);
        }
    }
    // Copies the raw Vector into a String array; the cast is needed because the Vector is untyped.
    strWorkspace = new String[vectWorkspace.size()];
    for(int i=0;i<strWorkspace.length;i++)
    {
        strWorkspace[i] = (String)vectWorkspace.get(i);
    }
    return strWorkspace;
}
//=================================================================================================


//=================================================================================================
// openDesktopInfo... reads desktop configuration from the hard disk
//=================================================================================================
private void openDesktopInfo()
{
    String      strXML;
    byte[]      b;
    FileInputStream fis;
    File        f;

    try
    {
        // Desktop.xml sits directly in the user directory, so it holds one set of window bounds
        // shared by all workspaces. The buffer is sized to the file length.
        f = new File(jodaf.user_directory+"Desktop.xml");
        fis = new FileInputStream(f);
        b = new byte[(int)f.length()];
        fis.read(b);
        fis.close();

        // Decoded with the platform default charset, the same one saveDesktopInfo uses when it
        // calls getBytes().
        strXML = new String(b);
        setPersistentData(strXML);
    }
    catch(Exception e)
    {
        // Any failure ends here, whether a missing file, a read error or an exception from
        // setPersistentData. The bounds then fall back to the screen minus a 50-pixel margin on
        // each side: a 1920x1080 screen gives x and y of 50, width 1820 and height 980. Fields
        // already parsed before an exception are overwritten.
        int     inset=50;

        Dimension screenSize =
        Toolkit.getDefaultToolkit().getScreenSize();

        x_position = inset;
        y_position = inset;
        width = screenSize.width  - inset*2;
        height = screenSize.height - inset*2;
    }
}
//=================================================================================================

//=================================================================================================
// saveDesktopInfo... save desktop configuration info to hard disk
//=================================================================================================
private void saveDesktopInfo()
{
    String      strXML;
    File        file;
    FileOutputStream fileOutput;

    try
    {
        // getPersistentData reads the current frame position and size, so the saved values reflect
        // where the user left the window.
        strXML = getPersistentData();
        file = new File(jodaf.user_directory+"Desktop.xml");
        // createNewFile does nothing when the file already exists, and FileOutputStream then
        // truncates the old content before writing. Errors are only printed, so close() continues
        // with its remaining steps.
        file.createNewFile();
        fileOutput = new FileOutputStream(file);
        fileOutput.write(strXML.getBytes());
        fileOutput.close();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}
//=================================================================================================

//=================================================================================================
// setWorkspaceForThisSession...
///EVENT///////////////////////////////////////////////////////////////////////////////////////////
// Called when a workspace is selected.  A null name leaves the current workspace unchanged.
//=================================================================================================
public void setWorkspaceForThisSession(String workspace_name)
{
    // A null name returns before anything is changed, so the workspace field and the jodaf path
    // fields are left untouched.
    if(workspace_name == null)
    {
        return;
    }
    // Runs before any jodaf field is written. A name that does not resolve to a direct child of
    // the user directory, such as one containing "../" or a separator, is ignored silently.
    if(!isWorkspaceNameInUserDirectory(workspace_name))
    {
        return;
    }
    
    // set the workspace name...
    jodaf.workspace = workspace_name;
    // Example: the name "alpha" gives workspace_directory user_directory+"alpha/" and
    // workspace_file user_directory+"alpha/alpha.xml". These jodaf fields are set before loading,
    // so if a load below fails they point to the new workspace while the workspace field still
    // holds the previous object or null.
    jodaf.workspace_directory = jodaf.user_directory+workspace_name+"/";
    jodaf.workspace_file = jodaf.workspace_directory + workspace_name + ".xml";

    // The directory must exist before the online branch writes the workspace file into it.
    jodaf.createDirectory(jodaf.workspace_directory);


	//*****************************************************************************************
	// Online Mode:
	//-----------------------------------------------------------------------------------------
	if(jodaf.bOnlineMode)
	{
        // get workspace...
        String workspace_xml = getWorkspaceFromCSEOnline(workspace_name);

        // write workspace locally...
        try
        {
            // In online mode, the copy fetched from CSE-Online replaces the local file before the
            // workspace object is built from it. The workspace field is assigned only after the
            // write, so an exception keeps the previous workspace object. A failed fetch (null)
            // throws before the file is opened, so the local copy is kept.
            File f = new File(jodaf.workspace_file);
            // Encoded with the platform default charset, the same one used when the local branch
            // decodes the file with new String(b).
            byte[] b = workspace_xml.getBytes();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(b);
            fos.close();

            //create the workspace object...
            workspace = new MWorkspace(this,workspace_name);
            workspace.setPersistentData(workspace_xml);
            // The refresh runs only after a successful load, so the title changes only when the
            // workspace object was replaced.
            refreshDesktop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	//*****************************************************************************************


	//*****************************************************************************************
	// Local Mode: 
	//-----------------------------------------------------------------------------------------
	else
	{
	    // get workspace...
		try
		{
            File f = new File(jodaf.workspace_file);
            FileInputStream fis = new FileInputStream(f);
            // Reads the whole local file. A missing or unreadable file throws, the exception is
            // printed, and the previous workspace object stays in place.
            byte[] b = new byte[(int)f.length()];
            fis.read(b);
            fis.close();

            //create the workspace object...
            workspace = new MWorkspace(this,workspace_name);
	        // Builds the workspace from the bytes read, decoded with the platform default charset.
	        workspace.setPersistentData(new String(b));
		    refreshDesktop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
//=================================================================================================

//=================================================================================================
// getWorkspaceFromCSEOnline...
//=================================================================================================
public String getWorkspaceFromCSEOnline(String workspace_name)
{
    try
    {
        // The request arguments are the user's long id and the workspace name, in that order. The
        // communication application at JodafComm_URL is loaded to get a request-box id, and
        // "GetWorkspace" is sent to it.
        String[] strTo = new String[2];
        strTo[0] = jodaf.user_long_id;
        strTo[1] = workspace_name;

        String usagestats_id = jodaf.reqboxLocal.loadApplication(jodaf.JodafComm_URL);
        // The reply is cast to String, so a reply of any other type throws ClassCastException,
        // which the generic catch handles.
        return (String)jodaf.reqboxLocal.sendRequest(usagestats_id,"GetWorkspace",strTo,null);
    }
    catch(JODAFException e)
    {
        // A JODAFException shows a popup and any other exception is printed; both fall through to
        // return null, so callers must handle a null result.
        e.displayErrorAsPopup();        
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    return null;
}
//=================================================================================================

//=================================================================================================
// sendWorkspaceToCSEOnline
//=================================================================================================
public void sendWorkspaceToCSEOnline()
{
    // In offline mode nothing is sent.
    if(!jodaf.bOnlineMode) return;

    try
    {
        // The full workspace XML is sent under jodaf.workspace, the current name. renameWorkspace
        // changes that field before calling this, so the copy is stored under the new name.
        String workspace_xml = workspace.getPersistentData();

        String[] strTo = new String[3];
        strTo[0] = jodaf.user_long_id;
        strTo[1] = jodaf.workspace;
        strTo[2] = workspace_xml;

        String usagestats_id = jodaf.reqboxLocal.loadApplication(jodaf.JodafComm_URL);
        // Uses the same three-element layout as the delete request: user id, workspace name,
        // workspace XML.
        jodaf.reqboxLocal.sendRequest(usagestats_id,"SetWorkspace",strTo,null);
    }
    catch(JODAFException e)
    {
        e.displayErrorAsPopup();        
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}
//=================================================================================================

//=================================================================================================
// deleteWorkspaceFromCSEOnline
//=================================================================================================
public void deleteWorkspaceFromCSEOnline()
{
    try
    {
        // There is no bOnlineMode check here, so the request is attempted in either mode, and any
        // failure ends in a popup or a printed trace.
        String workspace_xml = workspace.getPersistentData();

        String[] strTo = new String[3];
        strTo[0] = jodaf.user_long_id;
        // The name comes from jodaf.workspace, so this must be called before that field changes;
        // renameWorkspace keeps that order.
        strTo[1] = jodaf.workspace;
        strTo[2] = workspace_xml;

        String usagestats_id = jodaf.reqboxLocal.loadApplication(jodaf.JodafComm_URL);
        // "DeleteWorkspace" is sent with the same id lookup and argument layout as "SetWorkspace".
        jodaf.reqboxLocal.sendRequest(usagestats_id,"DeleteWorkspace",strTo,null);
    }
    catch(JODAFException e)
    {
        e.displayErrorAsPopup();        
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}
//=================================================================================================

//=================================================================================================
// renameWorkspace...
//
// The workspace is removed from CSE-Online under its old name, the local directory is renamed by
// a scheduled job, and the workspace is sent back to CSE-Online under the new name.  The
// application then exits.
//=================================================================================================
private void renameWorkspace()
{
    VWorkspaceProperties    prop;
    String                  oldname;
    Object[]                options;

    // save a copy of the original name...
    oldname = workspace.workspace_name;

    // display the workspace properties dialog, passing the workspace name in, allow the user to
    // enter a new name...
    prop = new VWorkspaceProperties(this);
    // The dialog starts with the current name. The code reads return_status and workspace_name as
    // soon as setVisible returns.
    prop.workspace_name = workspace.workspace_name;
    prop.setDataToGUI();
    prop.setVisible(true);
        
    // if the user cancelled, do nothing...
    if(prop.return_status.compareTo("Cancel")==0) return;

    // the new name must denote a directory directly inside the user directory...
    if(prop.workspace_name == null || !isWorkspaceNameInUserDirectory(prop.workspace_name))
    {
        // A null or invalid name is rejected before anything is saved, scheduled or sent, so the
        // workspace is left as it was.
        JOptionPane.showMessageDialog(null,"The workspace name is not valid.","Invalid Workspace Name",JOptionPane.ERROR_MESSAGE,jodaf.getIcon("cse-online32x32"));
        return;
    }

    // save the workspace so it will pick up recent changes...
    saveWorkspace();

    // rename the directory...
    jodaf.jobScheduler.scheduleJob("RenameWorkspace:"+jodaf.user_directory+";"+jodaf.workspace+";"+prop.workspace_name);

    // remove the workspace stored under the old name from CSE-Online...
    deleteWorkspaceFromCSEOnline();

    // switch to the new name...
    jodaf.workspace = prop.workspace_name;
    // The remote delete above still used the old jodaf.workspace; after these assignments
    // sendWorkspaceToCSEOnline stores the workspace under the new name. The scheduled job string
    // has the form "RenameWorkspace:" followed by the user directory, old name and new name,
    // separated by semicolons. workspace_file uses the new name in both parts, so "beta" gives
    // user_directory+"beta/beta.xml".
    workspace.workspace_name = prop.workspace_name;
    jodaf.workspace_file = jodaf.user_directory + workspace.workspace_name + "/" + workspace.workspace_name + ".xml";

    // save changes to CSE-Online & Refresh the desktop...
    sendWorkspaceToCSEOnline();
    refreshDesktop();

    //build the "OK Only"...
    options = new Object[]{"OK"};
    // A single "OK" button is shown and its result is ignored. System.exit ends the process
    // without calling close(), so saveDesktopInfo does not run on this path.
    JOptionPane.showOptionDialog(null,"Workspace renamed.  CSE-Online will now close.","Workspace Renamed",JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, jodaf.getIcon("cse-online32x32"),options,options[0]);
    System.exit(0);
}
//=================================================================================================

//=================================================================================================
// isWorkspaceNameInUserDirectory... true if the name denotes a directory directly inside the
// user directory.
//=================================================================================================
private boolean isWorkspaceNameInUserDirectory(String workspace_name)
{
    try
    {
        // Both paths are made canonical, so "." and ".." parts are resolved. With user_directory
        // "/home/u/ws/", the name "alpha" resolves to "/home/u/ws/alpha", whose parent equals the
        // base, giving true. "../x" resolves to "/home/u/x" and "a/b" has parent ".../ws/a", so
        // both give false.
        File base = new File(jodaf.user_directory).getCanonicalFile();
        File dir = new File(jodaf.user_directory + workspace_name).getCanonicalFile();
        return base.equals(dir.getParentFile());
    }
    catch(IOException e)
    {
        // When a path cannot be resolved, the name is treated as invalid.
        return false;
    }
}
//=================================================================================================

//=================================================================================================
// doesWorkspaceNameExist... evaluate if a workspace name already exists.
//=================================================================================================
public boolean doesWorkspaceNameExist(String proposed_workspace_name)
{
    // do a workspace search to see if the name has been used...
    String strWorkspace[] = getWorkspaceList();
    // Names are compared exactly and with case sensitivity against the directory names returned by
    // getWorkspaceList.
    for(int i=0;i<strWorkspace.length;i++)
    {
        if(strWorkspace[i].compareTo(proposed_workspace_name)==0)
        {
            return true;
        }
    }
    return false;
}
//=================================================================================================


//=================================================================================================
// newWorkspace
//=================================================================================================
public void newWorkspace(String workspace_name)
{
    // Same validation as renameWorkspace. Whether the directory already exists is not checked
    // here.
    if(workspace_name == null || !isWorkspaceNameInUserDirectory(workspace_name))
    {
        JOptionPane.showMessageDialog(null,"The workspace name is not valid.","Invalid Workspace Name",JOptionPane.ERROR_MESSAGE,jodaf.getIcon("cse-online32x32"));
        return;
    }

    // set the workspace name...
    jodaf.workspace = workspace_name;
    // The directory is created before the workspace object is saved into it.
    jodaf.workspace_directory = jodaf.user_directory + workspace_name + "/";
    jodaf.createDirectory(jodaf.workspace_directory);
    jodaf.workspace_file = jodaf.workspace_directory + workspace_name + ".xml";

    //create the workspace object...
    workspace = new MWorkspace(this,workspace_name);

    // save changes...
    saveWorkspace();

    //send workspace to CSE-Online...
    sendWorkspaceToCSEOnline();

    // refresh...
    refreshDesktop();
}
//=================================================================================================

//=================================================================================================
// deleteWorkspace
//=================================================================================================
private void deleteWorkspace()
{

    String warning;
    Object[] options;
    int nReturn;


    warning = "";
    // The confirmation text is built up with string concatenation.
    warning = warning + "Are you sure you wish to delete this workspace?\n";
    options = new Object[] {"Yes","No"};
        
    // showOptionDialog returns the index of the chosen option, so "Yes" at index 0 matches
    // YES_OPTION (0); "No" and closing the dialog keep the workspace. "Yes" is the initial choice.
    nReturn = JOptionPane.showOptionDialog(null,warning,"Delete Workspace",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,jodaf.getIcon("cse-online32x32"),options,options[0]);
    if(nReturn != JOptionPane.YES_OPTION) return;

    // delete the workspace...
    deleteWorkspaceFromCSEOnline();

    // remove directory...
    jodaf.jobScheduler.scheduleJob("DeleteDirectory:"+jodaf.workspace_directory);

    // deselect the workspace...
    workspace = null;

    // refresh...
    refreshDesktop();

    //build the "OK Only"...
    options = new Object[]{"OK"};
    // The exit skips close(), so the workspace, now null, is not saved or sent again. The
    // scheduled DeleteDirectory job carries the workspace_directory path that was current before
    // the workspace was deselected.
    JOptionPane.showOptionDialog(null,"Workspace deleted.  CSE-Online will now close.","Workspace Deleted",JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, jodaf.getIcon("cse-online32x32"),options,options[0]);
    
    // Ends the process right after the user acknowledges the message.
    System.exit(0);
}
//=================================================================================================

//*************************************************************************************************
// saveWorkspace
//*************************************************************************************************
public void saveWorkspace()
{
    // see if there is a current workspace or not...
    if(workspace == null) return;

    // if jodaf is not in online mode, save nothing...    
    if(!jodaf.bOnlineMode) return;

    // The XML is taken before the try block, so it reflects the workspace as it was when the call
    // began.
    String workspace_config = workspace.getPersistentData();
    try
    {
        // The file path is read before setupWorkspaceDirectories runs, and that method also resets
        // workspace_directory and common_sandbox from jodaf.workspace.
        File file = new File(jodaf.workspace_file);

        // create directories...
        setupWorkspaceDirectories();

        // When the file exists, createNewFile does nothing and FileOutputStream truncates it, so
        // the file always holds only the latest XML.
        file.createNewFile();
        FileOutputStream fileOutput = new FileOutputStream(file);
        fileOutput.write(workspace_config.getBytes());
        fileOutput.close();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}
//=================================================================================================

//=================================================================================================
// close
//=================================================================================================
public void close()
{
    // set a "wait" cursor...
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // perform the final save steps...
    saveWorkspace();
    // The local workspace file is written first, then the window bounds, then the remote copy.
    // jodaf.close() runs last, after all data is out.
    saveDesktopInfo();
    sendWorkspaceToCSEOnline();

    // close JODAF...
    jodaf.close();

    // set a normal cursor (in the event the system doesn't exit for some reason...
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

}
//=================================================================================================

//=================================================================================================
// addApplication... adds an application to the workspace.
//=================================================================================================
public void addApplication(JODAFDescriptor desc)
{
    MApplication    app;
    MApplication    appNew;
    String          descriptor_url;

    // Entries are matched by exact descriptor_url, so adding a URL that is already present leaves
    // the list unchanged.
    descriptor_url = desc.descriptor_url;

    // see if the application is already loaded...
    for(int i=0;i<workspace.getAppList().getApplicationCount();i++)
    {
        app = workspace.getAppList().getApplication(i);
        if(app.descriptor_url.compareTo(desc.descriptor_url) == 0) return;
    }

    // The new entry sits at position (0,0), is hidden from the desktop and has an empty launch
    // list, no configuration and no icon. Nothing here repaints or saves.
    appNew = new MApplication(this);
    appNew.descriptor_url = descriptor_url;
    appNew.appname = desc.strName;
    appNew.x_pos = 0;
    appNew.y_pos = 0;
    appNew.selected_launch_option = 0;
    appNew.vectLaunchList = new Vector();
    appNew.on_desktop = false;
    appNew.configuration = null;
    workspace.getAppList().addApplication(appNew);
}
//=================================================================================================


//=================================================================================================
// setStatusBar...
//=================================================================================================
public void setStatusBar(String status)
{
    // Empty text becomes a single space, the same rule used for the label's initial text.
    if(status.length() == 0) status = " ";
    lblStatus.setText(status);
}
//=================================================================================================

//=================================================================================================
// getConfiguration... returns the configuration information.
//=================================================================================================
public String getConfiguration(String descriptor_url)
{
    MApplication    app;

    // Returns the configuration of the first entry with this exact URL. null is returned both when
    // that entry has no configuration and when no entry matches.
    for(int i=0;i<workspace.getAppList().getApplicationCount();i++)
    {
        app = workspace.getAppList().getApplication(i);
        if(app.descriptor_url.compareTo(descriptor_url) == 0)
        {
            return app.configuration;
        }
    }
    return null;
}
//=================================================================================================

//=================================================================================================
// setConfiguration... always returns true.
//=================================================================================================
public boolean setConfiguration(String descriptor_url,String encrypted_config)
{
    MApplication app;
    for(int i=0;i<workspace.getAppList().getApplicationCount();i++)
    {
        app = workspace.getAppList().getApplication(i);
        if(app.descriptor_url.compareTo(descriptor_url) == 0)
        {
            app.configuration = encrypted_config;
            saveWorkspace();                // manually call save because we must write it now...
            return true;
        }
    }
    return true;
}
//=================================================================================================

//=================================================================================================
// deleteConfiguration...
//=================================================================================================
public void deleteConfiguration(String descriptor_url)
{
    MApplication    app;

    // Clears the configuration of the first matching entry and saves at once; an unknown URL
    // changes nothing and triggers no save.
    for(int i=0;i<workspace.getAppList().getApplicationCount();i++)
    {
        app = workspace.getAppList().getApplication(i);
        if(app.descriptor_url.compareTo(descriptor_url) == 0)
        {
            app.configuration = null;
            saveWorkspace();                // manually call save because we must write it now...
            return;
        }
    }
}
//=================================================================================================

//=================================================================================================
// addDescriptorFiles
/// EVENT ///////////////////////////////////////////////////////////////////////////////////
// Adds an application to the workspace for each descriptor URL.
//=================================================================================================
public void addDescriptorFiles(String[] strURLS)
{
    String url;
    // Each URL goes through addApplication(String), which may show a dialog and skip the URL if it
    // is a duplicate or its descriptor cannot be found. The save, send and refresh run once after
    // the loop rather than once per URL.
    for(int i=0;i<strURLS.length;i++)
    {
        url = strURLS[i];
        addApplication(url);
    }

    // refresh everything to stay in sync...
    saveWorkspace();
    sendWorkspaceToCSEOnline();
    refreshDesktop();
}
//=================================================================================================

//=================================================================================================
// about... About Dialog
//=================================================================================================
public void about()
{
    String str;

    str = "CSE-Online (Computational Science and Engineering) \n";
    str = str + "The CSE-Online Project \n";
    str = str + "Example University \n";
    str = str + "Copyright \u00a9 2006 \n";
    str = str + "\n";
    str = str + "JODAF (Java On-Demand Application Framework) \n";
    str = str + "Jane Doe \n";
    str = str + "Example University \n";
    str = str + "Copyright \u00a9 2006 \n";

    // Unlike the other dialogs here, which pass a null parent, this one is owned by this frame.
    JOptionPane.showMessageDialog(this,str,"About CSE-Online",JOptionPane.PLAIN_MESSAGE,jodaf.getIcon("cse-online32x32"));
}
//=================================================================================================

//=================================================================================================
// getApplicationList
//=================================================================================================
public MApplicationList getApplicationList()
{
    // Returns null when no workspace is selected. The other application-list methods here read
    // workspace directly instead.
    if(workspace == null) return null;
    return workspace.getAppList();
}
//=================================================================================================

//=================================================================================================
// launchApplication
//=================================================================================================
public boolean launchApplication(String strDescriptorURL, String strRequest)
{
    String reqboxID;

    // The status text is shown while jodaf loads the application and returns a request-box id.
    // strRequest is then sent with no arguments.
    setStatusBar("Launching "+strDescriptorURL+".");
    try
    {
        reqboxID = jodaf.loadApplication(strDescriptorURL);
        jodaf.reqboxLocal.sendRequest(reqboxID,strRequest,null,null);
    }
    catch(JODAFException exception)
    {
        exception.printStackTrace();
        exception.displayErrorAsPopup();
    }
    // The status is reset whether or not the launch failed, and the method returns true in both
    // cases.
    setStatusBar(" ");
    return true;
}
//=================================================================================================

//=================================================================================================
// addApplication...
//=================================================================================================
public MApplication addApplication(String strDescriptorURL)
{
    Point           pt;
    JODAFDescriptor desc;
    MApplication    mApplication;
    MApplication    app;

    // look for an application with this URL...
    for(int i=0;i<workspace.getAppList().getApplicationCount();i++)
    {
        app = workspace.getAppList().getApplication(i);
        // An existing URL is never added twice. If its icon is shown, an error dialog appears; if
        // it is hidden, it is shown again. Both cases return null.
        if(app.descriptor_url.compareTo(strDescriptorURL) == 0)
        {
            if(app.on_desktop)
            {
                JOptionPane.showMessageDialog(null,app.appname+" already exists and cannot be added again.","Application Already Exists",JOptionPane.ERROR_MESSAGE,jodaf.getIcon("cse-online32x32"));
            }
            else
            {
                app.on_desktop = true;
                vDesktop.repaint();
            }
            return null;                
        }
    }

    // The descriptor is fetched only for a new URL; a null result shows an error and returns null.
    desc = jodaf.getRemoteDescriptor(strDescriptorURL);
    if(desc == null)
    {
        JOptionPane.showMessageDialog(null,"Could not find a descriptor file at "+strDescriptorURL+".","URL not Found",JOptionPane.ERROR_MESSAGE,jodaf.getIcon("cse-online32x32"));
        return null;
    }

    // The position is requested before the new entry joins the list.
    pt = getNextIconPosition();
    mApplication = new MApplication(this);
    mApplication.descriptor_url = desc.descriptor_url;
    mApplication.appname = desc.strName;

	//**************************************************
    // Assign image icon...
    mApplication.imageIcon = desc.imageIcon;
    if(mApplication.imageIcon == null)
    {
        // Falls back to the generic icon when the descriptor supplies none.
        mApplication.imageIcon = jodaf.getIcon("GenericApp");
    }
	//**************************************************


	//***********************************************
    // on_desktop... show application only if it has at least
    // one launcher defined...
    mApplication.on_desktop = false;
	//***********************************************

    mApplication.x_pos = pt.x;
    mApplication.y_pos = pt.y;
    mApplication.selected_launch_option = 0;

    for(int i=0;i<desc.getAppLauncherCount();i++)
    {
        mApplication.addLaunch(desc.getAppLauncher(i));
    }
    // The entry is shown on the desktop only if at least one launcher ended up in vectLaunchList
    // after the addLaunch calls.
    if(mApplication.vectLaunchList.size()>0) mApplication.on_desktop = true;
    workspace.getAppList().addApplication(mApplication);
    vDesktop.repaint();
    // Nothing is saved here; addDescriptorFiles saves once after all URLs are added.
    return mApplication;
}
//=================================================================================================

//=================================================================================================
// getNextIconPosition
//=================================================================================================
public Point getNextIconPosition()
{
    return vDesktop.getNextIconPosition();
}
//=================================================================================================


//=================================================================================================
// removeApplication...
//=================================================================================================
public void removeApplication(MApplication app)
{
    // Only the list changes here; no repaint or save is done.
    workspace.getAppList().removeApplication(app);
}
//=================================================================================================

//=================================================================================================
// launchJODAFCatalog
//=================================================================================================
public void launchJODAFCatalog()
{
    try
    {
        // The catalog is loaded by name rather than by descriptor URL as in launchApplication.
        // "LaunchJODAFRegistry" is sent with no arguments, and "AddDescriptorFiles", the name of
        // the method here, as the fourth argument.
        String child_id = jodaf.reqboxLocal.loadApplication("CSEO App Catalog");
        jodaf.reqboxLocal.sendRequest(child_id,"LaunchJODAFRegistry",null,"AddDescriptorFiles");
    }
    catch(JODAFException e)
    {
        e.displayErrorAsPopup();            
    }
}
//=================================================================================================

//=================================================================================================
// feedback...
//=================================================================================================
public void feedback(int feedback_type)
{
	Object[]	obj;
    
    // This is the only request method here that checks reqboxLocal for null before use; with no
    // request box the call just returns.
    if(jodaf.reqboxLocal == null) return;

    // The argument order is the feedback type, a label, the two numbers 15 and 52, and this frame.
    // The numbers are forwarded unchanged.
    obj = new Object[5];
    obj[0] = new Integer(feedback_type);
    obj[1] = "CSE-Online";
    obj[2] = new Integer(15);
    obj[3] = new Integer(52);
    obj[4] = this;
    try
    {
        String child_id = jodaf.reqboxLocal.loadApplication("Feedback System");
        jodaf.reqboxLocal.sendRequest(child_id,"GiveFeedbackForJODAF",obj,null);
    }
    catch(JODAFException e)
    {
        e.displayErrorAsPopup();            
    }
}
//=================================================================================================


//=================================================================================================
// getPersistentData
//=================================================================================================
 public String getPersistentData()
{
    // Writes the four live frame bounds as integer elements inside a Desktop element; a frame at
    // (50,50) of size 1820x980 stores those four numbers. The tag names must match the ones
    // setPersistentData reads.
    StringBuffer    buf = new StringBuffer();

    XMLWriter.addStartTag(buf,"Desktop");
        XMLWriter.addData(buf,"x_position",getX());
        XMLWriter.addData(buf,"y_position",getY());
        XMLWriter.addData(buf,"width",getWidth());
        XMLWriter.addData(buf,"height",getHeight());
    XMLWriter.addEndTag(buf,"Desktop");

    return buf.toString();
}
//=================================================================================================

//=================================================================================================
// setPersistentData
//=================================================================================================
public void setPersistentData(String strXML)
{
    // Only stores the four values; the constructor applies them later with setLocation and
    // setSize. If parsing throws, openDesktopInfo's catch replaces them with the screen-size
    // fallback.
    XMLParser   parser = new XMLParser(strXML);
    x_position = parser.getValueInt("x_position");
    y_position = parser.getValueInt("y_position");
    width = parser.getValueInt("width");
    height = parser.getValueInt("height");
}
//=================================================================================================


};
//*************************************************************************************************
//END FILE
//*************************************************************************************************
