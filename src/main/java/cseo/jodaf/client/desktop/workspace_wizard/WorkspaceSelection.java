package cseo.jodaf.client.desktop.workspace_wizard;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.view.VWorkspaceProperties;

import javax.swing.JOptionPane;

public class WorkspaceSelection
{
	Desktop desktop;
	
	public WorkspaceSelection(Desktop desktop)
	{
		this.desktop = desktop;
	}
	
	
	/**
	 * Blocks on the chooser. It then either creates a workspace or sets the chosen one for this
	 * session.
	 */
	public void selectWorkspace() 
	{
		
		VChooseWorkspace chooserWksp = new VChooseWorkspace(desktop);
		String selection = chooserWksp.selection;
		
		// null is the value VChooseWorkspace stores when New Workspace is pressed.
		if (selection == null) {
			// here we need to create a new workspace
			// use an existing class in order
			// to gather user preferences
			VWorkspaceProperties prop = new VWorkspaceProperties(desktop);
			prop.setVisible(true);
			if (prop.return_status.compareTo("Cancel") == 0) {
				// open up the select workspace wizard again
				selectWorkspace();
				return;
			}
			// create this workspace
			desktop.newWorkspace(prop.workspace_name);
			
			// ask user if he she would like to launch CSEO Catalog
			Object[] options = {"Yes", "Later"};
			String message = "Would you like to launch CSEO Catalog and download some applications?";
			int nReturn = JOptionPane.showOptionDialog(null, message, "Launch CSEO Catalog?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
			
			// Index 1 is "Later". Closing the option dialog returns -1, so the catalog still
			// launches.
			if (nReturn == 1) {
				return;
			}
			
			desktop.launchJODAFCatalog();		
		} else {
			// set the workspace for this session
			desktop.setWorkspaceForThisSession(selection);
		}
			
		return;
	}

}
