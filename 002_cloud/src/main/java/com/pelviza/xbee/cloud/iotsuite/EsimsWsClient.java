/*
 * Looks up and activates eSIMs by ICCID over a REST API, using the blocking calls of the given
 * AsyncHttpClient. Both public methods open the session first, then use getEsimByIccid to find the
 * single eSIM whose enabled profile has that ICCID. Every request carries the session's account ID
 * and bearer token. activateSim chooses its action from the enabled profile's status: it does
 * nothing when the profile is active, sends an unsuspend PUT when it is suspended, and otherwise
 * looks up a product and sends a subscribe PUT. Transport, status and parsing failures are
 * rethrown as CloudException, except a subscribe rejected because the asset is already subscribed,
 * which counts as success.
 */
package com.pelviza.xbee.cloud.iotsuite;

import com.pelviza.client.AsyncHttpClient;
import com.pelviza.client.BadStatusException;
import com.pelviza.client.SimpleHttpResponse;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple REST client for eSIMS using direct HTTP requests.
 *
 * Supports:
 * - getSimEid(iccid): return the eid of the eSIM with an enabled profile for that ICCID, otherwise null.
 * - activateSim(iccid): ensure the eSIM is active (unsuspend or subscribe when needed).
 *
 * Requests are authenticated with the bearer token of the given session.
 */
public class EsimsWsClient {

	private static final Logger log = LoggerFactory.getLogger(EsimsWsClient.class);


	/**
	 * Shared by every instance; a Jackson ObjectMapper that is not reconfigured can be used from
	 * many threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String ESIMS_PATH = "esims";
	private static final String PRODUCTS_PATH = "products";
	/**
	 * The eid replaces %s, so eid E1 gives esims/E1/subscribe.
	 */
	private static final String ESIM_SUBSCRIBE_TEMPLATE = ESIMS_PATH + "/%s/subscribe";
	private static final String ESIM_UNSUSPEND_TEMPLATE = ESIMS_PATH + "/%s/unsuspend";

	private final AsyncHttpClient httpClient;
	private final URI baseUri;
	/**
	 * Supplies the token and account ID; it is opened at the start of each public call.
	 */
	private final IotSuiteSession session;

	/**
	 * Creates a client that sends its requests through the given HTTP client,
	 * relative to the given base URI, using the given session.
	 */
	public EsimsWsClient(AsyncHttpClient httpClient, URI baseUri, IotSuiteSession session) {
		if (httpClient == null) throw new IllegalArgumentException("httpClient cannot be null");
		if (baseUri == null) throw new IllegalArgumentException("baseUri cannot be null");
		if (session == null) throw new IllegalArgumentException("session cannot be null");

		this.httpClient = httpClient;
		this.baseUri = baseUri;
		this.session = session;
	}

	/**
	 * Returns the eid only when exactly one eSIM matches and it has an enabled profile. No match
	 * gives null, and several matches throw CloudException.
	 */
	public String getSimEid(String iccid) throws CloudException {
		if (iccid == null || iccid.isEmpty()) {
			throw new IllegalArgumentException("iccid cannot be null or empty");
		}
		// Opened before any request, since each request reads the account ID and token from the
		// session.
		this.session.open();

		Esim esim = getEsimByIccid(iccid);
		if (esim == null || esim.enabledProfile == null) {
			return null;
		}
		return esim.eid;
	}

