package cseo.jodaf.client.controller;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.classloader.ApplicationClassLoader;

import java.net.SocketPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
* Security policy for JODAF. Grants every permission, except that an
* application running in JODAF may not make a Socket connection while
* in off-line mode and may not terminate the JVM, unless its classloader
* has been exempted.
*
* Also holds helpers for Readall and Writeall directory lists.
*/
public class JODAFSecurityPolicy extends Policy {

	JODAF jodaf;
	Vector vectExemptClassloader;
	HashMap hmReadallDirectory;
	HashMap hmReadallTree;
	HashMap hmWriteallDirectory;
	HashMap hmWriteallTree;
	private MyPermissionCollection myPermissionCollection;
	ClassLoader clPrimitive, clSystem;
	
	
/**
* Constructor
* 
* @param jodaf the JODAF instance
* @param pdMain the main protection domain
*/
	public JODAFSecurityPolicy(JODAF jodaf, ProtectionDomain pdMain) {
		this.jodaf = jodaf;
		myPermissionCollection = new MyPermissionCollection();
		
		hmReadallDirectory = new HashMap();
		hmReadallTree = new HashMap();
		hmWriteallDirectory = new HashMap();
		hmWriteallTree = new HashMap();
		
		clPrimitive = this.getClass().getClassLoader().getParent();
		clSystem = this.getClass().getClassLoader();
	}




	
/**
* Stores a list of ClassLoader objects that can execute RuntimePermissions
* for terminating the JVM or SocketPermisssion for making a socket connection
* even if in off-line mode.
* 
* @param classloader the classloader to exempt.
*/
	public void setClassLoaderExempt(ClassLoader classloader) {
		if (vectExemptClassloader == null) {
			vectExemptClassloader = new Vector();
		}
		vectExemptClassloader.add(classloader);
	}
	

	
/**
* Adds the default hardcoded Readall directories. These directories
* include the Windows OS directory and the Java directory.
*/
	private void setReadallDirectories() {
	
	
		// Windows directory
		String path = System.getenv( "WINDIR" );
		StringTokenizer st = new StringTokenizer(path, ";");
		while (st.hasMoreTokens()) {
			String strDirectory = st.nextToken();	
			addReadallTree(strDirectory);
		}
		
		// Java directory Sub Directories
		String classpath = System.getProperty("java.home");	
		st = new StringTokenizer(classpath, ";");
		while (st.hasMoreTokens()) {
			String strDirectory = st.nextToken();	
			addReadallTree(strDirectory.toLowerCase());
		}
		
		// Current Working Directory
		addReadallDirectory(System.getProperty("user.dir"));
		
		// History Directory
		addReadallDirectory(System.getProperty("user.home") + "\\Recent\\");
		
		// My Documents Directory
		addReadallDirectory(System.getProperty("user.home") + "\\My Documents\\");
		
		// Native Library Directory
		addReadallDirectory(jodaf.getNativeLibraryDirectory());
		
		// Sandbox
		addReadallDirectory(jodaf.getCommonSandbox());
		
		// JMOL directory
		addReadallTree(System.getProperty("user.home") + "\\.jmol\\");
	}
	


/**
* Adds a directory to the Readall directories
*
* @param directory the directory to add
*/
	private void addReadallDirectory(String directory) {
		directory = directory.replace("/", "\\");
		if (directory.endsWith("\\") == false) {
			directory = directory + "\\";
		}
		hmReadallDirectory.put(directory.toLowerCase(), null);
	}
	
	
/**
* Adds a tree to the Readall directories
*
* @param directory the directory to add
*/
	private void addReadallTree(String directory) {
		directory = directory.replace("/", "\\");
		if (directory.endsWith("\\") == false) {
			directory = directory + "\\";
		}
		hmReadallTree.put(directory.toLowerCase(), null);
	}


/**
* Test to see if a file is within a directory specified by the
* Readall hashmaps.
* 
* @param file_to_test the file to test.
* @return true if the file is in a Readall directory or tree, otherwise false.
*/
	private boolean isInReadallDirectory(String file_to_test) {
	
		// Convert the test to lower case
		file_to_test = file_to_test.toLowerCase();

		// Test if the directory, minus the last slash, is in Readall Directrory
		String directory = file_to_test.toLowerCase();
		if (hmReadallDirectory.containsKey(directory) == true) {
			return true;
		}
		
		// Test if the directory, with last slash, is in Readall Directory
		if (hmReadallDirectory.containsKey(directory + "\\") == true) {
			return true;
		}
		
		// Extract the parent directory
		int nLastSlash = file_to_test.lastIndexOf("\\");
		directory = file_to_test.substring(0, nLastSlash + 1);
		
		// Test if the parent directory is in in Readall Directory
		if (hmReadallDirectory.containsKey(directory) == true) {
			return true;
		}


		// Test if the directory is in Readall Tree
		directory = file_to_test.toLowerCase();
		if (hmReadallTree.containsKey(directory) == true) {
			return true;
		}
		
		// Test if the directory, with last slash, is in Readall Tree
		if (hmReadallTree.containsKey(directory + "\\") == true) {
			return true;
		}
			
		// Extract the parent directory
		nLastSlash = file_to_test.lastIndexOf("\\");
		directory = file_to_test.substring(0, nLastSlash + 1);
		
		// Test if the parent directory is in Readall Tree
		if (hmReadallTree.containsKey(directory) == true) {
			return true;
		}
		
		
		// Test if any ancestor directory is in Readall Tree
		String subdirectory = directory;
		nLastSlash = directory.lastIndexOf("\\");	
		do {
			subdirectory = subdirectory.substring(0, nLastSlash + 1);
			if (hmReadallTree.containsKey(subdirectory) == true) {
				return true;
			}
			nLastSlash = subdirectory.lastIndexOf("\\", nLastSlash - 1);
		} while (nLastSlash > -1);
			
		return false;
	}



/**
* Adds the default hardcoded Writeall directories. These directories
* include the Recent and My Documents directories and the sandbox.
*/
	private void setWriteallDirectories() {
	
		// History Directory
		addWriteallDirectory(System.getProperty("user.home") + "\\Recent\\");
		
		// My Documents Directory
		addWriteallDirectory(System.getProperty("user.home") + "\\My Documents\\");
		
		// Sandbox
		addWriteallDirectory(jodaf.getCommonSandbox());
	}



