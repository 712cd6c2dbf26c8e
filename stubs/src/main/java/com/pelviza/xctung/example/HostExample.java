// Stand-in for the host program: its part in running the cloud add-on's jobs, one per command-line command.
package com.pelviza.xctung.example;

import com.pelviza.commons.DeviceID;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.exceptions.CloudException;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceConnectionListener;
import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.listeners.ICloudFirmwareUpdateListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.models.IoTSuiteAccount;
import com.pelviza.xbee.cloud.oem.OemCloudServicesWsClient;
import com.pelviza.xbee.cloud.operations.CloudConfiguration;
import com.pelviza.xbee.cloud.operations.CloudDeviceDiscovery;
import com.pelviza.xbee.cloud.operations.CloudFileSystemManager;
import com.pelviza.xbee.cloud.operations.CloudFirmwareUpdater;
import com.pelviza.xbee.cloud.operations.CloudProfileUpdater;
import com.pelviza.xbee.cloud.tools.CloudDescriptorParser;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * {@code HostExample <host> <user> <password> <command>...}; a command is its name followed by
 * its arguments, each after a colon ({@code name:arg1:arg2}). Prints what each job returns. When the
 * first command starts with "iotsuite", the account is an IoT Suite account of the host.
 * Device commands name an XBee3 cellular or IX15 device that discovery finds.
 */
public class HostExample {

	private static final String USAGE = "Usage: HostExample <host> <user> <password> <command>...\nCommands: login,"
			+ " discover, discover-async[:<group>...], listen[:<seconds>], device:<id>, rename:<id>:<name>,"
			+ " locate:<id>:<latitude>:<longitude>, smudp:<id>, groups, register:<id>[:<install code>], reboot:<id>,"
			+ " read:<id>:<setting|state>/<group>/<name>..., read-cache:<id>:..., write:<id>:<group>/<name>=<value>...,"
			+ " descriptors:<id>:<local file>,"
			+ " cd:<id>:<dir>, ls:<id>[:<dir>], md:<id>:<dir>, put:<id>:<local file>:<name>, get:<id>:<file>:<local dir>,"
			+ " rm:<id>:<name>, format:<id>, console:<id>, schedule-read:<id>:<group>/<name>...,"
			+ " schedule-write:<id>:<group>/<name>=<value>..., firmware-versions:<id>, update-firmware:<id>:<version>,"
			+ " schedule-firmware:<id>:<version>, apply-profile:<id>:<profile file>"
			+ "\nIoT Suite: iotsuite-login, iotsuite-eid:<ICCID>, iotsuite-activate:<ICCID>,"
			+ " iotsuite-transfer-iccid:<ICCID>, iotsuite-transfer-eid:<EID>";

	/** Prints the progress of the add-on's long jobs. */
	private static final IOperationProgressListener PROGRESS = new IOperationProgressListener() {
		public void startProgress(String title, boolean cancelable) {
		}

		public void beginTask(String name, int totalWork) {
			System.out.println("  " + name);
		}

		public void subTask(String name) {
			if (name != null)
				System.out.println("    " + name);
		}

		public void worked(int work) {
		}

		public boolean isCanceled() {
			return false;
		}

		public void done() {
		}

		public void openError(String title, String message) {
			System.out.println("  " + title + ": " + message);
		}

		public void finishProgress() {
		}
	};

	/** Prints the events of a firmware or profile update. */
	private static final ICloudFirmwareUpdateListener UPDATE = new ICloudFirmwareUpdateListener() {
		public void startUpdate() {
			System.out.println("  update started");
		}

		public void finishUpdate() {
			System.out.println("  update finished");
		}

		public void error(String title, String message) {
			System.out.println("  error: " + message);
		}

		public void info(String title, String message) {
			System.out.println("  " + message);
		}

		public boolean question(String title, String message) {
			return true;
		}

		public void newProgress(int p) {
			System.out.println("    " + p + "%");
		}

		public void logLine(String line) {
			if (!line.isEmpty())
				System.out.println("    " + line);
		}

		public void startTask(String description) {
			System.out.println("  " + description);
		}

		public void finishTask() {
		}
	};

