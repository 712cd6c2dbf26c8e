package com.pelviza.edpsim.facility.messaging;

import com.pelviza.commons.ByteUtil;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.FacilityMessageWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to generate messages that conform to the Messaging Facility application layer.
 * This includes transparent support for compression if enabled.
 *
 */
public class ServiceMessageWriter {

	/**
	 * Each message is compressed once and then split into chunks. Each chunk is sent as one frame.
	 */
	private static final Logger log = LoggerFactory.getLogger(ServiceMessageWriter.class);

	/**
	 * Per-writer counter. The first generated ID is 1.
	 */
	private AtomicInteger nextTransactionID = new AtomicInteger();
	/**
	 * Shared by all writers, so every message is framed under the messaging facility ID.
	 */
	private static final FacilityMessageWriter facilityMsgWriter =
			new FacilityMessageWriter(FacilityID.MESSAGING_FACILITY.getID());

	private final int serviceID;
	private final int chunkSize;
	private final MessagingFacilityConstants.Compression compression;

	public ServiceMessageWriter(int serviceID, int chunkSize, MessagingFacilityConstants.Compression compression) {
		// A zero step would never advance the chunking loop.
		if (chunkSize <= 0)
			throw new IllegalArgumentException("chunkSize must be positive");
		this.serviceID = serviceID;
		this.chunkSize = chunkSize;
		this.compression = compression;
	}

	public void sendRequest(int transactionID, byte[] msg, Channel channel) {
		sendMessage(transactionID, true, msg, channel);
	}

	/**
	 * Sends a request using a dynamically generated transaction ID, which is then returned.
	 * 
	 * @param msg
	 * @param channel
	 * @return The generated transaction ID
	 */
	public int sendRequest(byte[] msg, Channel channel) {
		int transactionID = getNextTransactionId();
		sendRequest(transactionID, msg, channel);
		return transactionID;
	}

	public void sendResponse(int transactionID, byte[] msg, Channel channel) {
		sendMessage(transactionID, false, msg, channel);
	}

	private void sendMessage(int transactionID, boolean isRequest, byte[] msg, Channel channel) {
		// Compression runs before chunking, so chunkSize limits compressed bytes. Only the start
		// frame carries the compression ID.
		if (compression == MessagingFacilityConstants.Compression.ZLIB) {
			msg = ByteUtil.compress(msg);
		} else if (compression == MessagingFacilityConstants.Compression.ZLIB_9_WINDOW_BITS) {
			try {
				msg = ByteUtil.compressWith9WindowBits(msg);
			} catch (IOException e) {
				// This really shouldn't be possible from a byte array
				throw new IllegalStateException("Unexpected failure while compressing data", e);
			}
		}

		if (log.isTraceEnabled())
			log.trace("Sending Transaction: serviceId= " + serviceID + ", transactionId=" + transactionID);

		byte[] messageData = null;
		// Example: 250 bytes with chunkSize 100 gives a start frame with bytes 0-99, then data
		// frames with 100-199 and 200-249. Only the third is marked last. An empty message still
		// gets its start frame, marked last.
		for (int dataOffset = 0; dataOffset < msg.length || dataOffset == 0; dataOffset += chunkSize) {
			byte[] dataChunk =
					Arrays.copyOfRange(msg, dataOffset, Math.min(msg.length, dataOffset + chunkSize));
			if (dataOffset == 0) {
				messageData = getMessagingFacilityStartMessage(transactionID, isRequest,
						(dataOffset + chunkSize >= msg.length), dataChunk, compression);
			} else {
				messageData = getMessagingFacilityDataMessage(transactionID, isRequest,
						(dataOffset + chunkSize >= msg.length), dataChunk);
			}
			facilityMsgWriter.sendMessage(messageData, channel);
		}
	}

	/**
	 * Start messages include transaction flags, service ID, compression method, and data chunk.
	 * 
	 * @param transactionID
	 * @param isRequest
	 * @param isLastDataSegment
	 * @param data
	 * @param compression
	 * @return
	 */
	public byte[] getMessagingFacilityStartMessage(int transactionID, boolean isRequest,
			boolean isLastDataSegment, byte[] data, MessagingFacilityConstants.Compression compression) {
		// The header is 7 bytes. The buffer is sized exactly, so array() returns only the written
		// message.
		int bufferSize = 1 + // Message type
				1 + // Flags
				2 + // Transaction ID
				2 + // Service ID
				1 + // Compression (start messages only)
				data.length;
		ChannelBuffer buf = ChannelBuffers.buffer(bufferSize);
		// Bit 0 marks a request and bit 1 marks the last segment. A single-chunk request gives
		// 0x03.
		byte flags = 0;
		if (isRequest)
			flags++;
		if (isLastDataSegment)
			flags += 0x2;

		buf.writeByte(MessagingFacilityConstants.OPCODE_MESSAGE_START); // Message type
		buf.writeByte(flags);
		// writeShort keeps only the low 16 bits, so ID 65537 goes out as 1.
		buf.writeShort(transactionID);
		buf.writeShort(serviceID);
		buf.writeByte(compression.getId());
		buf.writeBytes(data);

		return buf.array();
	}

	/**
	 * Data messages include transaction flags and a data chunk.
	 * 
	 * @param transactionID
	 * @param isRequest
	 * @param isLastDataSegment
	 * @param data
	 * @return
	 */
	private byte[] getMessagingFacilityDataMessage(int transactionID, boolean isRequest,
			boolean isLastDataSegment, byte[] data) {
		// The header is 4 bytes. There is no service ID or compression field, because a
		// continuation is matched by transaction ID.
		int bufferSize = 1 + // Message type
				1 + // Flags
				2 + // Transaction ID
				data.length;
		ChannelBuffer buf = ChannelBuffers.buffer(bufferSize);
		byte flags = 0;
		if (isRequest)
			flags++;
		if (isLastDataSegment)
			flags += 0x2;

		buf.writeByte(MessagingFacilityConstants.OPCODE_MESSAGE_DATA); // Message type
		buf.writeByte(flags);
		buf.writeShort(transactionID);
		buf.writeBytes(data);

		return buf.array();
	}

	/**
	 * Returns the next transaction ID to be used
	 *
	 * @return transaction ID to be used
	 */
	public int getNextTransactionId() {
		// Atomic, so concurrent senders get distinct IDs.
		return nextTransactionID.incrementAndGet();
	}
}
