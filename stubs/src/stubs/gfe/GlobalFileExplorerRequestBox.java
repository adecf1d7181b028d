/*
 * Stand-in for the global file explorer that the client loads as "GlobalFileExplorer": a window
 * over the workspace's common sandbox, and the file dialogs that applications open through the
 * client (open, save, save as, save to a folder), answered with FilePackages.
 */
package stubs.gfe;

import cseo.jodaf.client.FilePackage;
import cseo.jodaf.client.JODAFException;
import cseo.jodaf.client.JODAFRequestBox;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GlobalFileExplorerRequestBox extends JODAFRequestBox
{
	protected Object receiveRequest(String strSender, String strRequest, Object objData, String strReply) throws JODAFException
	{
		try {
			if (strRequest.equals("launchGlobalFileExplorer")) {
				JFileChooser chooser = new JFileChooser(getCommonSandbox());
				chooser.setControlButtonsAreShown(false);
				JFrame frame = new JFrame("Global File Explorer");
				frame.add(chooser);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
			else if (strRequest.equals("fileOpenDialog") || strRequest.equals("fileOpenDialogForAbsolutePath")) {
				FilePackage request = (FilePackage) objData;
				JFileChooser chooser = new JFileChooser(getCommonSandbox());
				chooser.setMultiSelectionEnabled(true);
				if (request.file_filter != null && request.file_filter.length() > 0)
					chooser.setFileFilter(new FileNameExtensionFilter(request.file_filter, request.file_filter.replace("*.", "").split("[,; ]+")));
				if (chooser.showOpenDialog(request.parent) != JFileChooser.APPROVE_OPTION) return null;
				File[] files = chooser.getSelectedFiles();
				if (files.length == 0) files = new File[] {chooser.getSelectedFile()};
				FilePackage[] packages = new FilePackage[files.length];
				for (int i = 0; i < files.length; i++) {
					String id = strRequest.equals("fileOpenDialog") ? getFileID(files[i]) : files[i].getAbsolutePath();
					packages[i] = new FilePackage(request.parent, id, Files.readAllBytes(files[i].toPath()));
					packages[i].setFileName(files[i].getName());
				}
				return packages;
			}
			else if (strRequest.equals("fileSave")) {
				FilePackage file_package = (FilePackage) objData;
				Files.write(getFile(file_package.getFileID()).toPath(), file_package.getByteArray());
				return Boolean.TRUE;
			}
			else if (strRequest.equals("fileSaveAsDialog")) {
				FilePackage file_package = (FilePackage) objData;
				JFileChooser chooser = new JFileChooser(getCommonSandbox());
				if (file_package.getFileName() != null) chooser.setSelectedFile(new File(getCommonSandbox(), file_package.getFileName()));
				if (chooser.showSaveDialog(file_package.parent) != JFileChooser.APPROVE_OPTION) return null;
				File f = chooser.getSelectedFile();
				Files.write(f.toPath(), file_package.getByteArray());
				file_package.setFileID(getFileID(f));
				file_package.setFileName(f.getName());
				return file_package;
			}
			else if (strRequest.equals("fileSaveToDirectoryDialog")) {
				FilePackage[] packages = (FilePackage[]) objData;
				JFileChooser chooser = new JFileChooser(getCommonSandbox());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showSaveDialog(packages.length > 0 ? packages[0].parent : null) != JFileChooser.APPROVE_OPTION) return null;
				for (int i = 0; i < packages.length; i++) {
					String name = packages[i].getFileName() != null ? packages[i].getFileName() : new File(packages[i].getFileID()).getName();
					Files.write(new File(chooser.getSelectedFile(), name).toPath(), packages[i].getByteArray());
				}
			}
			return null;
		}
		catch (Exception e) {
			if (strRequest.equals("fileSave")) return Boolean.FALSE;
			throw new JODAFException(this, "The file explorer could not carry out " + strRequest + ": " + e);
		}
	}

	/** A file in the common sandbox is known by its path there; any other by its absolute path. */
	String getFileID(File f)
	{
		String sandbox = new File(getCommonSandbox()).getAbsolutePath() + File.separator;
		String path = f.getAbsolutePath();
		return path.startsWith(sandbox) ? path.substring(sandbox.length()) : path;
	}

	File getFile(String file_id)
	{
		File f = new File(file_id);
		return f.isAbsolute() ? f : new File(getCommonSandbox(), file_id);
	}
}
