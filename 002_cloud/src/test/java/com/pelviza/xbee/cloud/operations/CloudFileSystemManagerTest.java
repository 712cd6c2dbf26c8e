/*
 * Tests CloudFileSystemManager on a simulated device whose file service stores files in an
 * in-memory MemoryFiles store. A second device has auto-reconnect off for the disconnected case.
 * devices adds a permission-aware file system service to the messaging facility, connects both
 * devices and creates the shared manager fs. Each manager here calls supportsFS before any other
 * operation, and a failed operation returns false and leaves its reason in getErrorMessage.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.EdpDeviceBuilder;
import com.pelviza.edpsim.MessagingServicesTest.MemoryFiles;
import com.pelviza.edpsim.TestCloud;
import com.pelviza.edpsim.facility.messaging.PermissionAwareFileSystemServiceBuilder;
import com.pelviza.edpsim.facility.messaging.MessagingFacilityBuilder;
import com.pelviza.xbee.cloud.CloudJobTest;
import com.pelviza.xbee.cloud.models.CloudDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** K10: the file system manager on an XBee3 cellular device whose files are kept in memory. */
class CloudFileSystemManagerTest extends CloudJobTest {

	static final MemoryFiles files = new MemoryFiles();
	static CloudFileSystemManager fs;
	static EdpDevice device;

	@BeforeAll
	static void devices() throws Exception {
		start();
		EdpDeviceBuilder builder = xbee3();
		((MessagingFacilityBuilder) builder.getFacilityBuilder(0xC0))
				.addServiceBuilder(PermissionAwareFileSystemServiceBuilder.defaultBuilder().fileSystemServiceHandler(files));
		device = connect(builder, "000000FF-FF081001");
		connect(xbee3().autoReconnect(false), "000000FF-FF081002");
		fs = new CloudFileSystemManager(discover("000000FF-FF081001"));
		fs.supportsFS();
	}

	/**
	 * Directories end with "/" and files with a space and their size, e.g. "../, main.py 8".
	 */
	String listing() {
		return fs.listDirectory(null).stream().map(e -> e.getName() + (e.isDirectory() ? "/" : " " + e.getSize()))
				.collect(Collectors.joining(", "));
	}

	@Test
	void putListGetAndRemoveFilesInTheWorkingDirectory(@TempDir Path dir) throws Exception {
		// "print(1)" is 8 bytes, the size the listing later shows.
		Files.writeString(dir.resolve("main.py"), "print(1)");
		// changeDirectory returns the new absolute working path.
		assertEquals("/flash/lib", fs.changeDirectory("/flash/lib"));
		assertTrue(fs.putFile(dir.resolve("main.py").toString(), "main.py", false, null));
		assertEquals("../, main.py 8", listing());
		// The target is a local directory; the file lands at got/main.py.
		assertTrue(fs.getFile("main.py", dir.resolve("got").toString(), null));
		assertEquals("print(1)", Files.readString(dir.resolve("got/main.py")));
		assertTrue(fs.removeElement("main.py"));
		assertTrue(fs.makeDirectory("sub"));
		assertEquals("../", listing());
		// Going up from /flash/lib returns to /flash, the working directory the failure test
		// expects.
		assertEquals("/flash", fs.changeDirectory(".."));
	}

	@Test
	void failuresGiveTheReason(@TempDir Path dir) throws Exception {
		// The message names the missing file by its full path under /flash.
		assertFalse(fs.getFile("none.txt", dir.toString(), null));
		assertEquals("no /flash/none.txt", fs.getErrorMessage());
		// With the discovered firmware, 11417, format is reported as not supported.
		assertFalse(fs.formatFS(0, null));
		assertEquals("Function not supported: format", fs.getErrorMessage());

		CloudDevice x18 = discover("000000FF-FF081001");
		// Only the model's firmware version is raised to 11418; that makes a new manager attempt
		// the format, which the device answers with status 1.
		x18.setFirmwareVersion("11418");
		CloudFileSystemManager formatting = new CloudFileSystemManager(x18);
		formatting.supportsFS();
		assertFalse(formatting.formatFS(0, null));
		assertEquals("The device did not format its file system (status 1).", formatting.getErrorMessage());
		// Once a "format" callback answers with an empty payload, the format succeeds.
		device.registerCallback("format", (payload, d) -> "");
		assertTrue(formatting.formatFS(0, null));

		CloudFileSystemManager away = new CloudFileSystemManager(discover("000000FF-FF081002"));
		away.supportsFS();
		cloud.sci("000000FF-FF081002", "<disconnect/>");
		assertTrue(TestCloud.await(() -> !cloud.device("000000FF-FF081002").connected, 5000));
		assertFalse(away.getFile("x.txt", dir.toString(), null));
		// String.valueOf keeps a null message from throwing before the assertion reports it.
		assertTrue(String.valueOf(away.getErrorMessage()).contains("Device not connected"), away.getErrorMessage());
	}
}
