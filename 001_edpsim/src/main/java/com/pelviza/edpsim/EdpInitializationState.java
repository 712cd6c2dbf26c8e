/*
 * Ordered constants naming each stage of a device session, from TCP setup to closed.
 */
package com.pelviza.edpsim;

public enum EdpInitializationState {    
    ESTABLISHING_TCP_CONNECTION,
    MT_VERSION_SENT,
    MT_VERSION_OK_RECEIVED,
    ED_VERSION_SENT,
    SECURITY_INITIALIZATION,
    DISCOVERY,
    INITIALIZATION_COMPLETE,
    SESSION_CLOSED;
}
