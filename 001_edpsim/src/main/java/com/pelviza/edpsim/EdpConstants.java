package com.pelviza.edpsim;

/**
 * Miscellaneous constants used for Edp configuration.
 */
public class EdpConstants {
    
    /** The default port number the server will listen on. */
    public static final int DEFAULT_SERVER_PORT = 3197;
    
    /** The default SSL port number the server will listen on. */
    public static final int DEFAULT_SERVER_SSL_PORT = 3199;
}
