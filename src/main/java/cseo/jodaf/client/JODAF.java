/*
 * Runs a desktop host that loads separately packaged applications into their own class loaders and
 * passes requests between them. Each loaded application is registered under a random 20-character
 * ID in hmRequestBox, and sendRequest swaps the thread's context class loader to the recipient's
 * loader for the length of each call. The constructor sets up a fixed sequence: name-to-URL
 * tables, the local request box, directories, security policy, focus listener, cache, a connection
 * test, a version check, the user login and finally the desktop. loadApplication resolves a name
 * to a descriptor URL, reconciles the cached and remote descriptors, caches the application if
 * needed and instantiates its request box with a workspace sandbox. The online flag decides
 * whether names, usage and shutdown notices go through the JodafComm application or fall back to
 * the local cache.
 */
package cseo.jodaf.client;

import cseo.jodaf.client.classloader.ApplicationClassLoader;
import cseo.jodaf.client.classloader.SharedSchemaClassLoader;
import cseo.jodaf.client.controller.EncryptionTool;
import cseo.jodaf.client.controller.JODAFCacheManager;
import cseo.jodaf.client.controller.JODAFSecurityPolicy;
import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.resources.DIcons;
import cseo.jodaf.client.desktop.schedule.JobScheduler;
import cseo.jodaf.client.login.CSEOLogin;
import cseo.jodaf.client.login.VNewVersionAvailable;
import cseo.jodaf.client.model.JODAFDescriptor;
import cseo.jodaf.client.popup.CSEOConnectionFailedFrame;
import cseo.jodaf.client.xml.XMLWriter;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.Policy;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class JODAF {
	/**
	 * Compared as a plain string with the server's reported version, so any difference at all, not
	 * only a higher number, counts as a new version.
	 */
	private String jodaf_version = "1";
	public String JodafComm_URL = System.getProperty("JodafComm_URL", "http://server.example:18080/JodafComm/JODAF/JodafComm.xml");
	public String JodafComm_EJB = "http://203.0.113.10:18080/invoker/JNDIFactory";
	/**
	 * Maps an application name to its descriptor URL, filled from the first section of the table
	 * file passed to the constructor; stays empty when no file is given.
	 */
	private HashMap hmAppnameToURL;
	/**
	 * Maps an EJB name to its JNP value, filled from the section of the table file after the
	 * dashed separator line.
	 */
	private HashMap hmEJBnameToJNP;
	/**
	 * Maps each request box ID to its JODAFRequestBox; the local box is registered here too, so
	 * loops over the values include it unless they skip it.
	 */
	private HashMap hmRequestBox;
	public String reqboxLocal_id;
	public LocalRequestBox reqboxLocal;
	public String jodaf_directory;
	public String cache_directory; // This is ~/cseo/JODAF1.X/cache/
	public String nativelibrary_directory;
	public String temp_directory;
	public String user_directory;
	public String workspace;
	public String workspace_directory;
	public String workspace_file;
	public String common_sandbox; // sandbox for all applications to use.
	public boolean bOnlineMode;
	public JODAFCacheManager cacheManager;
	JODAFSecurityPolicy jodaf_sp;
	public Desktop desktop;
	public JobScheduler jobScheduler;
	private String globalfileexplorer_id;
	SharedSchemaClassLoader sscl;
	
	public String user_username;
	public String user_password;
	public String user_name;
	public String user_company_name;
	public String user_email;
	public String user_long_id;
	/**
	 * Always twenty entries; getUserSeeds and getPersistentData both loop over exactly twenty.
	 */
	public String[] user_seed = new String[20];
	public String[] user_workspace_name;
	
	private HashMap hmAppUsage; // Keeps track of which JODAF applications have been
	// used in the current session.   When another request box is created with a URL
	// that starts with "http", we remember the URL and save it in the hmAppUsage
	// hashmap, so that we can later send usage to the JodafComm bean.
	
	DIcons dIcons;

	
	/**
	 * Callers read a null result as success; any other string, including the fallback text
	 * returned after a JODAFException, is treated as the error to report.
	 */
	public String testCSEOConnection() {
		try {
			String usagestats_id = reqboxLocal.loadApplication(JodafComm_URL);
			return (String) reqboxLocal.sendRequest(usagestats_id, "TestCSEOConnection", null, null);
		}
		catch (JODAFException e) {
			e.displayErrorAsPopup();
			return "Could not test connection.";
		}
	}
	
	
	public void didNotPassTestCSEOConnection(String error) {
		CSEOConnectionFailedFrame frame = new CSEOConnectionFailedFrame(error);
		frame.setModal(true);
		frame.setVisible(true);
	}
	
	
	/**
	 * On success, element 0 is compared with jodaf_version by the constructor and element 1 is
	 * handed to VNewVersionAvailable; null means the request failed and an error popup was already
	 * shown.
	 */
	public String[] getLatestVersion() {
		try {
			String usagestats_id = reqboxLocal.loadApplication(JodafComm_URL);
			return (String[]) reqboxLocal.sendRequest(usagestats_id, "GetLatestVersionOfJODAF", null, null);
		}
		catch (JODAFException e) {
			e.displayErrorAsPopup();
			return null;
		}
	}
	
	
	/**
	 * Creates DIcons on first use only, so icon loading costs nothing until an icon is needed.
	 */
	public ImageIcon getIcon(String strImage) {
		if (dIcons == null) dIcons = new DIcons();
		return dIcons.getImage(strImage);
	}
	
	
	public JODAF(String app_to_url_file) { // Called by main(). app_to_url_file can be null.
		
		//********************************************
		// 1) Get initial variables set up.
		createAppnameToURLTable(app_to_url_file);
		// The map must exist before getRandomID runs, because getRandomID looks up each candidate
		// ID in it to avoid duplicates.
		this.hmRequestBox = new HashMap();
		reqboxLocal = new LocalRequestBox(this);
		reqboxLocal_id = getRandomID();
		// The local box is given no class loader and no sandbox, unlike boxes created by
		// loadApplication.
		reqboxLocal.setJODAF(this, null, "JODAFRequestBox", reqboxLocal_id, "JODAF", null);
		
		this.hmRequestBox.put(reqboxLocal_id, reqboxLocal);
		setupJODAFDirectories();
		
		
		//********************************************
		// 2) Setup class loading and security policies.
		sscl = new SharedSchemaClassLoader(this);
		// The policy is installed before the SecurityManager so checks made from then on use it;
		// JODAF's own loader and its parent are then exempted.
		jodaf_sp = new JODAFSecurityPolicy(this, getClass().getProtectionDomain());
		Policy.setPolicy(jodaf_sp);
		System.setSecurityManager(new SecurityManager());
		this.jodaf_sp.setClassLoaderExempt(getClass().getClassLoader());
		this.jodaf_sp.setClassLoaderExempt(getClass().getClassLoader().getParent());
		hmAppUsage = new HashMap();
		
		
		//********************************************
		// 3) Add an AWTEventListener to monitor WINDOW_GAINED_FOCUS
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		JODAFFocusEventListener focusevent_listener = new JODAFFocusEventListener();
		// Only window focus events reach the listener, which is why it can cast every event to
		// WindowEvent.
		toolkit.addAWTEventListener(focusevent_listener, AWTEvent.WINDOW_FOCUS_EVENT_MASK);
		this.jobScheduler = new JobScheduler(this);
		jobScheduler.followScheduledInstructions();
		
		
		//********************************************
		// 4) Setup caches and online/offline status.
		this.cacheManager = new JODAFCacheManager(this);
		
		// Set to true before the test so that loadApplication, which builds its error text from
		// this flag, treats the connection test as an online request.
		bOnlineMode = true;

		String error = testCSEOConnection();
		if (error == null) {
			bOnlineMode = true;
		}
		else { // It is still possible that the CSE-Online website is down.
			// The failure dialog is modal, so construction pauses here until the user closes it.
			didNotPassTestCSEOConnection(error);
			bOnlineMode = false;
		}
		

		//********************************************
		// 5) Check if JODAF needs updates.
		if (bOnlineMode) {
			String[] latestVersion = getLatestVersion();
			if (latestVersion != null && latestVersion[0] != null) {
				// Any mismatch, older or newer, leads to VNewVersionAvailable being constructed
				// with both versions and the extra element from the server.
				if (latestVersion[0].compareTo(jodaf_version) != 0) {
					VNewVersionAvailable vNewVersionAvailable = 
						new VNewVersionAvailable(this, jodaf_version, latestVersion[0], latestVersion[1]);
				}
			}
		}
		
		
		//********************************************
		// 6) Do what is required for software registration and user info.
		CSEOLogin userInfo = new CSEOLogin(this);
		userInfo.getCSEOUserInfo(this.bOnlineMode);

		
		//********************************************
		// 7) Show the desktop.
		this.desktop = new Desktop(this);
		this.desktop.setMenuForOnlineMode(bOnlineMode);
	}
 
	
	/**
	 * Expects lines with four double quotes, the key inside the first pair and the value inside
	 * the second; for example a line holding "A" then "B" maps A to B. Blank lines and lines
	 * starting with // are skipped, and a line starting with ten dashes ends the application
	 * section and begins the EJB section. A duplicate key, a line with too few quotes or a read
	 * failure shows a warning and exits the program.
	 */
	private void createAppnameToURLTable(String app_to_url_file) {
		hmAppnameToURL = new HashMap();
		hmEJBnameToJNP = new HashMap();
		// With no file both tables stay empty, so every name lookup falls through to the server or
		// the cache.
		if (app_to_url_file == null) { return; }
		
		
		// 1) Open File.
		File f = new File(app_to_url_file);
		if (!f.exists()) { return; }
		
		
		// 2) Read File.
		String table = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] b = new byte[(int) f.length()];
			fis.read(b);
			fis.close();
			table = new String(b);
		}
		catch (Exception e) {
			e.printStackTrace();
			String message = "Troubles reading " + app_to_url_file + ".";
			JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
			System.exit(0);
		}
		if (table == null) {
			String message = "Troubles reading " + app_to_url_file + ".";
			JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
			System.exit(0);
		}
		// Splitting on both CR and LF drops empty lines entirely, so line_number counts only
		// non-empty lines, comment lines included, not physical lines of the file.
		StringTokenizer st = new StringTokenizer(table, "\n\r");
		int line_number = 0;
		
		
		// 3) Build App to URL table.
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			line_number++;
			line = line.trim();
			if (line.length() == 0) { continue; }
			if (line.startsWith("//")) { continue; }
			// The loop stops at the separator; the same tokenizer then continues in the second
			// loop from the next line.
			if (line.startsWith("----------")) { break; }
			try {
				int paren1;
				int paren2;
				int paren3;
				int paren4;
				// If a quote is missing, indexOf returns -1 and the following substring call
				// throws, which the catch turns into the "problem on entry number" message.
				paren1 = line.indexOf("\"");
				paren2 = line.indexOf("\"", paren1 + 1);
				paren3 = line.indexOf("\"", paren2 + 1);
				paren4 = line.indexOf("\"", paren3 + 1);
				String app = line.substring(paren1 + 1, paren2);
				String url = line.substring(paren3 + 1, paren4);
				if (hmAppnameToURL.get(app) != null) {
					String message = "In " + app_to_url_file + ", the application " + app + " is defined more than once.";
					JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
					System.exit(0);
				}
				hmAppnameToURL.put(app, url);
			}
			catch (Exception e) {
				String message = "In " + app_to_url_file + ", there is a problem on entry number " + line_number + ".";
				JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
				System.exit(0);
			}
		}
		
		
		// 4) Build EJB JNDI Table
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			line_number++;
			line = line.trim();
			if (line.length() == 0) { continue; }
			if (line.startsWith("//")) { continue; }
			try {
				int paren1;
				int paren2;
				int paren3;
				int paren4;
				paren1 = line.indexOf("\"");
				paren2 = line.indexOf("\"", paren1 + 1);
				paren3 = line.indexOf("\"", paren2 + 1);
				paren4 = line.indexOf("\"", paren3 + 1);
				String ejb = line.substring(paren1 + 1, paren2);
				String jnp = line.substring(paren3 + 1, paren4);
				if (hmEJBnameToJNP.get(ejb) != null) {
					String message = "In " + app_to_url_file + ", the application " + ejb + " is defined more than once.";
					JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
					System.exit(0);
				}
				hmEJBnameToJNP.put(ejb, jnp);
			}
			catch (Exception e) {
				String message = "In " + app_to_url_file + ", there is a problem on entry number " + line_number + ".";
				JOptionPane.showMessageDialog(null, message, "CSE-Online", JOptionPane.WARNING_MESSAGE, null);
				System.exit(0);
			}
		}
		
	}
	

	/**
	 * Whenever a window gains focus, makes the dispatching thread's context class loader the
	 * loader that defined that window's class, so code on that thread resolves classes and
	 * resources through the focused application's loader.
	 */
	class JODAFFocusEventListener implements AWTEventListener {
		public void eventDispatched(AWTEvent event) {
			WindowEvent we = (WindowEvent) event;
			if (we.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
				Window w = we.getWindow();
				ClassLoader clClass = w.getClass().getClassLoader();
				Thread.currentThread().setContextClassLoader(clClass);
			}
		}
	}
	
	
	private void setupJODAFDirectories() {
		// Backslashes from a Windows home path are turned into forward slashes so every directory
		// built below uses one separator and ends with a slash.
		jodaf_directory = System.getProperty("user.home") + "/cseo/JODAF1.X/";
		jodaf_directory = jodaf_directory.replace("\\", "/");
		cache_directory = jodaf_directory + "cache/";
		nativelibrary_directory = jodaf_directory + "native_libraries/";
		temp_directory = jodaf_directory + "temp/";
		createDirectory(jodaf_directory);
		createDirectory(nativelibrary_directory);
		createDirectory(cache_directory);
		createDirectory(temp_directory);
		createDirectory(jodaf_directory + "user/");
	}
	
	
	/**
	 * mkdirs also creates any missing parent directories; an existing directory is left untouched.
	 */
	public void createDirectory(String strDirectory) {
		File fileDirectory = new File(strDirectory); 
        if (!fileDirectory.exists()) {
			try{
				fileDirectory.mkdirs();
	        }
	        catch (Exception e){
	            e.printStackTrace();
	        } 
		} 

	}
   
	
	/**
	 * Shutdown always ends in System.exit; only in online mode are the request boxes told first
	 * and usage sent.
	 */
	public void close() {
		if (bOnlineMode) { // Since the server must be contacted, go through our checklist of things to do.
			// 1) Tell every request box that JODAF is closing.
			Collection colRequestBox = hmRequestBox.values();
			Object[] objRequestBox = colRequestBox.toArray();
			// Exceptions from a box are ignored so that one failing application does not stop the
			// others from being notified; the local box receives the notice too.
			for (int i=0; i<objRequestBox.length; i++) {
				JODAFRequestBox reqbox = (JODAFRequestBox) objRequestBox[i];
				try {
					reqbox.receiveRequest(reqboxLocal_id, "JODAFClosingNotification", null, null);
				}
				catch (JODAFException e) {
				}
			}
			
			// 2) Tell the JODAF app usage database our statistics.
			sendUsageToJODAFAppUsageDatabase();
		}
		
		// 3) Shut down.
		System.exit(0);
	}
	
	
	 
	
	/**
	 * Sends an array whose element 0 is user_long_id and whose remaining elements are the used
	 * descriptor URLs; for example, two applications used gives a three-element array. Since
	 * hmAppUsage maps each URL to itself, an application launched several times is listed once.
	 */
	private void sendUsageToJODAFAppUsageDatabase() {
		if (hmAppUsage.size() == 0) { return; } // No applications besides the desktop have been used.
		
		if (bOnlineMode == false) { return; } // No, the server is not available, so don't try to contact it.
		
		// 1) Extract values from hmAppUsage.
		Collection colAppUsage = hmAppUsage.values();
		Object[] objAppUsage = colAppUsage.toArray();
		Object[] obj = new Object[objAppUsage.length + 1];
		obj[0] = this.user_long_id;
		for (int i=0; i<objAppUsage.length; i++) {
			obj[i+1] = objAppUsage[i];
		}
		
		// 2) Send the unique user_id, then a list of JODAF applications used.
		try {
			String usagestats_id = reqboxLocal.loadApplication(JodafComm_URL);
			reqboxLocal.sendRequest(usagestats_id, "SaveAppUsageToDatabase", obj, null);
		}
		catch (JODAFException e) {
			e.displayErrorAsPopup();
		}
	}
	
	
	private boolean isInternetAvailable() {
		try {
			URL url = new URL("http://www.google.com/index.html");
			URLConnection connection = url.openConnection();
			InputStream inputStream = connection.getInputStream();
			inputStream.close();
		}
		catch (Exception e) { // no URL connection available
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	public boolean isOnlineMode() {
		return this.bOnlineMode;
	}
	
	
	/**
	 * Going offline needs no check; going online first tests the connection and stays offline if
	 * the test fails. The desktop menu is updated either way, so desktop must already exist.
	 */
	public boolean switchToOthermode() { // returns the new bOnlineMode
		if (bOnlineMode) {
			JOptionPane.showMessageDialog(null, "Switching to Offline mode.", "Offline Mode", 
				JOptionPane.ERROR_MESSAGE, getIcon("cse-online32x32"));
			bOnlineMode = false;
		}
		else {
			// Set before the test for the same reason as in the constructor: loadApplication
			// chooses its error text from this flag.
			bOnlineMode = true;
			String error = testCSEOConnection();
			if (error == null) {
				JOptionPane.showMessageDialog(null, "Switching to Online mode.", "Online Mode", 
					JOptionPane.ERROR_MESSAGE, getIcon("cse-online32x32"));
				bOnlineMode = true;
			}
			else {
				didNotPassTestCSEOConnection(error);
				bOnlineMode = false;
			}
		}
		this.desktop.setMenuForOnlineMode(bOnlineMode);
		return bOnlineMode;
	}

	
	/**
	 * An ID not in hmRequestBox gives a null box and a NullPointerException here.
	 */
	public String getDescriptorURL(String ID) {
		JODAFRequestBox reqBox = (JODAFRequestBox) hmRequestBox.get(ID);
		return reqBox.getDescriptorURL();
	}

	
	public JODAFDescriptor[] getCacheDescriptorArray() { // A description of each application in the cache
		return cacheManager.getCachedDescriptorArray();
	}
	
	
	public JODAFDescriptor getCachedDescriptor(String strDescriptorURL) {
		return cacheManager.getCachedDescriptor(strDescriptorURL);
	}
	
	
	public JODAFDescriptor getRemoteDescriptor(String strDescriptorURL) {
		return cacheManager.getRemoteDescriptor(strDescriptorURL);		
	}
	
	
	/***  It is up to the caller to ensure that this application
	 * is not currently running.
	 */
	public void deleteCachedApplication(String strDescriptorURL) {
		cacheManager.deleteCachedApplication(strDescriptorURL);
	}

	
	public void addDescriptorFiles(String[] urls) {
		this.desktop.addDescriptorFiles(urls);
	}


	public ImageIcon getIconFromInternet(String icon_url) {
		return cacheManager.getImageIcon(icon_url);
	}
	

	/**
	 * Loads the file explorer once and keeps its ID; if the initialize request throws, the ID is
	 * already stored, so later calls return it without sending initialize again. Returns null only
	 * when loading itself fails.
	 */
	public String getGlobalFileExplorerID() {
		if (globalfileexplorer_id == null) {
			try {
				globalfileexplorer_id = loadApplication("GlobalFileExplorer");
				JODAFRequestBox reqboxGFE = (JODAFRequestBox) hmRequestBox.get(globalfileexplorer_id);
				if (this.jodaf_sp != null) {
					// The explorer's loader is exempted from the policy just as JodafComm's is in
					// loadApplication.
					this.jodaf_sp.setClassLoaderExempt((ApplicationClassLoader) reqboxGFE.getClass().getClassLoader());
				}
				sendRequest(reqboxLocal_id, globalfileexplorer_id, "initialize", null, null);
			}
			catch (JODAFException e) {
				e.displayErrorOnCommandline();
			}
		}
		return globalfileexplorer_id;
	}


	/**
	 * If no explorer ID could be obtained, sendRequest throws for the null recipient and the error
	 * is printed instead of shown.
	 */
	public void launchGlobalFileExplorer() {
		try {
			String gfe_id = getGlobalFileExplorerID();
			sendRequest(reqboxLocal_id, gfe_id, "launchGlobalFileExplorer", null, null);
		}
		catch (JODAFException e) {
			e.displayErrorOnCommandline();
		}
	}
	
	
	/***  Saves the configuration with the workspace and sends it to CSE Online, so if
	 * the application gets called from a different computer, it will have
	 * the same configuration.
	 */
	public boolean setConfiguration(String requestbox_id, byte[] configuration) {
		// The configuration is stored under the box's descriptor URL rather than its ID, so a
		// later instance of the same application gets it back. Any exception, including an unknown
		// ID, yields false.
		JODAFRequestBox reqbox = (JODAFRequestBox) hmRequestBox.get(requestbox_id);
		try {
			String hexstring = EncryptionTool.byteArrayToHexString(configuration);
			this.desktop.setConfiguration(reqbox.getDescriptorURL(), hexstring);
			desktop.saveWorkspace();
			desktop.sendWorkspaceToCSEOnline();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	

	/***  Retrieves the stored configuration and passes it to the application so that
	 * it will have the same configuration from any computer on which it is launched.
	 */
	public byte[] getConfiguration(String requestbox_id) {
		JODAFRequestBox reqbox = (JODAFRequestBox) hmRequestBox.get(requestbox_id);
		String configuration = this.desktop.getConfiguration(reqbox.getDescriptorURL());
		if (configuration == null) { return null; }

		try {
			return EncryptionTool.hexStringToByteArray(configuration);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	public void deleteConfiguration(String requestbox_id) {
		JODAFRequestBox reqbox = (JODAFRequestBox) hmRequestBox.get(requestbox_id);
		this.desktop.deleteConfiguration(reqbox.getDescriptorURL());
	}

	
	/**
	 * Returns a new array holding the same twenty references, so a caller changing the array does
	 * not change user_seed.
	 */
	public String[] getUserSeeds() {
		String[] seeds = new String[20];
		for (int i=0; i<20; i++) {
			seeds[i] = this.user_seed[i];
		}
		return seeds;
	}
	
	
	public String cacheApplication(JODAFDescriptor descRemote) {
		return cacheManager.cacheApplication(descRemote);
	}
	


	/**
	 * The jar path is a plain concatenation, so strCacheDirectory must end with a separator.
	 * Returns false when the reflective addURL call fails.
	 */
	public boolean addJarfileToGlobalClasspath(String strCacheDirectory, String strRelativeJarfile) {
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		String strJarfile = strCacheDirectory + strRelativeJarfile;
		try{ // Calls the protected URLClassLoader.addURL by reflection.
			File f=new File(strJarfile);
		  	URL u=f.toURI().toURL();
		  	Class[] parameters=new Class[]{URL.class};
		  	Method method=URLClassLoader.class.getDeclaredMethod("addURL",parameters);
		  	method.setAccessible(true);
		  	method.invoke(sysloader,u);
		  }catch(Exception e) {
		  	e.printStackTrace();
		  	return false;
		  }
		return true;
	}
	
	
	/**
	 * Tries JODAF's parent loader, then JODAF's own loader, then each application's request box in
	 * map order, skipping the local box. The first loader that can load the class wins, so a class
	 * visible to the parent is always reported under the parent; null means no loader knows it.
	 */
	public ClassLoader getClassLoaderForClassname(String strClassname) { 
		// If classname is in the same ClassLoader as JODAF, returns that object.
		try {
			getClass().getClassLoader().getParent().loadClass(strClassname);
			return getClass().getClassLoader().getParent();
		}
		catch (Exception e) {
			try {
				getClass().getClassLoader().loadClass(strClassname);
				return getClass().getClassLoader();
				}
			catch (Exception e1) {
				Collection col = hmRequestBox.values();
				Object[] obj = col.toArray();
				for (int i=0; i<obj.length; i++) {
					JODAFRequestBox reqbox = (JODAFRequestBox) obj[i];
					if (reqbox == reqboxLocal) { continue; }
					if (reqbox.isClassInClassLoader(strClassname)) {
						return reqbox.getClass().getClassLoader();
					}
				}
				return null;
			}
		}
	}


	private String getAppnameToURL(String app) {
		if (app.startsWith("http://") || app.startsWith("file://")) { return app; }
		Object obj = hmAppnameToURL.get(app);
		
		if (obj != null) { return (String) obj; }
		if (this.bOnlineMode) {
			try {
				String usagestats_id = reqboxLocal.loadApplication(JodafComm_URL);
				return (String) reqboxLocal.sendRequest(usagestats_id, "GetAppNameToUrl", app, null);
			}
			catch (JODAFException e) {
				e.displayErrorAsPopup();
				return null;
			}
		}
		else {
			return cacheManager.findURLFromAlias(app);
		}
	}
	
	
	/**
	 * Saves the caller's context class loader and switches to JODAF's own while loading, then
	 * restores it before each return and before each thrown JODAFException. Returns the new box's
	 * ID, or an existing one for applications marked only-one.
	 */
	public String loadApplication(String descriptor_url) throws JODAFException {
		
		// 1) Get descriptor's URL.
		descriptor_url = descriptor_url.trim();
		descriptor_url = getAppnameToURL(descriptor_url); // a descriptor URL (e.g. a name)
		if (descriptor_url == null) { 
			throw new JODAFException(null, "The requested application cannot be found.");
		}
		ClassLoader clRequester = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		
		
		// 2) Determine if the application is cached.
		JODAFDescriptor descCached = cacheManager.getCachedDescriptor(descriptor_url);
		JODAFDescriptor descRemote = cacheManager.getRemoteDescriptor(descriptor_url);
		// Neither a cached nor a remote descriptor exists; the message depends only on the online
		// flag, not on why the lookup failed.
		if (descCached == null && descRemote == null) { // Troubles reading website or finding descriptor.xml
			Thread.currentThread().setContextClassLoader(clRequester);
			if (bOnlineMode) {
				String message = "The descriptor file at " + descriptor_url + " cannot be found.  If \n";
				message += "the internet is unavailable, switch to Offline mode (upper-right corner) to improve performance.";
				throw new JODAFException(null, message);
			}
			else {
				String message = "CSE-Online is in Offline mode and the requested application is not cached.  The application\n ";
				message += "at " + descriptor_url + " cannot be run.";
				throw new JODAFException(null, message);
			}
		}
		if (descCached == null && descRemote != null) { // cache
			String errors = cacheManager.cacheApplication(descRemote);
			if (errors != null) { // Could not cache it.
				Thread.currentThread().setContextClassLoader(clRequester);
				throw new JODAFException(null, "Could not cache the application at " + descriptor_url + ".\n" + 
					"Problem(s):\n" + errors);
			}
		}
		else if (descCached != null && descRemote == null) { // leave what is there

		}
		else if (descCached != null && descRemote != null) { //  update cache if the remote version differs
			// Versions are compared as strings, so any difference, including an older remote
			// version, replaces the cached copy.
			if (descCached.strVersion.compareTo(descRemote.strVersion) != 0) {
				String errors = cacheManager.cacheApplication(descRemote);
				if (errors != null) { // Could not cache it.
					Thread.currentThread().setContextClassLoader(clRequester);
					throw new JODAFException(null, "Could not cache the application at " + descriptor_url + ".\n" + 
						"Problems\n" + errors);
				}
			}
		}
		// Read again because descCached may have been null or out of date before caching above.
		descCached = cacheManager.getCachedDescriptor(descriptor_url); // To show if we had to cache.
		
		// 2.5) If "Only-One" is defined, and the application is already instantiated,
		// return the existing requestbox.
		if (descCached.bOnlyOneRequestbox == true) {
			// Returns the first box found with the same descriptor URL; no new loader or sandbox
			// is created in that case.
			String unique_id = getExistingRequestBox(descriptor_url);
			if (unique_id != null) {
				Thread.currentThread().setContextClassLoader(clRequester);
				return unique_id;
			}
		}

		
		// 3) Load application as a class.
		ApplicationClassLoader cl = sscl.spawnApplicationClassLoader(this, descCached.strName);
		JODAFRequestBox reqbox = cl.loadRequestBox(descCached);

		if (reqbox == null) { // Application could not be loaded.
			Thread.currentThread().setContextClassLoader(clRequester);
			throw new JODAFException(null, "Could not cache the application at " + descriptor_url + ".");
		}
		// Marked before the box is given its ID and registered, and it stays marked even if later
		// steps fail.
		descCached.bHasBeenInstantiated = true;
		
		// 4) Instantiate it.
		String strUniqueID = getRandomID();
		// May be null when there is no workspace directory; the box then gets a null sandbox.
		String sandbox = findOrMakeSandboxDirectory(descCached);
		reqbox.setJODAF(this, cl, descCached.strName, strUniqueID, descCached.descriptor_url, sandbox);
		hmRequestBox.put(strUniqueID, reqbox);
		
		// 4.1) If this is JodafComm, add it to the JODAF's exempt ClassLoaders
		if (descCached.descriptor_url.compareTo(JodafComm_URL) == 0) {
			this.jodaf_sp.setClassLoaderExempt(cl);
		}
		
		// Usage is recorded only for http descriptors other than JodafComm itself and the
		// application named FileSystem; these URLs are what close sends to the server.
		if ((descCached.descriptor_url.startsWith("http")) && (descCached.descriptor_url.compareTo(JodafComm_URL) != 0)
			&& (descCached.strName.compareTo("FileSystem") != 0)) {
			hmAppUsage.put(descCached.descriptor_url, descCached.descriptor_url);
		}
		
		if (this.desktop != null) {
			this.desktop.addApplication(descCached);
		}

		
		// 6) Return the unique ID.
		Thread.currentThread().setContextClassLoader(clRequester);
		return strUniqueID;
	}
	
	
	/**
	 * Reuses the sandbox of a workspace folder already tied to this descriptor URL; otherwise
	 * makes the lowest-numbered free folder named app<N>(<name>) with a sandbox inside. For
	 * example, with app1(X) and app3(Y) present, app1 is taken and app2 is free, giving
	 * app2(<name>)/sandbox/.
	 */
	public String findOrMakeSandboxDirectory(JODAFDescriptor desc) {
		if (this.workspace_directory == null) { return null; }
		String sandbox = findSandboxDirectory(desc.descriptor_url);
		if (sandbox != null) {
			return sandbox;
		}
		HashMap hm = new HashMap();
		File fDirectory = new File(this.workspace_directory);
		File[] files = fDirectory.listFiles();
		// workspace_directory must exist, since listFiles returns null for a missing directory.
		// Every folder whose name starts with app must also contain an opening parenthesis, or
		// substring(0, -1) throws.
		for (int i=0; i<files.length; i++) {
			File f = files[i];
			if ((f.isDirectory()) && (f.getName().indexOf("app") == 0)) {
				String strName = f.getName();
				int nParen = strName.indexOf("(");
				strName = strName.substring(0, nParen);
				hm.put(strName, strName);
			}
		}
		int nAppNumber = 1;
		while (true) {
			String strProposed = "app" + nAppNumber;
			if (hm.get(strProposed) == null) {
				String app = strProposed + "(" + desc.strName + ")";
				String app_directory = this.workspace_directory + app + "/";
				// The application's name must not lead the directory out of the workspace.
				if (!new File(app_directory).toPath().normalize().startsWith(new File(this.workspace_directory).toPath().normalize())) { return null; }
				sandbox = app_directory + "sandbox/";
				this.createDirectory(app_directory);
				this.createDirectory(sandbox);
				
				// Write the descriptor URL inside the application's directory.
				try {
					// The descriptor URL written here is what findSandboxDirectory compares
					// against on later launches.
					File f = new File(app_directory + "descriptor_location.txt");
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(desc.descriptor_url.getBytes());
					fos.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return sandbox;
			}
			else { nAppNumber++; }
		}

	}
	
	
	/**
	 * Returns the sandbox of the first app folder whose descriptor_location.txt holds exactly this
	 * URL, with backslashes turned into slashes; null if none matches or no workspace is set.
	 */
	public String findSandboxDirectory(String descriptor_url_needed) {
		if (this.workspace_directory == null) { return null; }
		File fDirectory = new File(this.workspace_directory);
		File[] files = fDirectory.listFiles();
		for (int i=0; i<files.length; i++) {
			File f = files[i];
			if ((f.isDirectory()) && (f.getName().indexOf("app") == 0)) {
				File[] fInside = f.listFiles();
				for (int j=0; j<fInside.length; j++) {
					// Matches any file whose name starts with descriptor_location.txt; a file that
					// cannot be read is skipped and the search goes on.
					if (fInside[j].getName().indexOf("descriptor_location.txt") == 0) {
						// read it
						try {
							FileInputStream fis = new FileInputStream(fInside[j]);
							byte[] b = new byte[(int) fInside[j].length()];
							fis.read(b);
							fis.close();
							String descriptor_url = new String(b);
							if (descriptor_url_needed.compareTo(descriptor_url) == 0) { // unchanged
								String sandbox = f.getAbsolutePath().replaceAll("\\\\", "/");
								sandbox += "/sandbox/";
								return sandbox;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		}		
		return null;
	}
	
	
	/**
	 * Scans all boxes, the local one included, and returns the first with an equal descriptor URL;
	 * HashMap iteration order decides which one if several match.
	 */
	public String getExistingRequestBox(String descriptor_url) {
		Collection colRequestBox = hmRequestBox.values();
		Object[] objRequestBox = colRequestBox.toArray();
		for (int i=0; i<objRequestBox.length; i++) {
			JODAFRequestBox reqbox = (JODAFRequestBox) objRequestBox[i];
			if (reqbox.getDescriptorURL().compareTo(descriptor_url) == 0) { return reqbox.requestbox_id; }
		}
		return null;
	}
	
	
	/**
	 * Loads the box only to see whether it can be created; it is given no ID and is not
	 * registered, but the descriptor is still marked as instantiated.
	 */
	public boolean testRequestBox(JODAFDescriptor desc) {
		ApplicationClassLoader cl = sscl.spawnApplicationClassLoader(this, desc.strName);
		Object objReqBox = cl.loadRequestBox(desc);
		desc.bHasBeenInstantiated = true;
		if (objReqBox == null) { return false; }
		else { return true; }
	}

	
	/***  Returns a 20-character ID of digits and letters that is not yet in use.
	 */
	public String getRandomID() {
		// Draws integers from 48 to 121, the character codes from '0' to 'y', and rejects codes 58
		// to 64 and 91 to 96 so only digits and letters remain. For example, a draw of 0.5 gives
		// 48 + 37 = 85, which is 'U', while 0.15 gives 59, which is rejected and redrawn.
		char[] c = new char[20];
		int count=0;
		while (count < 20) {
			int nRandom = (int) (48. + Math.random() * 74.);
			if ((nRandom > 57) && (nRandom < 65)) { continue; }
			if ((nRandom > 90) && (nRandom < 97)) { continue; }
			c[count] = (char) nRandom;
			count++;
		}
		String strUniqueID = new String(c);
		// On a collision with a registered ID, a completely new ID is generated by recursion.
		if (hmRequestBox.get(strUniqueID) != null) { strUniqueID = getRandomID(); }
		return strUniqueID;
	}
	

	/**
	 * While the recipient runs, the thread's context class loader is the recipient's loader;
	 * afterwards it is set to the sender's loader, not to whatever it was before the call. The
	 * wait cursor shows only once desktop exists.
	 */
	public Object sendRequest(String id_sender,
							  String id_recipient,
							  String strRequest,
							  Object objData,
							  String strReply) throws JODAFException {
		JODAFRequestBox reqboxSender = (JODAFRequestBox) hmRequestBox.get(id_sender);
		if (id_recipient == null) {
			throw new JODAFException(reqboxSender, "The id of the recipient was null.");
		}
		if (hmRequestBox.containsKey(id_recipient)) {
			if (desktop != null) { desktop.setCursor("wait"); }
			JODAFRequestBox reqboxRecipient = (JODAFRequestBox) hmRequestBox.get(id_recipient);
			ClassLoader clRecipient = reqboxRecipient.getClass().getClassLoader();
			Thread.currentThread().setContextClassLoader(clRecipient);
			try {
				return reqboxRecipient.receiveRequest(id_sender, strRequest, objData, strReply);
			}
			finally {
				ClassLoader clSender = reqboxSender.getClass().getClassLoader();
				Thread.currentThread().setContextClassLoader(clSender);
				if (desktop != null) { desktop.setCursor("default"); }
			}
		}
		else {
			// The sender's box, possibly null for an unknown sender ID, is attached to the
			// exception.
			throw new JODAFException(reqboxSender, "Can no longer find addressee.  The application has probably been turned off.");
		}
	}
	
	
	public String getTrademarkName(String strDescriptorURL) {
		return cacheManager.getTrademarkName(strDescriptorURL);
	}
		
	
	public String getCommonSandbox() {
		return this.common_sandbox;
	}

	
	/**
	 * Builds the same path as nativelibrary_directory from jodaf_directory on each call.
	 */
	public String getNativeLibraryDirectory() {
		return jodaf_directory + "native_libraries/";
	}

	
	public void removeFromJODAF(JODAFRequestBox reqbox) {
		// The map is keyed by ID, so remove the entry by its value.
		hmRequestBox.values().remove(reqbox);
	}
	
	
	/**
	 * Removes only the first box whose class was defined by the given loader, after a dialog
	 * explaining the removal; the cursor is reset because the box may have been in the middle of a
	 * request. Uses desktop, so it must not run before the desktop exists.
	 */
	public void removeRequestBoxFromJODAF(ClassLoader class_loader_of_requestbox) {
		Collection colRequestBox = hmRequestBox.values();
		Object[] objRequestBox = colRequestBox.toArray();
		for (int i=0; i<objRequestBox.length; i++) {
			JODAFRequestBox reqbox = (JODAFRequestBox) objRequestBox[i];
			if (reqbox.getClass().getClassLoader() == class_loader_of_requestbox) {
				Object[] options = {"OK"};
				String strErrorDescription = "The application " + reqbox.getTrademarkName() + " has called System.exit() (or \n";
				strErrorDescription += "setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE)).  CSE-Online does not allow \n";
				strErrorDescription += "this operation.  Please remove this line from your code.  Usually \n";
				strErrorDescription += "setVisible(false) is the desired fix.\n\n";
				strErrorDescription += "This application's request box will now be removed and will be disallowed \n ";
				strErrorDescription += "communication with other components.";
				JOptionPane.showOptionDialog(null, strErrorDescription, "System.exit() Called", 
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, 
					getIcon("cse-online32x32"), options, options[0]);
				hmRequestBox.values().remove(reqbox);
				desktop.setCursor("default");
				return;
			}
		}
	}
	
	
	/**
	 * Looks in the local EJB table first, then uses the fixed JodafComm_EJB value for
	 * JodafCommEJB, and otherwise asks JodafComm; unlike getAppnameToURL, it does not check the
	 * online flag first.
	 */
	String getEJBnameToJNP(String app) {
		Object obj = hmEJBnameToJNP.get(app);
		if (obj != null) { return (String) obj; }
		if (app.compareTo("JodafCommEJB") == 0) { return JodafComm_EJB; }
		try {
			String usagestats_id = reqboxLocal.loadApplication(JodafComm_URL);
			return (String) reqboxLocal.sendRequest(usagestats_id, "GetEJBToJNDI", app, null);
		}
		catch (JODAFException e) {
			e.displayErrorAsPopup();
			return null;
		}
	}
	
	
	/**
	 * Encrypts the XML from getPersistentData with username plus password as the key and writes it
	 * to CSEOUser.info; user_directory must already be set and end with a separator. Failures are
	 * only printed.
	 */
	public void saveCSEOUserInfo(String username, String password) {
	    StringBuffer buf = new StringBuffer();
	    getPersistentData(buf);
	      
	    try {
	      String strEncrypted = EncryptionTool.encrypt(buf.toString(), username + password);
	      File file = new File(user_directory + "CSEOUser.info");
	      file.createNewFile();
	      FileOutputStream fileOutput = new FileOutputStream(file);
	      fileOutput.write(strEncrypted.getBytes()); 
	      fileOutput.close();
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	}
	

	/**
	 * Writes the name, company, email and long ID, then twenty user_seed elements in index order
	 * under the same tag; username and password are not written.
	 */
	public void getPersistentData(StringBuffer buf) {
		  XMLWriter.addStartTag(buf, "CSE-Online");
		  XMLWriter.addData(buf, "user_name", this.user_name);
		  XMLWriter.addData(buf, "user_company_name", this.user_company_name);
		  XMLWriter.addData(buf, "user_email", this.user_email);
		  XMLWriter.addData(buf, "user_long_id", this.user_long_id);
		      
		  for (int i=0; i<20; i++) {
			  XMLWriter.addData(buf, "user_seed", user_seed[i]);
		  }
		  XMLWriter.addEndTag(buf, "CSE-Online");
	}

	
	/***  For testing, and not necessary to run JODAF.
	 */
	private Package[] getPackages() {
		// Starts as an empty array so a failed reflective call still returns something iterable.
		Package[] p = new Package[0];
		ClassLoader cl = this.getClass().getClassLoader();
		try {
			Method method = ClassLoader.class.getDeclaredMethod("getPackages", (Class[]) null);
			method.setAccessible(true);
			p = (Package[]) method.invoke(cl, (Object[]) null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	
	
	/***  Not necessary to run JODAF.
	 */
	private String[] getLibrary() {
		// The TreeMap sorts the package names and drops duplicates before they are copied into the
		// array.
		TreeMap tm = new TreeMap();
		Package[] p = getPackages();

		for (int i=0; i<p.length; i++) {
			tm.put(p[i].getName(), p[i].getName());
		}
		Collection collection = tm.values();
		Object[] object = collection.toArray();
		String[] strPackage = new String[object.length];
		for (int i=0; i<object.length; i++) {
			strPackage[i] = (String) object[i];
		}
		return strPackage;
	}
	
	
	/***  For testing, and not necessary to run JODAF.
	 */
	protected void printLibrary() {
		String[] str = getLibrary();
		System.out.println("********************************************");
		System.out.println(this.getClass().getClassLoader());
		System.out.println("Number = " + str.length);
		for (int i=0; i<str.length; i++) {
			System.out.println(str[i]);
		}
	}	
	
	
	
	/**
	 * An optional first argument is the path of the application-to-URL table file.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			new JODAF(args[0]);
		}
		else {
			new JODAF(null);
		}
	}
}
