// Stand-in for the host program: its part in running the cloud add-on's jobs, one per command-line command.
package com.pelviza.xctung.example;

import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.models.CloudAccount;

/**
 * {@code HostExample <host> <user> <password> <command>...}; a command is its name followed by
 * its arguments, each after a colon ({@code name:arg1:arg2}). Prints what each job returns.
 */
public class HostExample {

	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("Usage: HostExample <host> <user> <password> <command>...\nCommands: login");
			return;
		}
		XBeeCloudAddon addon = new XBeeCloudAddon();
		addon.init();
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
}
