package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

/**
 * Singleton variant of RciProtocol that reports version "1.1"; the constructor is private, so
 * getInstance is the only way to obtain it.
 */
public final class RciDeviceProtocol extends RciProtocol {
    @Override
    public String getVersion() {
        return PROTOCOL_VERSION_VALUE;
    }
    
    /** Character encoding for all RCI related streams. */
    public static final String RCI_CHARACTER_ENCODING = "ISO-8859-1";
    
    /**
     * Value returned by getVersion, so every user of this singleton reports this version.
     */
    public static final String PROTOCOL_VERSION_VALUE = "1.1";

    //    RCI command tags:
    //        <rci_reply device_request="">
    //            <do_command target=<Target>">
    //                <thread_update action="join">
    //                    <docontroller option="N"/>
    //                </thread_update>
    //            </do_command>
    //        </rci_reply>
    public static final String COMMAND_ACTION_TAG = "action";
    public static final String COMMAND_OPTION_TAG = "option";

    /**
     * Same names and values as fields in RciProtocol; these hide the base fields rather than
     * override them, so keep both in step, because a static reference reads whichever class it
     * names.
     */
    public static final String QUERY_SETTING_TAG = "query_setting";
    public static final String QUERY_GET_LATEST_TAG = "get_latest";
    public static final String SET_SETTING_TAG = "set_setting";

    public static final String QUERY_STATE_TAG = "query_state";
    public static final String SET_STATE_TAG = "set_state";
    public static final String REBOOT_TAG = "reboot";
    public static final String SET_FACTORY_DEFAULT_TAG = "set_factory_default";
    public static final String SET_FACTORY_DEFAULT_REVERT_TAG = "revert";
    public static final String BACKUP_TAG = "rci_backup";
    public static final String RESTORE_TAG = "rci_restore";
    public static final String DISCOVER_TAG = "discover";
    public static final String GET_DESCRIPTOR_TAG = "get_descriptor";

    public static final String ADDR_TAG = "addr";
    
    //        <discover>
    //            <zigbee>
    //                <query_setting/> or <query_state/>
    //            </zigbee>
    //        </discover>
    //        <reply>
    //            <discover>
    //                <zigbee>
    //                    <query_setting errorStatus=0/> or <query_state errorStatus=0/>
    //                </zigbee>
    //            </discover>
    //        </reply>
    public static final String ZIGBEE_TAG = "zigbee";
    /**
     * Same text as QUERY_SETTING_TAG and QUERY_STATE_TAG; per the sample above it appears nested
     * under the zigbee element.
     */
    public static final String ZIGBEE_QUERY_SETTING_TAG = "query_setting";
    public static final String ZIGBEE_QUERY_STATE_TAG = "query_state";
    public static final String ZIGBEE_SET_DESCRIPTOR_TAG = "set_descriptor";
    public static final String ZIGBEE_DESCRIPTION_TAG = "description";
    public static final String ZIGBEE_REMOVE_NODE_TAG = "remove_node";
    /**
     * Constants are written in lowercase, so name() returns lowercase text.
     */
    public enum ZigbeeDescriptors{ simple, node, power, complex, user }
    
    //        <do_command target="zigbee">
    //            <pm_config op="add" eui64="001234...">                  // Add device with long address 001234...
    //            <pm_config op="del" index="7">                          // Delete device at index 7
    //            <pm_config op="delall"> or <pm_config op="deleteall">   // Delete all devices
    //        </do_command>
    //
    //        <reply>
    //            <do_command target="zigbee">
    //                <pm_config op="add" index="2" errorStatus="0"/>
    //            </do_command>
    //        </reply>
    
    /** do_command command tag */
    public static final String DZ_DO_COMMANDS_CMD = "do_command";
    /** do_command target tag */
    public static final String DZ_DO_TARGET = "target";

    // Entry Removal Option
    /** Clear all entries configuration */
    public static final String CLEAR_OPTION = "clear";

    /** Firmware update tag */
    public static final String UPDATE_GATEWAY_RADIO_TAG = "fw_update";

    /** File System configuration options */
    public static final String FILE_SYSTEM_TAG    = "file_system";
    public static final String FS_OPTIONS_TAG     = "options";
    public static final String FS_GET_FILE_TAG    = "get_file";
    public static final String FS_PUT_FILE_TAG    = "put_file";
    public static final String FS_LIST_TAG        = "ls";
    public static final String FS_REMOVE_TAG      = "rm";

    // Singleton
    private RciDeviceProtocol() {
    }

    /**
     * Created eagerly during class initialization, so getInstance needs no locking and always
     * returns this same object.
     */
    private static final RciDeviceProtocol INSTANCE = new RciDeviceProtocol();
    public static RciDeviceProtocol getInstance() {
        return INSTANCE;
    }
}
