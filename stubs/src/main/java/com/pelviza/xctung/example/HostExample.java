// Stand-in for the host program: its part in running the cloud add-on's jobs, one per command-line command.
package com.pelviza.xctung.example;

import com.pelviza.commons.DeviceID;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.models.IoTSuiteAccount;
import com.pelviza.xbee.cloud.oem.OemCloudServicesWsClient;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xbee.cloud.operations.CloudDeviceDiscovery;
import com.pelviza.xbee.cloud.operations.CloudFirmwareUpdater;
import com.pelviza.xbee.cloud.operations.CloudProfileUpdater;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingText;

import java.io.File;
import java.util.Arrays;

/**
 * {@code HostExample <host> <user> <password> <command>...}; a command is its name followed by
 * its arguments, each after a colon ({@code name:arg1:arg2}). Prints what each job returns. When the
 * first command starts with "iotsuite", the account is an IoT Suite account of the host.
 */
public class HostExample {

	/** Prints the events of a firmware or profile update. */
	private static final ICloudFirmwareUpdateListener UPDATE_LISTENER = new ICloudFirmwareUpdateListener() {
		public void startUpdate() { System.out.println("  update started"); }
		public void finishUpdate() { System.out.println("  update finished"); }
		public void error(String title, String message) { System.out.println("  error: " + message); }
		public void info(String title, String message) { System.out.println("  info: " + message); }
		public boolean question(String title, String message) { return true; }
		public void newProgress(int p) { System.out.println("  progress " + p + "%"); }
		public void logLine(String line) { if (!line.isEmpty()) System.out.println("  " + line); }
		public void startTask(String description) { System.out.println("  task: " + description); }
		public void finishTask() { System.out.println("  task done"); }
	};

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: HostExample <host> <user> <password> <command>...\nCommands: login"
					+ "\nScheduled settings, firmware and profile updates: schedule-read:<device ID>:<group>/<name>,"
					+ " schedule-write:<device ID>:<group>/<name>=<value>, firmware-versions:<device ID>,"
					+ " update-firmware:<device ID>:<version>, schedule-firmware:<device ID>:<version>,"
					+ " apply-profile:<device ID>:<profile file>"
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

	private static String run(CloudAccount account, String[] command) throws Exception {
		switch (command[0]) {
		case "login":
			String error = account.hasValidCredentials();
			return error == null ? "the credentials are valid" : error;
		case "schedule-read":
		case "schedule-write":
			String[] item = command[2].split("[/=]", 3);
			XBeeSettingText setting = new XBeeSettingText(item[1], item[0], item[1], false);
			setting.setCurrentValue(item.length > 2 ? item[2] : null);
			error = command[0].equals("schedule-read") ? CloudConfiguration.scheduleReadSetting(device(account, command[1]), setting, null)
					: CloudConfiguration.scheduleWriteSetting(device(account, command[1]), setting, null);
			return error == null ? "scheduled" : error;
		case "firmware-versions":
			return CloudUtils.listFirmwareVersions(device(account, command[1])).toString();
		case "update-firmware":
		case "schedule-firmware":
			CloudFirmwareUpdater updater = new CloudFirmwareUpdater(device(account, command[1]),
					new XBeeFirmware(command[2], command[2] + ".bin"), UPDATE_LISTENER);
			return command[0].equals("update-firmware") ? String.valueOf(updater.updateFirmware())
					: updater.scheduleFirmwareUpdate() + ", scheduled: " + updater.isAlreadyScheduled();
		case "apply-profile":
			return String.valueOf(new CloudProfileUpdater(device(account, command[1]), new File(command[2]), UPDATE_LISTENER).applyProfile());
		default:
			return "unknown command";
		}
	}

	/** The device with this ID, as discovery finds it. */
	private static CloudDevice device(CloudAccount account, String id) {
		for (CloudDevice device : new CloudDeviceDiscovery(account, Arrays.asList(CloudPlatform.values())).discoverDevices())
			if (device.getDeviceID().equals(DeviceID.from(id)))
				return device;
		throw new IllegalArgumentException("No device " + id + " found");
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