	public void activateSim(String iccid) throws CloudException {
		if (iccid == null || iccid.isEmpty()) {
			throw new IllegalArgumentException("iccid cannot be null or empty");
		}

		this.session.open();

		Esim esim = getEsimByIccid(iccid);
		// Unlike getSimEid, a missing eSIM or profile is an error here.
		if (esim == null || esim.enabledProfile == null) {
			throw new CloudException("eSIM for ICCID '" + iccid + "' not found");
		}

		String enabledProfileStatus = esim.enabledProfile.status;
		log.debug("Found eSIM eid={} for ICCID {} with status={}", esim.eid, iccid, enabledProfileStatus);

		// The comparison ignores case, so "ACTIVE" also counts as active.
		if ("active".equalsIgnoreCase(enabledProfileStatus)) {
			log.debug("eSIM ICCID '{}' is already active. Nothing to do.", iccid);
			return;
		}

		if ("suspended".equalsIgnoreCase(enabledProfileStatus)) {
			log.debug("eSIM ICCID '{}' is suspended. Calling unsuspend.", iccid);
			unsuspendEsim(esim.eid);
			return;
		}

		// Any other status, including null, leads to a subscription.
		log.debug("eSIM ICCID '{}' is not active (status={}). Calling subscribe.", iccid, enabledProfileStatus);
		// The carrier IDs are sorted and joined, so the map keys b and a give "a,b".
		String carriers = esim.enabledProfile.getCarriersCsv();
		String imsisType = esim.enabledProfile.imsisType;

		// Both values are checked before any product request is sent.
		if (carriers == null || carriers.isEmpty()) {
			throw new CloudException("Cannot subscribe eSIM: enabledProfile carriers are missing");
		}
		if (imsisType == null || imsisType.isEmpty()) {
			throw new CloudException("Cannot subscribe eSIM: enabledProfile imsisType is missing");
		}

		String productId = getProductId(carriers, imsisType);
		log.debug("Resolved productId={} for carriers='{}' imsisType='{}'", productId, carriers, imsisType);

		log.debug("eSIM ICCID '{}' is not active (status={}). Calling subscribe.", iccid, enabledProfileStatus);
		subscribeEsim(esim.eid, productId);
	}

	// Retrieve an eSIM by its ICCID using GET /esims with query parameters.
	private Esim getEsimByIccid(String iccid) throws CloudException {
		try {
			// URIBuilder encodes the query values, so an ICCID or account ID with reserved
			// characters stays intact.
			URIBuilder builder = new URIBuilder(this.baseUri.resolve(ESIMS_PATH));
			builder.addParameter("accountId", session.getAccountId());
			builder.addParameter("enabledProfileIccid", iccid);

			// The token is read from the session for each request, not cached in this client.
			Header[] headers = new Header[] {
					new BasicHeader("Authorization", "Bearer " + this.session.getToken())
			};
			// This call checks the status, so a response of 300 or more throws BadStatusException,
			// which is wrapped below.
			SimpleHttpResponse response = httpClient.get(builder.build(), headers);
			HttpResponse httpResponse = response.getHttpResponse();
			// -1 means the header was missing or could not be parsed, so only the list size
			// decides.
			int totalCount = -1;
			Header totalCountHeader = httpResponse.getFirstHeader("X-Total-Count");
			if (totalCountHeader != null) {
				try {
					totalCount = Integer.parseInt(totalCountHeader.getValue());
				} catch (NumberFormatException e) {
					log.warn("Invalid X-Total-Count header value: {}", totalCountHeader.getValue(), e);
				}
			}

			// A missing body is treated as an empty array, which yields null below.
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "[]";
			// A body that is not a JSON array makes readValue throw a Jackson IOException,
			// reported as CloudException.
			List<Esim> list = Arrays.asList(MAPPER.readValue(body, Esim[].class));
			// A header of 0 returns null even if the body lists eSIMs. A header of 3 with one
			// listed item still throws below.
			if (totalCount == 0 || list.isEmpty()) return null;
			if (totalCount > 1 || list.size() > 1) {
				throw new CloudException("More than one eSIM found for ICCID " + iccid);
			}
			return list.get(0);
		} catch (HttpClientException | BadStatusException | IOException | URISyntaxException e) {
			throw new CloudException(e, "Error retrieving eSIM for ICCID " + iccid);
		}
	}

