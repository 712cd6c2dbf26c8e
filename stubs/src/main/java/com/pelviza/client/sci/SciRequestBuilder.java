// Stand-in for the maker's web-service client library: an SCI send_message request to one device.
package com.pelviza.client.sci;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.commons.DeviceID;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * POSTs to {@code https://<host>/ws/sci}
 * {@code <sci_request version="1.0"><send_message cache="..."><targets><device id="..."/></targets>payload</send_message></sci_request>}
 * (cache only when set) and reads the reply
 * {@code <sci_reply version="1.0"><send_message><device id="..."><reply element/></device></send_message></sci_reply>}.
 */
public class SciRequestBuilder<R> {

	private final DeviceCloudClient client;
	private final String payload;
	private final String replyName;
	private final Function<Element, R> parser;
	protected String cache;

	/**
	 * @param payload the request to the device, for example an rci_request document
	 * @param replyName the name of the element the device answers with, for example "rci_reply"
	 * @param parser makes the result from that element
	 */
	SciRequestBuilder(DeviceCloudClient client, String payload, String replyName, Function<Element, R> parser) {
		this.client = client;
		this.payload = payload;
		this.replyName = replyName;
		this.parser = parser;
	}

	protected String payload() {
		return payload;
	}

	/**
	 * @throws DeliveryFailureException if the reply holds an error for the device instead of its answer
	 * @throws DeviceErrorException if the device's answer lacks the reply element
	 */
	public R execute(DeviceID device) throws DeliveryFailureException, DeviceErrorException {
		String request = "<sci_request version=\"1.0\"><send_message" + (cache == null ? "" : " cache=\"" + cache + "\"")
				+ "><targets><device id=\"" + device + "\"/></targets>" + payload() + "</send_message></sci_request>";
		Document reply;
		try {
			reply = new SAXReader().read(client.getHttpClient().post(URI.create("https://" + client.getHost() + "/ws/sci"),
					new StringEntity(request, ContentType.create("application/xml", StandardCharsets.UTF_8))).getContent());
		} catch (DocumentException | IOException e) {
			throw new IllegalStateException("Unreadable SCI reply: " + e.getMessage(), e);
		}
		Element target = (Element) reply.selectSingleNode("/sci_reply/send_message/device");
		Element error = target == null ? (Element) reply.selectSingleNode("//error") : target.element("error");
		if (target == null || error != null)
			throw new DeliveryFailureException(error == null ? reply.asXML() : error.getStringValue().trim());
		Element answer = target.element(replyName);
		if (answer == null)
			throw new DeviceErrorException(target.asXML());
		return parser.apply(answer);
	}
}
