package com.pelviza.edpsim.facility.messaging;

/**
 * Constants applicable to the Messaging Framework/Facility
 */
public class MessagingFacilityConstants {

    // Messaging Framework Opcodes
    public static final int MESSAGING_FACILITY_CODE = 192;
    public static final byte MESSAGING_FACILITY_VERSION = 1;
    public static final byte OPCODE_MESSAGING_CAPABILITIES = 0x00;
    public static final byte OPCODE_MESSAGE_START = 0x01;
    public static final byte OPCODE_MESSAGE_DATA = 0x02;
    public static final byte OPCODE_MESSAGE_ACKNOWLEDGE = 0x03;
    public static final byte OPCODE_MESSAGE_ERROR = 0x04;

    /**
     * An enumeration used to designate the data compression algorithm to use. Used as values for each array
     * element of the supported data compression algorithms in the Messaging Capabilities message.
     */
    public enum Compression {
        /**
        * 0 = No data compression is supported.
        */
        @SuppressWarnings("javadoc")
        NONE((short)0),
        
        /**
         * 254 = Data compression uses the ZLIB data compression algorithm, and message payload is compressed with maximum
         * window bits of 9.
         */
        @SuppressWarnings("javadoc")
        ZLIB_9_WINDOW_BITS((short)254),
        
        /**
         * 255 = Data compression uses the ZLIB data compression algorithm
         */
        @SuppressWarnings("javadoc")
        ZLIB((short)255);
        
        
        /**
         * Each ID is written as one byte in the capabilities message, so it must stay within 0 to
         * 255.
         */
        private short id;
        
        private Compression(short id){
            this.id = id;
        }
        
        /**
         * Returns the compression ID integer value
         * 
         * @return compression ID.
         */
        public short getId(){
            return id;
        }
        
        /**
         * Returns the compression with the ID provided. If id isn't valid, null is returned.
         * 
         * @param id for which to return the compression algorithm.
         * 
         * @return the compression associated with this id, or null if none are found.
         */
        public  Compression getById(short id){
            // This is a linear scan over the three constants. An ID with no match returns null.
            for(Compression compression : Compression.values()){
                if(compression.getId() == id)
                    return compression;
            }
            return null;
        }
        
    }
    
}