	// Retrieve the productId via GET /products filtered by accountId, carriers and imsisType.
	private String getProductId(String carriers, String imsisType) throws CloudException {
		try {
			URIBuilder builder = new URIBuilder(this.baseUri.resolve(PRODUCTS_PATH));
			builder.addParameter("accountId", session.getAccountId());
			builder.addParameter("carriers", carriers);
			builder.addParameter("imsisType", imsisType);
			Header[] headers = new Header[] {
					new BasicHeader("Authorization", "Bearer " + this.session.getToken())
			};
			SimpleHttpResponse response = httpClient.get(builder.build(), headers);
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "[]";

			JsonNode root = MAPPER.readTree(body);
			// Checked before size, so an object or scalar body is reported as the wrong shape, not
			// as zero products.
			if (!root.isArray()) {
				throw new CloudException("Unexpected /products response: expected JSON array");
			}
			if (root.size() == 0) {
				throw new CloudException("No product found for carriers='" + carriers + "' imsisType='" + imsisType + "'");
			}
			if (root.size() > 1) {
				throw new CloudException("More than one product found for carriers='" + carriers + "' imsisType='" + imsisType + "'");
			}
			JsonNode first = root.get(0);
			// A numeric _id is returned as its decimal text; a missing, empty or object-valued _id
			// throws.
			JsonNode id = first.get("_id");
			if (id == null || id.asText().isEmpty()) {
				throw new CloudException("Product found but missing '_id' field in /products response");
			}
			return id.asText();
		} catch (HttpClientException | BadStatusException | IOException | URISyntaxException e) {
			throw new CloudException(e, "Error retrieving productId for carriers='" + carriers + "' imsisType='" + imsisType + "'");
		}
	}

	// Subscribe an eSIM
	private void subscribeEsim(String eid, String productId) throws CloudException {
		// The eid is put into the path as it is, without escaping.
		URI uri = this.baseUri.resolve(String.format(ESIM_SUBSCRIBE_TEMPLATE, eid));

		// Today's date in UTC, formatted as ISO year-month-day with no time part.
		String startTime = LocalDate.now(ZoneOffset.UTC).toString();
		// Builds {"accountId": …, "subscription": {"productId": …, "startTime": …,
		// "subscriberAccountId": …}}, with the session's account ID used twice.
		ObjectNode payload = MAPPER.createObjectNode();
		payload.put("accountId", this.session.getAccountId());
		ObjectNode subscription = payload.putObject("subscription");
		subscription.put("productId", productId);
		subscription.put("startTime", startTime);
		subscription.put("subscriberAccountId", this.session.getAccountId());
		try {
			Header[] headers = new Header[] {
					new BasicHeader("Authorization", "Bearer " + this.session.getToken()),
					new BasicHeader("Content-Type", "application/json")
			};
			// The response body is not read; success is judged only by the client's status check.
			httpClient.put(uri, MAPPER.writeValueAsString(payload), headers);
		} catch (HttpClientException | BadStatusException | IOException e) {
			if (e instanceof BadStatusException) {
				BadStatusException statusError = (BadStatusException) e;
				// A 500 with this text counts as success. With AsyncHttpClientImpl, the exception
				// message holds up to the first 2048 bytes of the response body, built by
				// checkStatus, so the text must appear in that prefix.
				if (statusError.getStatusCode() == 500 &&
						statusError.getMessage().contains("Asset already subscribed:")) {
					return;
				}
			}
			throw new CloudException(e, "Error subscribing eSIM eid=" + eid);
		}
	}

	// Unsuspend an eSIM
	private void unsuspendEsim(String eid) throws CloudException {
		URI uri = this.baseUri.resolve(String.format(ESIM_UNSUSPEND_TEMPLATE, eid));

		// The unsuspend payload holds only the account ID.
		ObjectNode payload = MAPPER.createObjectNode();
		payload.put("accountId", this.session.getAccountId());
		try {
			Header[] headers = new Header[] {
					new BasicHeader("Authorization", "Bearer " + this.session.getToken()),
					new BasicHeader("Content-Type", "application/json")
			};
			httpClient.put(uri, MAPPER.writeValueAsString(payload), headers);
		} catch (HttpClientException | BadStatusException | IOException e) {
			throw new CloudException(e, "Error unsuspending eSIM eid=" + eid);
		}
	}

	/**
	 * Unknown fields in the response are skipped instead of failing the parse.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Esim {
		/**
		 * Public fields are filled by Jackson by name; a field missing from the JSON stays null.
		 */
		public String eid;
		public AssetSimcard enabledProfile;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class AssetSimcard {
		public String iccid;
		public String status;
		public String imsisType;
		// We keep the CSV representation derived from this map (sorted keys for deterministic behavior).
		public Map<String, Object> carriers; // map of carrier IDs to objects

		/**
		 * Returns null for a missing or empty map, which activateSim treats as an error.
		 */
		public String getCarriersCsv() {
			if (carriers == null || carriers.isEmpty()) return null;
			return carriers.keySet().stream().sorted().collect(Collectors.joining(","));
		}
	}
}
