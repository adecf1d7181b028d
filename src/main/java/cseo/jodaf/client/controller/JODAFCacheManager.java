package cseo.jodaf.client.controller;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.classloader.ApplicationClassLoader;
import cseo.jodaf.client.model.JODAFDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * This class handles the reading of the cached xml descriptor files and maintains them in a HashMap.
 * The HashMap key is the descriptor URL.  The data is a JODAFDescriptor.
 * It resolves the actual values of the persistentData.
 */
public class JODAFCacheManager 
{
	public JODAF jodaf;
	/**
	 * Raw map from descriptor_url strings to JODAFDescriptor values; loadDescriptorFileInDirectory
	 * adds entries and deleteCachedApplication removes them.
	 */
	public HashMap hmCached;
	

	public JODAFCacheManager(JODAF jodaf)
	{
		this.jodaf = jodaf;
		// The map is filled here, so lookups work as soon as the constructor returns; stale temp
		// directories are cleared after that.
		scanCachedApplications();
		deleteTempDirectories();
	}

	
	/*
	Scans the cache directory for cached descriptor files.
	Any downloaded applications should have a descriptor file cached.
	If no descriptor file exists in the codebase, then this is NOT a cached app.
	Currently we delete these app directories.
	*/
	private void scanCachedApplications()
	{
		hmCached = new HashMap();
		File fJODAFDirectory = new File(jodaf.cache_directory);
        File[] files = fJODAFDirectory.listFiles();
        
        for (int i = 0; i < files.length; i++) 
        {
            File f = files[i];
            // indexOf(...) == 0 means the name starts with "app", so "app3" and "app3(x)" both
            // qualify.
            if (f.isDirectory() && f.getName().indexOf("app") == 0)
            {
            	String strAbsPath = f.getAbsolutePath();
            	boolean bDescriptorFileExisted = loadDescriptorFileInDirectory(strAbsPath);
            	// A directory without a usable descriptor_location.txt or readable .xml file is
            	// removed together with everything in it.
            	if (! bDescriptorFileExisted) deleteDirAndContents(strAbsPath);
            }
        }
	}
	
	
	/*  
	
	This looks for a file named descriptor_location.txt.  
	This file contains the location of the original descriptor.xml file.
	
	Then we look for a file that ends with .xml.  There should be a single .xml file 
	in the directory.
	
	The persistent data location is the directory containing the .xml file.
	
	*/
	
