package cseo.jodaf.client;

import cseo.jodaf.client.classloader.ApplicationClassLoader;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.TreeMap;

/** JODAFRequestBox
 *  JODAFRequestBox is an object placed in a "parent" application.
 *  It acts as an intermediary link (receiving and sending requests) between JODAF and the "parent" application.
 */
public abstract class JODAFRequestBox
{
	/**
	 * These stay null until setJODAF runs. Every method below that touches jodaf, appname or the
	 * class loader needs that call first.
	 */
	protected JODAF jodaf;
	private String appname;
	private String descriptor_url;
	private String sandbox;
	String requestbox_id;
	private ApplicationClassLoader class_loader;

	/** receiveRequest
	 *  Process a request from client
	 * @param strSender The sender
	 * @param strRequest The request
	 * @param objData The data
	 * @param strReply The reply-to
	 * @throws JODAFException JODAF exception thrown
	 * @return an object response
	 */
	protected abstract Object receiveRequest( String strSender,
											  String strRequest,
											  Object objData,
											  String strReply ) throws JODAFException;

	/** setJODAF
	 * @param jodaf The jodaf object
	 * @param class_loader The ApplicationClassLoader object
	 * @param appname Application name
	 * @param requestbox_id Request Box ID
	 * @param descriptor_url Descriptor url
	 * @param sandbox Sandbox
	 */
	void setJODAF( JODAF jodaf, ApplicationClassLoader class_loader, String appname, String requestbox_id,
				   String descriptor_url, String sandbox )
	{
		this.jodaf = jodaf;
		this.appname = appname;
		this.descriptor_url = descriptor_url;
		// This ID is the sender on every request this box sends.
		this.requestbox_id = requestbox_id;
		this.class_loader = class_loader;
		this.sandbox = sandbox;
	}

	/** getDescriptorURL
	 * @return descriptor URL
	 */
	public String getDescriptorURL() { return descriptor_url; }

	/** getTrademarkName
	 * @return the name of the trademark (application)
	 */
	public String getTrademarkName()
	{
		// The name is resolved by jodaf from the descriptor URL, so it depends on setJODAF having
		// run.
		return jodaf.getTrademarkName( descriptor_url );
	}

	/** isClassInClassLoader
	 *  This call specifies if a class is recognized by the application classloader
	 *  used by the calling request box.
	 * @param class_name Name of the class to be checked
	 * @return boolean to indicate if class is recognized
	 */
	public boolean isClassInClassLoader( String class_name )
	{
		// The check goes through the application loader, which asks its shared parent first. So
		// this is also true for global-library and JODAF classes.
		if ( this.class_loader.isClassInClassLoader( class_name ) )
			return true;
		return false;
	}

	/** fileOpenDialog
	 * @param file_package File information
	 * @return FilePackage array
	 */
	public FilePackage [] fileOpenDialog( FilePackage file_package )
	{
		// Each file method stamps the package with this application's name and sends it to the
		// global file explorer under this box's ID. A JODAFException is printed and null or false
		// is returned.
		file_package.application_name = appname;
		String globalfileexplorer_id = jodaf.getGlobalFileExplorerID();
		try {
			Object object = jodaf.sendRequest( requestbox_id, globalfileexplorer_id, "fileOpenDialog", file_package, null );
			// The explorer must reply with a FilePackage array. Any other type throws
			// ClassCastException, which is not caught here.
			return (FilePackage []) object;
		}
		catch( JODAFException e ) { e.displayErrorOnCommandline(); }
		return null;
	}

	/** fileOpenDialogForAbsolutePath
	 * @param file_package File information
	 * @return FilePackage File information
	 */
	public FilePackage [] fileOpenDialogForAbsolutePath( FilePackage file_package )
	{
		file_package.application_name = appname;
		String globalfileexplorer_id = jodaf.getGlobalFileExplorerID();
		try {
			Object object = jodaf.sendRequest( requestbox_id, globalfileexplorer_id, "fileOpenDialogForAbsolutePath", file_package, null );
			return (FilePackage []) object;
		}
		catch( JODAFException e ) { e.displayErrorOnCommandline(); }
		return null;
	}

	/** fileSave
	 * @param file_package File information
	 * @return boolean to indicate success or failure
	 */
	public boolean fileSave( FilePackage file_package )
	{
		file_package.application_name = appname;
		String globalfileexplorer_id = jodaf.getGlobalFileExplorerID();
		try {
			Object object = jodaf.sendRequest( requestbox_id, globalfileexplorer_id, "fileSave", file_package, null );
			// Only a JODAFException maps to false. A null reply fails on unboxing instead.
			Boolean bool = (Boolean) object;
			return bool.booleanValue();
		}
		catch( JODAFException e ) { e.displayErrorOnCommandline(); }
		return false;
	}

