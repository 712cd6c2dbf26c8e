/*
 * Exercises the IoT Suite web-service client and the OEM client against a local TestCloud that is
 * started once for the whole class. start adds extra eSIM and product records to the server's
 * settings, then builds the shared client and oem objects that every test uses, and stop shuts
 * both down before the server. All tests share one session on client, so each test that needs a
 * token opens that session first. status bypasses the client and sends a raw HTTP query to read
 * what the server now holds. The activation and transfer tests change server records that later
 * lookups can see.
 */
package com.pelviza.xbee.cloud.iotsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviza.client.BadStatusException;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.oem.OemCloudServicesWsClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * K2-K4: the IoT Suite session, eSIM eid and activation, and the OEM transfer against the stand-in
 * server, whose settings hold the IoT Suite user admin:admin of account A100, eSIMs ...1-3 of A100
 * (active, suspended, inactive) and ...4-5 of the OEM's account. IoTSuiteAccount takes no port (it
 * calls api.<host> on 443), so the tests build its IotSuiteWsClient as it does, with the server's
 * free port in the host name; the OEM client takes the port the same way.
 */
class IotSuiteTest {

	private static TestCloud cloud;
	private static IotSuiteWsClient client;
	private static OemCloudServicesWsClient oem;

	@BeforeAll
	static void start() throws Exception {
		// Each value is colon separated, with the account id first, then the ICCID, then the
		// status. E6 and E7 share ICCID ...6, so no eSIM has ICCID ...7. No product has code C8,
		// while P8 and P9 both have C9; the checks in
		// eidAndActivationNeedExactlyOneEsimAndOneProduct rest on exactly these records.
		Properties settings = new Properties();
		settings.setProperty("esim.E6", "A100:8988000000000000006:active:single:C1");
		settings.setProperty("esim.E7", "A100:8988000000000000006:active:single:C1");
		settings.setProperty("esim.E8", "A100:8988000000000000008:inactive:single:C8");
		settings.setProperty("esim.E9", "A100:8988000000000000009:inactive:single:C9");
		settings.setProperty("product.P8", "C9:single");
		settings.setProperty("product.P9", "C9:single");
		cloud = new TestCloud(settings);
		client = iotSuite("admin");
		// Like iotSuite, the port goes into the host string because the clients build their URLs
		// from the host alone.
		oem = new OemCloudServicesWsClient("oemcloudservices.pelviza.com:" + cloud.httpsPort);
	}

	@AfterAll
	static void stop() {
		// Both clients are shut down before the server stops.
		client.shutdown();
		oem.shutdown();
		cloud.stop();
	}

	/**
	 * The user is always admin; only the password varies, so a wrong one gives the 401 case.
	 */
	private static IotSuiteWsClient iotSuite(String password) {
		return new IotSuiteWsClient("api.iotsuite.pelviza.com:" + cloud.httpsPort, "admin", password);
	}

	/** The status of the enabled profile with this ICCID, as the server now has it. */
	private static String status(String iccid) throws Exception {
		// open makes sure a token exists before it is sent as the bearer header.
		client.getSession().open();
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + cloud.httpsPort + "/v3/esims?enabledProfileIccid=" + iccid))
				.header("Authorization", "Bearer " + client.getSession().getToken()).build();
		String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		// get(0) takes the first match in the JSON array; path yields a missing node rather than
		// null, so an absent field gives an empty string. An empty array makes get(0) return null
		// and throws.
		return new ObjectMapper().readTree(body).get(0).path("enabledProfile").path("status").asText();
	}

	@Test
	void loginWithRightPasswordOpensASessionOfTheAccountAndAWrongOneGives401() throws Exception {
		// The credential check passes both before and after the session is opened.
		assertTrue(client.checkCredentials());
		client.getSession().open();
		assertTrue(client.checkCredentials()); // leaves the session that the eSIMs client shares open
		assertEquals("A100", client.getSession().getAccountId());
		IotSuiteWsClient wrong = iotSuite("wrong");
		// A wrong password surfaces as BadStatusException carrying 401; the extra client is shut
		// down on its own.
		assertEquals(401, assertThrows(BadStatusException.class, wrong::checkCredentials).getStatusCode());
		wrong.shutdown();
	}

	@Test
	void eidOfAKnownIccidAndNullForAnUnknownOne() throws Exception {
		// A known ICCID maps to its eid; an unknown one gives null rather than an exception.
		assertEquals("89049032000000000000000000000001", client.getEsimsClient().getSimEid("8988000000000000001"));
		assertNull(client.getEsimsClient().getSimEid("8988000000000000099"));
	}

	@Test
	void activationKeepsActiveUnsuspendsSuspendedAndSubscribesTheRestOnce() throws Exception {
		EsimsWsClient esims = client.getEsimsClient();
		// Per the class note, ...1 starts active, ...2 suspended and ...3 inactive. Afterwards the
		// first two read active and the third reads pending.
		esims.activateSim("8988000000000000001");
		esims.activateSim("8988000000000000002");
		esims.activateSim("8988000000000000003");
		assertEquals("active", status("8988000000000000001"));
		assertEquals("active", status("8988000000000000002"));
		assertEquals("pending", status("8988000000000000003"));
		// A repeated activation of ...3 must not throw.
		esims.activateSim("8988000000000000003"); // the server's 500 "Asset already subscribed:" counts as done
	}

	@Test
	void transferByIccidAndByEidBringsTheEsimsIntoTheAccount() throws Exception {
		// Before the transfer, ...4 belongs to the OEM's account, so the A100 session cannot see
		// it.
		assertNull(client.getEsimsClient().getSimEid("8988000000000000004"));
		client.getSession().open();
		// Both transfers pass the A100 session token, which names the receiving account.
		oem.transferEsimByIccid("8988000000000000004", client.getSession().getToken());
		oem.transferEsimByEid("89049032000000000000000000000005", client.getSession().getToken());
		assertEquals("89049032000000000000000000000004", client.getEsimsClient().getSimEid("8988000000000000004"));
		assertEquals("89049032000000000000000000000005", client.getEsimsClient().getSimEid("8988000000000000005"));
	}

	@Test
	void eidAndActivationNeedExactlyOneEsimAndOneProduct() {
		EsimsWsClient esims = client.getEsimsClient();
		assertTrue(assertThrows(CloudException.class, () -> esims.getSimEid("8988000000000000006")).getMessage().startsWith("More than one eSIM"));
		assertTrue(assertThrows(CloudException.class, () -> esims.activateSim("8988000000000000007")).getMessage().endsWith("not found"));
		assertTrue(assertThrows(CloudException.class, () -> esims.activateSim("8988000000000000008")).getMessage().startsWith("No product"));
		assertTrue(assertThrows(CloudException.class, () -> esims.activateSim("8988000000000000009")).getMessage().startsWith("More than one product"));
	}

	@Test
	void transferRefusesARevokedTokenAndNeedsOne() throws Exception {
		client.getSession().open();
		String token = client.getSession().getToken();
		// closeSession revokes the token, so the copy kept in token is refused. A null token is
		// rejected with IllegalArgumentException.
		client.closeSession();
		assertThrows(CloudException.class, () -> oem.transferEsimByEid("89049032000000000000000000000001", token));
		assertThrows(IllegalArgumentException.class, () -> oem.transferEsimByEid("89049032000000000000000000000001", null));
	}
}
