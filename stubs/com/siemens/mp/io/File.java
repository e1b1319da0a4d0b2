// Stand-in for the Siemens phones' own file API (com.siemens.mp.io.File), which no registry
// serves. It holds only the members that com.ev.evgetme.fs.SiemensFileSys calls and does the
// work on this machine's files below the folder named by the system property
// "com.siemens.mp.io.File.root" (default: the working folder); a drive "0:" is its folder "0".
// The MIDlet jar leaves it out, since a Siemens phone has the real one.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File
{
	private static final Hashtable<Integer, RandomAccessFile> open = new Hashtable<Integer, RandomAccessFile>();
	private static int lastHandle = 0;

	private static java.io.File real(String name)
	{
		return new java.io.File(System.getProperty("com.siemens.mp.io.File.root", "."),
			name.replace('\\', '/').replace(":", ""));
	}

	private static RandomAccessFile handle(int fileDescriptor) throws IOException
	{
		RandomAccessFile file = open.get(fileDescriptor);
		if (file == null)
			throw new IOException("Bad handle " + fileDescriptor);
		return file;
	}

	/** Opens the file for reading and writing, creating it when missing; returns its handle. */
	public int open(String fileName) throws IOException
	{
		synchronized (open)
		{
			open.put(++lastHandle, new RandomAccessFile(real(fileName), "rw"));
			return lastHandle;
		}
	}

	public int length(int fileDescriptor) throws IOException
	{
		return (int)handle(fileDescriptor).length();
	}

	public int close(int fileDescriptor) throws IOException
	{
		handle(fileDescriptor).close();
		open.remove(fileDescriptor);
		return 0;
	}

	public static int truncate(int fileDescriptor, int size) throws IOException
	{
		handle(fileDescriptor).setLength(size);
		return 0;
	}

	/** Returns 0 when the file or folder exists, -1 when it doesn't. */
	public static int exists(String fileName)
	{
		return real(fileName).exists() ? 0 : -1;
	}

	public static boolean isDirectory(String pathName) throws IOException
	{
		return real(pathName).isDirectory();
	}

	/** Returns the names in a folder, or null when it can't be read. */
	public static String[] list(String pathName) throws IOException
	{
		return real(pathName).list();
	}

	/** Returns 0 on success, -1 when the target exists or the move fails. */
	public static int rename(String source, String dest) throws IOException
	{
		java.io.File target = real(dest);
		return !target.exists() && real(source).renameTo(target) ? 0 : -1;
	}

	public static int delete(String fileName) throws IOException
	{
		if (!real(fileName).delete())
			throw new IOException("Couldn't delete " + fileName);
		return 0;
	}
}
