/*
 * Shows a modal dialog that asks for a workspace name. The caller sets workspace_name, calls
 * setDataToGUI and shows the dialog. Because the dialog is modal, setVisible(true) blocks until
 * pushOK or pushCancel hides it. The caller then reads return_status, which is "OK" or "Cancel",
 * and workspace_name. pushOK rejects an empty name, the name Desktop, a space, any of nine
 * characters and a name that already exists. For each rejection it shows a warning and leaves the
 * dialog open.
 */
package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.desktop.Desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class VWorkspaceProperties extends JDialog {

	Desktop desktop;
	
	JTextField tfWorkspaceName;

   // Values to be returned, i.e. what the user entered.
   public String return_status;
   public String workspace_name;
	
	public VWorkspaceProperties(Desktop desktop) {
		super();
		this.desktop = desktop;
		
		setTitle("Workspace Name");
		// Because the dialog is modal, the caller's setVisible(true) returns only after pushOK or
		// pushCancel hides it.
		setModal(true);
		setResizable(false);
		
		// Closing the window is handled as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				pushCancel();
			}
		});
		
		// With a null layout, every component needs an explicit location and size, and 290x120 is
		// sized to fit them.
		setLayout(null);
			
		JLabel label;
		JButton b;
		
		label = new JLabel("Name");
		label.setLocation(10,15);
		label.setSize(40,25);
		add(label);
		
		tfWorkspaceName = new JTextField();
		tfWorkspaceName.setLocation(60,15);
		tfWorkspaceName.setSize(210,25);
		add(tfWorkspaceName);

		b = new JButton("OK");
		b.setLocation(60,50);
		b.setSize(80,30);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pushOK();
			}			
		});
		add(b);
		
		b = new JButton("Cancel");
		b.setLocation(188,50);
		b.setSize(80,30);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	pushCancel();
            }           
        });
		add(b);
		
		setSize(290,120);
		setLocationRelativeTo(null);
	}

	public void setDataToGUI() {
		// Call this after setting workspace_name and before showing the dialog.
		tfWorkspaceName.setText(workspace_name);
	}
	
   //Process the OK button pressed.
   private void pushOK() {

      // workspace_name is set before validation, so after a rejected OK it holds the rejected
      // text. Read it only when return_status is "OK".
      workspace_name = tfWorkspaceName.getText();
      
      // The single "OK" option replaces the buttons that YES_NO_OPTION would otherwise give.
      Object[]options = {"OK"};
      
      if (workspace_name.length()==0) {
          JOptionPane.showOptionDialog(null,
              "The workspace name must not be zero length.",
              "Zero length", JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
          return;
      }
      
      // The comparison is exact and case-sensitive, so "desktop" passes this check.
      if (workspace_name.compareTo("Desktop")==0) {
    	  JOptionPane.showOptionDialog(null, "The workspace name Desktop is reserved.", "Naming Workspace Desktop", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
          return;      	  
      }
      
      if (workspace_name.indexOf(" ")>-1) {
          JOptionPane.showOptionDialog(null,
              "The workspace name must not contain a space.",
              "Space detected", JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
          return;
      }
      
      boolean bIllegalCharacter = false;
      // The chain stops at the first match. The nine characters checked are the ones Windows
      // forbids in file names.
      if (workspace_name.indexOf("\\")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("/")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf(":")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("*")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("?")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("\"")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("<")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf(">")>-1) bIllegalCharacter = true;
      else if (workspace_name.indexOf("|")>-1) bIllegalCharacter = true;
      
      if (bIllegalCharacter) {
          JOptionPane.showOptionDialog(null,
              "The workspace name must not contain \\ / : * ? \" < > or |.",
              "Illegal Character Detected", JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
          return;
      }

      // The existing-name check runs last, after all the checks on the text itself.
      if (desktop.doesWorkspaceNameExist(workspace_name)) {
          JOptionPane.showOptionDialog(null,
          "That workspace name already exists.",
          "Workspace Name Exists", JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE, desktop.jodaf.getIcon("cse-online32x32"), options, options[0]);
          return;      	  
      }
      
      return_status = "OK";
      // The dialog is hidden but not disposed, so the caller can still read its fields.
      setVisible(false);
   }

	//Process the Cancel button pushed.
	private void pushCancel() {
		return_status = "Cancel";
		setVisible(false);
	}
	
	//For testing
	public static void main(String args[]) {
		// Shows the dialog alone, without a desktop.
		VWorkspaceProperties vwp = new VWorkspaceProperties(null);
		vwp.setVisible(true);
	}
}
