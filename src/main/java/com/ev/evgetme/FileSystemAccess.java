package com.ev.evgetme;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Path-based file operations. Paths carry no URL scheme, and failures are reported as IOException.
 */
public interface FileSystemAccess
{
	void delete(String s) throws IOException;
	Enumeration list(String s) throws IOException;
	int getFileSize(String s) throws IOException;
	void rename(String s1, String s2) throws IOException;
	boolean exists(String s1) throws IOException;
	boolean isDirectory(String s1) throws IOException;
	void truncate(String s, int i) throws IOException;
	void create(String s) throws IOException;
}
