/*
 * Establishes the current user's identity in one of two ways, then copies it into the jodaf user
 * fields and creates that user's directory. In online mode the credentials are sent as a GetUser
 * request through jodaf.reqboxLocal. In offline mode the code decrypts a cached CSEOUser.info file
 * kept under that user's folder. Each mode reopens the login dialog until it succeeds, and Cancel
 * exits the process.
 */
package cseo.jodaf.client.login;

import cseo.jodaf.client.JODAF;
import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.controller.EncryptionTool;
import cseo.jodaf.client.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;

/**
 * This class contacts CSE-Online to see if the username/password combination exists.
 *
 */
public class CSEOLogin
{
	JODAF jodaf;
	
	public CSEOLogin(JODAF jodaf)
	{
		this.jodaf = jodaf;
	}

	public void getCSEOUserInfo(boolean bOnline) {
		if (bOnline) {
			
			//get CSE-Online username and password
			VConfirmCSEORegistration reg = null;
			
			
			Object[] dUser = null;
			String message = null;
			// dUser stays null until the server returns a real user record, so a failed request or
			// a server-side login error shows the dialog again.
			while (dUser == null) {
				reg = new VConfirmCSEORegistration(jodaf, message);
				if (reg.return_string.compareTo("OK") == 0) {
					dUser = getUserInformation(reg.username, reg.password); // null on failure
				} else if (reg.return_string.compareTo("Cancel") == 0) {
					System.exit(0);
				}
				// The server marks a rejected login by putting "CSEO_LOGIN_ERROR" in slot 0 and a
				// message in slot 1. That message is shown in the next dialog.
				if (dUser != null && ((String)dUser[0]).compareTo("CSEO_LOGIN_ERROR") == 0) {
					message = (String)dUser[1];
					dUser = null;
				}
			}

			jodaf.user_username = reg.username;
			jodaf.user_password = reg.password;
			// The record is positional: slots 0 to 3 hold the name, email, company and long id,
			// slot 4 holds the seed array and slot 5 holds the workspace names.
			jodaf.user_name = (String) dUser[0];
			jodaf.user_email = (String) dUser[1];
			jodaf.user_company_name = (String) dUser[2];
			jodaf.user_long_id = (String) dUser[3];
			jodaf.user_seed = (String[]) dUser[4];
			jodaf.user_workspace_name = (String[]) dUser[5];
			setupUserDirectories();
			// This runs after setupUserDirectories, so jodaf.user_directory already points at this
			// user's folder when the credentials are handed to jodaf.
			jodaf.saveCSEOUserInfo(reg.username, reg.password);
			
		} else {
			String strXMLDecrypted = null;
			
			boolean valid = false;
			
			String message = "Please enter your username and password so we may confirm you are ";
			message += "registered with CSEO.";
				
			VConfirmCSEORegistration reg = null;
			while (valid == false)
			{
				reg = new VConfirmCSEORegistration(jodaf, message);
				if (reg.return_string.compareTo("Cancel") == 0) {
					System.exit(0);
				}
			
						
				// For example, username "demo" reads jodaf_directory + "user/demo/CSEOUser.info".
				File fileCSEOUserInfo = new File(jodaf.jodaf_directory + "user/" + reg.username + "/" + "CSEOUser.info");
								
				byte[] bFile = null;
				FileInputStream fileInput;
				try {
					fileInput = new FileInputStream(fileCSEOUserInfo);
					bFile = new byte[(int) fileCSEOUserInfo.length()];
					fileInput.read(bFile); // read file to byte array
					fileInput.close(); // close input stream
				}
				catch (Exception e)
				{
					e.printStackTrace();
					valid = false;
				}
				
				if (bFile != null) {
					//decrypt contents of file
					String strXMLEncrypted = new String(bFile);
					try {
						// The key is the username and password joined together, for example "demo"
						// + "pw1" gives "demopw1". A wrong password gives text without the
						// expected prefix.
						String seed = reg.username + reg.password;
						strXMLDecrypted = EncryptionTool.decrypt(strXMLEncrypted, seed);
						if (strXMLDecrypted.startsWith("<CSE-Online>")) valid = true;
						
					} catch (Exception e) {
						valid = false;
					}
				}
				// This message is set on every pass but only appears if the loop runs again.
				message = "Log-in incorrect.  Please try again.";
			}

			// extract user information from the XML file
			XMLParser parserDoc = new XMLParser(strXMLDecrypted);
			String strCSEOUserInfo = parserDoc.getValue("CSE-Online");
			XMLParser parser = new XMLParser(strCSEOUserInfo);
			//load user info into local memory;
			jodaf.user_username = reg.username;
			jodaf.user_password = reg.password;
			jodaf.user_name = parser.getValue("user_name");
			jodaf.user_email = parser.getValue("user_email");
			jodaf.user_company_name = parser.getValue("user_company_name");
			jodaf.user_long_id = parser.getValue("user_long_id");
			
			// Exactly 20 user_seed values are read by index into the existing jodaf.user_seed
			// array. This path does not set user_workspace_name.
			for (int i=0;i<20;i++)
			{
				jodaf.user_seed[i] = parser.getValue("user_seed", i);
			}
			
			setupUserDirectories();
		}
	}

	
	
	public void setupUserDirectories() { 	
			
		// The path always ends with "/", so callers can append file names directly.
		jodaf.user_directory = jodaf.jodaf_directory + "user/" + jodaf.user_username + "/";
		jodaf.createDirectory(jodaf.user_directory);
		
	}
	
	// returns user if it succeeded, null if it did not.
	public Object[] getUserInformation(String username, String password)
	{
		// Returning null without a request box makes the caller's loop show the login dialog
		// again.
		if (jodaf.reqboxLocal == null) return null;
	
		String[] username_and_password = new String[2];
		username_and_password[0] = username;
		username_and_password[1] = password;
				
		try {
			// loadApplication returns an id for the JodafComm_URL service. sendRequest then uses
			// that id to send GetUser with the pair {username, password}.
			String usagestats_id = jodaf.reqboxLocal.loadApplication(jodaf.JodafComm_URL);
			return (Object[]) jodaf.reqboxLocal.sendRequest(usagestats_id, "GetUser", username_and_password, null);
		} catch (JODAFException e) {
			// The error is shown as a popup and null is returned, so the login dialog reopens.
			e.displayErrorAsPopup();
		}
		return null;	
		
	}
	
}
