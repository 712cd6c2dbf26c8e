/*
 * Serves one file-system request per incoming message. process reads the opcode byte, and the
 * matching processX method decodes the rest of the buffer, calls the FileSystemServiceHandler and
 * encodes a reply that starts with the matching reply opcode. A FileSystemServiceException from
 * the handler becomes an error reply instead. Either way, the bytes go out through the
 * ServiceMessageWriter under the request's transaction id on the device's channel. The
 * supportsPermissions flag, fixed at construction, changes the reported service id, whether PUT
 * reads permission bits and whether LS replies carry them.
 */
package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.FileSystemServiceHandler.File;
import com.pelviza.edpsim.facility.messaging.FileSystemServiceHandler.File.FileType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 * This class handles the parsing of incoming message of type {@link 
 * ServiceID#FILE_SYSTEM_SERVICE}. After parsing the message, the data is 
 * provided to the given {@link FileSystemServiceHandler} for each request type
 * (GET, PUT, LS or RM), and the reply is sent back to the device.
 */
public class FileSystemService implements Service {
	private final static Logger log = LoggerFactory.getLogger(FileSystemService.class);
	// Message opcode
	private static final short GET_OPCODE = 0x01;
	private static final short GET_REPLY_OPCODE = 0x02;
	private static final short PUT_OPCODE = 0x03;
	private static final short PUT_REPLY_OPCODE = 0x04;
	private static final short LS_OPCODE = 0x05;
	private static final short LS_REPLY_OPCODE = 0x06;
	private static final short RM_OPCODE = 0x07;
	private static final short RM_REPLY_OPCODE = 0x08;
	/**
	 * 0xC8 is 200, which fits the short and is written as one unsigned byte in error replies.
	 */
	private static final short ERROR_OPCODE = 0xC8;

	/**
	 * PUT flag bit 0 asks for truncation; the readable and writable bits 2 and 3 below are shared
	 * by PUT requests and LS replies.
	 */
	private final static short PUT_TRUNCATE_FLAG_MASK = 0b00000001;
	// LS Reply Flags
	private final static short LS_FLAG_FILE = 0b00000000;
	private final static short LS_FLAG_FOLDER = 0b00000001;
	private final static short LS_FLAG_LARGE_FILE = 0b00000010;
	private final static short FLAG_READABLE_FILE	= 0b00000100;
	private final static short FLAG_WRITABLE_FILE	= 0b00001000;

	private final EdpDevice device;
	private final ServiceMessageWriter serviceMsgWriter;
	private final boolean supportsPermissions;
	/**
	 * Not final, so addFileSystemServiceHandler can swap it after construction; each request uses
	 * whichever handler is set when it is processed.
	 */
	private FileSystemServiceHandler handler;

	protected FileSystemService(EdpDevice device, ServiceMessageWriter serviceMsgWriter, FileSystemServiceHandler handler, boolean supportsPermissions) {
		this.device = device;
		this.serviceMsgWriter = serviceMsgWriter;
		this.handler = handler;
		this.supportsPermissions = supportsPermissions;
	}
	
	public void addFileSystemServiceHandler(FileSystemServiceHandler fileSystemHandler) {
		this.handler = fileSystemHandler;
	}
	
	public FileSystemServiceHandler getFileSystemServiceHandler() {
		return handler;
	}

	@Override
	public int getServiceID() {
		// The reported id follows supportsPermissions, the same flag that decides whether PUT and
		// LS use permission bits.
		return supportsPermissions ? ServiceID.PERMISSION_AWARE_FILE_SYSTEM_SERVICE.getID() : ServiceID.FILE_SYSTEM_SERVICE.getID();
	}

	@Override
	public void process(int transactionID, ChannelBuffer buffer) {
		short opcode = buffer.readUnsignedByte();
		byte[] response = null;
		// Only FileSystemServiceException is caught; any other runtime error from parsing or from
		// the handler leaves process without a reply being sent.
		try {
			switch (opcode) {
				case GET_OPCODE: 
					response = processGet(buffer);
					break;
				case PUT_OPCODE:
					response = processPut(buffer);
					break;
				case LS_OPCODE:
					response = processLS(buffer);
					break;
				case RM_OPCODE:
					response = processRM(buffer);
					break;
			}
		} catch (FileSystemServiceHandler.FileSystemServiceException e) {
			response = buildErrorMessage(e);
		}
		// An opcode other than the four requests leaves response null, and that null is passed to
		// sendResponse, as is a null returned from an IOException branch below.
		serviceMsgWriter.sendResponse(transactionID, response, device.getChannel());
	}
	
	/**
	 * This method handles a GET operation from the remote device
	 * @throws FileSystemServiceHandler.FileSystemServiceException
	 */
	private byte[] processGet(ChannelBuffer buffer) throws FileSystemServiceHandler.FileSystemServiceException {
		// Request layout: NUL-terminated path, then unsigned 32-bit offset and length, read in
		// that order.
		String path = getNullTerminatedString(buffer);
		long offset = buffer.readUnsignedInt();
		long length = buffer.readUnsignedInt();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		// The handler runs before anything is written, so its exception reaches process as an
		// error reply; a successful reply is the opcode followed directly by the returned bytes,
		// with no length field.
		byte[] contents = handler.handleGet(path, offset, length);
		try {
			ds.writeByte(GET_REPLY_OPCODE);
			ds.write(contents);
		} catch (IOException e) {
			// Writes to a ByteArrayOutputStream do not throw IOException, so this branch is not
			// reached in practice.
			return null;
		}
		return baos.toByteArray();
	}
	
	/**
	 * This method handles a PUT operation from the remote device
	 * @throws FileSystemServiceHandler.FileSystemServiceException
	 */
	private byte[] processPut(ChannelBuffer buffer) throws FileSystemServiceHandler.FileSystemServiceException {
		
		// Request layout: NUL-terminated path, one flags byte, unsigned 32-bit offset, then every
		// remaining byte of the buffer as the payload.
		String path = getNullTerminatedString(buffer);
		short flags = buffer.readUnsignedByte();		
		long offset = buffer.readUnsignedInt();
		byte[] payload = new byte[buffer.readableBytes()];
		buffer.readBytes(payload);
		// Example: flags 0x0D (binary 1101) means truncate, readable and writable; without
		// permission support only bit 0 is used and null is passed for both permissions.
		boolean truncate = (flags & PUT_TRUNCATE_FLAG_MASK) > 0;

		if (supportsPermissions) {
			boolean readable = (flags & FLAG_READABLE_FILE) > 0;
			boolean writable = (flags & FLAG_WRITABLE_FILE) > 0;
			
			handler.handlePut(path, payload, offset, truncate, readable, writable);
		} else {
			handler.handlePut(path, payload, offset, truncate, null, null);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		try {
			ds.writeByte(PUT_REPLY_OPCODE);
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}
	
	/**
	 * This method handles a LS operation from the remote device
	 * @throws FileSystemServiceHandler.FileSystemServiceException
	 */
	private byte[] processLS(ChannelBuffer buffer) throws FileSystemServiceHandler.FileSystemServiceException {
		String path = getNullTerminatedString(buffer);
		// Request layout: NUL-terminated path, then one byte naming the requested hash algorithm.
		short hashAlgorithmId = buffer.readUnsignedByte();
		File.HashAlgorithm hashAlgorithm = File.HashAlgorithm.fromId(hashAlgorithmId);
		log.debug(String.format("%s received FSS LS Request[path=%s, hashAlgorithmId=%s]", device.getDeviceID(), path, hashAlgorithmId));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		List<File> files = handler.handleLS(path);
		File.HashAlgorithm replyHashAlgorithm;
		// ANY and MD5 both reply with MD5, while SHA3 and SHA512 are echoed back; any other value,
		// NONE included, means no hashes are sent.
		switch (hashAlgorithm) {
			case ANY:
			case MD5:
				replyHashAlgorithm = File.HashAlgorithm.MD5;
				break;

			case SHA3:
				replyHashAlgorithm = File.HashAlgorithm.SHA3;
				break;

			case SHA512:
				replyHashAlgorithm = File.HashAlgorithm.SHA512;
				break;

			default:
				replyHashAlgorithm = File.HashAlgorithm.NONE;
				break;
		}
		try {
			// ANY was requested: MD5 is preferred, but another hash is used if the files carry no MD5 hash
			if ((files.size() > 0) &&  (hashAlgorithm == File.HashAlgorithm.ANY) && (replyHashAlgorithm == File.HashAlgorithm.MD5)) {
				// Only the first non-folder entry is checked, and the algorithm chosen from it
				// applies to every file in the reply; an empty or folder-only listing keeps MD5.
				Optional<File> file = files.stream().filter(f -> f.getFileType() != FileType.FOLDER).findFirst();

				// If the hash algorithm provided was ANY and there was no MD5 hash, use something else
				if (file.isPresent() && file.get().getHash(File.HashAlgorithm.MD5) == null) {
					// SHA3 wins over SHA512; if that file has neither, MD5 stays selected.
					if (file.get().getHash(File.HashAlgorithm.SHA3) != null) {
						replyHashAlgorithm = File.HashAlgorithm.SHA3;
					} else if (file.get().getHash(File.HashAlgorithm.SHA512) != null) {
						replyHashAlgorithm = File.HashAlgorithm.SHA512;
					}
				}
			}

			// Reply header: opcode, algorithm value, hash length in bytes; the entries then follow
			// to the end of the message with no entry count.
			ds.writeByte(LS_REPLY_OPCODE);
			ds.writeByte(replyHashAlgorithm.getValue());
			ds.writeByte(replyHashAlgorithm.getLength());
			for (File file : files) {
				// getBytes() encodes with the platform default charset, unlike the ISO-8859-1
				// decoding of request paths.
				ds.write(file.getPath().getBytes());
				ds.write(0x00); // null terminated string
				int permissionFlags = 0;

				if (supportsPermissions) {
					permissionFlags |= file.isReadable() ? FLAG_READABLE_FILE : 0;
					permissionFlags |= file.isWritable() ? FLAG_WRITABLE_FILE : 0;
				}

				// After the path, each entry has a flags byte and a 32-bit last-modified value,
				// kept to its low 32 bits by the int cast. A FILE then adds a 32-bit size and the
				// hash, a FOLDER adds nothing, and a LARGE_FILE adds a 64-bit size and the hash.
				if (file.getFileType() == FileType.FILE) {
					ds.write((LS_FLAG_FILE | permissionFlags));
					ds.writeInt((int) file.getLastModified());
					// intValue keeps only the low 32 bits of the size; larger sizes fit only in
					// the LARGE_FILE entry's 64-bit field.
					ds.writeInt(file.getSize().intValue());
					if(replyHashAlgorithm != File.HashAlgorithm.NONE) ds.write(file.getHash(replyHashAlgorithm).getHash());
				} else if (file.getFileType() == FileType.FOLDER) {
					ds.write((LS_FLAG_FOLDER | permissionFlags));
					ds.writeInt((int) file.getLastModified());
				} else if (file.getFileType() == FileType.LARGE_FILE) {
					ds.write((LS_FLAG_LARGE_FILE | permissionFlags));
					ds.writeInt((int) file.getLastModified());
					ds.writeLong(file.getSize().longValue());
					if(replyHashAlgorithm != File.HashAlgorithm.NONE) ds.write(file.getHash(replyHashAlgorithm).getHash());
				}
			}
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}
	
	/**
	 * This method handles a RM operation from the remote device
	 * @throws FileSystemServiceHandler.FileSystemServiceException
	 */
	private byte[] processRM(ChannelBuffer buffer) throws FileSystemServiceHandler.FileSystemServiceException {
		String path = getNullTerminatedString(buffer);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		
		// As with PUT, the handler runs first, so the one-byte RM reply is built only after it
		// returns without an exception.
		handler.handleRM(path);
		try {
			ds.writeByte(RM_REPLY_OPCODE);
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}
	
	
	/**
	 * Error reply layout: error opcode, error code as one byte, hint length as one byte, then the
	 * hint bytes; a null hint gives length 0. writeByte keeps only the low 8 bits of the code and
	 * the length.
	 */
	private byte[] buildErrorMessage(FileSystemServiceHandler.FileSystemServiceException fileSystemServiceException) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(baos);
		try {
			ds.writeByte(ERROR_OPCODE);
			ds.writeByte(fileSystemServiceException.getErrorCode().intValue());
			String hint = fileSystemServiceException.getErrorHint();
			byte[] errorHint = hint != null ? hint.getBytes() : new byte[0];
			ds.writeByte(errorHint.length);
			ds.write(errorHint);
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}
	
	// Reads a null terminated string from the ChannelBuffer.
	private static final String getNullTerminatedString(ChannelBuffer buffer) {
		// bytesBefore gives the distance to the next zero byte, e.g. 'l','o','g',0 reads "log",
		// and skipBytes(1) then steps over the terminator. With no zero byte left, bytesBefore
		// returns -1 and the array allocation throws.
		byte[] data = new byte[buffer.bytesBefore((byte)0)];
		buffer.readBytes(data);
		buffer.skipBytes(1);
		return getStringFromBytes(data);
	}
	
	// Returns a String object from a byte array, using the ISO-8859-1 encoding.
	private static final String getStringFromBytes(byte[] data) {
		try {
			// ISO-8859-1 maps each byte to exactly one character, so any byte sequence decodes
			// without loss.
			return new String(data, "ISO-8859-1");
		} catch (Exception e) {
			return new String(data);
		}
	}

	@Override
	public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
		// This service sends no capabilities message.
		return Optional.empty();
	}

}
