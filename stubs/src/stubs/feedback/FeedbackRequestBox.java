/*
 * Stand-in for the feedback system that the client loads as "Feedback System": a form owned by
 * the frame that asks for it; what the user sends is appended to feedback.txt in this
 * application's sandbox.
 */
package stubs.feedback;

import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.JODAFRequestBox;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FeedbackRequestBox extends JODAFRequestBox
{
	protected Object receiveRequest(String strSender, String strRequest, Object objData, String strReply) throws JODAFException
	{
		if (!strRequest.equals("GiveFeedbackForJODAF") && !strRequest.equals("GiveFeedback")) return null;
		final Object[] obj = (Object[]) objData;
		int type = ((Integer) obj[0]).intValue();
		final String title = type == 4 ? "Report Bug" : type == 7 ? "Request Feature" : "E-Mail";
		final JDialog dialog = new JDialog((Frame) obj[4], title + " - " + obj[1], true);
		final JTextArea text = new JTextArea(10, 40);
		JButton butSend = new JButton("Send");
		butSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String entry = title + " (" + obj[1] + ", " + obj[2] + ", " + obj[3] + "): " + text.getText() + "\n";
				try {
					Files.write(new File(getSandbox(), "feedback.txt").toPath(), entry.getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				catch (Exception ex) { ex.printStackTrace(); }
				dialog.setVisible(false);
			}
		});
		dialog.add(new JScrollPane(text), BorderLayout.CENTER);
		dialog.add(butSend, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo((Frame) obj[4]);
		dialog.setVisible(true);
		dialog.dispose();
		return null;
	}
}
