package com.pelviza.edpsim.facility.rci;

import com.pelviza.commons.ByteUtil;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.Facility;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.facility.FacilityMessageWriter;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulated RCI facility for one device. A request can arrive whole or split across start, data
 * block and end messages. Replies are cut into chunks of at most chunkSize payload bytes.
 * Reassembly state lives in the instance, so only one split request can be in progress at a time.
 */
public class RciFacility implements Facility {
    
    // Variables.
    private final EdpDevice device;
    private final RciProcessor rciProcessor;
    private final boolean useZlibCompression;
    private final int chunkSize;
    
    private static final Logger log = LoggerFactory.getLogger(RciFacility.class);
    
    // Constants.
    private static final byte OPCODE_COMMAND_REQUEST_START = 1;
    private static final byte OPCODE_COMMAND_REQUEST_DATA_BLOCK = 2;
    private static final byte OPCODE_COMMAND_REQUEST_END = 3;
    private static final byte OPCODE_COMMAND_REPLY_START = 4;
    private static final byte OPCODE_COMMAND_REPLY_DATA_BLOCK = 5;
    private static final byte OPCODE_COMMAND_REPLY_END = 6;
    private static final byte OPCODE_ERROR_DETECTED = -32;
    private static final byte OPCODE_ANNOUNCE_COMPRESSION_ALGORITHMS = -80;

    private static final byte FLAG_NO_REPLY_REQUESTED = 0;
    private static final byte FLAG_REPLY_REQUESTED = 1;
    
    private static final byte COMPRESSION_ALGORITHM_UNCOMPRESSED = 0;
    private static final byte COMPRESSION_ALGORITHM_ZLIB = -1;

    private static final int FACILITY_ID = FacilityID.RCI_FACILITY.getID();
    private static final FacilityMessageWriter facilityMsgWriter = new FacilityMessageWriter(FACILITY_ID);

    
    // Multi-part messages related variables
    private ChannelBuffer requestBuffer;
    private boolean multiPartMsgBeingProcessed = false;
    /**
     * Kept from the start message because the end message, which triggers processing, carries no
     * compression ID.
     */
    private byte currentCompressionAlgorithm; 

    
    /**
     * Constructs the mock RCI facility.
     * @param device The mock device that is running on.
     * @param rciProcessor The RCI processor to use to parse RCI messages.
     * @param useZlibCompression whether the facility should use zlib compression when responding to the server
     * @param chunkSize what chunk (and therefore, facility message) size to use for data blocks
     */
    public RciFacility(EdpDevice device, RciProcessor rciProcessor, boolean useZlibCompression, int chunkSize) {
        this.device = device;
        this.rciProcessor = rciProcessor;
        this.useZlibCompression = useZlibCompression;
        this.chunkSize = chunkSize;
   
    }

    @Override
    public int getFacilityID() {
        return FACILITY_ID;
    }

