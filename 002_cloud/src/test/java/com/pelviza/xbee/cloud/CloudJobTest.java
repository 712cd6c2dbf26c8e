package com.pelviza.xbee.cloud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.DeviceID;
import com.pelviza.edpsim.DeviceRepresentation;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.operations.CloudDeviceDiscovery;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;

/**
 * The add-on's jobs as its host runs them: the stand-in cloud server in-process, simulated
 * devices connected to it, and the add-on's account on it.
 */
public abstract class CloudJobTest {

	protected static final List<CloudPlatform> PLATFORMS = List.of(CloudPlatform.values());
	protected static TestCloud cloud;
	protected static CloudAccount account;
	private static final List<EdpDevice> devices = new ArrayList<>();

	/**
	 * @param settings the server's settings that differ from stubs/cloudserver.properties, as key=value
	 */
	protected static void start(String... settings) throws Exception {
		Properties properties = new Properties();
		for (String setting : settings)
			properties.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
		cloud = new TestCloud(properties);
		account = new CloudAccount("https://localhost:" + cloud.httpsPort, "admin", "admin");
	}

	@AfterAll
	static void stop() {
		devices.forEach(EdpDevice::shutdown);
		devices.clear();
		cloud.stop();
	}

	/** An XBee3 cellular device of its profile that reconnects two seconds after losing its connection. */
	protected static EdpDeviceBuilder xbee3() {
		return EdpDeviceBuilder.defaultBuilder().deviceRepresentation(DeviceRepresentation.XBee3_Cellular_LTEM_NBIOT_17_4_1_7)
				.reconnectInterval(2);
	}

	protected static EdpDevice connect(EdpDeviceBuilder builder, String id) throws Exception {
		EdpDevice device = builder.build(DeviceID.from(id));
		devices.add(device);
		device.connect("localhost", cloud.edpPort);
		assertTrue(TestCloud.await(() -> cloud.device(id) != null && cloud.device(id).connected, 10000));
		return device;
	}

	/** The device as the host gets it, from discovery. */
	protected static CloudDevice discover(String id) {
		return new CloudDeviceDiscovery(account, PLATFORMS).discoverDevices().stream()
				.filter(device -> device.getDeviceID().equals(DeviceID.from(id))).findFirst().orElseThrow();
	}

	/** A progress listener that keeps the names of the tasks begun and the messages of the errors opened. */
	protected static IOperationProgressListener progress(List<String> tasks) {
		return (IOperationProgressListener) Proxy.newProxyInstance(CloudJobTest.class.getClassLoader(),
				new Class<?>[] {IOperationProgressListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("beginTask") || method.getName().equals("openError"))
						tasks.add((String) args[method.getName().equals("beginTask") ? 0 : 1]);
					return method.getReturnType() == boolean.class ? false : null;
				});
	}
}
