// Stand-in for the host program's entry of a device directory listing.
package com.pelviza.xctung.xbee.models;

public class FileSystemElement {

	private final boolean directory;
	private final String name;
	private final String path;
	private final long size;

	public FileSystemElement(boolean directory, String name, String path, long size) {
		this.directory = directory;
		this.name = name;
		this.path = path;
		this.size = size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
