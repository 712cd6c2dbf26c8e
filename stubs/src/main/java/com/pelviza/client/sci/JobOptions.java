// Stand-in for the maker's web-service client library: options of SCI jobs.
package com.pelviza.client.sci;

public class JobOptions {

	/**
	 * The send_message cache attribute: whether the server may answer from what it last heard
	 * from the device ("true"), must ask the device ("false") or must answer from its cache only
	 * ("only").
	 */
	public enum CacheSetting {
		ALLOW_CACHE("true"), NO_CACHE("false"), USE_CACHE_ONLY("only");

		final String attribute;

		CacheSetting(String attribute) {
			this.attribute = attribute;
		}
	}
}