	private boolean loadDescriptorFileInDirectory(String strDirectory)
	{
		File fAppDirectory = new File(strDirectory);
        File[] files = fAppDirectory.listFiles();

        String descriptor_location = null;
        
        try 
        {      
        	// This file's trimmed text is passed to the JODAFDescriptor constructor as the
        	// descriptor location.
        	File file = new File(strDirectory + "/descriptor_location.txt");
        	if (file.exists())
        	{
	            FileReader fr = new FileReader(file);
	            // The buffer is sized from the file length and filled by a single read call.
	            char buf[] = new char[(int)file.length()];
	            fr.read(buf, 0, (int)file.length());
	            fr.close();
	            descriptor_location = new String(buf).trim();        		
        	}
        } catch (Exception e)
        {
        	e.printStackTrace();
        }	
        
        // Without a location the directory is not treated as cached, and the caller deletes it.
        if (descriptor_location == null) return false;
        
        
        for (int i = 0; i < files.length; i++) 
        {
            File f = files[i];
            // The first .xml file that loads without an exception is used; listFiles gives no
            // fixed order, so which one wins is not fixed when several exist.
            if (! f.isDirectory() && f.getName().endsWith(".xml"))
            {
            	try
            	{
	    	        FileReader fr = new FileReader(f);
	    	        char buf[] = new char[(int)f.length()];
	    	        fr.read(buf, 0, (int)f.length());
	    	        fr.close();
	    	        JODAFDescriptor desc = new JODAFDescriptor(descriptor_location);
	    	        // The app directory, with a trailing slash, is passed as the persistent data
	    	        // location along with the XML text.
	    	        desc.setPersistentData(strDirectory + "/", new String(buf).trim());
                    // Backslashes become forward slashes, so Windows paths match the "/" style
                    // used elsewhere.
                    desc.strCachedDescriptorFile = f.getAbsolutePath().replace("\\", "/");
	    	        // If two directories name the same descriptor URL, the later put replaces the
	    	        // earlier entry.
	    	        hmCached.put(desc.descriptor_url, desc);
	    	        // Success ends the loop; an exception falls through to try the next .xml file.
	    	        return true;
            	} catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        }
        return false;
	}
	
	
	private void deleteTempDirectories()
	{
		File fTempDirectories = new File(jodaf.temp_directory);
		File[] files = fTempDirectories.listFiles();
        // listFiles returns null when the temp directory does not exist, so there is nothing to
        // clean.
        if (files == null) return;
        
        for (int i = 0; i < files.length; i++) 
        {
            File f = files[i];
            if (f.isDirectory() && f.getName().indexOf("temp") == 0)
            {
            	deleteDirAndContents(f.getAbsolutePath());
            }
        }
	}
	
	/*
	Deletes a directory and all the files underneath it, as well.
	*/
	public void deleteDirAndContents(String strDirectory)
	{
		// Deletes depth first: plain files go, subdirectories recurse, and the directory itself is
		// deleted last because File.delete fails on a non-empty directory.
		File fAppDirectory = new File(strDirectory);
        File[] files = fAppDirectory.listFiles();

        for (int i = 0; i < files.length; i++) 
        {
            File f = files[i];
            if (! f.isDirectory())
            {
            	try
            	{
            		f.delete();
            	} catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            } else
            {
            	deleteDirAndContents(f.getAbsolutePath());
            }
        }
        
	    try
    	{
    		File f = new File(strDirectory);
    		f.delete();
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
		
	/**
	 * Copies the values into a typed array; the order follows HashMap iteration, not insertion.
	 */
	public JODAFDescriptor [] getCachedDescriptorArray()
	{
		Collection c = hmCached.values();
		Object [] obj = c.toArray();
		JODAFDescriptor [] array = new JODAFDescriptor[obj.length];
		for (int i = 0; i < obj.length; i++)
		{
			array[i] = (JODAFDescriptor)obj[i];
		}
		return array;
	}
	
	public JODAFDescriptor getCachedDescriptor(String strURL)
	{
		return (JODAFDescriptor) hmCached.get(strURL);
	}
	
	
	/**
	 * Case-sensitive exact match on strName; the first match in map iteration order wins, and null
	 * means no match.
	 */
	public String findURLFromAlias(String alias)
	{
		Collection c = hmCached.values();
		Object [] obj = c.toArray();
		for (int i = 0; i < obj.length; i++)
		{
			JODAFDescriptor desc = (JODAFDescriptor)obj[i];
			if (alias.compareTo(desc.strName) == 0) return desc.descriptor_url;
		}
		return null;
	}
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////File operations
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public JODAFDescriptor getRemoteDescriptor(String strURL)
	{
		if (strURL.startsWith("file://"))
		{
			return getDescriptorRemoteFromFile(strURL);
		}
		return getDescriptorRemoteFromInternet(strURL);
	}
	
	private int amountToRemoveFromURL()
	{
		int amountToRemove = 6;
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.indexOf("windows") > -1) amountToRemove = 8;
		else if (OS.indexOf("nt") > -1) amountToRemove = 8;
		return amountToRemove;
	}
	
	public JODAFDescriptor getDescriptorRemoteFromFile(String descriptor_url)
	{
		JODAFDescriptor desc = null;
		String local_descriptor = descriptor_url.substring(amountToRemoveFromURL(), descriptor_url.length());
        try
        {
        	File f = new File(local_descriptor);
	        FileReader fr = new FileReader(f);
	        char buf[] = new char[(int)f.length()];
	        fr.read(buf, 0, (int)f.length());
	        fr.close();
            desc = new JODAFDescriptor(descriptor_url);
            // For a descriptor read from disk, strCachedDescriptorFile holds the URL itself rather
            // than a cache path.
            desc.strCachedDescriptorFile = descriptor_url;
            // A null location is passed because the application is not installed yet.
            desc.setPersistentData(null, new String(buf));
            desc.imageIcon = getImageIcon(desc.strIconURL);
        } catch (Exception e)
        {
        	e.printStackTrace();
        }	
        // Stays null if reading or parsing threw.
        return desc;
	}
	
			
	public JODAFDescriptor getDescriptorRemoteFromInternet(String descriptor_url)
	{
        // In offline mode this returns null without touching the network.
        if (! jodaf.isOnlineMode()) return null;
        		
		JODAFDescriptor desc = null;
		try
		{
            URL urlDescriptorFile = new URL(descriptor_url);
            URLConnection connection = urlDescriptorFile.openConnection();
            StringBuffer buf = new StringBuffer();
            try (InputStream inputStream = connection.getInputStream())
            {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String strLine = br.readLine();
                while (strLine != null)
                {
                    // Lines are rejoined with "\n", so line endings are normalised and a trailing
                    // newline is added.
                    buf.append(strLine + "\n");
                    strLine = br.readLine();
                }
                br.close();
                isr.close();
            }
            
            desc = new JODAFDescriptor(descriptor_url);
            desc.setPersistentData(null, buf.toString());
            desc.imageIcon = getImageIcon(desc.strIconURL);
            return desc;
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public ImageIcon getImageIcon(String strIconURL)
	{
		if (strIconURL.startsWith("file://"))
		{
			return getImageIconFromFile(strIconURL);
		}
		return getImageIconFromInternet(strIconURL);
	}
	
	public ImageIcon getImageIconFromFile(String strURL)
	{
		try
		{
			// Reading or decoding errors are printed and null is returned instead of an icon.
			strURL = strURL.substring(amountToRemoveFromURL(), strURL.length());
			File f = new File(strURL);
			FileInputStream fis = new FileInputStream(f);
			byte [] buf = new byte[(int)f.length()];
			fis.read(buf, 0, (int)f.length());
			fis.close();
			return new ImageIcon(buf);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public ImageIcon getImageIconFromInternet(String strURL)
	{
        // Offline mode yields null, so callers must accept a descriptor without an icon.
        if (! jodaf.isOnlineMode()) return null;
        				
		try
		{
            URL urlIcon = new URL(strURL);
            URLConnection connection = urlIcon.openConnection();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream())
            {
                byte b[] = new byte[1000];
                int v = 0;
                // Copies in 1000-byte chunks until read returns -1 at end of stream.
                while ( (v = stream.read(b)) > -1)
                {
                	output.write(b, 0, v);
                }
            }
            output.flush();
            output.close();
            
            return new ImageIcon(output.toByteArray());
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	/*
	Downloads the application described by desc and returns any errors reported by the download.
	If the current context class loader is an ApplicationClassLoader, its library is printed first.
	*/
	public String cacheApplication(JODAFDescriptor desc)
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl instanceof ApplicationClassLoader)
		{
			((ApplicationClassLoader) cl).printLibrary();
		}
		
		// getErrors is read right after startDownload returns, and that result is passed back to
		// the caller.
		MonitoredDownload task = new MonitoredDownload(this, desc);
		task.startDownload();
		return task.getErrors();
	}
	
	
	/*
	Silently deletes the application in the directory
	*/
	public void deleteCachedApplication(String strDescriptorURL)
	{
		// The URL must be in the map; its strCodebase tree is removed from disk before the entry
		// is dropped.
		JODAFDescriptor desc = getCachedDescriptor(strDescriptorURL);
		deleteDirAndContents(desc.strCodebase);
		hmCached.remove(strDescriptorURL);
	}
	
	/**
	 * A first pass renames each file to name + "_tmp" and back, so every file is checked for
	 * renaming before any is deleted; one failed rename returns false with nothing deleted.
	 */
	public boolean deleteFilesInDirectory(String strCodebase)
	{
		File fAppDirectory = new File(strCodebase);
        File[] files = fAppDirectory.listFiles();
        
        for (int i = 0; i < files.length; i++) {            
            File f = files[i];
            if (! f.isDirectory())
            {
            	try
            	{
            		File fOriginal = new File(f.getAbsolutePath());
            		File fRename = new File(f.getAbsolutePath() + "_tmp");
            		boolean b = f.renameTo(fRename);
            		if (b)
            		{
            			// Renaming back restores the original name before the delete pass.
            			fRename.renameTo(fOriginal);
            		}
            		else
            		{
            			return false;
            		}
            	} catch (Exception e)
            	{
            		e.printStackTrace();
            		return false;
            	}
            }
        }
        // Second pass deletes only plain files; subdirectories and their contents stay.
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (! f.isDirectory())
            {
            	try
            	{
            		f.delete();
            	} catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        }
        return true;	
	}
	
	/**
	 * Recursive copy in which strDirTo must end in "/" because names are appended directly; e.g.
	 * "temp1/lib/a.jar" copied to "app2/" lands at "app2/lib/a.jar". The first failure returns
	 * false and leaves the files already copied in place.
	 */
	public boolean copyFromTempToCodebase(String strDirFrom, String strDirTo)
	{
		File fTempDirectory = new File(strDirFrom);
        File[] files = fTempDirectory.listFiles();
 
        for (int i = 0; i < files.length; i++) 
        {            
            File f = files[i];
            if (f.isDirectory())
            {
            	String dirFromNext = f.getAbsolutePath();
            	// The source subpath is normalised to "/" and given a trailing slash for the
            	// recursive call.
            	dirFromNext = dirFromNext.replace("\\", "/") + "/";
            	String dirToNext = strDirTo + f.getName() + "/";
            	File fileDirectory = new File(dirToNext);
            	if (! fileDirectory.exists())
            	{
            		fileDirectory.mkdirs();
            	}
            	if (! copyFromTempToCodebase(dirFromNext, dirToNext)) return false;
            }		
            else
            {
            	try
            	{
            		FileInputStream fis = new FileInputStream(f);
            		byte [] buf = new byte[(int)f.length()];
            		fis.read(buf, 0, (int)f.length());
            		fis.close();
            		
            		String strFileTo = strDirTo + f.getName();
            		
            		try (FileOutputStream fos = new FileOutputStream(strFileTo))
            		{
            			fos.write(buf);
            		}
            	} catch (Exception e)
            	{
            		e.printStackTrace();
            		return false;
            	}
            }
        }
		
		return true;
	}
	
	
	public void createDirectory(String strDirectory)
	{
		File fileDirectory = new File(strDirectory);
		if (! fileDirectory.exists()) 
		{
	        try
	        {
	        	fileDirectory.mkdirs();
			} catch (Exception e)
			{
	        	e.printStackTrace();
	        }
		}
	}
	
	
	// Looks for the next valid directory.  Finds the first available app number starting at 1.
	// Ex. if app1 is free but app3 is taken, we use app1.
	public String getNextAppDirectory()
	{
		// Used as a set of the "appN" names already taken.
		HashMap hm = new HashMap();
		File fDirectory = new File(jodaf.cache_directory);
        File[] files = fDirectory.listFiles();
        
        for (int i = 0; i < files.length; i++) 
        {
            File f = files[i];
            if (! f.isDirectory() || f.getName().indexOf("app") != 0) continue;

            String strName = f.getName();
            int nParen = strName.indexOf("(");
            // The name is cut before "(", so "app3(Name)" counts as "app3".
            strName = strName.substring(0, nParen);
            hm.put(strName, strName);
        }

        // The lowest free number wins, so gaps are reused: with app1 and app3 present, the result
        // is "app2".
        int nAppNumber = 1;
        while (true)
        {
    		String strProposed = "app" + nAppNumber;
    		String strExisting = (String) hm.get(strProposed);
    		if (strExisting == null)
    		{
    			return strProposed;
    		}
    		nAppNumber++;
        }			
	}
	
	
	// Looks for the next valid directory.  Finds the first available temp number starting at 1.
	// Ex. if temp1 is free but temp3 is taken, we use temp1.
	public String getNextTempDirectory()
	{
		HashMap hm = new HashMap();
		
		// The temp directory is created first so that the listing below can succeed; names are
		// compared whole, without the "(" trimming used for app directories.
		createDirectory(jodaf.temp_directory);
		
		File fDirectory = new File(jodaf.temp_directory);
        File[] files = fDirectory.listFiles();
        if (files != null)
        {
	        for (int i = 0; i < files.length; i++) 
	        {
	            File f = files[i];
	            if (! f.isDirectory() || f.getName().indexOf("temp") != 0) continue;
	
	            String strName = f.getName();
	            hm.put(strName, strName);
	        }
        }

        int nTempNumber = 1;
        while (true)
        {
    		String strProposed = "temp" + nTempNumber;
    		String strExisting = (String) hm.get(strProposed);
    		if (strExisting == null)
    		{
    			return strProposed;
    		}
    		nTempNumber++;
        }			
	}
	
	
	/**
	 * Returns null on success or an error message; strCacheDirectory is the full destination file
	 * path, not just a directory.
	 */
	public String cacheFile(String strFileURL, String strCacheDirectory)
	{
        if (strFileURL.startsWith("file://"))
        {
            return cacheFileFromLocal(strFileURL, strCacheDirectory);
        }

		return cacheFileFromInternet(strFileURL, strCacheDirectory, 0);
	}
	
	/*
	If the file is from the local computer, just copy the data over to the destination file.
	*/
	private String cacheFileFromLocal(String strFrom, String strTo)
	{
        strFrom = strFrom.substring(amountToRemoveFromURL());

        // The destination directory is everything up to and including the last "/": "a/b/c.jar"
        // gives "a/b/".
        int nSlash = strTo.lastIndexOf("/");
        String strToDirectory = strTo.substring(0, nSlash + 1);
        try
        {
            File fDirectory = new File(strToDirectory);
            if (! fDirectory.exists())
            {
                fDirectory.mkdirs();
            }
            
            File fFrom = new File(strFrom);
            File fTo = new File(strTo);
            FileInputStream fis = new FileInputStream(strFrom);
            byte b[] = new byte[(int)fFrom.length()];
            fis.read(b, 0, (int)fFrom.length());
            fis.close();
            
            FileOutputStream fos = new FileOutputStream(fTo);
            fos.write(b);
            fos.close();

            return null;
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            return "Could not download " + strFrom + ".";
        }
	}
	
	private String cacheFileFromInternet(String strFrom, String strTo, int attempts)
	{
        if (! jodaf.isOnlineMode())
        {
            return "Could not download " + strFrom + " because CSE-Online is in offline mode.";
        }
        
        int nSlash = strTo.lastIndexOf("/");
        String strToDirectory = strTo.substring(0, nSlash + 1);
        try
        {
            File fDirectory = new File(strToDirectory);
            if (! fDirectory.exists())
            {
                fDirectory.mkdirs();
            }
            
            // The count rises before each try; a timeout recurses while attempts < 12, so a call
            // starting at 0 makes at most 12 tries and reports 12.
            attempts++;
            URL url = new URL(strFrom);          
            URLConnection connection = url.openConnection();
            // The 20000 ms limit covers reads only; a read that stalls that long raises
            // SocketTimeoutException and triggers a retry.
            connection.setReadTimeout(20000);
                	
            // The output file is opened before reading, so each retry reopens and truncates it.
            try (InputStream stream = connection.getInputStream(); FileOutputStream output = new FileOutputStream(strTo))
            {
                byte b[] = new byte[1000];
                int v = 0;
                while ( (v = stream.read(b)) > -1)
                {
                    output.write(b, 0, v);
                }
                output.flush();
                return null;
            } catch (SocketTimeoutException ste)
            {
                if (attempts < 12)
                {
                    return cacheFileFromInternet(strFrom, strTo, attempts);
                }

                return "Attempted to download" + strFrom + " " + attempts + " times.  Cancelling.";
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                return "Could not download " + strFrom + ".";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return "Could not download " + strFrom + ".";
        }			
	}
	
	/**
	 * Falls back to "JODAF" when the URL is not in the map.
	 */
	public String getTrademarkName(String strDescriptorURL)
	{
		JODAFDescriptor desc = getCachedDescriptor(strDescriptorURL);
		if (desc == null) return "JODAF";
		return desc.strName;
	}	
}
