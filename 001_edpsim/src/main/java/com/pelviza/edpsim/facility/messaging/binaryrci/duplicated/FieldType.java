/*
 * Maps each binary field-type id from BinaryRCIConstants to the type name used in descriptors, in
 * both directions. Both lookups scan values() in declaration order, return the first match and
 * throw IllegalArgumentException when nothing matches.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import static com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.BinaryRCIConstants.*;

public enum FieldType {
    NONE(TYPE_NONE,"none"),
    STRING(TYPE_STRING,"string"),
    /**
     * MULTI_STRING and MULTI share the name multi; since the name lookup stops at the first match,
     * multi yields 2, while id 16 still maps back to multi.
     */
    MULTI_STRING(TYPE_MULTI_STRING,"multi"),
    PASSWORD(TYPE_PASSWORD,"password"),
    INT32(TYPE_INT32,"int32"),
    UINT32(TYPE_UINT32,"uint32"),
    HEX32(TYPE_HEX32,"hex32"),
    OXHEX32(TYPE_0X_HEX32,"0x_hex32"),
    FLOAT(TYPE_FLOAT,"float"),
    ENUM(TYPE_ENUM,"enum"),
    ENUM_MULTI(TYPE_ENUM_MULTI,"enum_multi"),
    ON_OFF(TYPE_ON_OFF,"on_off"),
    BOOLEAN(TYPE_BOOLEAN,"boolean"),
    IPV4(TYPE_IPV4,"ipv4"),
    FQDNV4(TYPE_FQDNV4,"fqdnv4"),
    FQDNV6(TYPE_FQDNV6,"fqdnv6"),
    MULTI(TYPE_MULTI,"multi"),
    LIST(TYPE_LIST,"list"),
    RAW_DATA(TYPE_RAW_DATA,"raw_data"),
    XBEE_EXT_ADDR(TYPE_XBEE_EXT_ADDR,"xbee_ext_addr"),
    FILE_NAME(TYPE_FILE_NAME,"file_name"),
    MAC_ADDR(TYPE_MAC_ADDR,"mac_addr"),
    DATETIME(TYPE_DATETIME,"datetime");
    
    
    long typeId;
    String typeString;
    
    
    FieldType(long typeId, String typeString){
        this.typeId=typeId;
        this.typeString=typeString;        
    }

    public static String getStringFromInt(long i) {        
        for (FieldType type : FieldType.values()) {
            if (type.typeId == i) return type.typeString;
        }
        throw new IllegalArgumentException("Illegal Field type with id : " + i);
    }

    /**
     * Matching is case-sensitive, and a null name matches no entry and so throws.
     */
    public static long getIntFromString(String s) {        
        for (FieldType type : FieldType.values()) {
            if (type.typeString.equals(s)) return type.typeId;
        }
        throw new IllegalArgumentException("Illegal Field type with name of : " + s);
    }

}
