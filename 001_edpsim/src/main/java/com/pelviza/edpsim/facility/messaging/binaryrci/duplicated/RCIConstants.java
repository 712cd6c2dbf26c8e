package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

/**
 * Constants used by RCI.
 */
public class RCIConstants {
    /** Object descriptor type string */
    public static final String DESCRIPTOR_TYPE_STRING = "string";
    /** Object descriptor type multiline string */
    public static final String DESCRIPTOR_TYPE_MULTILINE_STRING = "multiline_string";
    /** Object descriptor type int32 */
    public static final String DESCRIPTOR_TYPE_INT32 = "int32";
    /** Object descriptor type uint32 */
    public static final String DESCRIPTOR_TYPE_UINT32 = "uint32";
    /** Object descriptor type hex32 */
    public static final String DESCRIPTOR_TYPE_HEX32 = "hex32";
    /** Object descriptor type 0xhex32 */
    public static final String DESCRIPTOR_TYPE_0XHEX32 = "0xhex32";
    /** Object descriptor type 0xhex */
    public static final String DESCRIPTOR_TYPE_0XHEX = "0xhex";
    /** Object descriptor type 0x_hex32 */
    public static final String DESCRIPTOR_TYPE_0X_HEX32 = "0x_hex32";
    /** Object descriptor type float */
    public static final String DESCRIPTOR_TYPE_FLOAT = "float";
    /** Object descriptor type enum */
    public static final String DESCRIPTOR_TYPE_ENUM = "enum";
    /** Object descriptor type enum multi */
    public static final String DESCRIPTOR_TYPE_ENUM_MULTI = "enum_multi";
    /** Object descriptor type on off */
    public static final String DESCRIPTOR_TYPE_ON_OFF = "on_off";
    /** Object descriptor type boolean */
    public static final String DESCRIPTOR_TYPE_BOOLEAN = "boolean";
    /** Object descriptor type raw data */
    public static final String DESCRIPTOR_TYPE_RAW_DATA = "raw_data";
    /** Object descriptor type password */
    public static final String DESCRIPTOR_TYPE_PASSWORD = "password";
    /** Object descriptor type ipv4 */
    public static final String DESCRIPTOR_TYPE_IPV4 = "ipv4";
    /** Object descriptor type ipv6 */
    public static final String DESCRIPTOR_TYPE_IPV6 = "ipv6";
    /** Object descriptor type fqdnv4 */
    public static final String DESCRIPTOR_TYPE_FQDNV4 = "fqdnv4";
    /** Object descriptor type fqdnv6 */
    public static final String DESCRIPTOR_TYPE_FQDNV6 = "fqdnv6";
    /** Object descriptor type datetime */
    public static final String DESCRIPTOR_TYPE_DATETIME = "datetime";
    /** Object descriptor type multi */
    public static final String DESCRIPTOR_TYPE_MULTI = "multi";
    /** Object descriptor type list */
    public static final String DESCRIPTOR_TYPE_LIST = "list";
    /** Object descriptor type mac address */
    public static final String DESCRIPTOR_TYPE_MAC = "mac_addr";
    /** Object descriptor type XBee extended address */
    public static final String DESCRIPTOR_TYPE_XBEE_EXT_ADDR = "xbee_ext_addr";
    /** Object descriptor type file name */
    public static final String DESCRIPTOR_TYPE_FILE_NAME = "file_name";
    /** Object descriptor type none */
    public static final String DESCRIPTOR_TYPE_NONE = "none";
    /** Object descriptor type reference enum */
    public static final String DESCRIPTOR_TYPE_REF_ENUM = "ref_enum";
}
