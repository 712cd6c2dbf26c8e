/*
 * Defines the operations a simulator uses to put, read, list and remove files, plus the value
 * types those calls exchange. Failures surface as FileSystemServiceException, which carries one of
 * seven numbered ErrorCode values and a free-text hint. File instances come only from static
 * factories, which range-check the timestamp and size before choosing the FILE, LARGE_FILE or
 * FOLDER shape; every field except data is final. Each File may hold MD5, SHA-512 and SHA3-512
 * results as HashResult, which can be zero-filled, random or digested from a payload, and
 * HashResult's class initializer registers BouncyCastle before any of its factories runs.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.commons.ByteUtil;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the interface that shall be implemented to provide file system
 * service.
 */
public interface FileSystemServiceHandler {

    /**
     * Variant that also carries readable and writable flags as Boolean objects, so either may be
     * null. The default body drops the flags and passes the rest to the four-argument form.
     */
    default void handlePut(String name, byte[] data, long offset, boolean truncate, Boolean readable, Boolean writable)
            throws FileSystemServiceException {
        // Readable and writable are dropped here, so an implementation that needs them must
        // override this six-argument form itself.
        handlePut(name, data, offset, truncate);
    }

    /**
     * A no-op by default; the mock handler overrides only this four-argument form.
     */
    default void handlePut(String name, byte[] data, long offset, boolean truncate)
            throws FileSystemServiceException {
        // optional default implementation
    }

    /**
     * No default body, so each implementing class must supply this, as with handleLS and handleRM
     * below.
     */
    byte[] handleGet(String path, long offset, long length) throws FileSystemServiceException;

    List<File> handleLS(String path) throws FileSystemServiceException;

    void handleRM(String path) throws FileSystemServiceException;

    /**
     * indicate failure when calling the API
     */
    class FileSystemServiceException extends Exception {

        /**
         * Both fields can be changed through setters, but the exception message is built once in
         * the constructor, so later changes do not alter getMessage().
         */
        private ErrorCode errorCode;
        private String errorHint;

        /**
         * The numbers are given explicitly, so reordering the constants would not change what
         * intValue() returns, unlike ordinal().
         */
        public enum ErrorCode {

            FATAL_UNSPECIFIED_ERROR(0),
            PATH_NOT_FOUND(1),
            INSUFFICIENT_STORAGE_SPACE(2),
            REQUEST_FORMAT_ERROR(3),
            INVALID_PARAMETER(4),
            OUT_OF_MEMORY(5),
            PERMISSION_DENIED(6);

            private int intValue;

            ErrorCode(int intValue) {
                this.intValue = intValue;
            }

            public int intValue() {
                return intValue;
            }
        }

        public FileSystemServiceException(ErrorCode errorCode, String errorHint) {
            // For example PATH_NOT_FOUND with hint "/a" gives the message "Error= PATH_NOT_FOUND:
            // /a".
            super("Error= " + errorCode + ": " + errorHint);
            this.errorCode = errorCode;
            this.errorHint = errorHint;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorHint() {
            return errorHint;
        }

        public void setErrorHint(String errorHint) {
            this.errorHint = errorHint;
        }
    }

    /**
     * Both constructors are private, so the createFile, createLargeFile and createFolder factories
     * are the only way to build one.
     */
    class File {

        private final String path;
        private final FileType fileType;
        private final long lastModified; // seconds since the epoch
        /**
         * BigInteger can hold sizes up to 0xFFFFFFFFFFFFFFFF, which is above the signed maximum of
         * a long.
         */
        private final BigInteger size; // up to 8 bytes
        private final HashResult md5;
        private final HashResult sha512;
        private final HashResult sha3_512;
        private final boolean readable;
        private final boolean writable;

        /**
         * Not final and not set by the folder constructor, so it stays null for folders and for
         * files created without contents until setData is called.
         */
        private byte[] data;

        /**
         * value is the id matched by fromId, name is the algorithm passed to
         * MessageDigest.getInstance, and length is the digest size in bytes used to size zero and
         * random hashes; NONE, ANY and CRC32 have no such name and length 0.
         */
        public enum HashAlgorithm {
            NONE((short) 0x00, null, "none", 0),
            ANY((short) 0x01, null, "any", 0),
            CRC32((short) 0x02, null, "crc32", 0),
            MD5((short) 0x03, "MD5", "md5", 16),
            SHA512((short) 0x04, "SHA-512", "sha-512", 64),
            SHA3((short) 0x05, "SHA3-512", "sha3-512", 64);

            private short value; // id num
            private String name; // name for MessageDigest.getInstance
            private String drmName; // name for DRM
            private int length; // hash length

            HashAlgorithm(short value, String name, String drmName, int length) {
                this.value = value;
                this.name = name;
                this.drmName = drmName;
                this.length = length;
            }

            public short getValue() {
                return value;
            }

            public String getName() {
                return name;
            }

            public String getDrmName() {
                return drmName;
            }

            public int getLength() {
                return length;
            }

