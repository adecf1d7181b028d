package cseo.jodaf.client.xml;

/**
 * Class to parse a chunk of XML
 * 
 * This class is used to read in a string containing XML data and respond to requests for data.
 * 
 * Class import statements:
 * 
 * {@code
import cseo.jodaf.client.xml.XMLParser;
}
 * 
 * Method calls for this class:
 * 
 * {@code
    // Constructor
    public XMLParser(String strDocument)
    
    // Get text
    public String getValue(String strName)
    public String getValue(String strName, int nIndex)
    
    // Get integer
    public int getValueInt(String strName)
    public int getValueInt(String strName, int nIndex)
    
    // Get float
    public float getValueFloat(String strName)
    public float getValueFloat(String strName, int nIndex)
    
    // Get double
    public double getValueDouble(String strName)
    public double getValueDouble(String strName, int nIndex)
    
    // Get boolean
    
    public boolean getValueBoolean(String strName)
    public boolean getValueBoolean(String strName, int nIndex)
    
    // Get array count
    public int getCount(String strFullTag)
}
 */
public class XMLParser
{
    /**
     * The whole document is held as one string, and every lookup scans it again from the start.
     */
    String strDocument;
    
    /**
     * Constructor: Sets xml text to be parsed and queried.
     * 
     * @param strDocument Xml text.
     */
    public XMLParser(String strDocument)
    {
        this.strDocument = new String(strDocument);
    }
    
    /**
     * Get member value.
     * 
     * @param strName Value name.
     * @return Fetched value (a string).
     */
    public String getValue(String strName)
    {
        return parseValue(strDocument, strName, 0);
    }
    
    /**
     * Get value in an array.
     * 
     * @param strName Value name.
     * @param nIndex Array index.
     * @return Fetched value (a string).
     */
    public String getValue(String strName, int nIndex)
    {
        return parseValue(strDocument, strName, nIndex);
    }
    
