// Stand-in for the host program: its part in running the cloud add-on's jobs, one per command-line command.
package com.pelviza.xctung.example;

import com.pelviza.commons.DeviceID;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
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
 * its arguments, each after a colon ({@code name:arg1:arg2}). Prints what each job returns.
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
			System.out.println("Usage: HostExample <host> <user> <password> <command>...\nCommands: login, "
					+ "schedule_read:<device ID>:<group>:<setting>, schedule_write:<device ID>:<group>:<setting>:<value>, "
					+ "firmware_versions:<device ID>, update_firmware:<device ID>:<version>, schedule_firmware:<device ID>:<version>, "
					+ "apply_profile:<device ID>:<profile file>");
			return;
		}
		XBeeCloudAddon addon = new XBeeCloudAddon();
		addon.init();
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
		case "schedule_read":
		case "schedule_write":
			XBeeSettingText setting = new XBeeSettingText(command[3], command[2], command[3], false);
			setting.setCurrentValue(command.length > 4 ? command[4] : null);
			String scheduleError = command[0].equals("schedule_read") ? CloudConfiguration.scheduleReadSetting(device(account, command[1]), setting, null)
					: CloudConfiguration.scheduleWriteSetting(device(account, command[1]), setting, null);
			return scheduleError == null ? "scheduled" : scheduleError;
		case "firmware_versions":
			return CloudUtils.listFirmwareVersions(device(account, command[1])).toString();
		case "update_firmware":
			return String.valueOf(new CloudFirmwareUpdater(device(account, command[1]), new XBeeFirmware(command[2], command[2] + ".bin"),
					UPDATE_LISTENER).updateFirmware());
		case "schedule_firmware":
			CloudFirmwareUpdater updater = new CloudFirmwareUpdater(device(account, command[1]),
					new XBeeFirmware(command[2], command[2] + ".bin"), UPDATE_LISTENER);
			return updater.scheduleFirmwareUpdate() + ", scheduled: " + updater.isAlreadyScheduled();
		case "apply_profile":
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
}