            /**
             * Linear scan over all constants; for example id 3 returns MD5, while an undeclared id
             * such as 9 returns null instead of throwing.
             */
            public static HashAlgorithm fromId(short id) {
                for (HashAlgorithm alg : HashAlgorithm.values()) {
                    if (alg.getValue() == id) {
                        return alg;
                    }
                }
                return null;
            }
        }

        public enum FileType {
            FILE, // has a 4 byte size
            LARGE_FILE, // has an 8 byte size
            FOLDER
        }

        /**
         * Constructor; mainly for folder
         */
        private File(String path, FileType fileType, long lastModified, BigInteger size, HashResult md5,
                HashResult sha512,
                HashResult sha3_512, boolean readable, boolean writable) {
            // Leaves data null; createFolder is the only caller.
            this.path = path;
            this.fileType = fileType;
            this.lastModified = lastModified;
            this.size = size;
            this.md5 = md5;
            this.sha512 = sha512;
            this.sha3_512 = sha3_512;
            this.readable = readable;
            this.writable = writable;
        }

        /**
         * Constructor; mainly for file
         */
        private File(String path, FileType fileType, long lastModified, BigInteger size, HashResult md5,
                HashResult sha512,
                HashResult sha3_512, byte[] data, boolean readable, boolean writable) {
            this.path = path;
            this.fileType = fileType;
            this.lastModified = lastModified;
            this.size = size;
            this.md5 = md5;
            this.sha512 = sha512;
            this.sha3_512 = sha3_512;
            this.data = data;
            this.readable = readable;
            this.writable = writable;
        }

        /**
         * Each shorter createFile overload fills defaults (readable and writable true, data null)
         * and ends in the nine-argument form, which does the range checks.
         */
        public static File createFile(String path,
                long lastModified,
                long size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512) {
            return createFile(path, lastModified, size, md5, sha512, sha3_512, true, true);
        }

        public static File createFile(String path,
                long lastModified,
                long size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                boolean readable,
                boolean writable) {
            return createFile(path, lastModified, size, md5, sha512, sha3_512, null, readable, writable);
        }

        public static File createFile(String path,
                long lastModified,
                long size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                byte[] data) {
            return createFile(path, lastModified, size, md5, sha512, sha3_512, data, true, true);
        }

        public static File createFile(String path,
                long lastModified,
                long size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                byte[] data,
                boolean readable,
                boolean writable) {
            // Both values must fit in 4 unsigned bytes, 0 to 4294967295; for example lastModified
            // -1 or size 4294967296 throws IllegalArgumentException, and size is only checked once
            // the timestamp passes.
            if (lastModified < 0 || lastModified > 0xFFFFFFFFL) {
                throw new IllegalArgumentException(
                        "lastModified is a 4 byte value that must be between 0 and 0xFFFFFFFF.  It represents seconds since the epoch.");
            } else if (size < 0 || size > 0xFFFFFFFFL) {
                throw new IllegalArgumentException(
                        "size is a 4 byte value that must be between 0 and 0xFFFFFFFF.  Use createLargeFile() for an 8 byte size.");
            } else {
                // Wrapping the long in a BigInteger keeps getSize() the same type for FILE and
                // LARGE_FILE entries.
                return new File(path, FileType.FILE, lastModified, BigInteger.valueOf(size), md5, sha512, sha3_512,
                        data, readable, writable);
            }
        }

        public static File createLargeFile(String path,
                long lastModified,
                BigInteger size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512) {
            return createLargeFile(path, lastModified, size, md5, sha512, sha3_512, true, true);
        }

        public static File createLargeFile(String path,
                long lastModified,
                BigInteger size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                boolean readable,
                boolean writable) {
            return createLargeFile(path, lastModified, size, md5, sha512, sha3_512, null, readable, writable);
        }

        public static File createLargeFile(String path,
                long lastModified,
                BigInteger size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                byte[] data) {
            return createLargeFile(path, lastModified, size, md5, sha512, sha3_512, data, true, true);
        }

        public static File createLargeFile(String path,
                long lastModified,
                BigInteger size,
                HashResult md5,
                HashResult sha512,
                HashResult sha3_512,
                byte[] data,
                boolean readable,
                boolean writable) {
            // Same timestamp rule as createFile; the size bound is 2^64 - 1, so Long.MAX_VALUE
            // passes while a negative BigInteger or 2^64 throws.
            if (lastModified < 0 || lastModified > 0xFFFFFFFFL) {
                throw new IllegalArgumentException(
                        "lastModified is a 4 byte value that must be between 0 and 0xFFFFFFFF.  It represents seconds since the epoch.");
            } else if (size.signum() < 0 || size.compareTo(new BigInteger("FFFFFFFFFFFFFFFF", 16)) > 0) {
                throw new IllegalArgumentException(
                        "size is a 8 byte value that must be between 0 and 0xFFFFFFFFFFFFFFFF.");
            } else {
                return new File(path, FileType.LARGE_FILE, lastModified, size, md5, sha512, sha3_512, data, readable,
                        writable);
            }
        }

        public static File createFolder(String path, long lastModified) {
            return createFolder(path, lastModified, true, true);
        }

