// Stand-in for the maker's web-service client library: JSON web services over the account's HTTP client.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.Page;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Base of the clients of one web service under {@code https://<host><path>}. Resources map to
 * JSON by their fields, named as in the JSON; null fields are not sent. A status of 300 or more
 * throws {@link com.pelviza.client.BadStatusException}.
 */
public abstract class AbstractWsClient {

	public static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected final DeviceCloudClient client;
	private final String path;

	/**
	 * @param path the web service's path, for example "/ws/v1/devices"
	 */
	protected AbstractWsClient(DeviceCloudClient client, String path) {
		this.client = client;
		this.path = path;
	}

	/**
	 * The URI of subPath below the web service's path with the query parameters given as name,
	 * value pairs; pairs with a null value are left out.
	 */
	protected URI uri(String subPath, Object... query) {
		try {
			URIBuilder builder = new URIBuilder("https://" + client.getHost()).setPath(path + subPath);
			for (int i = 0; i < query.length; i += 2)
				if (query[i + 1] != null)
					builder.addParameter((String) query[i], String.valueOf(query[i + 1]));
			return builder.build();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sends the request with the body (an HttpEntity as it is, a String as JSON text, anything
	 * else as JSON) and reads the answer as the type; a null type or an empty answer gives null.
	 */
	protected <T> T call(HttpRequestBase request, Object body, JavaType type) {
		try {
			if (body instanceof HttpEntity)
				((HttpEntityEnclosingRequestBase) request).setEntity((HttpEntity) body);
			else if (body != null)
				((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(
						body instanceof String ? (String) body : MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
			String content = client.getHttpClient().execute(request).getContentAsString();
			return type == null || content.isEmpty() ? null : MAPPER.readValue(content, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static JavaType type(Class<?> type) {
		return MAPPER.constructType(type);
	}

	protected static JavaType pageOf(Class<?> itemType) {
		return MAPPER.getTypeFactory().constructParametricType(Page.class, itemType);
	}
}
