/*
 * Stands in for a real file store: writes and removals do nothing, reads return one fixed text for
 * any request, and each listing call builds four new sample entries covering large file, small
 * file and folder shapes.
 */
package com.pelviza.edpsim.facility.messaging;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class FileSystemServiceMockHandler implements FileSystemServiceHandler {

    @Override
    public void handlePut(String path, byte[] data, long offset, boolean truncate)
            throws FileSystemServiceException {
        // always succeed in this example
    }

    @Override
    public byte[] handleGet(String path, long offset, long length) throws FileSystemServiceException {
        // example contents
        // The same bytes are returned whatever the path, offset or length.
        return "fake file contents".getBytes();
    }

    @Override
    public List<File> handleLS(String path) throws FileSystemServiceException {
        List<File> files = new ArrayList<>();
        // These three bytes are hashed for the third entry, so its MD5, SHA-512 and SHA3-512
        // values are real digests, unlike the random and zero-filled hashes of the first two
        // entries.
        byte[] data = { 0x01, 0x02, 0x03 };

        // Long.MAX_VALUE lies inside the 8-byte bound that createLargeFile checks; this entry is
        // writable but not readable, and its random hashes differ on every call.
        files.add(File.createLargeFile("/WEB/fakeFile1.txt",
                1,
                BigInteger.valueOf(Long.MAX_VALUE),
                File.HashResult.createRandomHash(File.HashAlgorithm.MD5),
                File.HashResult.createRandomHash(File.HashAlgorithm.SHA512),
                File.HashResult.createRandomHash(File.HashAlgorithm.SHA3),
                false, true));
        // Size 11 fits the 4-byte limit of createFile; all three hashes are zero-filled at their
        // algorithm lengths (16, 64 and 64 bytes), and the entry is neither readable nor writable.
        files.add(File.createFile("/WEB/fakeFileZeroHash.txt",
                1,
                11,
                File.HashResult.createZeroHash(File.HashAlgorithm.MD5),
                File.HashResult.createZeroHash(File.HashAlgorithm.SHA512),
                File.HashResult.createZeroHash(File.HashAlgorithm.SHA3),
                false, false));
        files.add(File.createFile("/WEB/fakeFileCalculatedHash.txt",
                1,
                11,
                File.HashResult.createFromPayload(File.HashAlgorithm.MD5, data),
                File.HashResult.createFromPayload(File.HashAlgorithm.SHA512, data),
                File.HashResult.createFromPayload(File.HashAlgorithm.SHA3, data),
                true, false));
        // Folder with timestamp 2, readable but not writable; createFolder gives it size zero and
        // no hashes.
        files.add(File.createFolder("/WEB/fakeFolder", 2, true, false));
        return files;
    }

    @Override
    public void handleRM(String path) throws FileSystemServiceException {
        // always succeed in this example
    }

}
