/*
 * Declares the file operations used on device storage, letting one implementation per platform
 * file API serve the same callers; every path is a plain string.
 */
package com.ev.evgetme;

import java.io.IOException;
import java.util.Enumeration;

public interface FileSystemAccess
{
	void delete(String path) throws IOException;
	Enumeration list(String path) throws IOException;
	int getFileSize(String path) throws IOException;
	void rename(String from, String to) throws IOException;
	boolean exists(String path) throws IOException;
	boolean isDirectory(String path) throws IOException;
	void truncate(String path, int length) throws IOException;
	void create(String path) throws IOException;
}
