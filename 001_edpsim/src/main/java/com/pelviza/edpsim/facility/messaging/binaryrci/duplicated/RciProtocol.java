/*
 * Shared tag names, attribute names, boolean words, severity levels and error ids for RCI request
 * and reply documents, plus static helpers that convert Java booleans to and from the protocol's
 * text values. Subclasses supply only the protocol version; RciDeviceProtocol, for example,
 * returns "1.1" and adds device-specific tags.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

public abstract class RciProtocol {
    
    //    Version String
    public abstract String getVersion();

    //    RCI string tags:
    public static final String REQUEST_DOC = "rci_request";
    public static final String REPLY_DOC = "rci_reply";
    public static final String SET_SETTING_TAG = "set_setting";
    public static final String QUERY_SETTING_TAG = "query_setting";
    public static final String SET_STATE_TAG = "set_state";
    public static final String QUERY_STATE_TAG = "query_state";
    public static final String DO_COMMAND_TAG = "do_command";
    public static final String DEVICE_REQUEST_TAG = "device_request";

    public static final String INDEX_ATTR = "index";
    public static final String NAME_ATTR = "name";
    public static final String TYPE_ATTR = "type";

    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String ASSERTED = "asserted";
    public static final String UNASSERTED = "unasserted";

    public static final String ERROR_TAG = "error";
    public static final String ERROR_CODE_ID_TAG = "id";
    public static final String SEVERITY_TAG = "severity";
    public static final String HINT_TAG = "hint";
    public static final String DESCRIPTION_TAG = "desc";

    public static final String WARNING_TAG = "warning";

    /**
     * WARNING and ERROR are severity levels, a separate range from the error ids below.
     */
    public static final int WARNING                                 = 0;
    public static final int ERROR                                   = 1;

    /**
     * The error ids run consecutively from 300 to 304.
     */
    public static final int SERVER_PROCESSING_ERROR_ID              = 300;
    public static final int UNRECOGNIZED_RCI_DOCUMENT_ERROR_ID      = 301;
    public static final int DEVICE_NOT_PROVISIONED_ERROR_ID         = 302;
    public static final int DEVICE_NOT_AVAILABLE_ERROR_ID           = 303;
    public static final int DEVICE_DUPLICATE_ERROR_ID               = 304;

    public static boolean parseBoolean(String rciBoolString) {
        // Matching ignores case, so "TRUE" and "True" both give true, while "yes", "1", "" and
        // null give false instead of an error; call isBoolean first if bad input must be rejected
        // rather than read as false.
        return TRUE.equalsIgnoreCase(rciBoolString);
    }

    public static boolean isBoolean(String rciBoolString) {
        // Only the two words pass, in any case; null and "1" both give false.
        return (TRUE.equalsIgnoreCase(rciBoolString) || FALSE.equalsIgnoreCase(rciBoolString));
    }
    
    public static String booleanString(boolean bool) {
        // Always writes lower case, so passing the result to parseBoolean returns the original
        // value.
        return bool ? TRUE : FALSE;
    }

    public static boolean parseOnOff(String rciOnOffString) {
        // Same rule as parseBoolean: only "on", in any case, gives true, and null, "off" or any
        // other text gives false, so check isOnOff to tell "off" apart from bad input.
        return ON.equalsIgnoreCase(rciOnOffString);
    }

    public static boolean isOnOff(String rciOnOffString) {
        return (ON.equalsIgnoreCase(rciOnOffString) || OFF.equalsIgnoreCase(rciOnOffString));
    }

    public static String onOffString(boolean bool) {
        return bool ? ON : OFF;
    }

    public static String assertedString(boolean asserted) {
        return asserted ? ASSERTED : UNASSERTED;
    }
}
