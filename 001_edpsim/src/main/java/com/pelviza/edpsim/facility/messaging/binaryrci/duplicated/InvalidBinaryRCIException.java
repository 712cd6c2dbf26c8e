/*
 * Checked exception for invalid binary RCI data or descriptors, carrying an abortEncoding flag
 * that defaults to true; only the constructors taking a boolean can set it false, and the
 * message-only and cause-only forms leave it true.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

public class InvalidBinaryRCIException extends Exception{

    private static final long serialVersionUID = 8603123002413957674L;

    //Whether we want the encoding to abort if an exception is found
    boolean abortEncoding = true;

    public InvalidBinaryRCIException(String msg) {
        super(msg);
    }

    public InvalidBinaryRCIException(String msg, boolean abortEncoding) {
        super(msg);
        this.abortEncoding = abortEncoding;
    }

    public InvalidBinaryRCIException(String msg, Exception e) {
        super(msg, e);
    }

    public InvalidBinaryRCIException(String msg, boolean abortEncoding, Exception e) {
        super(msg, e);
        this.abortEncoding = abortEncoding;
    }

    public boolean abortEncoding(){
        return this.abortEncoding;
    }

}
