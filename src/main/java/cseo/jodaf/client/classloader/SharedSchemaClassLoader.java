/*
 * A class loader shared by all applications. It starts with no URLs, delegates to the loader that
 * loaded the JODAF class, and grows as jar files are added. spawnApplicationClassLoader creates
 * per-application loaders whose parent is this one. Classes from jars added here are therefore
 * visible to every such child, while each child's own jars stay out of reach of this loader.
 */
package cseo.jodaf.client.classloader;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.JODAFRequestBox;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.TreeMap;

public class SharedSchemaClassLoader extends URLClassLoader
{
	JODAF jodaf;
	public JODAFRequestBox reqbox;

	public SharedSchemaClassLoader( JODAF jodaf )
	{
		super( new URL[ 0 ], jodaf.getClass().getClassLoader() );
		this.jodaf = jodaf;
	}

	public ApplicationClassLoader spawnApplicationClassLoader( JODAF jodaf, String strAppName )
	{
		ClassLoader clOriginal = Thread.currentThread().getContextClassLoader();
		// The context loader is switched to this one only while the child is built, and then the
		// previous loader is put back.
		Thread.currentThread().setContextClassLoader( this );
		ApplicationClassLoader cl = new ApplicationClassLoader( this, strAppName );
		Thread.currentThread().setContextClassLoader( clOriginal );
		return cl;
	}

	/** isClassInClassLoader
	 *  This call specifies if a class is recognized by the shared schema application classloader
	 * @param class_name The name of the class
	 * @return boolean to indicate if class is recognized
	 */
	public boolean isClassInClassLoader( String class_name )
	{
		try {
			Class c = loadClass( class_name );
			// loadClass throws for an unknown class, so the catch gives false. The check also
			// finds classes that the parent loaders can load.
			if ( c == null ) return false;
			return true;
		} catch ( Exception e ) { return false; }
	}

	/** addJarfileToSharedSchemaClassloader
	 * @param strCacheDirectory The cache directory
	 * @param strRelativeJarfile The JAR file
	 * @return always true
	 */
	public boolean addJarfileToSharedSchemaClassloader( String strCacheDirectory, String strRelativeJarfile )
	{
		if ( strRelativeJarfile.startsWith( "file:///" ) || strRelativeJarfile.startsWith( "http://" ) || strRelativeJarfile.startsWith( "https://" ) )
			strRelativeJarfile = strRelativeJarfile.substring( strRelativeJarfile.lastIndexOf( "/" ) + 1 ); // cached under its file name
		// This is plain concatenation, so strCacheDirectory must end with a separator: cache/ and
		// a.jar give cache/a.jar.
		String strJarfile = strCacheDirectory + strRelativeJarfile;
		try {
			File f = new File( strJarfile );
			URL u = f.toURI().toURL();
			addURL( u );
		}
		catch ( Exception e ) { e.printStackTrace(); }
		// Failures are only printed, and the result is true either way.
		return true;
	}

	private String [] getLibrary()
	{
		// Keying by package name sorts the names and drops duplicates.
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
