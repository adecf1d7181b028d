/*
 * Stand-in for an application offered by the catalog, as an example of what applications get from
 * the client: its login, its configuration kept with the workspace, and files opened and saved
 * through the global file explorer.
 */
package stubs.example;

import cseo.jodaf.client.FilePackage;
import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.JODAFRequestBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import stubs.example.notes.NoteFormat;

public class ExampleRequestBox extends JODAFRequestBox
{
	protected Object receiveRequest(String strSender, String strRequest, Object objData, String strReply) throws JODAFException
	{
		String login = (String) sendRequest(getJODAFRequestBoxID(), "GetUsersLogin", null, null);
		if (strRequest.equals("Show Login")) {
			String email = (String) sendRequest(getJODAFRequestBoxID(), "GetUsersEmail", null, null);
			JOptionPane.showMessageDialog(null, "Signed in as " + login + " (" + email + ").", "Example Login", JOptionPane.INFORMATION_MESSAGE);
		}
		else if (strRequest.equals("Open Notepad")) {
			openNotepad(NoteFormat.title(login));
		}
		return null;
	}

	void openNotepad(String title) throws JODAFException
	{
		final JFrame frame = new JFrame(title);
		final JTextArea text = new JTextArea(20, 60);
		byte[] configuration = (byte[]) sendRequest(getJODAFRequestBoxID(), "GetMyConfiguration", null, null);
		if (configuration != null) text.setText(new String(configuration));

		JButton butOpen = new JButton("Open");
		butOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FilePackage[] packages = fileOpenDialog(new FilePackage(frame, NoteFormat.FILTER));
				if (packages != null && packages.length > 0) text.setText(packages[0].getFileAsString());
			}
		});
		JButton butSave = new JButton("Save As");
		butSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FilePackage saved = fileSaveAsDialog(new FilePackage(frame, null, text.getText().getBytes()));
				if (saved != null) frame.setTitle(saved.getFileName());
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					sendRequest(getJODAFRequestBoxID(), "SetMyConfiguration", text.getText().getBytes(), null);
				}
				catch (JODAFException ex) { ex.displayErrorAsPopup(); }
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(butOpen);
		buttons.add(butSave);
		frame.add(new JScrollPane(text), BorderLayout.CENTER);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
