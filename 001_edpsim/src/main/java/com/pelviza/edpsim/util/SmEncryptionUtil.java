/*
 * Builds AES-GCM authenticated encryption for messages. generateAuthData forms 18 bytes of
 * associated data from a device id plus masked info and status bytes. generateNonce packs
 * transport type, direction flags and request id into a 12-byte nonce and XORs it with device id
 * bytes. encrypt and decrypt feed both into a Cipher, and bytesToHex renders arrays as uppercase
 * hex.
 */
package com.pelviza.edpsim.util;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmEncryptionUtil
{
    private final static Logger log = LoggerFactory
            .getLogger(SmEncryptionUtil.class);

    /**
     * Runs once on class load. After adding the provider, it reflectively records it as already
     * verified in the JCE's verification cache; a failure there is only logged and leaves the
     * provider registered.
     */
    static
    {
        // add our security provider
        Provider bcProvider = new BouncyCastleProvider();
        Security.addProvider(bcProvider);
        try
        {
            Class jceSecurityClass = Class.forName("javax.crypto.JceSecurity");
            Field verificationResultsField = jceSecurityClass
                    .getDeclaredField("verificationResults");
            verificationResultsField.setAccessible(true);
            Map verificationMap = (Map) verificationResultsField.get(null);
            verificationMap.put(bcProvider, Boolean.TRUE);
        } catch (Exception e)
        {
            log.warn("Failed to bypass verification for BouncyCastle provider");
        }

    }

    /**
     * Flag for distinguishing a response from a request
     */
    public static final byte IS_RESPONSE_BYTE_FLAG = (byte) 0x80;

    /**
     * Flag for distinguishing a server initiated request from a client
     * initiated one, related to the server id/client id
     */
    public static final byte IS_SERVER_REQUEST_BYTE_FLAG = (byte) 0x40;

    /**
     * Mask for the info byte bits that are written to the auth data; the low
     * three bits are left out.
     */
    public static final byte INFO_BYTE_MASK = (byte) 0xF8;

    /**
     * Indicates the type of transport receiving or sending the message, This
     * can be satellite, sms or other supported transport types
     * 
     */
    public enum SMTransportType
    {
        /**
         * Each transport's nonceId becomes nonce byte 0 before scrambling.
         */
        SMS(0), SATELLITE(1), SM_UDP(2), EDP(3);

        private final int nonceId;

        SMTransportType(int nonceId)
        {
            this.nonceId = nonceId;
        }

        public int getNonceId()
        {
            return this.nonceId;
        }
    }

    /**
     * Indicates the type of key, this can be the current key or the future
     * key
     */
    public enum SMKeyType
    {
        CURRENT(0), FUTURE(1);

        private final int keyType;

        SMKeyType(int keyType)
        {
            this.keyType = keyType;
        }

        public int getValue()
        {
            return this.keyType;
        }
    }

    public static byte[] encrypt(byte[] authData, SecretKey key,
            IvParameterSpec nonce, String plaintext) throws Exception
    {
        return encrypt(authData, key, nonce, plaintext.getBytes());
    }

    public static byte[] encrypt(byte[] authData, SecretKey key,
            IvParameterSpec nonce, byte[] toEncrypt) throws Exception
    {
        // Takes whichever provider the JCE picks first, unlike decrypt, which requires BC. The
        // result holds the ciphertext followed by the GCM authentication tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, nonce);
        // AAD must be supplied before doFinal; decrypt must pass identical authData or tag
        // verification throws.
        cipher.updateAAD(authData);
        return cipher.doFinal(toEncrypt);
    }

    public static String decryptToString(byte[] authData, SecretKey key,
            IvParameterSpec nonce, byte[] ciphertext) throws Exception
    {
        return new String(decrypt(authData, key, nonce, ciphertext));
    }

    public static byte[] decrypt(byte[] authData, SecretKey key,
            IvParameterSpec nonce, byte[] ciphertext) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key, nonce);
        cipher.updateAAD(authData);
        return cipher.doFinal(ciphertext);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF turns a signed byte into 0..255; e.g. byte -1 gives 255, written
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] generateAuthData(byte[] deviceId, byte infoByte,
            byte commandStatus)
    {
        // Bytes 0-15 copy the device id, which needs at least 16 bytes or indexing throws. Byte 16
        // is the info byte with its low three bits cleared, e.g. 0x8F becomes 0x88, and byte 17 is
        // the command status.
        byte[] authData = new byte[18];
        for (int i = 0; i <= 15; i++)
            authData[i] = deviceId[i];

        byte maskedInfoByte = (byte) (infoByte & INFO_BYTE_MASK);
        authData[16] = maskedInfoByte;
        authData[17] = commandStatus;
        return authData;
    }

    public static IvParameterSpec generateNonceIvParameterSpec(
            SMTransportType type, int requestId, boolean isServerIdPool,
            boolean isResponse, byte[] deviceId) throws SmEncryptionException
    {
        byte[] nonce = generateNonce(type, requestId, isServerIdPool,
                isResponse, deviceId);
        return new IvParameterSpec(nonce);
    }

    public static byte[] generateNonce(SMTransportType type, int requestId,
            boolean isServerIdPool, boolean isResponse, byte[] deviceId)
            throws SmEncryptionException

    {
        // Only 0..1023 is accepted; the id is stored as a big-endian short in bytes 2-3, e.g. 1023
        // gives 0x03 0xFF.
        if (requestId > 1023 || requestId < 0)
            throw new SmEncryptionException(
                    "Request Id was out of bounds :" + requestId,
                    SmEncryptionException.SMEncryptionError.REQUEST_ID_BOUNDS);

        byte[] nonce = new byte[12];

        nonce[0] = (byte) type.getNonceId();

        // Byte 1 carries the response flag 0x80 and the server-pool flag 0x40; bytes 4-11 stay
        // zero before scrambling.
        nonce[1] |= (isResponse ? IS_RESPONSE_BYTE_FLAG : (byte) 0);
        nonce[1] |= (isServerIdPool ? IS_SERVER_REQUEST_BYTE_FLAG : (byte) 0);

        byte[] requestIdBytes = ByteBuffer.allocate(2)
                .putShort((short) requestId).array();

        nonce[2] = requestIdBytes[0];
        nonce[3] = requestIdBytes[1];

        return scrambleNonce(deviceId, nonce);
    }

    public static byte[] scrambleNonce(byte[] devid, byte[] nonce)
    {
        // XORs nonce byte i with device id byte i+4 in place and returns the same array, so devid
        // needs at least nonce.length + 4 bytes, i.e. 16 for a 12-byte nonce.
        int devIdIndex = 4;
        int nonceIndex = 0;
        for (byte b : nonce)
        {
            nonce[nonceIndex++] = (byte) (b ^ devid[devIdIndex++]);
        }
        return nonce;
    }

}
