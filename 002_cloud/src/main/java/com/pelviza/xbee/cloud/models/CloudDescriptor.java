/*
 * Holds one descriptor, identified by a firmware and a hardware version, with a mutable list of
 * settings and a file path. Equality and hashing use only the two versions, so two descriptors
 * that differ only in settings or path are equal and collide in hash-based sets.
 */
package com.pelviza.xbee.cloud.models;

import java.util.ArrayList;
import java.util.List;

public class CloudDescriptor {
	
	private String firmwareVersion;
	
	private String hardwareVersion;
	
	private String fileLocation;
	
	private List<DescriptorSetting> settings;
	
	public CloudDescriptor(String firmwareVersion, String hardwareVersion) {
		// The list starts empty so that addSetting works before setSettings is ever called.
		this.settings = new ArrayList<DescriptorSetting>();
		this.firmwareVersion = firmwareVersion;
		this.hardwareVersion = hardwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public List<DescriptorSetting> getSettings() {
		return settings;
	}
	
	/**
	 * Replaces the list by reference; passing null makes later add, remove and clear calls throw
	 * NullPointerException.
	 */
	public void setSettings(List<DescriptorSetting> settings) {
		this.settings = settings;
	}
	
	public void addSetting(DescriptorSetting setting) {
		this.settings.add(setting);
	}
	
	public void removeSetting(DescriptorSetting setting) {
		this.settings.remove(setting);
	}
	
	public void clearSettings() {
		this.settings.clear();
	}
	
	public String getDescriptorFileLocation() {
		return fileLocation;
	}

	public void setDescriptorFilePath(String fileLocation) {
		// Backslashes become forward slashes, so C:\a\b is stored as C:/a/b; a null path throws
		// NullPointerException.
		this.fileLocation = fileLocation.replace("\\", "/");
	}

	/**
	 * Uses the same two fields as equals, keeping both consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
		result = prime * result + ((hardwareVersion == null) ? 0 : hardwareVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CloudDescriptor other = (CloudDescriptor)obj;
		if (firmwareVersion == null) {
			if (other.firmwareVersion != null)
				return false;
		} else if (!firmwareVersion.equals(other.firmwareVersion))
			return false;
		if (hardwareVersion == null) {
			if (other.hardwareVersion != null)
				return false;
		} else if (!hardwareVersion.equals(other.hardwareVersion))
			return false;
		return true;
	}
}
