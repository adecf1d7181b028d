package cseo.jodaf.client.classloader;

import cseo.jodaf.client.JODAFRequestBox;
import cseo.jodaf.client.model.JODAFDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * One loader per application. Local jars are added here, and global jars go to the shared parent.
 * Parent-first delegation means a class in a global jar wins over one of the same name in a local
 * jar.
 */
public class ApplicationClassLoader extends URLClassLoader
{
	SharedSchemaClassLoader sscl;
	public String strAppName;
	public JODAFRequestBox reqbox;

	public String strCodebase;
	String strCodebaseBackslash;
	String strSandboxBackslash;

	public ApplicationClassLoader()
	{
		// The bootstrap loader is the parent here and sscl stays null, so loadRequestBox needs the
		// other constructor.
		super( new URL[ 0 ], null );
	}

	public ApplicationClassLoader( SharedSchemaClassLoader sscl, String strAppName )
	{
		super( new URL[ 0 ], sscl );
		this.sscl = sscl;
		this.strAppName = strAppName;
	}

	public JODAFRequestBox loadRequestBox( JODAFDescriptor desc )
	{
		ClassLoader clOriginal = Thread.currentThread().getContextClassLoader();
		// While the jars load and the box is created, the thread's context loader is this one.
		// Libraries that resolve classes through the thread then see the application's jars. It is
		// restored before returning, also when an error is thrown.
		Thread.currentThread().setContextClassLoader( this );
		Object o;
		try {
			strCodebase = desc.strCodebase;
			// For example, "C:/cache/app/" becomes "C:\cache\app\".
			strCodebaseBackslash = strCodebase.replaceAll( "/", "\\\\" );

			/** Load the requestbox into the JVM */
			loadFilesIntoLibrary( desc );
			// The jars must be added before the class is loaded. A class that cannot be found gives
			// null, which the cast passes through.
			o = getInstance( desc.strJODAFRequestBox );
		}
		finally { Thread.currentThread().setContextClassLoader( clOriginal ); }

		this.reqbox = (JODAFRequestBox) o;
		return this.reqbox;
	}

	/** isClassInClassLoader
	 *  This call specifies if a class is recognized by this application classloader
	 * @param class_name The name of the class
	 * @return boolean to indicate if class is recognized
	 */
	public boolean isClassInClassLoader( String class_name )
	{
		try {
			Class c = loadClass( class_name );
			if ( c == null ) return false;
			return true;
		}
		catch ( Exception e ) { return false; }
	}

	/** loadFilesIntoLibrary
	 *  First load the local libraries into the application classloader.
	 *  Then load the global libraries into the shared schema classloader.
	 * @param desc Descriptor
	 */
	private void loadFilesIntoLibrary( JODAFDescriptor desc )
	{
		/** Step 1. Load all of the local libraries into the application classloader */
		String [] strLocalLibrary = desc.getLocalLibraryArray();
		for ( int i = 0; i < strLocalLibrary.length; i++ )
			addJarfileToLocalClasspath( desc.strCodebase, strLocalLibrary[ i ] );

		/** Step 2. Load all of the global libraries into the shared schema classloader */
		String [] strGlobalLibrary = desc.getGlobalLibraryArray();
		for ( int i = 0; i < strGlobalLibrary.length; i++ )
			sscl.addJarfileToSharedSchemaClassloader( desc.strCodebase, strGlobalLibrary[ i ] );

		/** Step 3. Unpack all the native libraries to the native libraries folder */
		String [] strNativeLibrary = desc.getNativeLibraryArray();
		for ( int i = 0; i < strNativeLibrary.length; i++ )
			unpackNativeLibraryIntoCache( desc.strCodebase, strNativeLibrary[ i ] );
	}

	/** addJarfileToLocalClasspath
	 * @param strCacheDirectory The cache directory
	 * @param strRelativeJarfile The JAR file
	 * @return always true
	 */
	private boolean addJarfileToLocalClasspath( String strCacheDirectory, String strRelativeJarfile )
	{
		// This is plain concatenation, so the cache directory must end in a separator, e.g.
		// "cache/app/" + "lib/x.jar".
		if ( strRelativeJarfile.startsWith( "file:///" ) || strRelativeJarfile.startsWith( "http://" ) || strRelativeJarfile.startsWith( "https://" ) )
			strRelativeJarfile = strRelativeJarfile.substring( strRelativeJarfile.lastIndexOf( "/" ) + 1 ); // cached under its file name
		String strJarfile = strCacheDirectory + strRelativeJarfile;
		try {
			File f = new File( strJarfile );
			URL u = f.toURI().toURL();
			addURL( u );
		}
		catch( Exception e ) { e.printStackTrace(); }
		return true;
	}

