/*
 * Pairs each account kind with a numeric id and a display name, and get(int) maps an id back to
 * its constant.
 */
package com.pelviza.xbee.cloud.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Supported system account types.
 */
public enum AccountType {
    DRM(0, "Digi Remote Manager"),
    IOT_SUITE(1, "IoT Suite");


    private int id;
    private String name;

    private static Map<Integer, AccountType> lookupTable = new HashMap<>();
    static {
        // Keyed by getID(), with one entry for each constant.
        for (AccountType accountType: AccountType.values()) {
            lookupTable.put(accountType.getID(), accountType);
        }
    }

    AccountType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }
    public String getName() {
        return name;
    }

    /**
     * Scans values() in declaration order, so get(1) returns IOT_SUITE and any id other than 0 or
     * 1 returns null.
     */
    public static AccountType get(int id){
        for (AccountType accountType : values()) {
            if (accountType.getID() == id) {
                return accountType;
            }
        }
        return null;
    }
}