    @Override
    public void process(ChannelBuffer payload) {
        
        // Every message begins with a one-byte opcode, and the rest of the payload depends on it.
        byte opcode = payload.readByte();
        
        switch (opcode) {
        
            case OPCODE_COMMAND_REQUEST_START:
                
                // Read compression algorithm
                currentCompressionAlgorithm = payload.readByte();
                
                // A compressed request carries the uncompressed length and then the length on the
                // wire. Only the wire length is compared against the received bytes.
                int fullRequestSize;
                if (currentCompressionAlgorithm == COMPRESSION_ALGORITHM_UNCOMPRESSED) {
                    fullRequestSize = payload.readInt();
                } else {
                    // Discard uncompressed length, we won't use it.
                    payload.readInt(); 
                    fullRequestSize = payload.readInt();
                }
                // A negative size stops handling here, and no buffer is started.
                if (fullRequestSize < 0) {
                    log.error("RCI Facility Command Request Start message received "
                            + "with invalid request size: " + fullRequestSize);
                    break;
                }
                byte[] data = EdpSimUtils.readBytes(payload);

                // The request is complete only when the start message holds exactly the announced
                // number of bytes, including zero bytes for a zero size. Any other count, larger
                // or smaller, starts reassembly.
                if (data.length==fullRequestSize) {
                    // Self contained request. Process it immediately
                    processRciRequest(data, currentCompressionAlgorithm);
                } else {
                    // Multi-part message.
                    multiPartMsgBeingProcessed = true;
                    
                    // Start buffer and write current payload data into it.
                    requestBuffer = ChannelBuffers.dynamicBuffer();
                    // A new buffer is made on every split start, so a start that arrives while
                    // another request is unfinished drops the earlier bytes.
                    requestBuffer.writeBytes(data);
                    
                    // If more partial messages follow we'll continue writing into the buffer.
                    // Once we find the end of the message we'll process the buffer.
                }
                break;
                
            case OPCODE_COMMAND_REQUEST_DATA_BLOCK:
                
                data = EdpSimUtils.readBytes(payload);
                // Blocks are only kept after a start that did not hold the whole request.
                // Otherwise the bytes are read and dropped.
                if (multiPartMsgBeingProcessed) {
                    // Keep appending into the buffer.
                    requestBuffer.writeBytes(data);
                } else {
                    log.error("RCI Facility Command Request Data Block message received, "
                            + "but a Command Request Start message was not received prior to it.");
                }
                break;
                
            case OPCODE_COMMAND_REQUEST_END:
                
                data = EdpSimUtils.readBytes(payload);
                if (multiPartMsgBeingProcessed) {
                    // Just append the last bytes into the buffer.
                    requestBuffer.writeBytes(data);
                    
                    // Now that we found the end of the partial message, 
                    // get the contents of the buffer and parse it as a full RCI request.
                    byte[] request = EdpSimUtils.readBytes(requestBuffer);
                    // The reassembled bytes are decompressed as one unit, never block by block.
                    processRciRequest(request, currentCompressionAlgorithm);
                    
                    // Reset flags and buffers.
                    multiPartMsgBeingProcessed = false;
                    // Both indexes return to their default marks at zero, leaving the buffer
                    // empty.
                    requestBuffer.resetReaderIndex();
                    requestBuffer.resetWriterIndex();
                } else {
                    log.error("RCI Facility Command Request End message received, "
                            + "but a Command Request Start message was not received prior to it.");
                }        
                break;
    
            // Needs no reply and changes no state.
            case OPCODE_ANNOUNCE_COMPRESSION_ALGORITHMS:
                // Ignored.
                break;
                
            default:
                log.error("The RCI opcode " + opcode + " is not supported.");
                break;
        }
    }
    
    /**
     * Parses and processes an RCI request, and sends the RCI response back to the server.
     * @param request The complete RCI request that should be processed.
     * @param compressionAlgorithm ID for the compression algorithm that is used in the payload bytes.
     * If the ID is recognized we use it to uncompress the payload bytes. If it's not recognized the request
     * is not processed and an error message is logged, since there's no way to know what the
     * contents really are.
     */
    private void processRciRequest(byte[] request, byte compressionAlgorithm) {
        // Decompress if needed
        if (compressionAlgorithm == COMPRESSION_ALGORITHM_ZLIB) {
            try {
                request = ByteUtil.decompress(request);
            } catch (DataFormatException e) {
                log.error("Error while processing RCI Facility request: "
                        + "The compressed message was not properly formatted.");
                return; // Can't process the message, return prematurely. 
            }
        } else if (compressionAlgorithm != COMPRESSION_ALGORITHM_UNCOMPRESSED){
            log.error("Received RCI Facility message with unsupported compression ID: " + compressionAlgorithm);
            return;
        }
        
        // Decoded with the platform default charset, which is also what sendRciResponse uses to
        // encode the reply.
        String rciCommand_str = new String(request);
        log.debug(device + " received the following RCI request on its RCI Facility:\n" + rciCommand_str);
        // A failure in the processor or while sending is only logged, and no reply goes back for
        // that request.
        try {
            String rciResponsePayload = rciProcessor.process(rciCommand_str);
            sendRciResponse(rciResponsePayload);
        } catch (Exception e) {
            log.error("Error while processing RCI Facility request: " + rciCommand_str, e);
        }
    }

