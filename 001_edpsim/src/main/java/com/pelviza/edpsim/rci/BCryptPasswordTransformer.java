package com.pelviza.edpsim.rci;

import com.pelviza.rci.PasswordTransformer;
import com.pelviza.rci.RciSetting;

import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * Defines how to transform the plain-text value of a setting to a hashed
 * format. This implementation uses the BCrypt algorithm.
 */
public class BCryptPasswordTransformer implements PasswordTransformer {

	@Override
	public String transformPassword(RciSetting.ValueField field, String value) {
		if (isAlreadyHashed(value)) {
			return value;
		}
		
		// Cost 5 means 2^5 = 32 key-expansion rounds.
		return BCrypt.hashpw(value, BCrypt.gensalt(5));
	}
	
	
	private boolean isAlreadyHashed(String value) {
		String trimmed = value.trim();
		// A trimmed 60-character value starting with "$2a" counts as an existing hash, so saving a
		// setting again does not hash it twice.
		return trimmed.startsWith("$2a") && trimmed.length() == 60;
	}


	public static void main(String[] args) {
		String val = "";
		String hashed = new BCryptPasswordTransformer().transformPassword(null, val);
		System.out.println(hashed.length() + " -> " + hashed);
	}

}
