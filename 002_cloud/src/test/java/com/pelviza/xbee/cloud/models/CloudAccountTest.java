/*
 * Checks CloudAccount.hasValidCredentials against a TestCloud with default settings, started once
 * and stopped after all tests. The method returns null for valid credentials and otherwise a
 * localized message, which the tests compare with the add-on bundle text by key.
 */
package com.pelviza.xbee.cloud.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviza.edpsim.TestCloud;
import com.pelviza.xbee.cloud.XBeeCloudAddon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * K1: the account credentials check against the stand-in cloud server, whose settings hold
 * admin:admin (rights) and guest:guest (no rights).
 */
class CloudAccountTest {

	private static TestCloud cloud;

	@BeforeAll
	static void start() throws Exception {
		cloud = new TestCloud();
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	private String check(String user, String password) {
		// A fresh account is built on the server's https port for every check.
		return new CloudAccount("https://localhost:" + cloud.httpsPort, user, password).hasValidCredentials();
	}

	@Test
	void rightPasswordIsValid() {
		assertNull(check("admin", "admin"));
	}

	@Test
	void wrongPasswordGivesTheCredentialsMessage() {
		assertEquals(XBeeCloudAddon.getBundle().getString("error.authentication.credentials"), check("admin", "wrong"));
	}

	@Test
	void userWithoutRightsGivesTheUnauthorizedMessage() {
		assertEquals(XBeeCloudAddon.getBundle().getString("error.authentication.unauthorized"), check("guest", "guest"));
	}
}
