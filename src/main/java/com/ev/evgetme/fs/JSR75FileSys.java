/*
 * Implements the file operations on top of the JSR 75 FileConnection API. Each call opens its own
 * connection from a path that must start with '/', uses it once and closes it in a finally block,
 * so no connection is kept between calls. Listing the top level returns the registry's storage
 * roots instead of opening a connection.
 */
package com.ev.evgetme.fs;

import com.ev.evgetme.FileSystemAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class JSR75FileSys implements FileSystemAccess
{
	protected static FileConnection openConnection(String url, int mode)
		throws IOException
	{
		url = "file://" + url;
		return (FileConnection)Connector.open(url, mode, true);
	}

	public final void delete(String s) throws IOException
	{
		FileConnection fc = openConnection(s, Connector.WRITE);
		try
		{
			fc.delete();
		} finally
		{
			fc.close();
		}
	}

	public final Enumeration list(String s) throws IOException
	{
		// null, "/" and a single backslash all mean the top level, listed from FileSystemRegistry.
		if (s == null || "/".equals(s) || "\\".equals(s))
			return FileSystemRegistry.listRoots();
		FileConnection fc = openConnection(s, Connector.READ);
		try
		{
			return fc.list();
		} finally
		{
			fc.close();
		}
	}

	public final int getFileSize(String s) throws IOException
	{
		FileConnection fc = openConnection(s, Connector.READ);
		try
		{
			// The long size from FileConnection is narrowed to int.
			return (int)fc.fileSize();
		} finally
		{
			fc.close();
		}
	}

  public final void rename(String from, String to) throws IOException
  {
		// If the to and from base paths (directories) are the same,
		// rename() is used. Otherwise, copy/delete is used.
    boolean sameBasePaths = false;
		// Compares the directory prefixes. For example, "/a/x.txt" to "/a/y.txt" has slashPos 2
		// and equal prefixes "/a", so it becomes rename("y.txt"). The last '/' of both must sit at
		// slashPos, so that a file in a subfolder such as "/a/b/y.txt" is copied.
		int slashPos = from.lastIndexOf('/');
		if (slashPos >= 0)
			if (to.lastIndexOf('/') == slashPos)
				if (from.substring(0, slashPos).equals(to.substring(0, slashPos)))
					sameBasePaths = true;

    if (sameBasePaths)
    {
      FileConnection fc = openConnection(from, Connector.READ_WRITE);
      try
      {
        // FileConnection.rename takes a bare name without its directory, hence the substring after
        // slashPos.
        fc.rename(to.substring(slashPos + 1));
      } finally
			{
        fc.close();
      }
    } else
		{
      // If copy throws, for instance because the target exists, delete is never reached and the
      // source stays in place.
      copy(from, to);
      delete(from);
    }
	}

	public final boolean exists(String s) throws IOException
	{
		FileConnection fc = openConnection(s, Connector.READ);
		try
		{
			return fc.exists();
		} finally
		{
			fc.close();
		}
	}

	public final boolean isDirectory(String s) throws IOException
	{
		FileConnection fc = openConnection(s, Connector.READ);
		try
		{
			return fc.isDirectory();
		} finally
		{
			fc.close();
		}
	}

	public final void copy(String sourcePath, String destPath) throws IOException
	{
		FileConnection sourceConnection = openConnection(sourcePath, Connector.READ);
		try
		{
			// Connections and streams are closed in reverse order of opening, each in its own
			// finally, so a failure at any step still closes what was opened.
			FileConnection destConnection = openConnection(destPath, Connector.READ_WRITE);
			try
			{
				// An existing destination is never overwritten: the copy fails with "File exists"
				// instead.
				if(!destConnection.exists())
				{
					destConnection.create();
					InputStream input = sourceConnection.openInputStream();
					try
					{
						OutputStream output = destConnection.openOutputStream();
						try
						{
							// Data is copied in chunks of at most 512 bytes, up to the end of the stream.
							byte[] buffer = new byte[512];
							int count;
							while ((count = input.read(buffer, 0, buffer.length)) != -1)
								output.write(buffer, 0, count);
						} finally
						{
							output.close();
						}
					} finally
					{
						input.close();
					}
				} else
				throw new IOException("File exists");
			} finally
			{
				destConnection.close();
			}
		} finally
		{
			sourceConnection.close();
		}
	}

  public final void truncate(String s, int length) throws IOException
  {
    FileConnection fc = openConnection(s, Connector.WRITE);
    try
    {
      fc.truncate(length);
    } finally
    {
      fc.close();
    }
  }

  public final void create(String s) throws IOException
  {
    FileConnection fc = openConnection(s, Connector.WRITE);
    try
    {
      fc.create();
    } finally
    {
      fc.close();
    }
  }

  /**
   * This name appears in the folder chooser's error rows.
   */
  public String toString()
  {
    return "JSR75FileSys";
  }
}
