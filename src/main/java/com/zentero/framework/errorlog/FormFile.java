/*
 * Wraps one upload part, either a file or an in-memory byte array, with the name it is sent under,
 * a form parameter name and a charset that fall back to defaults when null is passed. getData
 * returns the bytes from either source.
 */
package com.zentero.framework.errorlog;

import com.zentero.framework.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FormFile {
	private String sendName;
	private String paramName = "360zhifu/error_param"; 
	private String charset = "UTF-8"; 
	private final String logTag = "FormFile";
	/* Input Stream */
	private InputStream stream;
	/* FormFile File */
	private File file;
	private byte[] data;

	/**
	 * Opens the stream immediately; if the file is missing the stream stays null and getData tries
	 * to open it again later.
	 */
	public FormFile(String filename, File file, String paramName, String charset) {
		this.sendName = filename;
		Logger.d(logTag, "FormFile, file_send_name is : " + filename);
		this.file = file;
		try {
			this.stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(paramName!=null) this.paramName = paramName;
		if(charset!=null) this.charset = charset;
	}

	public FormFile(String filename, byte[] data, String paramName, String charset)
	{
		this.sendName = filename;
		Logger.d(logTag, "FormFile, file_send_name is : " + filename);
		this.data = data;
		if(paramName!=null) this.paramName = paramName;
		if(charset!=null) this.charset = charset;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public void setSendName(String sendName)
	{
		this.sendName = sendName;
	}
	
	public InputStream getStream()
	{
		return stream;
	}

	public void setParamName(String paramName)
	{
		this.paramName = paramName;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	/**
	 * An in-memory array wins over the file. The file is read up to its starting length, then the
	 * stream is closed and cleared, so a second call rereads from disk.
	 */
	public byte[] getData() throws IOException {
		if (data != null) {
			return data;
		} else {
			if (file != null) {
				if (stream == null) {
					stream = new FileInputStream(file);
				}
				byte[] buffer = new byte[(int)file.length()];
				int offset = 0;
		        
		        // read may return fewer bytes than asked, so it loops; e.g. a 10-byte file read as
		        // 6 then 4 ends with offset 10.
		        while (offset < buffer.length) {
		            int bytesRead = stream.read(buffer, offset, buffer.length - offset);
		            if (bytesRead < 0) {
		                break;
		            }
		            offset += bytesRead;
		        }
		        
		        stream.close();
		        stream = null;
		        
		        // A file that changed length during the read gives null rather than a short or
		        // partial buffer.
		        if (offset != (int) file.length()) {
		        	Logger.d(logTag, "getData, offset_file != (int) file.length()!");
		        	return null;
		        }
		        return buffer;
			} else {
				Logger.d(logTag, "getData, file is null!");
			}
		}
		return null;
	}

	public String getSendName()
	{
		return sendName;
	}
	
	public String getParamName()
	{
		return paramName;
	}
	
	public String getCharset()
	{
		return charset;
	}
}
