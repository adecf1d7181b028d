/*
 * Holds the resolved form of an application descriptor document: identity strings, request
 * entries, launcher names and four library sets. The constructor fixes the descriptor's URL and
 * its directory. setPersistentData then fills the fields from the XML and resolves relative paths
 * against that directory. Each parsed JODAFRequest writes its own library paths back into the
 * global set through getAbsolutePath and addGlobalLibrary. Callers read results through the public
 * fields and the count/index or array accessors, and getCopy builds a new descriptor from the same
 * URL.
 */
package cseo.jodaf.client.model;

import cseo.jodaf.client.xml.XMLParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;

// contains "resolved" information, usually parsing of requests
public class JODAFDescriptor
{
    /**
     * Raw document text exactly as passed to setPersistentData, kept alongside the parsed fields.
     */
    public String strUnparsedXML;
    public String descriptor_url;
    public String descriptor_directory;
    public String strJODAFVersion;
    public String strName;
    public String strAlias;
    public String strBriefDescription;
    public String strHomepage;
    public String strAuthor;
    public String strOrganization;
    public String strIconURL;
    public String strVersion;
    public String strDeployDate;
    public String strJODAFRequestBox;
    /**
     * Read with getValueBoolean from only_one_requestbox, and stays false until setPersistentData
     * runs.
     */
    public boolean bOnlyOneRequestbox;
    public String strCodebase;

    public String strCachedDescriptorFile;

    public String strResourceBrokerInterfaceURL;

    // JODAF-visibility options
    public boolean bHasBeenInstantiated = false;

    public ImageIcon imageIcon;

    /**
     * Holds JODAFRequest objects; vLaunchOptions holds the names of requests flagged as launch
     * requests plus any names added directly.
     */
    private Vector vRequest;
    private Vector vLaunchOptions;

    /**
     * Each library map uses the path as both key and value, so adding the same string twice keeps
     * one entry, and the array getters return entries in hash order, not insertion order.
     */
    private HashMap hmLocalLibraries;
    private HashMap hmGlobalLibraries;
    private HashMap hmNativeLibraries;
    private HashMap hmDownloadDontLoadLibraries;

    private Vector vectRemoteRunInfo;

    public JODAFDescriptor(String descriptor_url)
    {
        // Backslashes become forward slashes first so the lastIndexOf below also finds the
        // directory split in Windows paths; for example C:\apps\x.xml becomes C:/apps/x.xml with
        // directory C:/apps/.
        descriptor_url = descriptor_url.replace("\\","/");

        this.descriptor_url = descriptor_url;

        int nLastSlash = descriptor_url.lastIndexOf("/");
        // The directory keeps its trailing slash so relative paths can be appended directly; with
        // no slash at all, nLastSlash is -1 and the directory is the empty string.
        descriptor_directory = descriptor_url.substring(0,nLastSlash+1);
        vLaunchOptions = new Vector();
        vRequest = new Vector();
        vectRemoteRunInfo = new Vector();

        hmLocalLibraries = new HashMap();
        hmGlobalLibraries = new HashMap();
        hmNativeLibraries = new HashMap();
        hmDownloadDontLoadLibraries = new HashMap();
    }
    
    /**
     * Builds a fresh descriptor from the same URL, which recomputes the directory. It then copies
     * only the descriptive strings, codebase, cached file name, launcher names and the local,
     * global and native library sets.
     */
    public JODAFDescriptor getCopy()
    {
        JODAFDescriptor desc = new JODAFDescriptor(descriptor_url);
        desc.strName = strName;
        desc.strBriefDescription = strBriefDescription;
        desc.strHomepage = strHomepage;
        desc.strAuthor = strAuthor;
        desc.strOrganization = strOrganization;
        desc.strIconURL = strIconURL;
        desc.strVersion = strVersion;
        desc.strDeployDate = strDeployDate;
        desc.strJODAFRequestBox = strJODAFRequestBox;
        desc.strCodebase = strCodebase;
        desc.strCachedDescriptorFile = strCachedDescriptorFile;

        // Global paths were already normalized when first added, so re-adding them through
        // addGlobalLibrary yields the same keys.
        for(int i = 0; i < getAppLauncherCount(); i++)
            desc.addAppLauncher(getAppLauncher(i));

        String[] localLibrary = getLocalLibraryArray();
        for(int i = 0; i < localLibrary.length; i++)
            desc.addLocalLibrary(localLibrary[i]);

        String[] globalLibrary = getGlobalLibraryArray();
        for(int i = 0; i < globalLibrary.length; i++)
            desc.addGlobalLibrary(globalLibrary[i]);

        String[] nativeLibrary = getNativeLibraryArray();
        for(int i = 0; i < nativeLibrary.length; i++)
            desc.addNativeLibrary(nativeLibrary[i]);

        return desc;
    }

    public void addAppLauncher(String strAppLauncher)
    {
        vLaunchOptions.add(strAppLauncher);
    }

    public int getAppLauncherCount()
    {
        return vLaunchOptions.size();
    }

    public String getAppLauncher(int nIndex)
    {
        return (String)vLaunchOptions.get(nIndex);
    }

    public void addRequest(JODAFRequest req)
    {
        vRequest.add(req);
    }

    public int getRequestCount()
    {
        return vRequest.size();
    }

    public JODAFRequest getRequest(int nIndex)
    {
        return (JODAFRequest)vRequest.get(nIndex);
    }

    /**
     * A null path is ignored, and the path is stored as given, without slash normalization.
     */
    public void addLocalLibrary(String strLibrary)
    {
        if(strLibrary != null)
            hmLocalLibraries.put(strLibrary, strLibrary);
    }

    public int getLocalLibraryCount()
    {
        return hmLocalLibraries.size();
    }

