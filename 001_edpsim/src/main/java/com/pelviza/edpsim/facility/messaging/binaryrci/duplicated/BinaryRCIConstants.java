/*
 * Holds the integer, long, byte and string constants of the EDP-RCI binary protocol: bit masks and
 * flag bytes for splitting and building encoded numbers, command codes, attribute-type bits,
 * field-type ids and command names. There are only static final fields and no methods; FieldType
 * reads the TYPE_ ids through a static import.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

public class BinaryRCIConstants {

    // EDP-RCI Binary Protocol Command Constants
    public static final int SIZE_FLAG = 0x80;

    /**
     * SIZE_MASK keeps the low byte of an int, so a byte of -1 widened to int and masked with 255
     * gives 255; ONE_BYTE_SIZE_MASK selects the top three bits of a byte and SMALL_NUM_MASK the
     * low seven.
     */
    public static final int SIZE_MASK = 255;
    public static final int ONE_BYTE_SIZE_MASK = 0xE0;
    public static final int SMALL_NUM_MASK = 0x7F;
    public static final int TWO_BYTE_NUM_MASK = 0x1F;

    /**
     * TWO, FOUR and EIGHT follow-byte flags all give 0xA0 under ONE_BYTE_SIZE_MASK and differ only
     * in their low bits, so telling them apart needs a compare of the whole byte; SPECIAL_NUM_FLAG
     * has the same value as ONE_BYTE_SIZE_MASK.
     */
    public static final int ONE_FOLLOW_BYTE_FLAG = 0x80;
    public static final int TWO_FOLLOW_BYTE_FLAG = 0xA0;
    public static final int FOUR_FOLLOW_BYTE_FLAG = 0xA1;
    public static final int EIGHT_FOLLOW_BYTE_FLAG = 0xA2;
    public static final int SPECIAL_NUM_FLAG = 0xE0;

    /**
     * Command codes 1 to 8 all fit inside the six bits kept by COMMAND_MASK.
     */
    public static final int QUERY_SETTING_FLAG = 0x01;
    public static final int SET_SETTING_FLAG = 0x02;
    public static final int QUERY_STATE_FLAG = 0x03;
    public static final int SET_STATE_FLAG = 0x04;
    public static final int QUERY_DESCRIPTOR_FLAG = 0x05;
    public static final int DO_COMMAND_FLAG = 0x06;
    public static final int REBOOT_FLAG = 0x07;
    public static final int SET_FACTORY_FLAG = 0x08;


    /**
     * SIXTH_BIT_FLAG and COMMAND_MASK split one byte: for 0x43 the mask yields 3, the query-state
     * code, and the flag test gives 0x40.
     */
    public static final int SIXTH_BIT_FLAG = 0x40;
    public static final int COMMAND_MASK = 0x3F;


    public static final String QUERY_DESCRIPTOR_STRING = "query_descriptor";

    /**
     * The four attribute types are exactly the values ATTR_TYPE_MASK (bits 5 and 6) can produce,
     * so a byte such as 0x4A masked gives 0x40, the name type.
     */
    public static final int ATTR_TYPE_NORMAL = 0x0;
    public static final int ATTR_TYPE_INDEX = 0x20;
    public static final int ATTR_TYPE_NAME = 0x40;
    public static final int ATTR_TYPE_COUNT = 0x60;
    
    public static final String ATTR_TYPE_INDEX_STRING = "index";
    public static final String ATTR_TYPE_NAME_STRING = "name";
    public static final String ATTR_TYPE_COUNT_STRING = "count";

    public static final int ATTR_TYPE_MASK = 0x60;

    /**
     * FIVE_BIT_MASK and REMAINING_ATTR_BITS are bitwise complements: the first keeps the low five
     * bits of a value and the second every bit above them; TOP_ATTR_BITS covers bits 7 to 12.
     */
    public static final int FIVE_BIT_MASK = 0x1F;
    public static final long REMAINING_ATTR_BITS = 0xFFFFFFFFFFFFFFE0L;
    public static final int TOP_ATTR_BITS = 0x1F80;

    public static final int SIXTH_BIT_MASK = 0x3F;

    /**
     * These keep the low 10, 11 and 12 bits respectively.
     */
    public static final int FIELD_ID_1ST_MASK = 0x03FF;
    public static final int TENTH_BIT_MASK = 0x07FF;
    public static final int ELEVENTH_BIT_MASK = 0x0FFF;

    /**
     * WARNING_MASK and ERROR_MASK are bits 11 and 12 of a 16-bit value; BYTE_WARNING_MASK and
     * BYTE_ERROR_MASK further down are the same bits shifted right by eight.
     */
    public static final int WARNING_MASK = 0x0800;
    public static final int ERROR_MASK = 0x1000;
    public static final int FIELD_ATTRIBUTE_MASK = 0x0400;
    public static final int SPEC_NUMBER_MASK = 0xE0;

    /**
     * Each ENCODE_REMAINING_BITS mask is the complement of a run of low bits: GROUP clears the low
     * 10 bits and FIELD the low 9.
     */
    public static final int ENCODE_MIDDLE_FOUR_BIT_MASK = 0x03C0;
    public static final int ENCODE_MIDDLE_FIVE_BIT_MASK = 0x07C0;
    public static final int ENCODE_MIDDLE_THREE_BIT_MASK = 0x01C0;
    public static final int ENCODE_ELEVENTH_BIT_MASK = 0x0200;
    public static final long ENCODE_REMAINING_BITS_GROUP = 0xFFFFFFFFFFFFFC00L;
    public static final long ENCODE_REMAINING_BITS_FIELD = 0xFFFFFFFFFFFFFE00L;

    /**
     * The three middle DECODE masks are the matching ENCODE masks shifted left one bit, so 0x03C0
     * becomes 0x0780; DECODE_REMAINING_BITS clears the low 13 bits.
     */
    public static final int DECODE_MIDDLE_FOUR_BIT_MASK = 0x0780;
    public static final int DECODE_MIDDLE_FIVE_BIT_MASK = 0xF80;
    public static final int DECODE_MIDDLE_THREE_BIT_MASK = 0x0380;
    public static final int DECODE_ELEVENTH_BIT_MASK = 0x0800;
    public static final long DECODE_REMAINING_BITS = 0xFFFFFFFFFFFFE000L;

    public static final String SET_SETTING_COMMAND = "set_setting";
    public static final String QUERY_SETTING_COMMAND = "query_setting";
    public static final String SET_STATE_COMMAND = "set_state";
    public static final String QUERY_STATE_COMMAND = "query_state";

    public static final int BYTE_WARNING_MASK = 0x08;
    public static final int BYTE_ERROR_MASK = 0x10;

    public static final int ATTRIBUTE_COUNT_TOP_BIT_FLAG = 0x40;
    public static final int UINT_SIGN_FLAG = 0x01;
    /**
     * Keeps the low 32 bits, so a negative int widened to long, such as -1, becomes 4294967295,
     * the same value as MAX_USIGN_INT.
     */
    public static final long FLOAT_TO_LONG_MASK = 0x00000000FFFFFFFFL;
    /**
     * The casts make these bytes negative (-31 and -32), so they match only when compared with
     * byte values, never with the int literals 0xE1 or 0xE0.
     */
    public static final byte SINGLE_BYTE_TERMINATOR_VALUE = (byte)0xE1;
    public static final byte SINGLE_BYTE_NO_NUM_VALUE = (byte)0xE0;

    public static final int ASCENDING_FIELD_INDICATE_FLAG = 0x40;

    // EDP-RCI Binary Defined Field Types
    public static final long TYPE_NONE = 0;
    /**
     * Field-type ids run from 0 to 22 without gaps and are the ids FieldType pairs with descriptor
     * type names.
     */
    public static final long TYPE_STRING = 1;
    public static final long TYPE_MULTI_STRING = 2;
    public static final long TYPE_PASSWORD = 3;
    public static final long TYPE_INT32 = 4;
    public static final long TYPE_UINT32 = 5;
    public static final long TYPE_HEX32 = 6;
    public static final long TYPE_0X_HEX32 = 7;
    public static final long TYPE_FLOAT = 8;
    public static final long TYPE_ENUM = 9;
    public static final long TYPE_ENUM_MULTI = 10;
    public static final long TYPE_ON_OFF = 11;
    public static final long TYPE_BOOLEAN = 12;
    public static final long TYPE_IPV4 = 13;
    public static final long TYPE_FQDNV4 = 14;
    public static final long TYPE_FQDNV6 = 15;
    public static final long TYPE_MULTI = 16;
    public static final long TYPE_LIST = 17;
    public static final long TYPE_RAW_DATA = 18;
    public static final long TYPE_XBEE_EXT_ADDR = 19;
    public static final long TYPE_FILE_NAME = 20;
    public static final long TYPE_MAC_ADDR = 21;
    public static final long TYPE_DATETIME = 22;

    /**
     * Largest unsigned 32-bit value, 2^32 - 1.
     */
    public static final long MAX_USIGN_INT = 4294967295L;
    
}
