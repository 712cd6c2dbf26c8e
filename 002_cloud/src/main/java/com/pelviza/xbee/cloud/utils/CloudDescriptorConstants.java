/*
 * Element names, attribute names, a description pattern and format values that
 * CloudDescriptorParser inherits by implementing this interface and uses in its XPath queries and
 * checks.
 */
package com.pelviza.xbee.cloud.utils;

public interface CloudDescriptorConstants {
	
	// ITEMS
	public static final String ITEM_CLOUD_DESCRIPTOR = "cloud_descriptor";
	public static final String ITEM_QUERY_STATE = "query_state";
	public static final String ITEM_QUERY_SETTING = "query_setting";
	public static final String ITEM_QUERY_DESCRIPTOR = "query_descriptor";
	public static final String ITEM_DESCRIPTOR = "descriptor";
	public static final String ITEM_ELEMENT = "element"; 

	// ATTRIBUTES
	public static final String ATTRIBUTE_FW_VERSION = "fw_version";
	public static final String ATTRIBUTE_HW_VERSION = "hw_version";
	/**
	 * Holds the same string as ITEM_ELEMENT, but is read as an attribute on descriptor elements
	 * rather than used as an element name.
	 */
	public static final String ATTRIBUTE_DESCRIPTOR_ELEMENT = "element";
	public static final String ATTRIBUTE_DESCRIPTOR_FORMAT = "format";
	public static final String ATTRIBUTE_ELEMENT_NAME = "name";	
	/**
	 * The command code is read from this attribute through PATTERN_AT_COMMAND.
	 */
	public static final String ATTRIBUTE_ELEMENT_DESC = "desc";
	
	// EXPRESSIONS
	public static final String PATTERN_AT_COMMAND = "^\\((.{2})\\).*$";
	
	// FORMATS
	public static final String FORMAT_ALL_STATES = "all_states_groups";
	/**
	 * Descriptors with either format are skipped while settings are collected.
	 */
	public static final String FORMAT_ALL_SETTINGS = "all_settings_groups";
}
