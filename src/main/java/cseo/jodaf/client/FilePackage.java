/*
 * Holds one file's data for requests between a parent frame and the file dialogs: one constructor
 * takes a frame and a file filter, the other a frame, a file id and raw bytes.
 */
package cseo.jodaf.client;

import java.awt.Frame;

public class FilePackage {

	public Frame parent;
	public String application_name;
	public String file_filter;

	String file_id;
	String file_name;
	/**
	 * This is the caller's own array, stored as passed without a copy.
	 */
	byte [] bytes;

	public FilePackage ( Frame parent, String file_filter ) {
		this.parent = parent;
		this.file_filter = file_filter;
	}

	public FilePackage ( Frame parent, String file_id, byte [] bytes ) {
		this.parent = parent;
		this.file_id = file_id;
		this.bytes = bytes;
	}
	
	public String getFileID(){
		return file_id;
	}
	
	public void setFileID(String file_id){
		this.file_id = file_id;
	}
	
	public String getFileName(){
		return file_name;
	}
	
	public void setFileName(String file_name){
		this.file_name = file_name;
	}
	
	public byte [] getByteArray(){
		return bytes;
	}
	
	public void setByteArray( byte [] bytes ){
		this.bytes = bytes;
	}
	
	public String getFileAsString(){
		// The bytes are decoded with the platform's default charset.
		return new String ( bytes );
	}

}
