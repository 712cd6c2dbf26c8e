// Stand-in for the maker's web-service client library: an SCI request carrying an RCI request.
package com.pelviza.client.sci;

import com.pelviza.client.DeviceCloudClient;

public class RciRequestBuilder extends SciRequestBuilder<RciReply> {

	RciRequestBuilder(DeviceCloudClient client, RciRequest request) {
		super(client, request.asXML(), "rci_reply", RciReply::new);
	}

	public RciRequestBuilder cacheSetting(JobOptions.CacheSetting setting) {
		cache = setting.attribute;
		return this;
	}
}
