/*
 * Shows one request's properties in a read-only window as HTML. The constructor adds the File
 * menu, puts blank labels around a scrolling editor pane and fills the pane through setupTextarea.
 * setupTextarea writes an outer table with one row per field and a nested table for each section
 * that is present, passing every value through escapeHtml. Homepage rows become links, and clicks
 * on them go to Hyperactive. Both the Exit item and close hide and dispose the frame.
 */
package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.model.JODAFRequest;
import cseo.jodaf.client.resources.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class VRequestProperties extends JFrame {
	
	JODAFRequest req;
	
   // Opens activated hyperlinks in the browser.
   class Hyperactive implements HyperlinkListener {
         /**
          * Only ACTIVATED events (clicks) open a link; hover events such as ENTERED and EXITED
          * arrive here too and are ignored. getDescription returns the raw href text, so this
          * works even when that text is not a URL Java can parse.
          */
         public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
               String strURL = e.getDescription();
               BrowserLauncher.openURL(strURL);
            }
         }
   }

   public VRequestProperties(Desktop desktop, JODAFRequest req) {
		super("Request Properties");
		
		// desktop and desktop.jodaf must be non-null here, because the icon is looked up through
		// them.
		setIconImage(desktop.jodaf.getIcon("cse-online16x16").getImage());
		
		createMenuBar();
		
		getContentPane().setLayout(new BorderLayout());
		
		// The blank labels in the four edge regions only pad the CENTER pane with a margin.
		getContentPane().add(new JLabel("  "), BorderLayout.NORTH);
		getContentPane().add(new JLabel("  "), BorderLayout.WEST);
		getContentPane().add(new JLabel("  "), BorderLayout.EAST);
		getContentPane().add(new JLabel("  "), BorderLayout.SOUTH);

		JEditorPane epInfo = new JEditorPane();
		// The pane is filled before setCaretPosition(0), so the view opens scrolled to the top of
		// the new text.
		setupTextarea(epInfo, req);
		// A JEditorPane fires hyperlink events only while it is not editable, so this line is
		// needed for the listener added below to work.
		epInfo.setEditable(false);
		epInfo.setCaretPosition(0);
		epInfo.addHyperlinkListener(new Hyperactive());
		getContentPane().add(new JScrollPane(epInfo), BorderLayout.CENTER);
		
		setSize(700,600);
		setLocationRelativeTo(null);
		
		// The constructor shows the frame itself, so callers only construct it.
		setVisible(true);		
	}
	
	protected void createMenuBar() {
		JMenuBar menuBar = new JMenuBar(); 

	    JMenu menu;
	    JMenuItem menuItem;

	    // Build the first menu.
	    menu = new JMenu("File");
	    menu.setMnemonic(KeyEvent.VK_F);
	    menuBar.add(menu);
	
	    menuItem = new JMenuItem("Exit");
	    menuItem.setMnemonic(KeyEvent.VK_X);
	    // The Alt+X accelerator runs Exit even when the menu is closed. The X mnemonic works only
	    // while the File menu is open.
	    menuItem.setAccelerator(KeyStroke.getKeyStroke( 
	            KeyEvent.VK_X, ActionEvent.ALT_MASK));
	    menuItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	// The qualified this refers to the frame, not to the anonymous listener.
	            	VRequestProperties.this.close();              
	             }
	    });
	    menu.add(menuItem);
	    
		setJMenuBar(menuBar);
	}

	private void setupTextarea(JEditorPane ep, JODAFRequest req) {
		// The content type has to be set before setText, or the markup would be shown as literal
		// text.
		ep.setContentType("text/html");
		
		// A null request leaves an empty pane and no table.
		if (req==null) {
			ep.setText("");
			return;
		}
		
		StringBuffer buf = new StringBuffer();

		buf.append("<html>");
		buf.append("<body bgcolor='cccccc'>");
		
		buf.append("<CENTER><H2>Request Description</H2></CENTER>\n");

		buf.append("<CENTER>");
		buf.append("<TABLE width=98% border=1>");
		
		buf.append("<TR><TD><B>Request</B></TD><TD>" + escapeHtml(req.name) + "</TD></TR>\n");
		
		if (req.bLaunchRequest) {
			// This row is written only when the flag is true, so its cell always reads "true".
			buf.append("<TR><TD><B>Launch Request</B></TD><TD>" + req.bLaunchRequest + "</TD></TR>\n");
		}
		
		buf.append("<TR><TD><B>Description</B></TD><TD>" + escapeHtml(req.description) + "</TD></TR>\n");
		
		// The Input section depends on input_schema, while the two reply sections below depend on
		// their description. Inside a section, the Desc and Schema rows are always written, so a
		// null value there shows as the text "null".
		if (req.input_schema != null) {
			buf.append("<TR><TD><B>Input</B></TD>");
			buf.append("<TD>\n");
			
			buf.append("<TABLE border=0>\n");		
	
			buf.append("<TR><TD><B>Desc</B></TD><TD>" + escapeHtml(req.input_description) + "</TD></TR>\n");
			buf.append("<TR><TD><B>Schema</B></TD><TD>" + escapeHtml(req.input_schema) + "</TD></TR>\n");
			
			if (req.input_library != null) {
				buf.append("<TR><TD><B>Library</B></TD><TD>" + escapeHtml(req.input_library) + "</TD></TR>\n");
			}

			if (req.input_homepage != null) {
				// The same escaped text is used in the href attribute. &quot; keeps a quote in the
				// value from ending the attribute.
				buf.append("<TR><TD><B>Homepage</B></TD><TD><a href=\"" + escapeHtml(req.input_homepage) + "\">" + escapeHtml(req.input_homepage) + "</a></TD></TR>\n");
			}
		
			buf.append("</TABLE>\n");
			buf.append("</TD></TR>");
		}
		
		if (req.synchreply_description != null) {
			buf.append("<TR><TD><B>Synchronous Reply</B></TD>");
			buf.append("<TD>\n");
			
			buf.append("<TABLE border=0>\n");		
	
			buf.append("<TR><TD><B>Desc</B></TD><TD>" + escapeHtml(req.synchreply_description) + "</TD></TR>\n");
			buf.append("<TR><TD><B>Schema</B></TD><TD>" + escapeHtml(req.synchreply_schema) + "</TD></TR>\n");
			
			if (req.synchreply_library != null) {
				buf.append("<TR><TD><B>Library</B></TD><TD>" + escapeHtml(req.synchreply_library) + "</TD></TR>\n");
			}

			if (req.synchreply_homepage != null) {
				buf.append("<TR><TD><B>Homepage</B></TD><TD><a href=\"" + escapeHtml(req.synchreply_homepage) + "\">" + escapeHtml(req.synchreply_homepage) + "</a></TD></TR>\n");
			}
		
			buf.append("</TABLE>\n");
			buf.append("</TD></TR>");
		}
		
		if (req.asynchreply_description != null) {
			buf.append("<TR><TD><B>Asynchronous Reply</B></TD>");
			buf.append("<TD>\n");
			
			buf.append("<TABLE border=0>\n");		
	
			buf.append("<TR><TD><B>Desc</B></TD><TD>" + escapeHtml(req.asynchreply_description) + "</TD></TR>\n");
			buf.append("<TR><TD><B>Schema</B></TD><TD>" + escapeHtml(req.asynchreply_schema) + "</TD></TR>\n");
			
			if (req.asynchreply_library != null) {
				buf.append("<TR><TD><B>Library</B></TD><TD>" + escapeHtml(req.asynchreply_library) + "</TD></TR>\n");
			}

			if (req.asynchreply_homepage != null) {
				buf.append("<TR><TD><B>Homepage</B></TD><TD><a href=\"" + escapeHtml(req.asynchreply_homepage) + "\">" + escapeHtml(req.asynchreply_homepage) + "</a></TD></TR>\n");
			}
		
			buf.append("</TABLE>\n");
			buf.append("</TD></TR>");
		}

		buf.append("</TABLE>");
		buf.append("</CENTER>");

		buf.append("</body>");
		buf.append("</html>");

		// The whole document goes in through one setText call after it is built.
		ep.setText(buf.toString());
	}

	/**
	 * Replaces the five HTML-special characters with entities. For example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;. A null value becomes the text "null".
	 */
	private static String escapeHtml(Object value) {
		// The buffer starts at the input length. Each entity makes the output longer, so the
		// buffer grows as needed.
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				// For example, it's becomes it&#39;s.
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void close() {
		// dispose releases the frame's native window resources once it is hidden.
		setVisible(false);
		dispose();
	}

}
