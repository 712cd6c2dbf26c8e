/*
 * Checked exception for nonce setup failures, optionally tagged with an error category; the
 * single-argument constructor leaves the category null.
 */
package com.pelviza.edpsim.util;

public class SmEncryptionException extends Exception
{
    public enum SMEncryptionError
    {
        /**
         * Raised when a request id falls outside 0..1023.
         */
        REQUEST_ID_BOUNDS,
        
    }
    
    SMEncryptionError errorType;
    
    public SmEncryptionException(String msg)
    {
        super(msg);
    }
    
    public SmEncryptionException(String msg, SMEncryptionError errorType)
    {
        super(msg);
        this.errorType = errorType;
    }

    public SMEncryptionError getErrorType()
    {
        return errorType;
    }

    public void setErrorType(SMEncryptionError errorType)
    {
        this.errorType = errorType;
    }
}
