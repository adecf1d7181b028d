/*
 * A modal login dialog that collects a username and password and exposes them, together with
 * return_string ("OK" or "Cancel"), as public fields. The constructor blocks in setVisible(true),
 * so callers read these fields once it returns. A null text shows a banner image; any other text
 * is shown next to a small icon as the prompt. OK closes the dialog only when both trimmed fields
 * are non-empty. Enter in the password field acts as OK, and both Cancel and the close box set
 * "Cancel".
 */
package cseo.jodaf.client.login;

import cseo.jodaf.client.JODAF;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class VConfirmCSEORegistration extends JDialog implements KeyListener
{
	JTextArea textarea;
	JTextField tfUsername;
	JPasswordField tfPassword;
	
	public String return_string;
	public String username;
	public String password;
	
	public VConfirmCSEORegistration(JODAF jodaf, String text)
	{
		setTitle("CSE-Online Authentication");
		setModal(true);
		setResizable(false);
		
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				pushCancel();
			}
		});
		setLayout(null);
		
		if (text == null) {
			JLabel lblLogo = new JLabel();
			lblLogo.setHorizontalAlignment(SwingConstants.LEFT);
			lblLogo.setIcon(jodaf.getIcon("CSEObanner"));
			lblLogo.setLocation(8,25);
			lblLogo.setSize(280, 32);
			add(lblLogo);
		} else {
			JLabel lblLogo = new JLabel();
			lblLogo.setIcon(jodaf.getIcon("cse-online32x32"));
			lblLogo.setLocation(10,25);
			lblLogo.setSize(32, 32);
			add(lblLogo);
			
			JLabel longLabel = new JLabel();
			// The HTML wrapper lets the JLabel wrap long text inside its 230x50 area instead of
			// cutting it off on one line.
			longLabel. setText("<html><body>" + text + "</body></html>");
			longLabel.setLocation(50, 15);
			longLabel.setSize(230,50);
			add(longLabel);
		}
		
		JLabel label = new JLabel("Username");
		label.setLocation(10, 80);
		label.setSize(70, 25);
		add(label);
		tfUsername = new JTextField();
		tfUsername.setLocation(80, 80);
		tfUsername.setSize(180, 25);
		tfUsername.requestFocus();
		add(tfUsername);
		
		label = new JLabel("Password");
		label.setLocation(10, 110);
		label.setSize(70, 25);
		add(label);
		tfPassword = new JPasswordField();
		tfPassword.setLocation(80, 110);
		tfPassword.setSize(180, 25);
		// Only the password field has this key listener, so Enter in the username field does not
		// submit.
		tfPassword.addKeyListener(this);
		add(tfPassword);
		
		JButton butOK = new JButton("OK");
		butOK.setLocation(40, 150);
		butOK.setSize(80, 30);
		butOK.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						pushOK();
					}
				}
			);
		add(butOK);
		
		JButton butCancel = new JButton("Cancel");
		butCancel.setLocation(150, 150);
		butCancel.setSize(80, 30);
		butCancel.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						pushCancel();
					}
				}
			);
		add(butCancel);
		
		setBackground(Color.white);
		setSize(280, 230);
		setLocationRelativeTo(null);
		// This call blocks until pushOK or pushCancel hides the dialog.
		setVisible(true);
	}
	
	public void setText(String str)
	{
		textarea.setText(str);
	}
	
	private void pushOK()
	{
		// return_string becomes "OK" even when the fields are empty and the dialog stays open. A
		// later Cancel or window close overwrites it.
		return_string = "OK";
		
		username = tfUsername.getText().trim();
		// Surrounding spaces are trimmed, so the trimmed password is what callers send to the
		// server and use in the decryption key.
		password = tfPassword.getText().trim();
		
		// keep the dialog open until both fields are filled in
		if (username.length() == 0 || password.length() == 0) {
			return;
		}
		setVisible(false);
	}
	private void pushCancel()
	{
		return_string = "Cancel";
		setVisible(false);
	}


	public void keyTyped(KeyEvent e)
	{
		char c = e.getKeyChar();
		// The typed character is compared with VK_ENTER, the newline character.
		if (KeyEvent.VK_ENTER == c)
		{
			pushOK();
		} 
	}
	/**
	 * These are KeyListener methods that are required but not used.
	 */
	public void keyPressed(KeyEvent e)
	{
		
	}
	public void keyReleased(KeyEvent e)
	{
		
	}

}