	/** getInstance
	 * @param strClassname Class name
	 * @return an Object
	 */
	private Object getInstance( String strClassname )
	{
		try {
			Class c = null;
			Package p = getPackage( strClassname );

			// Both branches load the same class. With no package registered, a load failure
			// returns null silently; otherwise the outer catch prints it.
			if ( p == null )
				try {
					c = loadClass( strClassname );
				} catch ( Exception e ) {
					return null;
				}
			else c = loadClass( strClassname );
			return c.newInstance();
		}
		catch( Exception e ) { e.printStackTrace(); return null; }
	}

	/** unpackNativeLibraryIntoCache
	 * @param strCacheDirectory The cache directory
	 * @param strNativeLibrary The native library
	 * @return always true
	 */
	private boolean unpackNativeLibraryIntoCache( String strCacheDirectory, String strNativeLibrary )
	{
		if ( strNativeLibrary.startsWith( "file:///" ) || strNativeLibrary.startsWith( "http://" ) || strNativeLibrary.startsWith( "https://" ))
		{
			int nSlash = strNativeLibrary.lastIndexOf( "/" );
			strNativeLibrary = strNativeLibrary.substring( nSlash + 1 );
		}
		String strJarfile = strCacheDirectory + strNativeLibrary;
		try {
			// The first pass reads sizes from the central directory, because a streamed entry can
			// report -1 until it has been read.
			Hashtable htSizes = new Hashtable();	// To store the uncompressed size of each entry
			ZipFile zf = new ZipFile( strJarfile );
			Enumeration e = zf.entries();
			while( e.hasMoreElements() )
			{
				ZipEntry ze = (ZipEntry) e.nextElement();
				htSizes.put( ze.getName(), new Integer( (int) ze.getSize() ) );
			}
			zf.close();
			FileInputStream fis = new FileInputStream( strJarfile );
			BufferedInputStream bis = new BufferedInputStream( fis );
			ZipInputStream zis = new ZipInputStream( bis );
			ZipEntry ze = null;
			while ( ( ze = zis.getNextEntry() ) != null ) {
				if ( ze.getName().startsWith( "META-INF" ) ) continue;
				// Only ".dll" entries outside META-INF are written. They go under jodaf_directory
				// + "native_libraries/" with the entry's own path, whose folders must already
				// exist.
				if ( ze.getName().endsWith( ".dll" ) )
				{
					// Entries must not escape the native libraries folder
					if ( ze.getName().contains( ".." ) ) continue;
					int size = (int) ze.getSize();
					if ( size == -1 ) size = ((Integer) htSizes.get( ze.getName() )).intValue();
					FileOutputStream output = new FileOutputStream( this.sscl.jodaf.jodaf_directory + "native_libraries/" + ze.getName() );
					byte [] b = new byte[ 1000 ];
					int v = 0;
					// On a ZipInputStream, read stops at the end of the current entry, so this
					// loop copies exactly one entry.
					while ( ( v = zis.read( b ) ) > -1 )
						output.write( b, 0, v );
					output.flush();
					output.close();
				} else { ze.isDirectory(); }
			}
			zis.close();
			bis.close();
			fis.close();
			return true;
		}
		catch ( ZipException ze ) { ze.printStackTrace(); }
		catch ( NullPointerException npe ) { npe.printStackTrace(); }
		catch ( FileNotFoundException fnfe ) { fnfe.printStackTrace(); }
		catch ( IOException ioe ) { ioe.printStackTrace(); }
		// Errors are only printed, so the result is true either way.
		return true;
	}

	private String [] getLibrary()
	{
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

	public void printLibrary()
	{
		String [] str = getLibrary();
		System.out.println( "********************************************" );
		System.out.println( this );
		System.out.println( "Number = " + str.length );
		for( int i = 0; i < str.length; i++ )
			System.out.println( str[ i ] );
	}
}
