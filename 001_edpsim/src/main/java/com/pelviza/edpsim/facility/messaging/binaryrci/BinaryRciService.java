package com.pelviza.edpsim.facility.messaging.binaryrci;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.messaging.Service;
import com.pelviza.edpsim.facility.messaging.ServiceID;
import com.pelviza.edpsim.facility.messaging.ServiceMessageWriter;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.BinaryRCIEncodeDecode;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.DescriptorCacheUtil;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.DescriptorNode;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.InvalidBinaryRCIException;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.util.EdpSimUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the messaging facility service for binaryRCI, translating the binaryRCI to
 * xml rci command by using the binaryRCI descriptors and calling the rciprocessor
 * 
 * The returned value of the xml rci command will also be translated back into binaryRCI 
 * 
 *
 */
public class BinaryRciService implements Service {

	private static Logger log = LoggerFactory.getLogger(BinaryRciService.class.getName());

	private final EdpDevice device;
	private final RciProcessor rciProcessor;
	private final ServiceMessageWriter serviceMsgWriter;
	
	public BinaryRciService(EdpDevice device, RciProcessor rciProcessor,
			ServiceMessageWriter serviceMsgWriter) {
		this.device = device;
		this.rciProcessor = rciProcessor;
		this.serviceMsgWriter = serviceMsgWriter;
	}

	@Override
	public int getServiceID() {
		return ServiceID.BINARY_RCI_SERVICE.getID();
	}

	@Override
	public void process(int transactionID, ChannelBuffer payload) {
		// A decode failure answers with error 100 and stops. Any later failure answers with error
		// 101. Either way the server always gets a response for this transaction.
		byte[] requestBytes = EdpSimUtils.readBytes(payload);
		// create an Xml Element to represent the bRCI request
		Element decodedRequestElem;
		try {
			decodedRequestElem = convertBinaryToXML(requestBytes);
		} catch (InvalidBinaryRCIException e1) {
			// on binary rci translation fail send an error response
			log.error("unable to decode bRCI request from the server request was " + toHex(requestBytes));
			serviceMsgWriter.sendResponse(transactionID,
					getEncodedErrorResponse(100, "Failure to decode server request", e1.getMessage()),
					device.getChannel());
			return;
		}
		
		// translate that xml to a string to send to rciProcessor
		String requestXML = decodedRequestElem.asXML();
		
		try {			
			// call rci processor with the xml representation of the binaryrci request
			String responseXML = rciProcessor.process(requestXML);
			// turn the xml response string into an xmlDocument
			Document doc = DocumentHelper.parseText(responseXML);
			// translate the resulting xml response into a byte array representing the binary rci response
			ByteArrayOutputStream baos = convertXMLtoBinary(doc);
			// send the response
			serviceMsgWriter.sendResponse(transactionID, baos.toByteArray(), device.getChannel());
		} catch (Exception e) {
			// on processing or encoding failure send error response
			log.error("bRCI error while parsing xml response", e);
			serviceMsgWriter.sendResponse(transactionID,
					getEncodedErrorResponse(101, "Error while processing request", e.getMessage()),
					device.getChannel());
		}
	}
	
	/**
	 * This method decodes the binaryRCI commands and returns a corresponding xml rci element
	 * based on descriptor documents.
	 * 
	 * @param encodedBytes
	 * The binaryRCI encoded commands
	 * 
	 * @return
	 * @throws InvalidBinaryRCIException 
	 */
	public Element convertBinaryToXML(byte[] encodedBytes) throws InvalidBinaryRCIException {
		// PushbackInputStream lets the decoder un-read bytes. available() covers the unread array
		// bytes plus any that were pushed back.
		ByteArrayInputStream bais = new ByteArrayInputStream(encodedBytes);
		PushbackInputStream is = new PushbackInputStream(bais);
		
		Element rootElement = new DefaultElement("rci_request");
		rootElement.addAttribute("version", "1.1");
		Element commandElement;
		DescriptorNode nodeForFields = null;
		DescriptorNode nodeForAttributes = null;
		
		try {
			// is.available will return 0 if there are no more bytes to read
			while (is.available() > 0) {
				// Reset for each command, so a header with errors reaches decodeCommand with null
				// descriptors rather than those of the previous command.
				nodeForFields = null;
				nodeForAttributes = null;
				// read the next byte(s) from the binary commands
				byte[] commandHeader = BinaryRCIEncodeDecode.decodeNumberValue(is);
				// check for an error when reading the byte(s)
				if (!BinaryRCIEncodeDecode.hasErrors(commandHeader)) {
					// not an integer so we have a command try to get the command name
					String commandName = BinaryRCIEncodeDecode.getCommandString(commandHeader);
					// find corresponding descriptors used to encode the fields/attributes of cmd
					nodeForFields = getDescriptor(commandName, device, true);
					// The field descriptor uses the set_-to-query_ name, while the attribute
					// descriptor uses the name unchanged. This makes two processor lookups per
					// command.
					nodeForAttributes = getDescriptor(commandName, device, false);
				}
				commandElement = BinaryRCIEncodeDecode.decodeCommand(is,
						nodeForFields, nodeForAttributes, commandHeader);
				// add the new command element
				rootElement.add(commandElement);
			}
		} catch(IOException | DocumentException e) {
			// Both IO and descriptor parse failures are reported as this exception, so process
			// sends error 100.
			String msg = "unexpected end of stream encountered error translating binaryRCI";
			log.warn(msg);
			throw new InvalidBinaryRCIException(msg, e);
		}
		
		return rootElement;
	}

