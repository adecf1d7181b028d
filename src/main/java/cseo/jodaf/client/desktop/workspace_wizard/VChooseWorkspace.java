/*
 * A modal dialog that asks the user which workspace to open and reports the answer through the
 * public selection field. The constructor builds the window and then blocks in setVisible(true)
 * until the dialog is hidden, so the caller reads selection only after construction returns. Names
 * come from jodaf.user_workspace_name in online mode and from desktop.getWorkspaceList()
 * otherwise. Double-clicking a name stores it, New Workspace stores null, and Close or the
 * window's close box ends the whole process.
 */
package cseo.jodaf.client.desktop.workspace_wizard;

import cseo.jodaf.client.desktop.Desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class VChooseWorkspace extends JDialog implements MouseListener
{
	Desktop desktop;
	public String selection;
	
	
	public VChooseWorkspace(Desktop desktop)
	{
		this.desktop = desktop;
		setTitle("Select Workspace");
		setModal(true);
		setResizable(false);
		
		// Closing the window exits instead of just hiding, because hiding would leave selection
		// null, which the caller would read as a request for a new workspace.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeCSEOnline();
			}
		});
		// A null layout means every component below is placed by absolute setLocation and setSize
		// calls, and those coordinates fit the 285x300 size set at the end.
		setLayout(null);
		
		
		// list the existing workspaces in the panel
		String text = "Please choose a workspace.";
		String[] strExistingWorkspaces = null;
		
		if (desktop.jodaf.bOnlineMode) {
			strExistingWorkspaces = desktop.jodaf.user_workspace_name;
		} else {
			strExistingWorkspaces = desktop.getWorkspaceList();
		}
		
		
		JLabel label = new JLabel(text);
		// An empty list only greys out the label; the empty list and the buttons are still shown.
		if (strExistingWorkspaces.length == 0)
		{
			label.setEnabled(false);
		}		
		label.setLocation(20, 5);
		label.setSize(250, 30);
		add(label);
		
		// this is a list of all available workspaces
		
		final JList list = new JList(strExistingWorkspaces);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The dialog is its own mouse listener, and a name is picked only in mouseClicked.
		list.addMouseListener(this);
		JScrollPane listScrollPane = new JScrollPane(list);
		
		listScrollPane.setLocation(20, 40);
		listScrollPane.setSize(240, 130);
		add(listScrollPane);
		
		// button to create a new workspace
		JButton butNew = new JButton("New Workspace");
		butNew.setLocation(20, 180);
		butNew.setSize(240, 30);
		butNew.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						newWorkspace();
					}
				}
			);
		add(butNew);
		
		if (!desktop.jodaf.bOnlineMode) {
			// new workspaces can only be created in online mode
			butNew.setEnabled(false);
		}
		
		// button to close the application
		JButton butClose = new JButton("Close CSE-Online");
		butClose.setLocation(20, 220);
		butClose.setSize(240, 30);
		butClose.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						closeCSEOnline();
					}
				}
			);
		add(butClose);
		
		
		setSize(285, 300);
		setLocationRelativeTo(null);
		// Because the dialog is modal, this call blocks until newWorkspace or mouseClicked hides
		// it.
		setVisible(true);
	}
	
	private void newWorkspace()
	{
		// A null selection tells WorkspaceSelection to start the new-workspace flow; a chosen
		// workspace is never null, whatever its name.
		selection = null;
		setVisible(false);
		
	}
	
	private void closeCSEOnline()
	{
		System.exit(0);
	}
	
	
	public void mouseClicked(MouseEvent e)
	{
		// A single click only highlights an entry. If a double-click leaves no entry selected,
		// selection becomes null but the dialog stays open.
		if (e.getClickCount() == 2) {
			JList list = (JList) e.getSource();
			selection = (String) list.getSelectedValue();
			if ( selection != null) {
				//set return value
				setVisible(false);
			}	
        }
	}
	
	/**
	 * These are the rest of the MouseListener methods; they do nothing.
	 */
	public void mousePressed(MouseEvent e)
	{
		
	}
	public void mouseReleased(MouseEvent e)
	{
		
	}
	public void mouseEntered(MouseEvent e)
	{
		
	}
	public void mouseExited(MouseEvent e)
	{
		
	}
	
	public static void main(String[] args) {
		new VChooseWorkspace(null);
	}

}
