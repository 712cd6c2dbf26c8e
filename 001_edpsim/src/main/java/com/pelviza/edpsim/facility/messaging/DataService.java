package com.pelviza.edpsim.facility.messaging;

import com.pelviza.edpsim.DeviceDisconnectedException;
import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.TargetNotRegisteredException;
import com.pelviza.edpsim.util.EdpSimUtils;
import com.pelviza.edpsim.util.TimeSource;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Data Service Built-in Service of the Data Service Protocol. It lets a simulated device make data
 * service requests to the server and answer device requests from the server.
 */
public class DataService implements Service {

	private static final Logger log = LoggerFactory.getLogger(DataService.class);

	/**
	 * Word characters, '.', '/', space and '-'. Because of '*', the empty string also matches.
	 */
	public static final String FOLDER_PATH_PATTERN = "[\\w\\./ -]*";
	private static final String DIA_FILE = "dia.xml";

	private static final String TARGET_NOT_REGISTERED_ERROR = "Target not registered.";

	private static final byte OPCODE_DATA_SERVICE_PUT_REQUEST = 0x00;
	private static final byte OPCODE_DATA_SERVICE_PUT_RESPONSE = 0x01;
	private static final byte OPCODE_DATA_SERVICE_DEVICE_REQUEST = 0x02;
	private static final byte OPCODE_DATA_SERVICE_DEVICE_RESPONSE = 0x03;
	private static final byte OPCODE_DATA_SERVICE_CAPABILITIES = 0x04;

	private static final byte PARAMETER_ID_TYPE = 0x00;
	private static final byte PARAMETER_ID_ARCHIVE = 0x01;
	private static final byte PARAMETER_ID_APPEND = 0x02;
	private static final byte PARAMETER_ID_TRANSIENT = 0x03;

	public static final byte PUT_REQUEST_STATUS_CODE_SUCCESS = 0x00;
	public static final byte PUT_REQUEST_STATUS_CODE_BAD_REQUEST = 0x01;
	public static final byte PUT_REQUEST_STATUS_CODE_UNAVAILABLE = 0x02;
	public static final byte PUT_REQUEST_STATUS_CODE_SERVER_ERROR = 0x03;

	private static final byte DEVICE_REQUEST_STATUS_CODE_SUCCESS = 0x00;
	private static final byte DEVICE_REQUEST_STATUS_CODE_NOT_HANDLED = 0x01;

	private final EdpDevice device;
	private final ServiceMessageWriter serviceMsgWriter;

	final ConcurrentMap<Integer, Session> putSessions = new ConcurrentHashMap<>();

	private boolean sendsCapabilitiesMessage = true;

	/**
	 * Timeouts fire up to this many milliseconds after their deadline.
	 */
	static int CHECK_INTERVAL_MS = 250;

	static TimeSource time = new TimeSource();

	/**
	 * One queue shared by every DataService instance, ordered by deadline so the checker only
	 * needs the head. 4096 is just the initial capacity; the queue is unbounded.
	 */
	static PriorityBlockingQueue<Session> sessions = new PriorityBlockingQueue<>(4096, new Comparator<Session>() {
		@Override
		public int compare(Session o1, Session o2) {
			return Longs.compare(o1.timeout, o2.timeout);
		}
	});

