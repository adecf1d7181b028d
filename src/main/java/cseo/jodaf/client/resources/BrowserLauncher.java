/*
 * Opens a URL in the browser through java.awt.Desktop where browsing is supported, else starts the
 * usual opener command for the OS named in os.name. Any failure is printed and never thrown to the
 * caller.
 */
package cseo.jodaf.client.resources;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the user's web browser.
 */
public class BrowserLauncher
{
	public static void openURL(String url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("windows") > -1)
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			else if (os.indexOf("mac") > -1)
				new ProcessBuilder("open", url).start();
			else
				new ProcessBuilder("xdg-open", url).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