        public static File createFolder(String path, long lastModified, boolean readable, boolean writable) {
            if (lastModified < 0 || lastModified > 0xFFFFFFFFL) {
                throw new IllegalArgumentException(
                        "lastModified is a 4 byte value that must be between 0 and 0xFFFFFFFF.  It represents seconds since the epoch.");
            } else {
                // Folders get size zero, no hashes and null data, so getHash returns null for
                // every algorithm.
                return new File(path, FileType.FOLDER, lastModified, BigInteger.ZERO, null, null, null,
                        readable, writable);
            }
        }

        public String getPath() {
            return path;
        }

        public FileType getFileType() {
            return fileType;
        }

        public long getLastModified() {
            return lastModified;
        }

        public BigInteger getSize() {
            return size;
        }

        /**
         * Returns the stored array itself, so changes made by the caller are visible through this
         * File.
         */
        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Only MD5, SHA512 and SHA3 map to fields; NONE, ANY and CRC32 return null, and a null
         * argument throws NullPointerException from the switch.
         */
        public HashResult getHash(HashAlgorithm hashAlgorithm) {
            switch (hashAlgorithm) {
                case MD5:
                    return md5;
                case SHA512:
                    return sha512;
                case SHA3:
                    return sha3_512;
                default:
                    return null;
            }
        }

        public boolean isReadable() {
            return readable;
        }

        public boolean isWritable() {
            return writable;
        }

        @Override
        public String toString() {
            return "File{" +
                    "path='" + path + '\'' +
                    ", fileType=" + fileType +
                    ", lastModified=" + lastModified +
                    ", size=" + size +
                    ", md5=" + md5 +
                    ", sha512=" + sha512 +
                    ", sha3_512=" + sha3_512 +
                    ", readable=" + readable +
                    ", writable=" + writable +
                    '}';
        }

        /**
         * The static initializer below runs once, when HashResult is first initialized, so the
         * provider is registered before any factory here takes a digest.
         */
        public static class HashResult {

            private static final Logger log = LoggerFactory.getLogger(HashResult.class);
            static {
                // install BouncyCastle provider
                Provider bcProvider = new BouncyCastleProvider();
                // addProvider appends BouncyCastle after the providers already installed, so those
                // keep their lookup priority.
                Security.addProvider(bcProvider);

                //
                // Bypass the JCE provider verification for BouncyCastle by
                // marking it as verified.
                //
                try {
                    // Reflection into a JDK-internal class; any failure, such as the field being
                    // absent or access being refused, is caught and only logged, so initialization
                    // still completes.
                    Class jceSecurityClass = Class.forName("javax.crypto.JceSecurity");
                    Field verificationResultsField = jceSecurityClass
                            .getDeclaredField("verificationResults");
                    verificationResultsField.setAccessible(true);
                    Map verificationMap = (Map) verificationResultsField.get(null);
                    verificationMap.put(bcProvider, Boolean.TRUE);
                } catch (Exception e) {
                    log.warn("Failed to bypass verification for BouncyCastle provider");
                }
            }

            /**
             * Stored as given without copying; getHash hands out this same array.
             */
            private final byte[] hash;

            @VisibleForTesting
            public HashResult(byte[] hash) {
                this.hash = hash;
            }

            @VisibleForTesting
            public HashResult(String hash) {
                this.hash = ByteUtil.hexStringToByteArray(hash);
            }

            public byte[] getHash() {
                return hash;
            }

            public String toHashString() {
                return ByteUtil.byteArrayToHexString(hash);
            }

            public static HashResult createZeroHash(HashAlgorithm alg) {
                // The array length comes from the algorithm: MD5 gives 16 zero bytes, SHA512 and
                // SHA3 give 64, and NONE, ANY and CRC32 give an empty array.
                return new HashResult(new byte[alg.getLength()]);
            }

            public static HashResult createRandomHash(HashAlgorithm alg) {
                byte[] hash = new byte[alg.getLength()];
                // A new java.util.Random per call, so the bytes differ from call to call.
                new Random().nextBytes(hash);
                return new HashResult(hash);
            }

            public static HashResult createFromPayload(HashAlgorithm alg, byte[] payload) {
                MessageDigest digest = null;
                try {
                    // Looks the digest up by the name held in the enum, for example "SHA3-512" for
                    // SHA3.
                    digest = MessageDigest.getInstance(alg.getName());
                } catch (NoSuchAlgorithmException e) {
                    log.error(alg.getName() + " not available", e);
                    // Callers get null rather than an exception here, so a File built from this
                    // result may hold a null hash.
                    return null;
                }
                // Hashes the whole payload in one call; for MD5, SHA512 and SHA3 the result length
                // matches getLength() (16, 64 and 64 bytes).
                byte[] hashResult = digest.digest(payload);
                return new HashResult(hashResult);
            }

            @Override
            public String toString() {
                return "HashResult{" +
                        "hash=" + ByteUtil.byteArrayToHexString(hash) +
                        '}';
            }
        }
    }
}