	private void addWriteallDirectory(String directory) {
		directory = directory.replace("/", "\\");
		if (directory.endsWith("\\") == false) {
			directory = directory + "\\";
		}
		hmWriteallDirectory.put(directory.toLowerCase(), null);
	}
	
	
	
	private void addWriteallTree(String directory) {
		directory = directory.replace("/", "\\");
		if (directory.endsWith("\\") == false) {
			directory = directory + "\\";
		}
		hmWriteallTree.put(directory.toLowerCase(), null);
	}	

	



/**
* Test to see if a file is within a directory specified by the
* Writeall hashmaps.
* 
* @param file_to_test the file to test.
* @return true if the file is in a Writeall directory or tree, otherwise false.
*/
	private boolean isInWriteallDirectory(String file_to_test) {
	
		// Convert the test to lower case
		file_to_test = file_to_test.toLowerCase();

		// Test if the directory, minus the last slash, is in Writeall Directory
		String directory = file_to_test.toLowerCase();
		if (hmWriteallDirectory.containsKey(directory) == true) {
			return true;
		}
		
		// Test if the directory, with last slash, is in Writeall Directory
		if (hmWriteallDirectory.containsKey(directory + "\\") == true) {
			return true;
		}
		
		
		// Extract the parent directory
		int nLastSlash = file_to_test.lastIndexOf("\\");
		directory = file_to_test.substring(0, nLastSlash + 1);
		
		// Test if the parent directory is in in Writeall Directory
		if (hmWriteallDirectory.containsKey(directory) == true) {
			return true;
		}


		// Test if the directory is in Writeall Tree
		directory = file_to_test.toLowerCase();
		if (hmWriteallTree.containsKey(directory) == true) {
			return true;
		}
		
		// Test if the directory, with last slash, is in Writeall Tree
		if (hmWriteallTree.containsKey(directory + "\\") == true) {
			return true;
		}
			
		// Extract the parent directory
		nLastSlash = file_to_test.lastIndexOf("\\");
		directory = file_to_test.substring(0, nLastSlash + 1);
		
		// Test if the parent directory is in Writeall Tree
		if (hmWriteallTree.containsKey(directory) == true) {
			return true;
		}
		

		// Test if any ancestor directory is in Writeall Tree
		String subdirectory = directory;
		nLastSlash = directory.lastIndexOf("\\");	
		do {
			subdirectory = subdirectory.substring(0, nLastSlash + 1);
			if (hmWriteallTree.containsKey(subdirectory) == true) {
				return true;
			}
			nLastSlash = subdirectory.lastIndexOf("\\", nLastSlash - 1);
		} while (nLastSlash > -1);

		return false;
	}


	
/**
* Returns true if a file is a ClassName.class notation
* 
* @param resource the name to test
* @return false if the name contains ":\", otherwise true.
*/
	private boolean isResource(String resource) {

		// If it contains ":\" in them, then it's probably a file
		if (resource.indexOf(":\\") > -1) {
			return false;
		}
				
		return true;
	}
	
	
	
/**
* Returns true if the specified Classloader is exempt from security restrictions.
* 
* @param classloader classloader to test
* @return true if the classloader is exempt, otherwise false.
*/
	
