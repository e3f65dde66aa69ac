/*
 * Stand-in for Siemens' file API (com.siemens.mp.io.File), which no package registry serves.
 * It works on java.io files named relative to the working directory, with only the members that
 * FileLibrary calls.
 */
package com.siemens.mp.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
	private static final Hashtable handles = new Hashtable();
	private static int lastHandle = 0;

	/**
	 * Opens the file for reading and writing, creating it when missing, and returns its handle.
	 */
	public int open(String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(name, "rw");
		synchronized (handles) {
			handles.put(new Integer(++lastHandle), file);
			return lastHandle;
		}
	}

	/**
	 * Returns the number of bytes read, or -1 at the end of the file.
	 */
	public int read(int handle, byte[] buf, int offset, int length) throws IOException {
		return file(handle).read(buf, offset, length);
	}

	/**
	 * Writes at the handle's position; the file then ends after what was written.
	 */
	public int write(int handle, byte[] buf, int offset, int length) throws IOException {
		RandomAccessFile file = file(handle);
		file.write(buf, offset, length);
		file.setLength(file.getFilePointer());
		return length;
	}

	public int close(int handle) throws IOException {
		file(handle).close();
		handles.remove(new Integer(handle));
		return 0;
	}

	/**
	 * Appends the text to the file; returns the number of bytes written, or -1 when it cannot.
	 */
	public static int debugWrite(String name, String text) {
		byte[] bytes = text.getBytes();
		try {
			FileOutputStream out = new FileOutputStream(name, true);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return bytes.length;
		} catch (IOException e) {
			return -1;
		}
	}

	private static RandomAccessFile file(int handle) throws IOException {
		RandomAccessFile file = (RandomAccessFile) handles.get(new Integer(handle));
		if (file == null) {
			throw new IOException("no open file with handle " + handle);
		}
		return file;
	}
}
