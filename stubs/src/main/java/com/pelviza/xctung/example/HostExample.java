// Stand-in for the host program: its part in running the cloud add-on's jobs, one per command-line command.
package com.pelviza.xctung.example;

import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.IoTSuiteAccount;
import com.pelviza.xbee.cloud.oem.OemCloudServicesWsClient;

/**
 * {@code HostExample <host> <user> <password> <command>...}; a command is its name followed by
 * its arguments, each after a colon ({@code name:arg1:arg2}). Prints what each job returns. When the
 * first command starts with "iotsuite", the account is an IoT Suite account of the host.
 */
public class HostExample {

	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("Usage: HostExample <host> <user> <password> <command>...\nCommands: login"
					+ "\nIoT Suite: iotsuite-login, iotsuite-eid:<ICCID>, iotsuite-activate:<ICCID>,"
					+ " iotsuite-transfer-iccid:<ICCID>, iotsuite-transfer-eid:<EID>");
			return;
		}
		XBeeCloudAddon addon = new XBeeCloudAddon();
		addon.init();
		if (args[3].startsWith("iotsuite")) {
			IoTSuiteAccount account = new IoTSuiteAccount(args[0], args[1], args[2]);
			for (int i = 3; i < args.length; i++)
				System.out.println(args[i] + ": " + runIotSuite(account, args[i].split(":")));
			account.getClient().shutdown();
			addon.destroy();
			return;
		}
		CloudAccount account = new CloudAccount(args[0], args[1], args[2]);
		for (int i = 3; i < args.length; i++)
			System.out.println(args[i] + ": " + run(account, args[i].split(":")));
		addon.destroy();
	}

	private static String run(CloudAccount account, String[] command) {
		switch (command[0]) {
		case "login":
			String error = account.hasValidCredentials();
			return error == null ? "the credentials are valid" : error;
		default:
			return "unknown command";
		}
	}

	private static String runIotSuite(IoTSuiteAccount account, String[] command) {
		try {
			switch (command[0]) {
			case "iotsuite-login":
				String error = account.hasValidCredentials();
				return error == null ? "the credentials are valid" : error;
			case "iotsuite-eid":
				String eid = account.getClient().getEsimsClient().getSimEid(command[1]);
				return eid == null ? "no eSIM with this ICCID" : eid;
			case "iotsuite-activate":
				account.getClient().getEsimsClient().activateSim(command[1]);
				return "done";
			case "iotsuite-transfer-iccid":
			case "iotsuite-transfer-eid":
				account.getClient().getSession().open();
				String token = account.getClient().getSession().getToken();
				OemCloudServicesWsClient oem = new OemCloudServicesWsClient();
				if (command[0].endsWith("iccid"))
					oem.transferEsimByIccid(command[1], token);
				else
					oem.transferEsimByEid(command[1], token);
				oem.shutdown();
				return "transferred";
			default:
				return "unknown command";
			}
		} catch (CloudException e) {
			return e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage());
		}
	}
}
