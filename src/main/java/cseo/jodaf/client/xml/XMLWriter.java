package cseo.jodaf.client.xml;

/**
 * Construct XML data.
 *
 * The methods of this class will construct a string containing XML data.
 * <p>
 * Class import statements:
 *
 * {@code
import cseo.jodaf.client.xml.XMLWriter;
}
 *
 * Method calls for this class (they are static):
 *
 * {@code
    public static void addStartTag(StringBuffer buf, String strTag)
    public static void addEndTag(StringBuffer buf, String strTag)
    
    public static void addData(StringBuffer buf, String strName, int nValue)
    public static void addData(StringBuffer buf, String strName, double fValue)
    public static void addData(StringBuffer buf, String strName, boolean bValue)
    public static void addData(StringBuffer buf, String strName, String strValue)
}
 */
public class XMLWriter
{
    /**
     * Create start tag.
     *
     * @param buf String buffer.
     * @param strTag Tag name.
     */
    public static void addStartTag(StringBuffer buf, String strTag)
    {
        // Every tag ends its line, so nested elements come out one per line.
        buf.append("<"+strTag+">\n");
    }
    
    /**
     * Create end tag.
     *
     * @param buf String buffer.
     * @param strTag Tag name.
     */
    public static void addEndTag(StringBuffer buf, String strTag)
    {
        buf.append("</"+strTag+">\n");
    }
    
    /**
     * Append an integer to string buffer. Add formatted entry to XML data.
     * 
     * @param buf String buffer.
     * @param strName  Element name.
     * @param nValue Element value.
     */
    public static void addData(StringBuffer buf, String strName, int nValue)
    {
        addData(buf, strName, Integer.toString(nValue));
    }
    
    /**
     * Append floating point value to string buffer. Add formatted entry to XML data.
     * 
     * @param buf String buffer.
     * @param strName  Element name.
     * @param fValue Element value.
     */
    public static void addData(StringBuffer buf, String strName, double fValue)
    {
        // Double.toString output such as "1.0E10" is read back by Double.parseDouble.
        addData(buf, strName, Double.toString(fValue));
    }
    
    /**
     * Append boolean value to string buffer. Add formatted entry to XML data.
     * 
     * @param buf String buffer.
     * @param strName  Element name.
     * @param bValue Element value.
     */
    public static void addData(StringBuffer buf, String strName, boolean bValue)
    {
        // Gives "true" or "false", which XMLParser.getValueBoolean reads back.
        addData(buf, strName, Boolean.toString(bValue));
    }
    
    /**
     * Append text to string buffer. Add formatted entry to XML data.
     * 
     * @param buf String buffer.
     * @param strName  Element name.
     * @param strValue Element value.
     */
    public static void addData(StringBuffer buf, String strName, String strValue)
    {
        if(strValue == null) {
            // A null value becomes an empty element, which XMLParser reads back as an empty
            // string, not null.
            buf.append("<"+strName+"></"+strName+">\n");
        } else {
            // Markup characters are written as entities, which XMLParser reads back.
            strValue = strValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Text containing a newline starts on its own line after the opening tag; the closing
            // tag follows the text directly, so it is on its own line only when the text ends with
            // a newline.
            int nNewline = strValue.indexOf("\n");
            if(nNewline == -1) {
                buf.append("<"+strName+">"+strValue+"</"+strName+">\n");
            } else {
                buf.append("<"+strName+">\n"+strValue+"</"+strName+">\n");
            }
        }
    }
}
