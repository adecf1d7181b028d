/*
 * Keeps the ordered list of application entries for one workspace and converts it to and from XML.
 * Writing wraps each entry's own Application element inside ApplicationList. Reading creates a
 * fresh MApplication for every Application element found and appends it, so the list grows rather
 * than being replaced.
 */
package cseo.jodaf.client.desktop.model;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.xml.XMLParser;
import cseo.jodaf.client.xml.XMLWriter;

import java.util.Vector;

// CSE Online Desktop, Application List

public class MApplicationList
{
    Desktop desktop;

    Vector vectApplicationList;

    public MApplicationList(Desktop desktop)
    {
        this.desktop = desktop;
        vectApplicationList = new Vector();
    }

    public int getApplicationCount()
    {
        return vectApplicationList.size();
    }

    public void addApplication(MApplication mApplication)
    {
        vectApplicationList.add(mApplication);
    }

    public MApplication getApplication(int index)
    {
        return (MApplication) vectApplicationList.get(index);
    }

    /**
     * Linear search returning the first entry whose descriptor URL equals the argument exactly, or
     * null when none matches; with duplicate URLs the later entries are never returned here.
     */
    public MApplication getApplication(String descriptor_url)
    {
        for (int i=0; i<vectApplicationList.size(); i++)
        {
            MApplication app = (MApplication) vectApplicationList.get(i);
            if (app.descriptor_url.compareTo(descriptor_url) == 0)
            {
                return app;
            }
        }
        return null;
    }

    public void removeApplication(int index)
    {
        vectApplicationList.remove(index);
    }
    /**
     * Vector.remove drops the first occurrence by equals, which for MApplication is object
     * identity because it does not override equals.
     */
    public void removeApplication(MApplication app)
    {
        vectApplicationList.remove(app);
    }

    public void getPersistentData(StringBuffer buf)
    {
        XMLWriter.addStartTag(buf, "ApplicationList");

        for (int i=0; i<vectApplicationList.size(); i++)
        {
            MApplication mApp = (MApplication) vectApplicationList.get(i);
            mApp.getPersistentData(buf);
        }

        XMLWriter.addEndTag(buf, "ApplicationList");
    }

    public void setPersistentData(String strData)
    {
        XMLParser parserApplication = new XMLParser(strData);

        // getCount is re-evaluated on each pass, and getValue with an index returns the content of
        // the i-th Application element.
        for (int i=0; i<parserApplication.getCount("Application"); i++)
        {
            MApplication mApp = new MApplication(desktop);
            mApp.setPersistentData(parserApplication.getValue("Application", i));
            vectApplicationList.add(mApp);
        }
    }
}
