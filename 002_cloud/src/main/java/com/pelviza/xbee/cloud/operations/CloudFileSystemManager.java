/*
 * Runs file operations on a remote cloud device by turning each call into a request through the
 * account's SCI client, executed against the device ID. Request errors, error XML in a response
 * body, and thrown delivery or device exceptions all set the inherited errorMessage and give a
 * false or null result. The working directory starts at "/flash" and is stored here. Put, get,
 * remove and make-directory build their remote path by joining it to the given name. supportsFS
 * fills the inherited supportedFunctions list, and most operations first clear the error message
 * and check their function with isFunctionSupported.
 */
package com.pelviza.xbee.cloud.operations;

import com.pelviza.client.sci.DataServiceResponse;
import com.pelviza.client.sci.DeleteFileResponse;
import com.pelviza.client.sci.DeliveryFailureException;
import com.pelviza.client.sci.DeviceErrorException;
import com.pelviza.client.sci.GetFileResponse;
import com.pelviza.client.sci.ListFilesResponse;
import com.pelviza.client.sci.SciClient;
import com.pelviza.client.sci.UploadFileResponse;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.XBeeCloudAddon;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;
import com.pelviza.xctung.xbee.operations.AbstractFileSystemManager;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CloudFileSystemManager extends AbstractFileSystemManager {

	private SciClient sciClient;

	private CloudDevice cloudDevice;

	/**
	 * Current working directory; changeDirectory replaces it, and put, get, remove and
	 * make-directory prefix it to relative names with a "/" separator.
	 */
	private String directory = "/flash";

	/**
	 * Name of the empty file uploaded inside a new directory so that the directory gets created;
	 * it is deleted straight after.
	 */
	private static final String DUMMY_FILE = "delete-me";

	/**
	 * Lowest value of the firmware version's last two hex digits that allows format, so "...18"
	 * (0x18 = 24) qualifies while "...17" (23) does not.
	 */
	private static final int MIN_CELL_FORMAT = 24;

	private static final String FORMAT_TARGET = "format";

	/**
	 * Creates a new {@code CloudFileSystemManager} instance.
	 *
	 * @param cloudDevice The cloud device associated with this filesystem manager.
	 *
	 * @see com.pelviza.xbee.cloud.models.CloudDevice
	 * @see com.pelviza.xbee.cloud.operations.CloudFileSystemManager
	 */
	public CloudFileSystemManager(CloudDevice cloudDevice) {
		this.cloudDevice = cloudDevice;
		// Fetched once, so every request from this instance goes through this same client.
		this.sciClient = cloudDevice.getAccount().getClient().getSciClient();
	}

	@Override
	public boolean open() {
		// There is no session to set up; each operation sends its own request.
		return true;
	}

	@Override
	public void close() {

	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean supportsFS() {
		// The list is rebuilt on each call, so repeated calls add no duplicates; XPUT, MV, HASH
		// and INFO are never added.
		supportedFunctions = new ArrayList<>(Arrays.asList(FileSystemFunctionEnum.CD.getName(),
				FileSystemFunctionEnum.GET.getName(),
				FileSystemFunctionEnum.LS.getName(),
				FileSystemFunctionEnum.LS_DIR.getName(),
				FileSystemFunctionEnum.MD.getName(),
				FileSystemFunctionEnum.PUT.getName(),
				FileSystemFunctionEnum.PWD.getName(),
				FileSystemFunctionEnum.RM.getName()));
		// If not enough radio firmware version, cloud does not support format.
		if (cloudDevice.getVendorId() == CloudPlatform.XBEE_CELLULAR.getVendorId()) {
			String firmwareVersion = cloudDevice.getFirmwareVersion();
			try {
				// A null version, one shorter than two characters, or non-hex last digits throws,
				// and the catch leaves FORMAT out.
				if (Integer.parseInt(firmwareVersion.substring(firmwareVersion.length() - 2), 16) >= MIN_CELL_FORMAT)
					supportedFunctions.add(FileSystemFunctionEnum.FORMAT.getName());
			} catch (Exception ignore) {}
		}
		return true;
	}

	@Override
	public String getWorkingDirectory() {
		clearErrorMessage();

		if (!isFunctionSupported(FileSystemFunctionEnum.PWD))
			return null;

		return directory;
	}

	@Override
	public String changeDirectory(String dir) {
		clearErrorMessage();

		if (!isFunctionSupported(FileSystemFunctionEnum.CD))
			return null;

		// A blank argument goes to root and ".." goes to the parent; any other value replaces the
		// directory as given, with no joining to the current one.
		if (StringUtils.isBlank(dir))
			this.directory = "/";
		else if (dir.equals("..")) {
			this.directory = getParentPath(this.directory);
		} else
			this.directory = dir;

		return this.directory;
	}

	@Override
	public boolean makeDirectory(String dir) {
		clearErrorMessage();

		if (!isFunctionSupported(FileSystemFunctionEnum.MD))
			return false;

		try {
			// dir is relative to the working directory, so the upload goes to
			// directory/dir/delete-me; removeElement adds the directory prefix itself, so it gets
			// the relative dummy path.
			String dummyFile = dir + "/" + DUMMY_FILE;	// Support upload dir with dummy file.
			UploadFileResponse response = sciClient.prepareUploadFileRequest(directory + "/" + dummyFile, new byte[0]).
					execute(cloudDevice.getDeviceID());
			// The result of removing the dummy file is not checked, so true reflects only the
			// upload.
			if (!response.isError()) {
				// Remove the dummy file.
				removeElement(dummyFile);
				return true;
			}
		} catch (DeliveryFailureException | DeviceErrorException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// Reached both when the upload response is an error and after an exception.
		errorMessage = MessageFormat.format(XBeeCloudAddon.getBundle().getString("filesystem.error.make_dir"), dir);
		return false;
	}

	@Override
	public List<FileSystemElement> listDirectory(String dir) {
		clearErrorMessage();

		if (!isFunctionSupported(FileSystemFunctionEnum.LS))
			return null;

		try {
			// A null dir lists the working directory.
			ListFilesResponse response = sciClient.prepareListFilesRequest(dir == null ? directory : dir).
					execute(cloudDevice.getDeviceID());
			if (response.getErrorXml() != null) {
				errorMessage = CloudUtils.extractXmlError(response.getErrorXml());
				return null;
			}

			List<FileSystemElement> elements = new ArrayList<>();
			// The ".." entry depends on the working directory, not the listed dir, and takes dir
			// as its path even when dir is null.
			if (!"/".equals(directory))
				elements.add(new FileSystemElement(true, "..", dir, 0));

			// Directories come before files; each name is the text after the last "/", and
			// directories get size 0.
			for (ListFilesResponse.DirectoryEntry entry : response.getDirectoryEntries())
				elements.add(new FileSystemElement(true,
						entry.getPath().substring(entry.getPath().lastIndexOf("/") + 1),
						entry.getPath(), 0));

			for (ListFilesResponse.FileEntry entry : response.getFileEntries())
				elements.add(new FileSystemElement(false,
						entry.getPath().substring(entry.getPath().lastIndexOf("/") + 1),
						entry.getPath(), entry.getSize()));

			return elements;
		} catch (DeliveryFailureException | DeviceErrorException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		return null;
	}

	@Override
	public boolean putFile(String localPath, String tarName, boolean xput, IFileSystemListener src) {
		clearErrorMessage();

		// Since supportsFS never adds XPUT, an xput request stops here unless the list is changed
		// elsewhere.
		if (xput && !isFunctionSupported(FileSystemFunctionEnum.XPUT))
			return false;
		else if (!xput && !isFunctionSupported(FileSystemFunctionEnum.PUT))
			return false;

		try {
			// The whole local file is read into memory and sent in one upload; the listener is not
			// used.
			UploadFileResponse response = sciClient.prepareUploadFileRequest(directory + "/" + tarName,
					FileUtils.readFileToByteArray(new File(localPath))).execute(cloudDevice.getDeviceID());
			if (!response.isError())
				return true;
			errorMessage = response.getError();
		} catch (DeliveryFailureException | DeviceErrorException | IOException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		return false;
	}

	@Override
	public boolean getFile(String remoteFile, String localDir, IFileSystemListener src) {
		clearErrorMessage();

		if (!isFunctionSupported(FileSystemFunctionEnum.GET))
			return false;

		try {
			GetFileResponse response = sciClient.prepareGetFileRequest(directory + "/" + remoteFile).
					execute(cloudDevice.getDeviceID());
			// Errors come back inside the data, so the body is decoded with the platform charset
			// and tested against the error-element pattern before anything is written.
			String strResponse = new String(response.getData());
			if (Pattern.matches(".*<error(?: id=\\\".*\\\")?>(?:<desc>)?(.*?)(?:<\\/desc>)?" +
					"(?:<hint>(.*?)<\\/hint>)?<\\/error>.*", strResponse)) {
				errorMessage = CloudUtils.extractXmlError(strResponse);
				return false;
			}
			// The local copy is named after the last segment of remoteFile, so "logs/a.txt" is
			// saved as localDir/a.txt.
			FileUtils.writeByteArrayToFile(new File(localDir, remoteFile.substring(remoteFile.lastIndexOf("/") + 1)),
					response.getData());
			return true;
		} catch (DeliveryFailureException | DeviceErrorException | IOException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		return false;
	}

	@Override
	public boolean moveElement(String source, String dest) {
		// The result of the check is discarded, and moving always fails.
		isFunctionSupported(FileSystemFunctionEnum.MV);

		return false;
	}

	@Override
	public boolean removeElement(String name) {
		clearErrorMessage();

		// Unlike the other operations, this one does not check RM support before sending the
		// delete.
		try {
			DeleteFileResponse response = sciClient.prepareDeleteFileRequest(directory + "/" + name).
					execute(cloudDevice.getDeviceID());
			String strResponse = new String(response.getData());
			// Any body without an error element, an empty one included, counts as a successful
			// delete.
			if (!Pattern.matches(".*<error(?: id=\\\".*\\\")?>(?:<desc>)?(.*?)(?:<\\/desc>)?" +
					"(?:<hint>(.*?)<\\/hint>)?<\\/error>.*", strResponse))
				return true;
			errorMessage = CloudUtils.extractXmlError(strResponse);
		} catch (DeliveryFailureException | DeviceErrorException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		return false;
	}

	@Override
	public String getHash(String path) {
		// Hashing is not offered here and gives null.
		isFunctionSupported(FileSystemFunctionEnum.HASH);
		return null;
	}

	@Override
	public String getInfo() {
		// File system info is not offered here and gives null.
		isFunctionSupported(FileSystemFunctionEnum.INFO);
		return null;
	}

	@Override
	public boolean formatFS(int seed, IFileSystemListener src) {
		if (!isFunctionSupported(FileSystemFunctionEnum.FORMAT))
			return false;

		try {
			// Format is a data service request to the "format" target with no payload; an error
			// string or a non-zero status from the first target counts as failure.
			DataServiceResponse response = sciClient.prepareDataServiceRequest().addTarget(FORMAT_TARGET, null).
					execute(cloudDevice.getDeviceID());
			if (response.getErrorString() == null && response.getFirst().getStatus() == 0)
				return true;
			// The service's error string takes precedence; otherwise the first target's non-zero
			// status is placed into the bundle message, so status 3 yields the format error text
			// with 3.
			errorMessage = response.getErrorString() != null ? response.getErrorString() : MessageFormat.format(
					XBeeCloudAddon.getBundle().getString("filesystem.error.format"), response.getFirst().getStatus());
		} catch (DeliveryFailureException | DeviceErrorException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		return false;
	}
}