    /**
     * Copies the map values into a new String array, so changing the array leaves the descriptor
     * untouched; an empty set gives a zero-length array.
     */
    public String[] getLocalLibraryArray()
    {
         Collection c = hmLocalLibraries.values();
         Object[] o = c.toArray();
         String[] str = new String[o.length];
         for(int i = 0; i < o.length; i++)
            str[i] = (String)o[i];
         return str;
    }


    public void addGlobalLibrary(String strLibrary)
    {
        // Normalizing before the put means C:\lib\a.jar and C:/lib/a.jar count as one entry. A
        // null path, which getAbsolutePath returns for null input, is skipped.
        if(strLibrary != null)
        {
            strLibrary = strLibrary.replace("\\", "/");
            hmGlobalLibraries.put(strLibrary, strLibrary);
        }
    }

    public int getGlobalLibraryCount()
    {
        return hmGlobalLibraries.size();
    }

    public String[] getGlobalLibraryArray()
    {
         Collection c = hmGlobalLibraries.values();
         Object[] o = c.toArray();
         String[] str = new String[o.length];
         for(int i = 0; i < o.length; i++)
            str[i] = (String)o[i];
         return str;
    }

    public void addNativeLibrary(String strLibrary)
    {
        if(strLibrary != null)
            hmNativeLibraries.put(strLibrary, strLibrary);
    }

    public int getNativeLibraryCount()
    {
        return hmNativeLibraries.size();
    }

    public String[] getNativeLibraryArray()
    {
         Collection c = hmNativeLibraries.values();

         Object[] o = c.toArray();
         String[] str = new String[o.length];
         for(int i = 0; i < o.length; i++)
            str[i] = (String)o[i];
         return str;
    }

    public void addDownloadDontLoadLibrary(String strLibrary)
    {
        if(strLibrary != null)
            hmDownloadDontLoadLibraries.put(strLibrary, strLibrary);
    }

    public int getDownloadDontLoadLibraryCount()
    {
        return hmDownloadDontLoadLibraries.size();
    }

    public String[] getDownloadDontLoadLibraryArray()
    {
         Collection c = hmDownloadDontLoadLibraries.values();

         Object[] o = c.toArray();
         String[] str = new String[o.length];
         for(int i = 0; i < o.length; i++)
            str[i] = (String)o[i];
         return str;
    }

    public String getAbsolutePath(String path)
    {
        if(path == null)
            return null;

        path = path.replace("\\","/");

        String returnString = path;

        if(!(path.startsWith("file:") || path.startsWith("http:") || path.startsWith("https:")))
            returnString = descriptor_directory + path;

        return returnString;
    }

    /**
     * The descriptor must already carry its final URL, because homepage, icon and request library
     * paths are resolved against descriptor_directory during this parse. Fields are read from
     * inside the jodaf_application element, not from the document root.
     */
    public void setPersistentData(String strCodebase, String strDocument)
    {
        strUnparsedXML = strDocument;

        XMLParser parserDoc = new XMLParser(strDocument);
        XMLParser parser = new XMLParser(parserDoc.getValue("jodaf_application"));

        strJODAFVersion = parser.getValue("jodaf_version");
        
        // A null codebase leaves any earlier strCodebase in place.
        if(strCodebase != null)
            this.strCodebase = strCodebase.replace("\\","/");

        strName = parser.getValue("name");
        
        strAuthor = parser.getValue("author");

        strOrganization = parser.getValue("organization");

        strHomepage = getAbsolutePath(parser.getValue("homepage"));

        strBriefDescription = parser.getValue("brief_description");
        strIconURL = getAbsolutePath(parser.getValue("icon"));

        strVersion = parser.getValue("version");
        
        strDeployDate = parser.getValue("deploy_date");

        strJODAFRequestBox = parser.getValue("requestbox");

        bOnlyOneRequestbox = parser.getValueBoolean("only_one_requestbox");
        strResourceBrokerInterfaceURL = parser.getValue("resource_broker_interface");

        // Each request parses its own XML fragment and, as a side effect, adds its input and reply
        // libraries to the global set. A request flagged launch_request also adds its name to the
        // launcher list.
        int nRequestCount = parser.getCount("request");
        for(int i = 0; i < nRequestCount; i++)
        {
            String strXML = parser.getValue("request",i);
            JODAFRequest req = new JODAFRequest(this);
            req.setPersistentData(strXML);
            if(req.bLaunchRequest)
                addAppLauncher(req.name);
            // Appended directly, which has the same effect as addRequest.
            vRequest.add(req);
        }

         // Library lists are read by dotted path to repeated library elements; the add methods
         // drop null entries and collapse duplicates.
         int nLocalLibraryCount = parser.getCount("local_library_list.library");
         for(int i = 0; i < nLocalLibraryCount; i++)
         {
             String library = parser.getValue("local_library_list.library",i);
             addLocalLibrary(library);
         }

         int nGlobalLibraryCount = parser.getCount("global_library_list.library");
         for(int i = 0; i < nGlobalLibraryCount; i++)
         {
             String library = parser.getValue("global_library_list.library",i);
             addGlobalLibrary(library);
         }

         int nNativeLibraryCount = parser.getCount("native_library_list.library");
         for(int i = 0; i < nNativeLibraryCount; i++)
         {
             String library = parser.getValue("native_library_list.library",i);
             addNativeLibrary(library);
         }

         int nDownloadDontLoadLibraryCount = parser.getCount("download_dont_load_library_list.library");
         for(int i = 0; i < nDownloadDontLoadLibraryCount; i++)
         {
             String library = parser.getValue("download_dont_load_library_list.library",i);
             addDownloadDontLoadLibrary(library);
         }
    }
}
