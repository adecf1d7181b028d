/*
 * A modal dialog shown when a newer version exists, offering three outcomes. Go to Installation
 * Page opens installerURL in a browser and exits. Run My Existing CSE-Online hides the dialog so
 * the caller's code after construction continues. Close, or closing the window, exits the process.
 */
package cseo.jodaf.client.login;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.resources.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class VNewVersionAvailable extends JDialog
{
	
	
	/**
	 * The URL is kept only for downloadNow to open.
	 */
	String installerURL;
	
	public VNewVersionAvailable(JODAF jodaf, String currentVersion, String latestVersion, String installerURL)
	{
		setTitle("New Version of CSE-Online Available.");
		setModal(true);
		setResizable(false);
		this.installerURL = installerURL;
		// The close box behaves like the Close button and ends the process.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
		setLayout(null);
		
		String text = "";		
			text = "There is a new version of CSE-Online.";
			
			JLabel lblLogo = new JLabel();
			lblLogo.setIcon(jodaf.getIcon("cse-online32x32"));
			lblLogo.setLocation(10,10);
			lblLogo.setSize(32, 32);
			add(lblLogo);
			
			JLabel longLabel = new JLabel();
			longLabel. setText("<html><body>" + text + "</body></html>");
			longLabel.setLocation(50, 0);
			longLabel.setSize(230,50);
			add(longLabel);
				
			JButton butInstall = new JButton("Go to Installation Page");
			butInstall.setLocation(20, 50);
			butInstall.setSize(250, 30);
			butInstall.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							downloadNow();
						}
					}
				);
			add(butInstall);
			
			JButton butRunExisting = new JButton("Run My Existing CSE-Online");
			butRunExisting.setLocation(20, 90);
			butRunExisting.setSize(250, 30);
			butRunExisting.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							downloadLater();
						}
					}
				);
			add(butRunExisting);
			
		
			JButton butCancel = new JButton("Close");
			butCancel.setLocation(20, 130);
			butCancel.setSize(250, 30);
			butCancel.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							cancel();
						}
					}
				);
			add(butCancel);
			
			
			setSize(300, 210);
			setLocationRelativeTo(null);
			// This call blocks until the dialog is hidden, which only downloadLater does; the
			// other two actions exit instead.
			setVisible(true);


	}
	
	private void downloadNow()
	{
		// The process exits right after asking BrowserLauncher to open the page.
		BrowserLauncher.openURL(installerURL);
		System.exit(0);
	}
	private void downloadLater()
	{
		// This is the only action that returns control to the code that created the dialog.
		setVisible(false);
	}
	
	private void cancel()
	{
		System.exit(0);
	}

}
