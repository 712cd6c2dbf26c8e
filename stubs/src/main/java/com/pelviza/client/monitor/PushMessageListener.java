// Stand-in for the maker's web-service client library: receives the events a monitor pushes.
package com.pelviza.client.monitor;

import com.pelviza.client.resource.PushMessage;

public interface PushMessageListener<T> {

	void messageReceived(PushMessage<T> message);
}
