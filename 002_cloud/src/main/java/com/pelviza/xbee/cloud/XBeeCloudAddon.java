package com.pelviza.xbee.cloud;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Holds the running addon instance and its localization bundle.
 */
public class XBeeCloudAddon {
	private static final String BUNDLE = "bundles.localization";
	
	public static final String ADDON_ID = "com.pelviza.xbee.cloud";
	
	private static XBeeCloudAddon addon;
	
	private static ResourceBundle bundle;
	
	/**
	 * The instance is kept in a static field, so getDefault returns null before init runs and
	 * again after destroy.
	 */
	@PostConstruct
	public void init() {
		addon = this;
	}
	
	@PreDestroy
	public void destroy() {
		addon = null;
	}
	
	/**
	 * Retrieves the default addon for this application.
	 * 
	 * @return The default addon.
	 */
	public static XBeeCloudAddon getDefault() {
		return addon;
	}
	
	public static ResourceBundle getBundle() {
		// Loaded once with the default locale of the first call; later locale changes are not
		// picked up.
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
		}
		return bundle;
	}
}
