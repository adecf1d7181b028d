/*
 * Shows a read-only window with a descriptor's source URL in a bold header and its raw XML text in
 * a scrollable area, with each tab widened to three spaces. The constructor builds the menu bar,
 * lays out the frame, sizes it to 800 by 600, centres it on screen and makes it visible, so
 * creating the object is enough to display it. The File menu's Exit item calls close, which hides
 * and disposes the frame.
 */
package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.model.JODAFDescriptor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class VDescriptorFile extends JFrame {
	JTextArea			textarea;

public VDescriptorFile ( Desktop desktop, JODAFDescriptor desc, String strTitle )
{
	super (strTitle);
	this.setIconImage ( desktop.jodaf.getIcon("cse-online16x16").getImage() );

	createMenuBar ();

	setLayout ( new BorderLayout() );


	JTextField textfield = new JTextField("Source : " + desc.descriptor_url );
	textfield.setFont ( new Font ( textfield.getFont().getFamily(), Font.BOLD, 16 ) );
	textfield.setHorizontalAlignment(JTextField.CENTER);
	textfield.setEditable(false);
	getContentPane().add ( textfield, BorderLayout.NORTH );
	// Blank labels on the west, east and south sides act as margins around the text area.
	getContentPane().add ( new JLabel("  "), BorderLayout.WEST  );
	getContentPane().add ( new JLabel("  "), BorderLayout.EAST  );
	getContentPane().add ( new JLabel("  "), BorderLayout.SOUTH );
	
	
	textarea = new JTextArea();
	textarea.setEditable ( false );
	textarea.setText(desc.strUnparsedXML);
	textarea.setText ( textarea.getText().replace("\t", "   ") );
	// Puts the caret at the start so the scroll pane opens at the top of the XML.
	textarea.setCaretPosition(0);
	getContentPane().add ( new JScrollPane( textarea ), BorderLayout.CENTER   );
	
	setSize(800,600);
	this.setLocationRelativeTo (null);
	setVisible ( true  );
}

protected void createMenuBar ()
{
	JMenuBar mbar = new JMenuBar();

	JMenu mnu = new JMenu("File");
	mnu.setMnemonic('F');
	mbar.add(mnu);

	mnu.addSeparator();

	JMenuItem mi = new JMenuItem("Exit");
	mi.setMnemonic('X');
	mi.addActionListener ( new ActionListener ()
	{
		public void actionPerformed ( ActionEvent ev )
		{
			close ();
		}	
	});
	mnu.add(mi);

	setJMenuBar(mbar);
}

public void close ()
{
	setVisible ( false );
	dispose ();
}
}