	/** The file system manager of each device, kept so that a cd holds for the later commands. */
	private static final Map<String, CloudFileSystemManager> fileSystems = new HashMap<>();

	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println(USAGE);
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
		for (int i = 3; i < args.length; i++) {
			try {
				System.out.println(args[i] + ": " + run(account, args[i].split(":")));
			} catch (Exception e) {
				System.out.println(args[i] + " failed: " + e.getMessage());
			}
		}
		addon.destroy();
	}

	private static String run(CloudAccount account, String[] command) throws Exception {
		switch (command[0]) {
		case "login":
			String error = account.hasValidCredentials();
			return error == null ? "the credentials are valid" : error;
		case "discover":
			return list(discovery(account).discoverDevices());
		case "discover-async":
			return discoverAsync(account, Arrays.asList(command).subList(1, command.length));
		case "listen":
			CloudDeviceDiscovery discovery = discovery(account);
			discovery.startConnectionListening(new ICloudDeviceConnectionListener() {
				public void deviceAdded(CloudDevice device) {
					System.out.println("  added: " + describe(device));
				}

				public void deviceDeleted(CloudDevice device) {
					System.out.println("  deleted: " + describe(device));
				}

				public void deviceUpdated(CloudDevice device) {
					System.out.println("  updated: " + describe(device));
				}
			});
			Thread.sleep(1000L * (command.length > 1 ? Integer.parseInt(command[1]) : 60));
			discovery.stopConnectionListening();
			return "stopped listening";
		case "device":
			CloudDevice device = device(account, command[1]);
			device.refreshDevice();
			device.readHardwareVersion();
			return describe(device) + " hv=" + device.getHardwareVersionString() + " mv=" + device.getModemVersion();
		case "rename":
			device = device(account, command[1]);
			device.changeName(command[2]);
			return "name " + device.getName();
		case "locate":
			device = device(account, command[1]);
			device.changeGeoposition(Double.parseDouble(command[2]), Double.parseDouble(command[3]));
			return "location " + CloudUtils.getDeviceLocation(device);
		case "smudp":
			device = device(account, command[1]);
			device.enableSmUdp();
			device.refreshDevice();
			return "SM/UDP " + (device.isSmUdpEnabled() ? "enabled" : "disabled");
		case "groups":
			return CloudUtils.listGroups(account).toString();
		case "register":
			CloudUtils.registerDevice(command[1], command.length > 2 ? command[2] : null, account);
			return "registered";
		case "reboot":
			CloudUtils.rebootDevice(device(account, command[1]));
			return "rebooting";
		case "read":
		case "read-cache":
			return read(device(account, command[1]), Arrays.asList(command).subList(2, command.length), command[0].equals("read-cache"));
		case "write":
			return write(device(account, command[1]), Arrays.asList(command).subList(2, command.length));
		case "descriptors":
			device = device(account, command[1]);
			device.readHardwareVersion();
			CloudConfiguration.downloadDescriptors(device, new File(command[2]));
			return CloudDescriptorParser.parseFile(new File(command[2]), true).getSettings().size() + " settings and states in " + command[2];
		case "cd":
			return fileSystem(account, command[1]).changeDirectory(command[2]);
		case "ls":
			CloudFileSystemManager fs = fileSystem(account, command[1]);
			List<FileSystemElement> elements = fs.listDirectory(command.length > 2 ? command[2] : null);
			return elements == null ? fs.getErrorMessage() : elements.stream()
					.map(e -> e.isDirectory() ? e.getName() + "/" : e.getName() + " " + e.getSize()).collect(Collectors.joining("\n  ", "\n  ", ""));
		case "md":
			fs = fileSystem(account, command[1]);
			return fs.makeDirectory(command[2]) ? "made " + command[2] : fs.getErrorMessage();
		case "put":
			fs = fileSystem(account, command[1]);
			return fs.putFile(command[2], command[3], false, null) ? "put " + command[3] : fs.getErrorMessage();
		case "get":
			fs = fileSystem(account, command[1]);
			return fs.getFile(command[2], command[3], null) ? "got " + command[2] : fs.getErrorMessage();
		case "rm":
			fs = fileSystem(account, command[1]);
			return fs.removeElement(command[2]) ? "removed " + command[2] : fs.getErrorMessage();
		case "format":
			fs = fileSystem(account, command[1]);
			return fs.formatFS(0, null) ? "formatted" : fs.getErrorMessage();
		case "console":
			CloudUtils.checkConsoleCompatibility(device(account, command[1]), PROGRESS);
			return "the device is ready for the console";
		case "schedule-read":
		case "schedule-write":
			ArrayList<AbstractXBeeSetting> scheduled = new ArrayList<>();
			for (String item : Arrays.asList(command).subList(2, command.length)) {
				String[] parts = item.split("[/=]", 3);
				scheduled.add(new XBeeSettingText(parts[1], parts[0], parts[1], false));
				scheduled.get(scheduled.size() - 1).setCurrentValue(parts.length > 2 ? parts[2] : null);
			}
			device = device(account, command[1]);
			if (command[0].equals("schedule-read"))
				error = scheduled.size() == 1 ? CloudConfiguration.scheduleReadSetting(device, scheduled.get(0), PROGRESS)
						: CloudConfiguration.scheduleReadSettings(device, scheduled, PROGRESS);
			else
				error = scheduled.size() == 1 ? CloudConfiguration.scheduleWriteSetting(device, scheduled.get(0), PROGRESS)
						: CloudConfiguration.scheduleWriteSettings(device, scheduled, PROGRESS);
			return error == null ? "scheduled" : error;
		case "firmware-versions":
			return CloudUtils.listFirmwareVersions(device(account, command[1])).toString();
		case "update-firmware":
		case "schedule-firmware":
			CloudFirmwareUpdater updater = new CloudFirmwareUpdater(device(account, command[1]),
					new XBeeFirmware(command[2], command[2] + ".bin"), UPDATE);
			return command[0].equals("update-firmware") ? (updater.updateFirmware() ? "updated" : "not updated")
					: (updater.scheduleFirmwareUpdate() ? "scheduled" : "not scheduled") + ", still scheduled: " + updater.isAlreadyScheduled();
		case "apply-profile":
			return new CloudProfileUpdater(device(account, command[1]), new File(command[2]), UPDATE).applyProfile() ? "applied" : "not applied";
		default:
			return "unknown command";
		}
	}

	private static CloudDeviceDiscovery discovery(CloudAccount account) {
		return new CloudDeviceDiscovery(account, Arrays.asList(CloudPlatform.values()));
	}

	/** The device with the ID among those discovery finds. */
	private static CloudDevice device(CloudAccount account, String id) {
		for (CloudDevice device : discovery(account).discoverDevices()) {
			if (device.getDeviceID().equals(DeviceID.from(id)))
				return device;
		}
		throw new IllegalArgumentException("discovery finds no device " + id);
	}

	private static String describe(CloudDevice device) {
		return device.getDeviceID() + " '" + device.getType() + "' " + (device.isConnected() ? "connected" : "disconnected")
				+ " name=" + device.getName() + " group='" + device.getGroup() + "' fw=" + device.getFirmwareVersion()
				+ " address=" + device.getAddress() + " sm/udp=" + device.isSmUdpEnabled() + " cli=" + device.isCliAvailable()
				+ " location=" + device.getGeoposition();
	}

	private static String list(List<CloudDevice> devices) {
		return devices.size() + " devices" + devices.stream().map(HostExample::describe).collect(Collectors.joining("\n  ", "\n  ", ""));
	}

	private static String discoverAsync(CloudAccount account, List<String> groups) throws InterruptedException {
		CountDownLatch finished = new CountDownLatch(1);
		List<CloudDevice> found = new ArrayList<>();
		discovery(account).discoverDevices(new ICloudDeviceDiscoveryListener() {
			public void discoveryStarted() {
				System.out.println("  discovery started");
			}

			public void discoveryFinished() {
				finished.countDown();
			}

			public void devicesDiscovered(ArrayList<CloudDevice> devices) {
				System.out.println("  a page of " + devices.size() + " devices");
				found.addAll(devices);
			}

			public void discoveryFailed(String errorMessage) {
				System.out.println("  discovery failed: " + errorMessage);
			}
		}, groups);
		finished.await();
		return list(found);
	}

	/** Reads items setting/group/name or state/group/name: one alone, several together. */
	private static String read(CloudDevice device, List<String> items, boolean cache) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (String item : items) {
			String[] parts = item.split("/", 3);
			settings.add(new XBeeSettingText(parts[2], parts[1], parts[2], parts[0].equals("state")));
		}
		if (settings.size() == 1)
			CloudConfiguration.readSetting(device, settings.get(0), PROGRESS, cache);
		else
			CloudConfiguration.readSettings(device, settings, PROGRESS, cache);
		return settings.stream().map(s -> s.getCloudElementGroup() + "/" + s.getCloudElementName() + "=" + s.getCurrentValue())
				.collect(Collectors.joining(" "));
	}

	/** Writes items group/name=value: one alone, several together. */
	private static String write(CloudDevice device, List<String> items) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (String item : items) {
			String[] parts = item.split("[/=]", 3);
			settings.add(new XBeeSettingText(parts[1], parts[0], parts[1], false));
			settings.get(settings.size() - 1).setCurrentValue(parts[2]);
		}
		String error = settings.size() == 1 ? CloudConfiguration.writeSetting(device, settings.get(0), PROGRESS)
				: CloudConfiguration.writeSettings(device, settings, false, false, PROGRESS) ? null : "see above";
		return error == null ? "written" : error;
	}

	private static CloudFileSystemManager fileSystem(CloudAccount account, String id) {
		return fileSystems.computeIfAbsent(id, key -> {
			CloudFileSystemManager fs = new CloudFileSystemManager(device(account, key));
			fs.supportsFS();
			return fs;
		});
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
