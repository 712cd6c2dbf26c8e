// Stand-in for the maker's web-service client library: the filter of a firmware catalog query.
package com.pelviza.client.ws;

/**
 * Which firmware of a device kind to list; see {@link com.pelviza.client.firmware.FirmwareClient}.
 */
public class FirmwareWsBuilder {

	private final long vendorId;
	private final String type;
	private boolean includeDeprecated = true;
	private boolean includeNonProduction = true;
	private String artifactId;

	public FirmwareWsBuilder(long vendorId, String type) {
		this.vendorId = vendorId;
		this.type = type;
	}

	public FirmwareWsBuilder includeDeprecated(boolean include) {
		includeDeprecated = include;
		return this;
	}

	public FirmwareWsBuilder includeNonProduction(boolean include) {
		includeNonProduction = include;
		return this;
	}

	/**
	 * Lists only firmware that has an artifact of this kind, for example "xml".
	 */
	public FirmwareWsBuilder artifactId(String artifactId) {
		this.artifactId = artifactId;
		return this;
	}

	/**
	 * The query parameters as name, value pairs; artifact_id is null when not set.
	 */
	public Object[] toQuery() {
		return new Object[] {"vendor_id", vendorId, "type", type, "include_deprecated", includeDeprecated,
				"include_non_production", includeNonProduction, "artifact_id", artifactId};
	}
}
