package cseo.jodaf.client.controller;

import cseo.jodaf.client.model.JODAFDescriptor;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
* Shows a modal dialog to download a JODAF application
*/

class MonitoredDownload extends JDialog {

	JODAFCacheManager cacheManager;
	JODAFDescriptor desc;
	JProgressBar progressBar;
	JLabel label;
	JButton butCancel;
	volatile boolean bCancel;
	Thread threadTask;
	String errors;


/**
* Constructor
* 
* @param cacheManager the cache manager
* @param desc the descriptor of the application to download
*/
	
	public MonitoredDownload(JODAFCacheManager cacheManager, JODAFDescriptor desc) {
	
		super(cacheManager.jodaf.desktop);
		this.cacheManager = cacheManager;
		this.desc = desc;
		this.setTitle("Downloading " + desc.strName);
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		
		label = new JLabel();
		label.setText("Label");
		
		butCancel = new JButton();
		butCancel.setText("Cancel");
		butCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cancel();
			}
		});
		bCancel = false;
		errors = "";
		
		setModal(true);
		this.setLayout(new GridLayout(3, 1));
		this.add(progressBar);
		this.add(label);
		this.add(butCancel);
		setSize(700, 100);
		setLocationRelativeTo(null);
	}
	
	
	public void startDownload() {
	
		threadTask = new Thread(new MonitoredTaskThread());
		threadTask.start();
		setVisible(true);
	}
	
	
	public String getErrors() {
		return errors;
	}
	
	
	private void cancel() {
		errors = "Download canceled by user.";
		bCancel = true;
	}
	
	