	private boolean isClassloaderExempt(ClassLoader classloader) {
		for (int i = 0; i < vectExemptClassloader.size(); i++) {
			if (vectExemptClassloader.get(i) == classloader) {
				return true;
			}
		}
		return false;
	}


/**
* Decide if permission is implied or not.
* 
* 1) Prohibit exitVM
* 2) Prohibit making socket connections while in off-line mode
* 
* @param domain the protection domain
* @param permission the permission to test
* @return true if the permission is granted, otherwise false.
*/
	public boolean implies(ProtectionDomain domain, Permission permission) {

		super.implies(domain, permission);
			
		
		// Check for SocketPermission.  Allow if not from the offending ClassLoader of an application
		// running in JODAF
		if (permission instanceof SocketPermission) {

		
			// If in off-line mode, only allow connections that are not from the application
			// at the top of the stack, or from exempt applications
			if (jodaf.bOnlineMode == false) {
			
				// Get the ClassLoader associated with the app at the top of the stack.
				ClassLoader clApplication = getAppAtTopOfStack();
				
				if (clApplication != domain.getClassLoader()) {
					return true;
				}			
				
				// Only allow connections from certain applications
				if (isClassloaderExempt(clApplication) == true) {
					return true;
				}
			
				ApplicationClassLoader jcl = (ApplicationClassLoader)clApplication;
				JOptionPane.showMessageDialog(
					null,
					jcl.strAppName + " attempted to go online.  Currently in off-line mode.",
					"Socket Connection Attempted",
					JOptionPane.ERROR_MESSAGE,
					jodaf.getIcon("cse-online32x32"));
				jodaf.desktop.setCursor("default");			
				return false;
			}
			else {
				return true;
			}
				
		} else if (permission instanceof RuntimePermission) {
			RuntimePermission rp = (RuntimePermission)permission;
			
		
			if (rp.getName().startsWith("exitVM")) { // the JDK asks for "exitVM." + status	
				// Get the ClassLoader associated with the app at the top of the stack.
				ClassLoader clApplication = getAppAtTopOfStack();
				
				if (clApplication != domain.getClassLoader()) {
					return true;
				}
				
				// Only allow certain applications.
				if (isClassloaderExempt(clApplication) == true) {
					return true;
				}
				
				// Remove the request box from JODAF instead of terminating the JVM.
				jodaf.removeRequestBoxFromJODAF(clApplication);
				
				return false;
			}	
		
			
		}
		
		return true;
	}



	private ClassLoader getAppAtTopOfStack() {
		
		// Get the first call, past the security frames, whose classloader is neither
		// the primitive nor the system classloader.
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (int j=9; j < ste.length; j++) {
			String strClassMethod = ste[j].getClassName();
			ClassLoader cl =jodaf.getClassLoaderForClassname(strClassMethod);
			if ((cl == clPrimitive) || (cl == clSystem)) {
				continue;
			}
			else {
				return cl;
			}
		}   
		
		return clSystem;
	}



/**
* Returns a permissions collection for the class.
*
* @param codesource the code source
* @return the permission collection
*/
	public PermissionCollection getPermissions(CodeSource codesource) {
		return myPermissionCollection;
	}	


	public void refresh() {
	}	

	
/**
* Inner class for getPermissions, which contains a permission collection.
* It holds no permissions but implies every permission.
*/
	
	public class MyPermissionCollection extends PermissionCollection {
		
		public void add(Permission permission) {
		}
		
		public Enumeration elements() {
			Hashtable ht = new Hashtable();
			return ht.elements();
		}
		
		public boolean implies(Permission permission) {
			return true;
		}
	}


}
