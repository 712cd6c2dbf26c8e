// Stand-in for the host program's base of device file system managers.
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.util.List;

/**
 * A file system of one device. Operations report failure by their return value and leave the
 * reason in {@code errorMessage}.
 */
public abstract class AbstractFileSystemManager {

	/**
	 * Names of the functions the device supports, filled by {@link #supportsFS()}.
	 */
	protected List<String> supportedFunctions;

	protected String errorMessage;

	public abstract boolean open();

	public abstract void close();

	public abstract boolean isOpen();

	/**
	 * Tells whether the device has a file system and fills {@code supportedFunctions}.
	 */
	public abstract boolean supportsFS();

	public abstract String getWorkingDirectory();

	public abstract String changeDirectory(String dir);

	public abstract boolean makeDirectory(String dir);

	public abstract List<FileSystemElement> listDirectory(String dir);

	public abstract boolean putFile(String localPath, String tarName, boolean xput, IFileSystemListener src);

	public abstract boolean getFile(String remoteFile, String localDir, IFileSystemListener src);

	public abstract boolean moveElement(String source, String dest);

	public abstract boolean removeElement(String name);

	public abstract String getHash(String path);

	public abstract String getInfo();

	public abstract boolean formatFS(int seed, IFileSystemListener src);

	/**
	 * Why the last operation failed, or null.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	protected void clearErrorMessage() {
		errorMessage = null;
	}

	/**
	 * Returns whether the device supports the function; if not, says so in {@code errorMessage}.
	 */
	protected boolean isFunctionSupported(FileSystemFunctionEnum function) {
		if (supportedFunctions != null && supportedFunctions.contains(function.getName()))
			return true;
		errorMessage = "Function not supported: " + function.getName();
		return false;
	}

	/**
	 * "/flash/lib" gives "/flash", "/flash" and "/" give "/".
	 */
	protected String getParentPath(String path) {
		int index = path.lastIndexOf('/');
		return index <= 0 ? "/" : path.substring(0, index);
	}
}
