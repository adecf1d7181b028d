/*
 * Loads a fixed set of desktop icons once, at construction, and serves them by key from a map.
 * Keys are the strings callers pass to getImage; paths are looked up on the classpath first.
 */
package cseo.jodaf.client.desktop.resources;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class DIcons
{
    private HashMap hmIcons;

    public DIcons()
    {
        hmIcons = new HashMap();
        loadIcons();
    }

    public void loadIcons()
    {
        hmIcons.put("GenericApp", LoadIcon("cseo/jodaf/client/desktop/resources/image/GenericApp.png"));
        hmIcons.put("CSEObanner", LoadIcon("cseo/jodaf/client/desktop/resources/image/CSEObanner.jpg"));
        hmIcons.put("cse-online16x16", LoadIcon("cseo/jodaf/client/desktop/resources/image/cse-online16x16.jpg"));
        hmIcons.put("cse-online24x24", LoadIcon("cseo/jodaf/client/desktop/resources/image/cse-online24x24.jpg"));
        hmIcons.put("cse-online32x32", LoadIcon("cseo/jodaf/client/desktop/resources/image/cse-online32x32.png"));
        hmIcons.put("Catalog", LoadIcon("cseo/jodaf/client/desktop/resources/image/Catalog16x16.jpg"));
        hmIcons.put("GlobalFileExplorer", LoadIcon("cseo/jodaf/client/desktop/resources/image/GFE16x16.jpg"));
        hmIcons.put("ResourceBroker", LoadIcon("cseo/jodaf/client/desktop/resources/image/RB16x16.jpg"));
    }

    /**
     * Tries the classpath resource first; if that throws, it retries with the string as a plain
     * file path, so each key normally gets an ImageIcon object, which may hold no image.
     */
    private ImageIcon LoadIcon(String image)
    {
        ImageIcon img = null;

        try
        {
            URL url = null;

            url = getClass().getClassLoader().getResource(image);
            img = new ImageIcon(url);
        }
        catch (Exception e)
        {
            img = new ImageIcon(image);
        }

        return img;
    }

    /**
     * Returns null for any key not put in loadIcons.
     */
    public ImageIcon getImage(String strImage)
    {
        return (ImageIcon) hmIcons.get(strImage);
    }
}
