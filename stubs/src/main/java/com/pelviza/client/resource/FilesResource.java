// Stand-in for the maker's web-service client library: a file stored in a fileset of the files service.
package com.pelviza.client.resource;

public class FilesResource {

	private String fileset;
	private String name;

	public String getFileset() {
		return fileset;
	}

	public String getName() {
		return name;
	}
}