	static {
		// A single checker thread for all instances. It starts when the class loads.
		Thread checker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(CHECK_INTERVAL_MS);
						Session s = null;
						// Expired sessions fail with InterruptedException("timeout"), which also
						// drops their putSessions entry. A session that a response completed after
						// the peek is no longer in the queue, so remove fails and it is left alone.
						while ((s = sessions.peek()) != null && s.timeout < time.get()) {
							if (sessions.remove(s)) s.future.setException(new InterruptedException("timeout"));
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}, "DataServiceTimeoutChecker");
		// Daemon, so the checker never keeps the JVM alive.
		checker.setDaemon(true);
		checker.start();
	}

	protected DataService(EdpDevice device, ServiceMessageWriter serviceMsgWriter) {
		this.device = device;
		this.serviceMsgWriter = serviceMsgWriter;
	}

	/**
	 * Send DIA data to a folder with a default file name using this device's
	 * Data Service. DIA data is currently pre-defined as a timestamp and value
	 * pair.
	 *
	 * @param channelName
	 *            Name of channel.
	 * @param value
	 *            Numeric value of data.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendDiaData(String channelName, Number value) {
		return sendDiaData(channelName, value.toString());
	}

	public ListenableFuture<DataServicePutResponse> sendDiaData(String channelName, Number value, Date timestamp) {
		return sendDiaData(channelName, value.toString(), timestamp);
	}

	/**
	 * Send sampled DIA data to a folder with a default file name using this
	 * device's Data Service. DIA data is currently pre-defined as a timestamp
	 * and value pair.
	 *
	 * @param channelName
	 *            Name of channel.
	 * @param value
	 *            Value of data.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendDiaData(String channelName, String value) {
		String data = new DiaChannel(channelName, value).buildXml();
		return sendData(DIA_FILE, data, false);
	}

	public ListenableFuture<DataServicePutResponse> sendDiaData(String channelName, String value, Date timestamp) {
		String data = new DiaChannel(channelName, value, timestamp).buildXml();
		return sendData(DIA_FILE, data, false);
	}

	/**
	 * Send sampled DIA data to a folder with a default file name using this
	 * device's Data Service. DIA data is currently pre-defined as a list of
	 * timestamp, value, and sequence ID set.
	 *
	 * @param samples
	 *            Samples to send.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendDiaData(List<DiaSample> samples) {
		return sendDiaData(samples, DIA_FILE);
	}

	public ListenableFuture<DataServicePutResponse> sendDiaData(List<DiaSample> samples, String filename) {
		String data = new DiaChannel(samples).buildXml();
		return sendData(filename, data, false);
	}

	/**
	 * Send data to the folder specified in the filename parameter using this
	 * device's Data Service.
	 *
	 * @param filename
	 *            Filename for the particular data.
	 * @param data
	 *            Data to send.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendData(String filename, String data) {
		return sendData(filename, data, false);
	}

	public ListenableFuture<DataServicePutResponse> sendData(String filename, String data, long timeout, TimeUnit unit) {
		return sendData(filename, data, false, timeout, unit);
	}

	/**
	 * Send data to the folder specified in the filename parameter using this
	 * device's Data Service.
	 *
	 * @param filename
	 *            Filename for the particular data. Can be a path to a
	 *            subdirectory.
	 * @param data
	 *            Data to send.
	 * @param append
	 *            Whether to append to an existing file.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendData(String filename, String data, boolean append) {
		return sendData(DataServicePutRequest.builder().append(append).build(filename, data));
	}

	public ListenableFuture<DataServicePutResponse> sendData(
			String filename, String data, boolean append, long timeout, TimeUnit unit
	) {
		return sendData(DataServicePutRequest.builder().append(append).build(filename, data), timeout, unit);
	}

	/**
	 * Send data to the folder specified in the filename parameter using this
	 * device's Data Service.
	 *
	 * @param request
	 *            Put request with all supported parameters set.
	 * @return future completed with the server's put response
	 */
	public ListenableFuture<DataServicePutResponse> sendData(DataServicePutRequest request) {
		// Default deadline is 30 seconds.
		return sendData(request, 30, TimeUnit.SECONDS);
	}

	public ListenableFuture<DataServicePutResponse> sendData(DataServicePutRequest request, long timeout, TimeUnit unit) {
		// Checked before anything is built, so a disconnected device uses up no transaction ID.
		if (!device.isConnected())
			throw new DeviceDisconnectedException(
					"Cannot send data over the data service because the device is not connected.");

		// Get raw bytes from strings.
		byte[] filenameBytes = request.getFilename().getBytes();
		byte[] typeBytes = request.getType().getBytes();
		byte[] data = request.getData().getBytes();

		byte paramCount = 4;

		// Calculate length (opcode + filename length + param count + two bytes per param + filename, type and data bytes)
		final int msgLength = 3 + (2 * paramCount) + filenameBytes.length + typeBytes.length + data.length;
		// A fixed-size buffer: array() returns its whole backing array, so msgLength must match
		// the bytes written exactly. Any new field must be added to msgLength as well.
		final ChannelBuffer msg = ChannelBuffers.buffer(msgLength);

		// Put in request.
		msg.writeByte(OPCODE_DATA_SERVICE_PUT_REQUEST);

		// Put in filename.
		msg.writeByte(filenameBytes.length);
		msg.writeBytes(filenameBytes);

		// Put in the param count.
		msg.writeByte(paramCount);

		// Put in type of data.
		msg.writeByte(PARAMETER_ID_TYPE);
		msg.writeByte(typeBytes.length);
		msg.writeBytes(typeBytes);

		// Whether the file is archived or not.
		msg.writeByte(PARAMETER_ID_ARCHIVE);
		msg.writeByte(request.isArchiveSet() ? 0x01 : 0x00);

		// Whether to append to an existing file or not.
		msg.writeByte(PARAMETER_ID_APPEND);
		msg.writeByte(request.isAppendSet() ? 0x01 : 0x00);

		// Whether the data is transient or not.
		msg.writeByte(PARAMETER_ID_TRANSIENT);
		msg.writeByte(request.isTransientSet() ? 0x01 : 0x00);

		// Put in the data.
		msg.writeBytes(data);

		// send it off
		int newTransactionID = serviceMsgWriter.getNextTransactionId();
		// The deadline is in milliseconds on the shared time source.
		Session session = new Session(time.get() + TimeUnit.MILLISECONDS.convert(timeout, unit));
		// The session is registered before sendRequest, so even a fast response finds it in
		// markComplete and the checker can time it out.
		putSessions.put(newTransactionID, session);
		session.future.addListener(() -> putSessions.remove(newTransactionID, session), MoreExecutors.directExecutor());
		sessions.add(session);
		serviceMsgWriter.sendRequest(newTransactionID, msg.array(), device.getChannel());
		log.debug(
				"{} sent data over the Data Service to the server with the filename '{}'",
				device, request.getFilename()
		);
		// Completes with the server's response, or fails once the deadline passes.
		return session.future;
	}

	@Override
	public int getServiceID() {
		return ServiceID.DATA_SERVICE.getID();
	}

	/**
	 * Marks a put request session to be finished.
	 *
	 * @param transactionID
	 *            ID of transaction to mark complete.
	 * @param status
	 *            Status code from the server about the transaction.
	 * @param statusMsg
	 *            Optional status message from the server.
	 */
	void markComplete(int transactionID, byte status, String statusMsg) {
		// Remove it.

		final Session session = putSessions.remove(transactionID);

		// Also removed from the timeout queue, so the checker no longer holds a finished session.
		if (session != null) {
			final SettableFuture<DataServicePutResponse> future = session.future;
			sessions.remove(session);
			future.set(new DataServicePutResponse(status, statusMsg)); // allow waiters to continue
		} else
			// Log missing session.
			log.error(
					"{} received a Data Service Put Response for transaction ID {}, which is a transaction that does not exist. This should never happen.",
					device, transactionID
			);
	}

	/** {@inheritDoc} */
	@Override
	public void process(int transactionID, ChannelBuffer msg) {
		final byte opcode = msg.readByte();

		switch (opcode) {
			// An empty status message becomes null. markComplete runs before any error logging, so
			// waiters are released whatever the status.
			case OPCODE_DATA_SERVICE_PUT_RESPONSE: {
				final byte status = msg.readByte();
				final byte[] statusMsgBytes = EdpSimUtils.readBytes(msg);

				String statusMsg = null;
				if (statusMsgBytes.length != 0)
					statusMsg = new String(statusMsgBytes);

				markComplete(transactionID, status, statusMsg);

				if (status != PUT_REQUEST_STATUS_CODE_SUCCESS) {
					String statusCodeString = null;
					if (status == PUT_REQUEST_STATUS_CODE_BAD_REQUEST) statusCodeString = "Bad Request";
					else if (status == PUT_REQUEST_STATUS_CODE_UNAVAILABLE) statusCodeString = "Service Unvailable";
					else if (status == PUT_REQUEST_STATUS_CODE_SERVER_ERROR) statusCodeString = "Server Error";
					log.error(
							"{} received error code in Data Service Put Response message from server: "
									+ "{}: {}",
							device, statusCodeString, statusMsg
					);
				}
			}
			break;
			case OPCODE_DATA_SERVICE_DEVICE_REQUEST: {
				// DEVICE REQUEST FROM SERVER

				byte targetLength = msg.readByte();
				String target = new String(msg.readBytes(targetLength).array());
				byte paramCount = msg.readByte();

				// Validate
				if (paramCount > 0) {
					log.warn(
							"{} received a Data Service Device Request with "
									+ "a parameter count of {}. The simulator currently does not support any "
									+ "parameters for this kind of message.",
							device, paramCount
					);
					// A request with parameters gets no reply at all.
					break;
				}

				String response = null;
				boolean success = true;

				try {
					response = device.invokeCallback(target, new String(EdpSimUtils.readBytes(msg)));
				} catch (TargetNotRegisteredException e) {
					response = TARGET_NOT_REGISTERED_ERROR;
					success = false;
					log.warn(
							"{} received a Data Service Device Request for target '{}', "
									+ "but this target has not been registered on the device.",
							device, target
					);
				} catch (Exception e) {
					response = e.getMessage();
					success = false;
					log.warn(
							"{} received an exception in Data Service Device "
									+ "Request for target '{}', {}",
							device, target, e.getMessage()
					);
				}
				// A null result from the callback is sent as an empty body with success status.
				byte[] responseBytes;
				if (response == null) responseBytes = new byte[0];
				else responseBytes = response.getBytes();

				// 2 covers the opcode and status byte.
				int responseLength = 2 + responseBytes.length;

				ChannelBuffer responseMsg = ChannelBuffers.buffer(responseLength);

				responseMsg.writeByte(OPCODE_DATA_SERVICE_DEVICE_RESPONSE);

				if (success) {
					responseMsg.writeByte(DEVICE_REQUEST_STATUS_CODE_SUCCESS);

					if (response != null)
						responseMsg.writeBytes(response.getBytes());
				} else {
					responseMsg.writeByte(DEVICE_REQUEST_STATUS_CODE_NOT_HANDLED);
					responseMsg.writeBytes(responseBytes);
				}

				serviceMsgWriter.sendResponse(transactionID, EdpSimUtils.readBytes(responseMsg), device.getChannel());
			}
			break;
			default:
				log.error("{} received unknown opcode in Data Service: " + opcode, device);
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {

		if (!sendsCapabilitiesMessage) {
			log.info("Skipping service capabilities message for device not support it {}", device.getDeviceID());
			return Optional.empty();
		}

		// Takes a fresh transaction ID and wraps the capabilities in a messaging-facility start
		// message. Unlike refreshCapabilities, it registers no session.
		byte[] message = getCapabilitiesBuffer().array();

		int transactionId = serviceMsgWriter.getNextTransactionId();

		message = serviceMsgWriter.getMessagingFacilityStartMessage(transactionId, true, true, message,
				MessagingFacilityConstants.Compression.NONE);

		return Optional.of(ChannelBuffers.wrappedBuffer(message));
	}

	public void sendsCapabilitiesMessage(boolean b) {
		this.sendsCapabilitiesMessage = b;
	}

	/**
	 * Builds the Data Service Put Request object for use in sending data to the server with the
	 * direct correlated values.
	 */
	public static class DataServicePutRequestBuilder {
		private boolean archive = false;
		private boolean append = false;
		private boolean transience = false;

		private String type = "text/plain";

		public DataServicePutRequestBuilder archive(boolean archive) {
			this.archive = archive;
			return this;
		}

		public DataServicePutRequestBuilder append(boolean append) {
			this.append = append;
			return this;
		}

		public DataServicePutRequestBuilder transience(boolean transience) {
			this.transience = transience;
			return this;
		}

		public DataServicePutRequestBuilder type(String type) {
			this.type = type;
			return this;
		}

		public DataServicePutRequest build(String filename, String data) {
			final DataServicePutRequest req = new DataServicePutRequest(filename, data);
			req.setArchive(archive);
			req.setAppend(append);
			req.setTransient(transience);
			req.setType(type);
			return req;
		}
	}

	/**
	 * Data Service Put Request model reflecting the instructions data service
	 * expects when pushing data from the device to the EDP Server. With it is
	 * the parameter definitions that will move through to upload the data
	 * onto the EDP server.
	 * <p>
	 * A Data Service Put Request contains the following parameters:</br>
	 * <ul>
	 * <li><b>filename</b> - The path of the data within the Data Service file
	 * system. A trailing filename must always be included.
	 * </li>
	 * </ul>
	 *
	 */
	public static class DataServicePutRequest {

		private final String filename;
		private final String data;
		private String type = "text/plain";
		private boolean archive = false;
		private boolean append = false;
		private boolean tranzient = false;

		/**
		 * Constructor to initialize a new Data Service Put Request with the
		 * required values for it to be considered valid.
		 *
		 * @param filename
		 *            File system based relative path with a filename at the
		 *            end that is used to reference data. Can include
		 *            subdirectory.
		 * @param data
		 *            Data body
		 */
		public DataServicePutRequest(String filename, String data) {
			// Enforce the filename pattern: word characters, '.', '/', ' ' and '-' only.
			if (!filename.matches(FOLDER_PATH_PATTERN))
				throw new IllegalArgumentException("Illegal filename specified.");

			this.filename = filename;
			this.data = data;
		}

		public String getFilename() {
			return filename;
		}

		public String getData() {
			return data;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public boolean isArchiveSet() {
			return archive;
		}

		public void setArchive(boolean archive) {
			this.archive = archive;
		}

		public boolean isAppendSet() {
			return append;
		}

		public void setAppend(boolean append) {
			this.append = append;
		}

		public boolean isTransientSet() {
			return tranzient;
		}

		public void setTransient(boolean tranzient) {
			this.tranzient = tranzient;
		}

		public static DataServicePutRequestBuilder builder() {
			return new DataServicePutRequestBuilder();
		}
	}

	/**
	 * Model for representing the response from the server regarding the data
	 * service request. Status code and optional status message will be given.
	 *
	 */
	public static class DataServicePutResponse {
		private final int statusCode;
		private final String message;

		/**
		 * Constructor to initialize the response with a status code and an
		 * optional message.
		 *
		 * @param statusCode
		 *            Status code provided by server, 0 for success, 1 for bad
		 *            requests, 2 for unavailable service, 3 for server error.
		 * @param message
		 *            Message that can be null, describing what went wrong if
		 *            status code is not 0.
		 */
		public DataServicePutResponse(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "DataServicePutResponse [statusCode=" + statusCode + ", message=" + message + "]";
		}
	}

	/**
	 * Session elements tracked within the data service.
	 *
	 */

	static class Session {
		public SettableFuture<DataServicePutResponse> future = SettableFuture.create();
		public long timeout;

		public Session(long timeout) {
			this.timeout = timeout;
		}
	}

	/**
	 * Each target adds a 0x00 byte, name length, name, type byte, and schema length plus schema
	 * only when the schema is non-null. Example: one target "echo" without a schema gives 7 bytes,
	 * so the message is 9 bytes.
	 */
	private ChannelBuffer getCapabilitiesBuffer() {
		AtomicInteger count = new AtomicInteger(0);

		// A dynamic buffer is used first because the size is unknown until every callback has been
		// visited.
		ChannelBuffer targetDefinitions = ChannelBuffers.dynamicBuffer();

		device.forEachCallback(dfn -> {
			count.incrementAndGet();
			targetDefinitions.writeByte((byte) 0x00);
			byte[] bytes = dfn.getName().getBytes();
			targetDefinitions.writeByte((byte) bytes.length);
			targetDefinitions.writeBytes(bytes);
			targetDefinitions.writeByte(dfn.getType().type());
			if (dfn.getSchema() != null) {
				bytes = dfn.getSchema().getBytes();
				targetDefinitions.writeByte((byte) bytes.length);
				targetDefinitions.writeBytes(bytes);
			}
		});

		// Copied into an exactly sized buffer because callers use array(), which returns the full
		// backing array.
		ChannelBuffer msg = ChannelBuffers
				.buffer(2 + targetDefinitions.writerIndex()); // 2 accounts for OPCODE and counter

		msg.writeByte(OPCODE_DATA_SERVICE_CAPABILITIES);
		// The target count goes in one byte.
		msg.writeByte((byte) count.get());
		if (targetDefinitions.writerIndex() > 0) msg.writeBytes(targetDefinitions);

		return msg;
	}

	/**
	 * Sends capabilities as a tracked request with a 10 second deadline. The session's future is
	 * not returned; it lets a response with this transaction ID be matched in markComplete, and an
	 * unanswered one fail on timeout.
	 */
	public void refreshCapabilities() {
		if (!device.isConnected())
			throw new DeviceDisconnectedException(
					"Cannot send data over the data service because the device is not connected.");

		if (!sendsCapabilitiesMessage) {
			log.info("Skipping capabilities message for device not support it {}", device.getDeviceID());
			return;
		}

		long timeout = 10;
		TimeUnit unit = TimeUnit.SECONDS;

		// send it off
		int newTransactionID = serviceMsgWriter.getNextTransactionId();
		Session session = new Session(time.get() + TimeUnit.MILLISECONDS.convert(timeout, unit));
		putSessions.put(newTransactionID, session);
		session.future.addListener(() -> putSessions.remove(newTransactionID, session), MoreExecutors.directExecutor());
		sessions.add(session);
		serviceMsgWriter.sendRequest(newTransactionID, getCapabilitiesBuffer().array(), device.getChannel());
		log.debug("{} sent Data Service Capabilities to the server with the filename", device);
	}

}
