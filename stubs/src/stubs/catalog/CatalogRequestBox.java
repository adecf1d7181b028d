/*
 * Stand-in for the application catalog that the client loads as "CSEO App Catalog": lists the
 * applications the stand-in server offers (catalog.txt beside this descriptor, a name and a
 * descriptor path on each line) and sends the chosen descriptor URLs back to the sender.
 */
package stubs.catalog;

import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.JODAFRequestBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class CatalogRequestBox extends JODAFRequestBox
{
	protected Object receiveRequest(final String strSender, String strRequest, Object objData, final String strReply) throws JODAFException
	{
		if (!strRequest.equals("LaunchJODAFRegistry")) return null;
		final String[] names, urls;
		try {
			URL urlList = new URL(new URL(getDescriptorURL()), "catalog.txt");
			InputStream stream = urlList.openStream();
			String[] lines = new String(stream.readAllBytes(), "UTF-8").trim().split("\n");
			stream.close();
			names = new String[lines.length];
			urls = new String[lines.length];
			for (int i = 0; i < lines.length; i++) {
				String[] line = lines[i].split("\t");
				names[i] = line[0];
				urls[i] = new URL(urlList, line[1].trim()).toString();
			}
		}
		catch (Exception e) {
			throw new JODAFException(this, "The catalog could not be read: " + e);
		}

		final JDialog dialog = new JDialog((java.awt.Frame) null, "CSEO App Catalog", true);
		final JList list = new JList(names);
		JButton butAdd = new JButton("Add to Workspace");
		butAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] selected = list.getSelectedIndices();
				String[] chosen = new String[selected.length];
				for (int i = 0; i < selected.length; i++) chosen[i] = urls[selected[i]];
				dialog.setVisible(false);
				try {
					if (chosen.length > 0) sendRequest(strSender, strReply, chosen, null);
				}
				catch (JODAFException ex) { ex.displayErrorAsPopup(); }
			}
		});
		dialog.add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.add(butAdd, BorderLayout.SOUTH);
		dialog.setSize(320, 240);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.dispose();
		return null;
	}
}