/**
* Call this object to update the dialog box.
* 
* @param operation the operation being performed
* @param percent_done the percent of the operation that
* has been done.
*/	
	
	private void updateGUI(final String operation, final double percent_done) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(operation);
				progressBar.setValue((int)percent_done);
			}
		});
		 
		
		// Give the GUI a chance to catch up
		try {
			Thread.sleep(50);
		} catch (Exception e) {e.printStackTrace();}
	}




	class MonitoredTaskThread extends Thread {
		public void run() {
			download();
		}
	}
	
	
	public void download() {
		butCancel.setEnabled(true);
		boolean bSuccess = true;
		
		// Calculate the step size
		double steps = 7 + desc.getLocalLibraryCount() + desc.getGlobalLibraryCount() + desc.getNativeLibraryCount() + desc.getDownloadDontLoadLibraryCount();
		double step_size = 100 / steps;
		double percent_done = 0;
		updateGUI("Starting", percent_done);
		if (bCancel == true) {
			this.setVisible(false);
			return;
		}

		// Download libraries
		StringBuffer buf = new StringBuffer();
		
		// Create the temporary directory, and a string to represent it.
		String strTempDir = cacheManager.jodaf.temp_directory + cacheManager.getNextTempDirectory() + "/";
		cacheManager.createDirectory(strTempDir);
		
		// See if the application directory was already used
		JODAFDescriptor descHashMap = (JODAFDescriptor)cacheManager.hmCached.get(desc.descriptor_url);
		if (descHashMap != null) {
			desc.strCodebase = descHashMap.strCodebase;
			desc.strCachedDescriptorFile = descHashMap.strCachedDescriptorFile;
		}
		else {
		
			// Come up with a directory name for the cache (if the one already
			// isn't used.  Strip the file name from the descriptor name.
			desc.strCodebase = cacheManager.jodaf.cache_directory + cacheManager.getNextAppDirectory();
			desc.strCodebase += "(" + desc.strName + ")/";
			desc.strCodebase = desc.strCodebase.replace("\\", "/");
			if (!isWithinDirectory(cacheManager.jodaf.cache_directory, desc.strCodebase)) {
				buf.append("Invalid application name " + desc.strName + "\n");
			}
			String strDescriptorFile = desc.descriptor_url;
			strDescriptorFile = strDescriptorFile.substring(strDescriptorFile.lastIndexOf("/"));
			desc.strCachedDescriptorFile = desc.strCodebase + strDescriptorFile;
		}
		
		// Test to see if can download the descriptor file
		percent_done = percent_done + step_size;
		updateGUI("Downloading Descriptor File", percent_done);
		if (bCancel == true) {
			this.setVisible(false);
			return;
		}
		int nSlash = desc.descriptor_url.lastIndexOf("/");
		String strDescriptorFileName = desc.descriptor_url.substring(nSlash+1);
		String strError = cacheManager.cacheFile(desc.descriptor_url, strTempDir + strDescriptorFileName);
		if (strError != null) {
			buf.append(strError + "\n");
		}
		
		
		// Test if the Local libraries (if any) are available.
		String[] strLocalLibrary = desc.getLocalLibraryArray();
		for (int i = 0; i < strLocalLibrary.length; i++) {
			String source = getSourceFile(strLocalLibrary[i]);
			String destination = getDestinationFile(strTempDir, strLocalLibrary[i]);
			if (destination == null) {
				buf.append("Invalid library location " + strLocalLibrary[i] + "\n");
			}
			else {
				strError = cacheManager.cacheFile(source, destination);
				if (strError != null) {
					buf.append(strError + "\n");
				}
			}		
			percent_done = percent_done + step_size;
			updateGUI("Downloading " + strLocalLibrary[i], percent_done);
			if (bCancel == true) {
				this.setVisible(false);
				return;
			}
		}
		
		
		// Test if the Global libraries (if any) are available.
		String[] strGlobalLibrary = desc.getGlobalLibraryArray();
		for (int i = 0; i < strGlobalLibrary.length; i++) {
			String source = getSourceFile(strGlobalLibrary[i]);
			String destination = getDestinationFile(strTempDir, strGlobalLibrary[i]);
			if (destination == null) {
				buf.append("Invalid library location " + strGlobalLibrary[i] + "\n");
			}
			else {
				strError = cacheManager.cacheFile(source, destination);
				if (strError != null) {
					buf.append(strError + "\n");
				}
			}		
			percent_done = percent_done + step_size;
			updateGUI("Downloading " + strGlobalLibrary[i], percent_done);
			if (bCancel == true) {
				this.setVisible(false);
				return;
			}			
		}
			
		
		// Test if the Native libraries (if any) are available.
		String[] strNativeLibrary = desc.getNativeLibraryArray();
		for (int i = 0; i < strNativeLibrary.length; i++) {
			String source = getSourceFile(strNativeLibrary[i]);
			String destination = getDestinationFile(strTempDir, strNativeLibrary[i]);
			if (destination == null) {
				buf.append("Invalid library location " + strNativeLibrary[i] + "\n");
			}
			else {
				strError = cacheManager.cacheFile(source, destination);
				if (strError != null) {
					buf.append(strError + "\n");
				}
			}		
			percent_done = percent_done + step_size;
			updateGUI("Downloading " + strNativeLibrary[i], percent_done);
			if (bCancel == true) {
				this.setVisible(false);
				return;
			}	
		}	

			// Test if the Download Dont Load libraries	(if any) are available.
		String[] strDownloadDontLoadLibrary = desc.getDownloadDontLoadLibraryArray();
		for (int i = 0; i < strDownloadDontLoadLibrary.length; i++) {
			String source = getSourceFile(strDownloadDontLoadLibrary[i]);
			String destination = getDestinationFile(strTempDir, strDownloadDontLoadLibrary[i]);
			if (destination == null) {
				buf.append("Invalid library location " + strDownloadDontLoadLibrary[i] + "\n");
			}
			else {
				strError = cacheManager.cacheFile(source, destination);
				if (strError != null) {
					buf.append(strError + "\n");
				}
			}		
			percent_done = percent_done + step_size;
			updateGUI("Downloading " + strDownloadDontLoadLibrary[i], percent_done);
			if (bCancel == true) {
				this.setVisible(false);
				return;
			}	
			
		}			

		
		// At this point are these buffer errors?  If so, show the message and abandon
		// the download.
		if (buf.length() > 0) {
			errors = buf.toString();
			this.setVisible(false);
			return;
		}
		
		
		// Try to instantiate the request box:
		percent_done = percent_done + step_size;
		updateGUI("Testing Request Box", percent_done);
		if (bCancel == true) {
			this.setVisible(false);
			return;
		}
		
		
		// Test the request box
		JODAFDescriptor descTemp = desc.getCopy();
		descTemp.strCodebase = strTempDir;
		bSuccess = cacheManager.jodaf.testRequestBox(descTemp);
		if (bSuccess == false) {
			buf.append("Could not instantiate " + descTemp.strJODAFRequestBox + ".  The request box is likely incorrect.\n");
			errors = buf.toString();
			this.setVisible(false);
			return;
		}
		
		// Create the cache directory and download the new libraries
		percent_done = percent_done + step_size;
		updateGUI("Creating Cache", percent_done);
		if (bCancel == true) {
			this.setVisible(false);
			return;
		}
		butCancel.setEnabled(false);
		cacheManager.createDirectory(desc.strCodebase);

		
		// Clean out the cache directory (if any)
		percent_done = percent_done + step_size;
		updateGUI("Removing Existing Cached Files", percent_done);
		bSuccess = cacheManager.deleteFilesInDirectory(desc.strCodebase);
		if (bSuccess == false) {
			buf.append("Could not clean out existing version (the application is probably in use).  Close CSE-Online, restart and go to Cache Manager to remove.\n");
			errors = buf.toString();
			this.setVisible(false);
			return;
		}
		
		
		// Copy
		percent_done = percent_done + step_size;
		updateGUI("Copying new files to Cache", percent_done);
		bSuccess = cacheManager.copyFromTempToCodebase(strTempDir, desc.strCodebase);
		if (bSuccess == false) {
			buf.append("Could not copy the new version to the existing directory.\n");
			errors = buf.toString();
			this.setVisible(false);
			return;
		}
		
		// Save a copy of the descriptor_location.txt file in the cached directory
		percent_done = percent_done + step_size;
		updateGUI("Creating descriptor_location.txt", percent_done);
		try {
			File file = new File(desc.strCodebase + "descriptor_location.txt");
			file.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(desc.descriptor_url.getBytes());
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			buf.append("Couldn't write descriptor_location.txt file.\n");
			errors = buf.toString();
			this.setVisible(false);
			return;			
		}
		
		// Register the application as an application in good standing
		percent_done = percent_done + step_size;
		updateGUI("Registering Application", percent_done);
		cacheManager.hmCached.put(desc.descriptor_url, desc);
		
		errors = null;

		this.setVisible(false);	
	}
	
	
	private String getSourceFile(String directory) {
	  
		// If it's a file directory, then just use it
		if (directory.startsWith("file:///") == true) {
			return directory;
		}
		
		// If it's a HTTP Directory, then just use it
		if (directory.startsWith("http://") == true) {
			return directory;
		}
		
		// If it's a HTTPS Directory, then just use it
		if (directory.startsWith("https://") == true) {
			return directory;
		}		
		
		// Otherwise, add the descriptor_location directory
		return desc.descriptor_directory + directory;
	}
	
	
	private String getDestinationFile(String directory, String file) {
	
		// If it's a file or HTTP(S) location, then get rid of everything up to the last slash
		if (file.startsWith("file:///") == true || file.startsWith("http://") == true || file.startsWith("https://") == true) {
			int nSlash = file.lastIndexOf("/");
			file = file.substring(nSlash+1);
		}	
		
		if (!isWithinDirectory(directory, directory + file)) {
			return null;
		}
		
		return directory + file;
	}
	
	
	private boolean isWithinDirectory(String directory, String path) {
		try {
			String strBase = new File(directory).getCanonicalPath();
			String strTarget = new File(path).getCanonicalPath();
			if (!strBase.endsWith(File.separator)) {
				strBase = strBase + File.separator;
			}
			return strTarget.startsWith(strBase);
		} catch (IOException ioe) {
			return false;
		}
	}
}
