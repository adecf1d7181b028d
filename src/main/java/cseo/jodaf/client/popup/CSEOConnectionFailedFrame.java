/*
 * Shows a fixed-size dialog about a failed connection check. It holds a canned apology text above
 * a scrollable area with the given error, plus a Close button that hides the dialog. The
 * constructor builds the absolutely positioned panel first and only then calls setup, which fills
 * in the components created there.
 */
package cseo.jodaf.client.popup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CSEOConnectionFailedFrame extends JDialog
{
    JTextArea taApologies;
    JButton butClose;
    JScrollPane scpaneErrorDescription;

public CSEOConnectionFailedFrame(String error)
{
  super();
  setTitle("Connection to CSEO Failed");
  // Closing the window from its frame takes the same path as the Close button, so the dialog is
  // hidden rather than disposed.
  addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) { close(); }
      });

  final JPanel panel = createPanel();
  add(panel);
  setup(error);

  setSize(520,370);
  setResizable(false);

// Centers the dialog on the screen.
  setLocationRelativeTo(null);
}

private JPanel createPanel()
{
   final JPanel panel = new JPanel();
   // With a null layout, every component needs an explicit location and size. These coordinates
   // assume the 520 by 370 non-resizable window set in the constructor.
   panel.setLayout(null);
   panel.setPreferredSize(new Dimension(514, 339));

   butClose = new JButton();
   butClose.setText("Close");
   butClose.setLocation(194,306);
   butClose.setSize(141,25);
   panel.add(butClose);

   taApologies = new JTextArea();
   taApologies.setLocation(6,4);
   taApologies.setSize(500,120);
   panel.add(taApologies);

   scpaneErrorDescription = new JScrollPane();
   scpaneErrorDescription.setLocation(6,128);
   scpaneErrorDescription.setSize(503,171);
   panel.add(scpaneErrorDescription);

   return panel;
}

/**
 * Depends on createPanel having created taApologies, butClose and the scroll pane. Calling it
 * again would add a second listener to the Close button and replace the error view.
 */
public void setup(String error)
{
  taApologies.setWrapStyleWord(true);
  taApologies.setLineWrap(true);
  // Giving the read-only text area the button's background makes the apology blend into the panel
  // like a label.
  Color c = butClose.getBackground();
  taApologies.setBackground(c);
  taApologies.setEditable(false);
  taApologies.setText(getApology());

  JTextArea taErrorDescription = new JTextArea();
  // The error text is prefixed with the contact address and a blank line so the whole block can be
  // copied at once.
  taErrorDescription.setText("help@mail.example\n\n" + error);
  scpaneErrorDescription.setViewportView(taErrorDescription);

  butClose.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
		  close();
		}
	} );

}

private String getApology()
{
  String strApology = "We have performed several tests to establish if your internet connection is ";  
   strApology += "able to use CSE-Online at this time.  Unfortunately, some errors have occurred. ";
   strApology += "The people at help@mail.example would like you to use CSE-Online to its full capacity. "; 
   strApology += "Please send them an e-mail describing yourself.  Also, copy and paste the following error ";
   strApology += "message into the body of your e-mail. \n\n ";
   strApology += "If possible, CSE-Online will now run in offline mode.";
  
  return strApology;
}

/**
 * Only hides the dialog; the window and its components stay allocated and can be shown again with
 * setVisible(true).
 */
private void close()
{
  setVisible(false);
}

}
