package com.melvarex.mozzo;

/**
 * Thrown when the storage cannot hold a file of the announced size.
 */
public class MozzoNotEnoughSpaceException extends Exception {
	public String fileName;
	public long size;

	public MozzoNotEnoughSpaceException(String fileName, long size) {
		super("Not enough space to save " + fileName + " (" + size + " bytes)");
		this.fileName = fileName;
		this.size = size;
	}
}
