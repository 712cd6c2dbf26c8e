// Stand-in for the maker's web-service client library: a device's answer to a directory listing.
package com.pelviza.client.sci;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.Element;

/**
 * {@code <ls path="..."><file path="..." size="..."/><dir path="..."/>...</ls>}.
 */
public class ListFilesResponse extends FileSystemResponse {

	ListFilesResponse(Element fileSystem) {
		super(fileSystem);
	}

	public static class FileEntry {

		private final Element file;

		FileEntry(Element file) {
			this.file = file;
		}

		public String getPath() {
			return file.attributeValue("path");
		}

		public long getSize() {
			return Long.parseLong(file.attributeValue("size"));
		}
	}

	public static class DirectoryEntry {

		private final Element dir;

		DirectoryEntry(Element dir) {
			this.dir = dir;
		}

		public String getPath() {
			return dir.attributeValue("path");
		}
	}

	public List<FileEntry> getFileEntries() {
		return entries("file").map(FileEntry::new).collect(Collectors.toList());
	}

	public List<DirectoryEntry> getDirectoryEntries() {
		return entries("dir").map(DirectoryEntry::new).collect(Collectors.toList());
	}

	/**
	 * The error element, or null.
	 */
	public String getErrorXml() {
		return error();
	}

	private Stream<Element> entries(String name) {
		return fileSystem.selectNodes("commands/ls/" + name).stream().map(Element.class::cast);
	}
}