    /**
     * Get integer.
     * 
     * @param strName Value name.
     * @return Fetched value (as an integer).
     */
    public int getValueInt(String strName)
    {
        // A missing or non-numeric value prints a stack trace and returns 0, so 0 cannot be told
        // apart from absent.
        int nReturn = 0;
        
        try {
          nReturn = Integer.parseInt(parseValue(strDocument, strName, 0));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return nReturn;
    }
    
    /**
     * Get integer in an array.
     * 
     * @param strName Value name.
     * @param nIndex Array index.
     * @return Fetched value (as an integer).
     */
    public int getValueInt(String strName, int nIndex)
    {
        int nReturn = 0;
        
        try {
            nReturn = Integer.parseInt(parseValue(strDocument, strName, nIndex));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return nReturn;
    }
    
    /**
     * Get floating-point value.
     * 
     * @param strName Value name.
     * @return Fetched value (as a float).
     */
    public float getValueFloat(String strName)
    {
        // Parse failures, including a missing value, fall back to 0.
        float fReturn = 0;
        
        try {
            fReturn = Float.parseFloat(parseValue(strDocument, strName, 0));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return fReturn;
    }
    
    /**
     * Get floating-point value in an array.
     * 
     * @param strName Value name.
     * @param nIndex Array index.
     * @return Fetched value (as a float).
     */
    public float getValueFloat(String strName, int nIndex)
    {
        float fReturn = 0f;
        
        try {
            fReturn = Float.parseFloat(parseValue(strDocument, strName, nIndex));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return fReturn;
    }
    
    /**
     * Get floating-point value.
     * 
     * @param strName Value name.
     * @return Fetched value (as a double).
     */
    public double getValueDouble(String strName)
    {
        double dReturn = 0;
        
        try {
            dReturn = Double.parseDouble(parseValue(strDocument, strName, 0));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return dReturn;
    }
    
    /**
     * Get floating-point value in an array.
     * 
     * @param strName Value name.
     * @param nIndex Array index.
     * @return Fetched value (as a double).
     */
    public double getValueDouble(String strName, int nIndex)
    {
        double dReturn = 0;
        
        try {
            dReturn = Double.parseDouble(parseValue(strDocument, strName, nIndex));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return dReturn;
    }
    
    /**
     * Get boolean.
     * 
     * @param strName Value name.
     * @return Fetched value (a boolean).
     */
    public boolean getValueBoolean(String strName)
    {
        // Boolean.parseBoolean gives true only for "true" in any case; anything else, or a missing
        // value, gives false without an exception.
        return Boolean.parseBoolean(parseValue(strDocument, strName, 0));
    }
    
    /**
     * Get boolean in an array.
     * 
     * @param strName Value name.
     * @param nIndex Array index.
     * @return Fetched value (a boolean).
     */
    public boolean getValueBoolean(String strName, int nIndex)
    {
        return Boolean.parseBoolean(parseValue(strDocument, strName, nIndex));
    }
    
    /**
     * Get size of an array.
     * <p>
     * This is done by counting the number of times the same tag shows up within
     * the larger fragment in which the array is contained.
     * <p>
     * In the following example, {@code  nSize = getCount("OuterArray.Fruits"); }
     * will return 3 (the tag "Fruits" appears three times).
     *
     * {@code
     * <OuterArray>
     *     <Fruits>Apple</Fruits>
     *     <Fruits>Pear</Fruits>
     *     <Fruits>Orange</Fruits>
     * </OuterArray>
     * }
     * <p>
     * While we're at it, this method works in this case:
     *
     * {@code
     * <OuterArray>
     *     <InnerArray>
     *         <Fruits>Apple</Fruits>
     *         <Fruits>Pear</Fruits>
     *         <Fruits>Orange</Fruits>
     *      </InnerArray>
     * </OuterArray>
     * }
     * 
     * @param strFullTag Object name.
     * @return Size of array.
     */
    public int getCount(String strFullTag)
    {
        String strTag;
        String strSubDocument;
        // The part before the last dot names the enclosing element, which is looked up at index 0,
        // so only its first occurrence is counted in.
        int nLastDot = strFullTag.lastIndexOf(".");
        String strTagAbove = null;
        
        if(nLastDot > -1) {
            strTagAbove = strFullTag.substring(0, nLastDot);
            strSubDocument = parseValue(strDocument, strTagAbove, 0);
        } else {
            strSubDocument = strDocument;
        }
        
        // With no dot, nLastDot is -1 and the whole name is used as the tag.
        strTag = strFullTag.substring(nLastDot+1, strFullTag.length());
        
        // A missing or empty enclosing element yields a count of 0.
        if(strSubDocument == null)
            return 0;
        
        int nCount = 0;
        // Only the exact form "<tag>" is counted, at any depth inside the fragment, which is why
        // the nested InnerArray example also returns 3.
        int nPosition = strSubDocument.indexOf("<" + strTag + ">");
        while(nPosition != -1) {
            nCount++;
            // Stepping one past the match lets the next search find the following occurrence
            // instead of the same one.
            nPosition++;
            nPosition = strSubDocument.indexOf("<" + strTag + ">", nPosition);
        }
        
        return nCount;
    }
    
    /**
     * Resolves a dotted path one segment at a time, e.g. "a.b" on "<a><b>1</b></a>" takes
     * "<b>1</b>" from a and then "1" from b.
     */
    private String parseValue(String strDocument, String strFullTag, int nLowestIndex)
    {
        if(strDocument == null || strDocument.length() == 0)
            return null;
        
        int nIndex = nLowestIndex;
        String strTag;
        String strRemainingTag;
        
        int nDot = strFullTag.indexOf(".");
        
        if(nDot == -1) {
            strTag = strFullTag;
            strRemainingTag = null;
        } else {
            // Outer segments always use their first occurrence; the array index applies only to
            // the last segment.
            nIndex = 0;
            strTag = strFullTag.substring(0, nDot);
            strRemainingTag = strFullTag.substring(nDot+1, strFullTag.length());
        }
        
        int nTagIndex = 0;
        int nStartTag = -1;
        int nEndTag = 0;
        
        // Runs nIndex+1 times, each search starting one past the previous content start, and
        // leaves nStartTag just after the "<tag>" text; e.g. index 2 of Fruits gives "Orange".
        do {
            nStartTag++;
            nStartTag = strDocument.indexOf("<" + strTag + ">", nStartTag) + strTag.length() + 2;
            nTagIndex++;
        } while(nTagIndex <= nIndex);
        
        // The value ends at the first closing tag after the chosen opening tag.
        nEndTag = strDocument.indexOf("</" + strTag + ">", nStartTag);
        
        if(nEndTag == -1) {
            return null;
        }
        
        // Trimming drops the line breaks XMLWriter puts around multi-line and nested content.
        String strValue = strDocument.substring(nStartTag, nEndTag).trim();
        
        if(strRemainingTag == null) {
            // A value holding no markup is text: the entities that XMLWriter writes are read back.
            if(strValue.indexOf("<") == -1)
                strValue = strValue.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            return strValue;
        } else {
            // The original index is passed on so it reaches the last segment.
            return parseValue(strValue, strRemainingTag, nLowestIndex);
        }
    }
}
