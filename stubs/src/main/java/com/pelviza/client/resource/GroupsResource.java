// Stand-in for the maker's web-service client library: a device group of the account.
package com.pelviza.client.resource;

public class GroupsResource {

	private String path;

	/**
	 * For example "Building/Floor 1"; the root group's path is "".
	 */
	public String getPath() {
		return path;
	}
}
