/*
 * Parses one request element of a descriptor into its name, launch flag and three message parts:
 * input, synchronous reply and asynchronous reply. Each part has a description, schema, library
 * and homepage. Library and homepage paths are resolved through the owning descriptor, and each
 * resolved library is also registered in that descriptor's global library set.
 */
package cseo.jodaf.client.model;

import cseo.jodaf.client.xml.XMLParser;

// contains "resolved" data from requests
public class JODAFRequest
{
    /**
     * The owning descriptor must be non-null before setPersistentData runs, since that method
     * calls getAbsolutePath and addGlobalLibrary on it.
     */
    JODAFDescriptor desc;
    public String name;
    public boolean bLaunchRequest;
    public String description;

    public String input_description;
    public String input_schema;
    public String input_library;
    public String input_homepage;

    public String synchreply_description;
    public String synchreply_schema;
    public String synchreply_library;
    public String synchreply_homepage;

    public String asynchreply_description;
    public String asynchreply_schema;
    public String asynchreply_library;
    public String asynchreply_homepage;

    public JODAFRequest(JODAFDescriptor desc)
    {
        this.desc = desc;
        bLaunchRequest = false;
    }

    /**
     * Descriptions and schemas are kept as read, while library and homepage values are made
     * absolute against the descriptor's directory. A library path already in the global set adds
     * no new entry, since that set is keyed on the path.
     */
    public void setPersistentData(String strXML)
    {
        XMLParser parser = new XMLParser(strXML);

        name = parser.getValue("name");
        bLaunchRequest = parser.getValueBoolean("launch_request");
        description = parser.getValue("description");

        input_description = parser.getValue("input.description");
        input_schema = parser.getValue("input.schema");
        input_library = desc.getAbsolutePath(parser.getValue("input.library"));
        input_homepage = desc.getAbsolutePath(parser.getValue("input.homepage"));

        // A null library value passes through getAbsolutePath as null and is then ignored by
        // addGlobalLibrary.
        desc.addGlobalLibrary(input_library);

        synchreply_description = parser.getValue("synchronous_reply.description");
        synchreply_schema = parser.getValue("synchronous_reply.schema");
        synchreply_library = desc.getAbsolutePath(parser.getValue("synchronous_reply.library"));
        synchreply_homepage = desc.getAbsolutePath(parser.getValue("synchronous_reply.homepage"));

        desc.addGlobalLibrary(synchreply_library);

        asynchreply_description = parser.getValue("asynchronous_reply.description");
        asynchreply_schema = parser.getValue("asynchronous_reply.schema");
        asynchreply_library = desc.getAbsolutePath(parser.getValue("asynchronous_reply.library"));
        asynchreply_homepage = desc.getAbsolutePath(parser.getValue("asynchronous_reply.homepage"));

        desc.addGlobalLibrary(asynchreply_library);
    }

}