	/** fileSaveAsDialog
	 * @param file_package File information
	 * @return FilePackage File information
	 */
	public FilePackage fileSaveAsDialog( FilePackage file_package )
	{
		file_package.application_name = appname;
		String globalfileexplorer_id = jodaf.getGlobalFileExplorerID();
		try {
			Object object = jodaf.sendRequest( requestbox_id, globalfileexplorer_id, "fileSaveAsDialog", file_package, null );
			return (FilePackage) object;
		}
		catch( JODAFException e ) { e.displayErrorOnCommandline(); }
		return null;
	}

	/** fileSaveToDirectoryDialog
	 * @param file_packages File packages
	 */
	public void fileSaveToDirectoryDialog( FilePackage [] file_packages )
	{
		// Every package in the batch gets the application name before the single request is sent.
		// A null element throws before anything goes out.
		for( int i = 0; i < file_packages.length; i++ )
			file_packages[ i ].application_name = appname;
		String globalfileexplorer_id = jodaf.getGlobalFileExplorerID();
		try {
		// The reply is discarded, so callers get no result.
		jodaf.sendRequest( requestbox_id, globalfileexplorer_id, "fileSaveToDirectoryDialog", file_packages, null );  }
		catch( JODAFException e ) { e.displayErrorOnCommandline(); }
	}

	/** loadApplication
	 * @param strDescriptorURL Descriptor URL
	 * @throws JODAFException if there is an error
	 * @return Application Descriptor URL
	 */
	public String loadApplication( String strDescriptorURL ) throws JODAFException
	{
		return jodaf.loadApplication( strDescriptorURL );
	}

	/** sendRequest
	 * @param id_recipient Recipient ID
	 * @param strRequest Request string
	 * @param objData JODAF data
	 * @param strReply Reply string
	 * @throws JODAFException if there is an error
	 * @return an object
	 */
	public Object sendRequest( String id_recipient, String strRequest, Object objData, String strReply ) throws JODAFException
	{
		// The sender is always this box's own ID.
		return jodaf.sendRequest( requestbox_id, id_recipient, strRequest, objData, strReply );
	}

	/** getCommonSandbox
	 *  All JODAF plugins get access to everything in the common sandbox.
	 * @return Common Sandbox name
	 */
	public String getCommonSandbox()
	{
		return jodaf.getCommonSandbox();
	}

	/** getSandbox
	 *  Each JODAF plugin gets access to its own sandbox.
	 * @return Sandbox name of application
	 */
	public String getSandbox()
	{
		return sandbox;
	}

	/** removeFromJODAF
	 *  This call removes the calling JODAFRequestBox from JODAF
	 */
	public void removeFromJODAF()
	{
		jodaf.removeFromJODAF( this );
	}

	/** getJODAFRequestBoxID
	 * @return JODAF Request ID
	 */
	public String getJODAFRequestBoxID()
	{
		// This returns the ID of JODAF's local box, not this box's requestbox_id.
		return jodaf.reqboxLocal_id;
	}

	private Package [] getPackages()
	{
		Package [] p = new Package[ 0 ];
		ClassLoader cl = getClass().getClassLoader();

		try {
			// Reads ClassLoader's protected getPackages by reflection. Any failure is printed and
			// an empty array is returned.
			Method method = ClassLoader.class.getDeclaredMethod("getPackages", null);
			method.setAccessible(true);
			p = (Package[]) method.invoke(cl, null);
		}
		catch (Exception e) { e.printStackTrace(); }
		return p;
	}

	private String [] getLibrary()
	{
		// The TreeMap sorts the names and keeps each package once.
		TreeMap tm = new TreeMap();
		Package [] p = getPackages();
		for ( int i = 0; i < p.length; i++ )
			tm.put( p[ i ].getName(), p[ i ].getName() );
		Collection collection = tm.values();
		Object [] object = collection.toArray();
		String [] strPackage = new String[ object.length ];
		for ( int i = 0; i < object.length; i++ )
			strPackage[ i ] = (String) object [ i ];
		return strPackage;
	}

	protected void printLibrary()
	{
		String [] str = getLibrary();
		System.out.println( "********************************************" );
		System.out.println( getClass().getClassLoader() );
		System.out.println( "Number = " + str.length );
		for( int i = 0; i < str.length; i++ )
			System.out.println( str[ i ] );
	}

}