    /**
     * Sends one start message, then data blocks, then an end message when there is more than one
     * chunk. A reply that fits in one chunk goes out as a start message alone. An empty reply
     * sends nothing, because the loop never runs.
     */
    private void sendRciResponse(String responseStr) {
        // Compress if needed
        byte[] uncompressedResponseBytes = responseStr.getBytes();
        byte[] responseBytes;

        if (useZlibCompression) {
            responseBytes = ByteUtil.compress(uncompressedResponseBytes);
        } else {
            responseBytes = uncompressedResponseBytes; 
        }

        // We may need to fragment this message, so we need to split the buffer into chunks.
        // We also need  to build the corresponding response for each chunk
        for (int dataOffset = 0; dataOffset < responseBytes.length; dataOffset += chunkSize) {

            // Example: with chunkSize 1500 and 3200 bytes, the offsets are 0, 1500 and 3000, so
            // the start carries 1500 bytes, a data block 1500 and the end 200. chunkSize must be
            // positive, because the offset advances by it.
            byte[] dataChunk = Arrays.copyOfRange(responseBytes, 
                    dataOffset, Math.min(responseBytes.length, dataOffset + chunkSize));
            
            ChannelBuffer responseBlock;
            
            if (dataOffset == 0) {
                // This is the first chunk, so it includes the "reply start" header
                int cmdReplyStartMsgLength;
                
                if (useZlibCompression) {
                    // opcode + compression algorithm ID + uncompressed length + compressed length + payload 
                    cmdReplyStartMsgLength = 1 + 1 + 4 + 4 + dataChunk.length;
                } else {
                    // opcode + compression algorithm ID + compressed length + payload 
                    cmdReplyStartMsgLength = 1 + 1 + 4 + dataChunk.length;
                }
                
                // Sized exactly to the message: the header is 10 bytes with zlib and 6 without,
                // plus the chunk. array() below sends the whole backing array.
                responseBlock = ChannelBuffers.buffer(cmdReplyStartMsgLength);
                responseBlock.writeByte(OPCODE_COMMAND_REPLY_START);
                
                if (useZlibCompression) {
                    responseBlock.writeByte(COMPRESSION_ALGORITHM_ZLIB);
                    // The uncompressed length appears only with zlib, mirroring the request layout
                    // read in process.
                    responseBlock.writeInt(uncompressedResponseBytes.length);
                } else {
                    responseBlock.writeByte(COMPRESSION_ALGORITHM_UNCOMPRESSED);
                }
                
                // This is the total length sent across all chunks, which is the compressed length
                // with zlib, not the size of this chunk.
                responseBlock.writeInt(responseBytes.length);
            } else {
                // If more than a full chunk remains from this offset, later chunks follow. At
                // offset 3000 of 3200 only 200 remain, so this is the end message.
                if (responseBytes.length-dataOffset > chunkSize) {
                    responseBlock = ChannelBuffers.buffer(1 + dataChunk.length);
                    responseBlock.writeByte(OPCODE_COMMAND_REPLY_DATA_BLOCK);
                }
                else {
                    responseBlock = ChannelBuffers.buffer(1 + dataChunk.length);
                    responseBlock.writeByte(OPCODE_COMMAND_REPLY_END);
                }
            }
            // All types of messages end with a data chunk.
            responseBlock.writeBytes(dataChunk);
            facilityMsgWriter.sendMessage(responseBlock.array(), device.getChannel());
        }
    }

    
    @Override
    public List<ChannelBuffer> getInitialDiscoveryMessages() {
        // Just send the compression algorithms message
        List<ChannelBuffer> msgs = new ArrayList<ChannelBuffer>();
        msgs.add(generateAnnounceCompressionAlgorithmsMsg());
        return msgs;
    }

    private ChannelBuffer generateAnnounceCompressionAlgorithmsMsg() {
        // "Announce algorithms" opcode followed by the announced algorithm data
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer(8);
        buf.writeByte(OPCODE_ANNOUNCE_COMPRESSION_ALGORITHMS);
        buf.writeByte(1);
        
        if (useZlibCompression) {
            buf.writeByte(1);
            buf.writeByte(COMPRESSION_ALGORITHM_ZLIB);
        } else {
            buf.writeByte(COMPRESSION_ALGORITHM_UNCOMPRESSED);
        }
        return buf;
    }
}
