/*
 * Immutable four-part version held both as text and as four bytes, and buildable from either form.
 * Equality and hashing compare only the text.
 */
package com.pelviza.edpsim.facility.firmware;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

@Immutable
public class FirmwareVersion {
	
	private final String version_str;
	private final byte[] version_bytes;
	
	private static final int VERSION_ARRAY_LENGTH = 4;
	public FirmwareVersion(String version) {
		version_str = version;
		version_bytes = new byte[VERSION_ARRAY_LENGTH];
		try {
			// Validate that version string follows a.b.c.d structure and the contents are non-negative integers.
			String [] versionArray_str = version.split("\\.");			
			for (int i = 0; i <= VERSION_ARRAY_LENGTH - 1; i++ ) {
				// Fewer than four parts, a null string or non-numeric text all throw inside the
				// try and become the IllegalArgumentException.
				short shortVal = Short.parseShort(versionArray_str[i]);
				if (shortVal < 0 || shortVal > 255) {
					throw new Exception();
				}
				// Values from 128 to 255 wrap negative, so 200 is stored as -56.
				version_bytes[i] = (byte)shortVal;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("version parameter must be in the form of a.b.c.d. where a,b,c,d are non-negative integers. E.g. 1.0.0.0");
		}
	}
	
	public FirmwareVersion(byte[] version)
	{
		if (version.length != VERSION_ARRAY_LENGTH) {
			throw new IllegalArgumentException("Version array must be a length of " + VERSION_ARRAY_LENGTH + ".");
		}
		// Copied in, and copied again in getBytes, so callers cannot change the stored bytes.
		version_bytes = Arrays.copyOf(version, VERSION_ARRAY_LENGTH);
		// & 0xFF reads each byte as unsigned, so a stored -56 prints as 200.
		version_str = (version_bytes[0] & 0xFF) + "." + (version_bytes[1] & 0xFF) + "." + (version_bytes[2] & 0xFF) + "." + (version_bytes[3] & 0xFF);
	}

	public byte[] getBytes() {
		return Arrays.copyOf(version_bytes, VERSION_ARRAY_LENGTH);
	}
	
	@Override
	public String toString() {
		return version_str;
	}
	
	@Override
	public boolean equals(Object otherVersion) {
		if (otherVersion instanceof FirmwareVersion) {
			return otherVersion.toString().equals(version_str);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return version_str.hashCode();
	}
}
