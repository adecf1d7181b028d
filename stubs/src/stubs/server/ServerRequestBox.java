/*
 * Stand-in for the CSE-Online server component that the client loads from JodafComm_URL.
 * It answers the client's requests (connection test, latest version, sign-in, workspaces,
 * name tables, usage) from plain files in a data folder named by the system property
 * stub.server.data (default ~/.jodaf-stub-server), seeded from the files beside this class.
 */
package stubs.server;

import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.JODAFRequestBox;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ServerRequestBox extends JODAFRequestBox
{
	File data = new File(System.getProperty("stub.server.data", System.getProperty("user.home") + "/.jodaf-stub-server"));
	boolean bSeeded;

	protected Object receiveRequest(String strSender, String strRequest, Object objData, String strReply) throws JODAFException
	{
		try {
			if (!bSeeded) seedData();
			if (strRequest.equals("TestCSEOConnection")) return testConnection();
			if (strRequest.equals("GetLatestVersionOfJODAF")) {
				String[] version = read("version.txt").trim().split("\\s+");
				return new String[] {version[0], resolve(version[1])};
			}
			if (strRequest.equals("GetUser")) return getUser((String[]) objData);
			if (strRequest.equals("GetAppNameToUrl")) return lookup((String) objData, false);
			if (strRequest.equals("GetEJBToJNDI")) return lookup((String) objData, true);
			if (strRequest.equals("GetWorkspace")) {
				File f = workspaceFile((String[]) objData);
				return f.exists() ? read(f) : null;
			}
			if (strRequest.equals("SetWorkspace")) {
				String[] s = (String[]) objData;
				File f = workspaceFile(s);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), s[2].getBytes(StandardCharsets.UTF_8));
			}
			else if (strRequest.equals("DeleteWorkspace")) workspaceFile((String[]) objData).delete();
			else if (strRequest.equals("SaveAppUsageToDatabase")) {
				StringBuffer line = new StringBuffer();
				Object[] usage = (Object[]) objData;
				for (int i = 0; i < usage.length; i++) line.append(i == 0 ? "" : " ").append(usage[i]);
				Files.write(new File(data, "usage.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			return null;
		}
		catch (JODAFException e) { throw e; }
		catch (Exception e) {
			throw new JODAFException(this, "The server could not answer " + strRequest + ": " + e);
		}
	}

	/** Reaches this component's own descriptor on the server; null when it answers. */
	String testConnection()
	{
		try {
			URLConnection connection = new URL(getDescriptorURL()).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			InputStream stream = connection.getInputStream();
			stream.close();
			return null;
		}
		catch (Exception e) {
			return "Could not reach the CSE-Online server at " + getDescriptorURL() + ":\n" + e;
		}
	}

	Object[] getUser(String[] usernameAndPassword) throws Exception
	{
		String[] lines = read("users.txt").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] user = lines[i].trim().split("\t");
			if (user.length < 6 || !user[0].equals(usernameAndPassword[0])) continue;
			if (!user[1].equals(usernameAndPassword[1])) break;
			return new Object[] {user[2], user[3], user[4], user[5], getSeeds(user[5]), getWorkspaceNames(user[5])};
		}
		return new Object[] {"CSEO_LOGIN_ERROR", "The username or password is incorrect.  Please try again."};
	}

	/** Twenty random seeds, made at the user's first sign-in and kept. */
	String[] getSeeds(String id) throws Exception
	{
		File f = new File(data, "seeds-" + id + ".txt");
		if (!f.exists()) {
			SecureRandom random = new SecureRandom();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < 20; i++) buf.append(Long.toHexString(random.nextLong())).append("\n");
			Files.write(f.toPath(), buf.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(f).trim().split("\n");
	}

	String[] getWorkspaceNames(String id)
	{
		List names = new ArrayList();
		File[] files = new File(data, "workspaces/" + id).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.endsWith(".xml")) names.add(name.substring(0, name.length() - 4));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	File workspaceFile(String[] idAndName)
	{
		return new File(data, "workspaces/" + idAndName[0] + "/" + new File(idAndName[1]).getName() + ".xml");
	}

	/** tables.txt holds "name" "url" lines, a ---------- line, then "ejbname" "jnp" lines. */
	String lookup(String name, boolean bEJB) throws Exception
	{
		boolean bSecondTable = false;
		String[] lines = read("tables.txt").split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("----------")) { bSecondTable = true; continue; }
			String[] quoted = lines[i].split("\"");
			if (bSecondTable == bEJB && quoted.length >= 4 && quoted[1].equals(name))
				return bEJB ? quoted[3] : resolve(quoted[3]);
		}
		return null;
	}

	String resolve(String relative) throws Exception
	{
		return new URL(new URL(getDescriptorURL()), relative).toString();
	}

	void seedData() throws Exception
	{
		String[] seeds = {"users.txt", "tables.txt", "version.txt"};
		data.mkdirs();
		for (int i = 0; i < seeds.length; i++) {
			File f = new File(data, seeds[i]);
			if (f.exists()) continue;
			InputStream in = getClass().getResourceAsStream(seeds[i]);
			Files.copy(in, f.toPath());
			in.close();
		}
		bSeeded = true;
	}

	String read(String name) throws Exception
	{
		return read(new File(data, name));
	}

	String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
