/*
 * Implements the file operations with the Siemens File API, using static calls where a path is
 * enough and an open handle, closed in finally, for size and truncation. Negative result codes
 * mean failure.
 */
package com.ev.evgetme.fs;

import com.ev.evgetme.FileSystemAccess;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SiemensFileSys implements FileSystemAccess
{
	public SiemensFileSys() throws Exception
	{
		// Creating a File here makes construction fail wherever creating one fails.
		new File();
	}

	public final void delete(String s) throws IOException
	{
		File.delete(s);
	}

	public final Enumeration list(String s) throws IOException
	{
		String files[];
		try
		{
			if(s == null)
				s = "/";
			// Paths are brought into device form: null or "/" becomes drive "0:", a trailing
			// separator is added and every '/' turns into a backslash; e.g. "a/b" becomes "a\b\".
			if(s.equals("/"))
				s = "0:";
			if(!s.endsWith("/") && !s.endsWith("\\"))
				s = s + '/';
			s = s.replace('/', '\\');
			if(!exists(s))
				throw new IOException("Not exists");
			// A null listing yields an empty enumeration.
			if((files = File.list(s)) != null)
			{
				Vector vec = new Vector(files.length);
				for(int m=0; m<files.length; m++)
					vec.addElement(files[m]);
				return vec.elements();
			} else
			{
				return new Vector().elements();
			}
		}
		catch(Exception e)
		{
			throw new IOException("In list():" + e);
		}
	}

	public final int getFileSize(String s) throws IOException
	{
		File file = new File();
			int fhandle = file.open(s);
			try
			{
				return file.length(fhandle);
			} finally
			{
				file.close(fhandle);
			}
	}

  public final void rename(String from, String to) throws IOException
  {
    if(File.rename(from, to) < 0)
      throw new IOException("Not successful");
  }

	public final boolean exists(String s) throws IOException
	{
		return File.exists(s) >= 0;
	}

  public final void truncate(String s, int length) throws IOException
  {
    File file = new File();
		int fhandle = file.open(s);
    try
    {
      File.truncate(fhandle, length);
    } finally
    {
      file.close(fhandle);
    }
  }

	public final boolean isDirectory(String s) throws IOException
	{
		return File.isDirectory(s);
	}

  public final void create(String s) throws IOException
  {
    File file = new File();
		// create only opens a handle and closes it again.
		int fhandle = file.open(s);
    file.close(fhandle);
  }

  public String toString()
  {
    return "SiemensFileSys";
  }
}