	/**
	 * The error is built as an rci_request document and encoded through the same descriptor path
	 * as normal replies.
	 */
	private byte[] getEncodedErrorResponse(int errorId, String desc, String hint) {
		Document errorDoc = DocumentHelper.createDocument();
		Element errorElement =
				errorDoc.addElement("rci_request").addElement("error");
		errorElement.addAttribute("id", Integer.toString(errorId));
		errorElement.addElement("desc").setText(desc);
		if (hint != null)
			errorElement.addElement("hint").setText(hint);

		try {
			return convertXMLtoBinary(errorDoc).toByteArray();
		} catch (InvalidBinaryRCIException e) {
			// Should never be reached (fixed format)
			throw new IllegalStateException("Fixed error format should not result in encoding error",
					e);
		}
	}
	
	/**
	 * This method takes a commandName and device, looks up the descriptor
	 * for the command from the rci processor, and creates a descriptor tree
	 * from which command information can be extracted.
	 * 
	 * @param commandName
	 *            the String name of the command sought e.g. !set_value
	 * @param device
	 *            the device whose type is reported if no descriptor is found
	 * @param mapCommandForFields
	 *            if true, a set_ command is looked up as the matching query_ command
	 * @return the DescriptorNode root of the tree corresponding to the given
	 *         command, or null if no descriptor was found
	 * @throws InvalidBinaryRCIException 
	 * @throws DocumentException 
	 */
	public DescriptorNode getDescriptor(String commandName, EdpDevice device, boolean mapCommandForFields) throws InvalidBinaryRCIException, DocumentException {
		String devType = device.getDeviceType();
		InputStream is = null;
		// replace changes every occurrence. For example, "set_setting" becomes "query_setting".
		if (mapCommandForFields)
			commandName = commandName.replace("set_", "query_");
		
		String descriptorXML = rciProcessor.getDescriptor(commandName);
		
		if (descriptorXML != null) {
			Document d = DocumentHelper.parseText(descriptorXML);
			Element queryDescriptorElement = d.getRootElement();
			// Only the descriptor child of the returned root is parsed into the tree.
			Element rciDescriptorElement = queryDescriptorElement.element("descriptor");
			
			is = new ByteArrayInputStream(rciDescriptorElement.asXML().getBytes());
		}

		if (is != null) {
			return DescriptorCacheUtil.parseAndCreateDescriptorTree(is, false);
		} else {
			log.error("could not find any descriptors (including default) for command " + commandName + " and dev type of " + devType);
		}
		return null;
	}
	
	/**
	 * basic code to convert the binary EDP messages to hex
	 * 
	 * @param bytes
	 * @return
	 */
	String toHex (byte[] bytes) {
		// Splits after every two hex characters. For example, bytes 0x0a, 0xff give "0aff", which
		// becomes "[0a, ff]".
		String hexString = Hex.encodeHexString(bytes);
		return Arrays.toString(hexString.split("(?<=\\G..)"));
	}
	
	public ByteArrayOutputStream convertXMLtoBinary (Document rciDoc) throws InvalidBinaryRCIException {
		Element root = rciDoc.getRootElement();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// encode every command element below the root
		for (@SuppressWarnings("rawtypes")
				Iterator i = root.elementIterator(); i.hasNext();) {
			Element element = (Element) i.next();
			String commandName = element.getName();

			// create descriptors for each of the commands/elements in the tree
			try {
				DescriptorNode nodeForFields = getDescriptor(commandName, device, true);
				DescriptorNode nodeForAttributes = getDescriptor(commandName, device, false);
				
				BinaryRCIEncodeDecode.encodeCommand(element, nodeForFields, nodeForAttributes, baos, false);
			} catch (IOException | DocumentException e) {
				// The command name is kept so a failing element can be identified from the error.
				throw new InvalidBinaryRCIException("Error encoding command " + commandName, e);
			}
		}
		
		return baos;
	}

	@Override
	public Optional<ChannelBuffer> getServiceCapabilitiesMessage() {
		return Optional.empty();
	}
}
