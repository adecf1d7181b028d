/*
 * Holds one desktop application entry: its descriptor URL, name, icon, desktop placement, launch
 * strings and configuration, plus title lines with offsets. setPersistentData fills the fields
 * from an XML fragment, and getPersistentData writes the same tags back inside an Application
 * element, so the two must stay in step tag for tag. The icon travels as a hex string of its Java
 * serialization. Decoding accepts only the classes named in ICON_CLASSES.
 */
package cseo.jodaf.client.desktop.model;

import cseo.jodaf.client.controller.EncryptionTool;
import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.xml.XMLParser;
import cseo.jodaf.client.xml.XMLWriter;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

import javax.swing.ImageIcon;

// CSE Online Desktop, Application Descriptor

public class MApplication
{
    // classes that make up a serialized ImageIcon
    private static final String[] ICON_CLASSES = {
        "javax.swing.ImageIcon",
        "javax.swing.ImageIcon$AccessibleImageIcon",
        "java.lang.String",
        "[I"
    };

    Desktop desktop;

    public String descriptor_url;
    public String appname;
    public ImageIcon imageIcon;

    public boolean on_desktop;
    public int x_pos;
    public int y_pos;

    public int selected_launch_option;
    /**
     * Holds String entries only, since getLaunch casts each one to String; order is kept as added
     * or as read from launch_list.
     */
    public Vector vectLaunchList;

    public String configuration;

    // the text rectangle on the desktop
    public Rectangle2D text_rectangle;
    public int text_rectangle_xoffset;
    public int text_rectangle_yoffset;

    /**
     * One title line with its offsets; titles live only in memory and are neither written by
     * getPersistentData nor read by setPersistentData.
     */
    class Title
    {
        public String value;
        public int xoffset;
        public int yoffset;
    }
    Vector vectTitle;

    public MApplication(Desktop desktop)
    {
        this.desktop = desktop;
        vectLaunchList = new Vector();
        vectTitle = new Vector();
        // Starts null and nothing in this class assigns it later, so code reading text_rectangle
        // must allow for null.
        text_rectangle = null;
    }

    public int getLaunchCount()
    {
        return vectLaunchList.size();
    }

    public void addLaunch(String strLaunch)
    {
        vectLaunchList.add(strLaunch);
    }

    public String getLaunch(int index)
    {
        // Vector.get throws ArrayIndexOutOfBoundsException for an index outside
        // 0..getLaunchCount()-1.
        return (String) vectLaunchList.get(index);
    }

    public void removeLaunch(int index)
    {
        // Later entries shift down by one, so any index a caller holds past this point now names
        // the next launch.
        vectLaunchList.remove(index);
    }

    public void addTitle(String value, int xoffset, int yoffset)
    {
        Title title = new Title();
        title.value = value;
        title.xoffset = xoffset;
        title.yoffset = yoffset;
        vectTitle.add(title);
    }

    public int getTitleCount()
    {
        return vectTitle.size();
    }

    /**
     * The same index addresses the text and both offsets of one title, in the order addTitle was
     * called.
     */
    public String getTitle(int index)
    {
        return ((Title)vectTitle.get(index)).value;
    }
    public int getXOffset(int index)
    {
        return ((Title)vectTitle.get(index)).xoffset;
    }
    public int getYOffset(int index)
    {
        return ((Title)vectTitle.get(index)).yoffset;
    }

    /**
     * Launch strings are appended to vectLaunchList without clearing it first, so loading into an
     * object that already has launches keeps the old ones ahead of the loaded ones.
     */
    public void setPersistentData(String strData)
    {
        XMLParser parser = new XMLParser(strData);
        descriptor_url = parser.getValue("descriptor_url");

        appname = parser.getValue("appname");

        String icon_hexstring = parser.getValue("icon_hexstring");
        // Gives null when the hex cannot be decoded or names a class outside ICON_CLASSES, so
        // imageIcon may be null after loading.
        imageIcon = hexstringToImage(icon_hexstring);

        on_desktop = parser.getValueBoolean("on_desktop");
        x_pos = parser.getValueInt("x_pos");
        y_pos = parser.getValueInt("y_pos");

        selected_launch_option = parser.getValueInt("selected_launch_option");

        // Reads each repeated launch element under launch_list by index, in document order,
        // matching the order getPersistentData writes them.
        for (int i=0; i<parser.getCount("launch_list.launch"); i++)
        {
            String strLaunch = parser.getValue("launch_list.launch", i);
            vectLaunchList.add(strLaunch);
        }

        configuration = parser.getValue("configuration");
    }

    /**
     * Appends to the caller's buffer rather than returning a string, so MApplicationList can write
     * every application into one shared buffer.
     */
    public void getPersistentData(StringBuffer buf)
    {
        XMLWriter.addStartTag(buf, "Application");

        XMLWriter.addData(buf, "descriptor_url", descriptor_url);
        XMLWriter.addData(buf, "appname", appname);

        // When serialization fails the helper returns null, and that null is what gets passed to
        // addData.
        XMLWriter.addData(buf, "icon_hexstring", imageToHexstring(imageIcon));

        XMLWriter.addData(buf, "on_desktop", on_desktop);
        XMLWriter.addData(buf, "x_pos", x_pos);
        XMLWriter.addData(buf, "y_pos", y_pos);
        XMLWriter.addData(buf, "selected_launch_option", selected_launch_option);

        XMLWriter.addStartTag(buf, "launch_list");
        for(int i=0; i<vectLaunchList.size(); i++)
        {
            String strLaunch = (String) vectLaunchList.get(i);
            XMLWriter.addData(buf, "launch", strLaunch);
        }
        XMLWriter.addEndTag(buf, "launch_list");

        XMLWriter.addData(buf, "configuration", configuration);

        XMLWriter.addEndTag(buf, "Application");
    }


    /**
     * Serializes the icon with ObjectOutputStream and hex-encodes the bytes; on IOException it
     * prints the trace and returns null.
     */
    private String imageToHexstring(ImageIcon ii)
    {
        try
        {
            //serialize to a byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream objOutput = new ObjectOutputStream(baos);
            objOutput.writeObject(ii);
            // Closing flushes the stream, so the byte array taken next holds the complete
            // serialized object.
            objOutput.close();
            byte b[] = baos.toByteArray();

            //convert bytes to hex string
            String hex = EncryptionTool.byteArrayToHexString(b);

            return hex;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses imageToHexstring; any exception, including a rejected class or an object that is
     * not an ImageIcon, ends in null.
     */
    private ImageIcon hexstringToImage(String hexstring)
    {
        try
        {
            //unserialize from a byte array
            byte b[] = EncryptionTool.hexStringToByteArray(hexstring);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream objInput = new ObjectInputStream(bais)
            {
                // Called for each class descriptor in the stream; a name not in ICON_CLASSES stops
                // decoding with InvalidClassException before that class is resolved.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    for (int i=0; i<ICON_CLASSES.length; i++)
                    {
                        if (ICON_CLASSES[i].equals(name))
                        {
                            return super.resolveClass(desc);
                        }
                    }
                    throw new InvalidClassException(name, "unexpected class in icon data");
                }

                // Dynamic proxy descriptors are always rejected, so the stream can only name the
                // listed classes.
                protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                {
                    throw new InvalidClassException("proxy", "unexpected class in icon data");
                }
            };
            ImageIcon ii = (ImageIcon) objInput.readObject();
            objInput.close();

            return ii;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
