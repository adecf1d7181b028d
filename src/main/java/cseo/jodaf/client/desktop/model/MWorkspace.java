/*
 * Wraps one named workspace's application list and serializes it as a Workspace element around the
 * list's XML. setPersistentData reads back the Workspace.ApplicationList path that
 * getPersistentData produces. The workspace name itself is not written into the XML.
 */
package cseo.jodaf.client.desktop.model;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.xml.XMLParser;
import cseo.jodaf.client.xml.XMLWriter;

// CSE Online Desktop, Workspace State

public class MWorkspace
{
    Desktop desktop;

    public MApplicationList application_list;

    public String workspace_name;

    public MWorkspace(Desktop desktop, String workspace_name)
    {
        this.workspace_name = workspace_name;
        this.desktop = desktop;
        application_list = new MApplicationList(desktop);
    }

    public MApplicationList getAppList()
    {
        return application_list;
    }

    public String getPersistentData()
    {
        StringBuffer buf = new StringBuffer();
        XMLWriter.addStartTag(buf, "Workspace");
            // The list's XML goes between the Workspace tags, which is why the reader looks it up
            // under Workspace.ApplicationList.
            application_list.getPersistentData(buf);
        XMLWriter.addEndTag(buf, "Workspace");

        return buf.toString();
    }

    public void setPersistentData(String strXML)
    {
        XMLParser parser = new XMLParser(strXML);
        application_list.setPersistentData(parser.getValue("Workspace.ApplicationList"));
    }
}
