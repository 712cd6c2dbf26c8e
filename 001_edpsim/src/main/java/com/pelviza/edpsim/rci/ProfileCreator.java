/*
 * Builds an XML profile for one device by querying the server's web services and nesting the
 * results under an rci_elements root. main stores the cluster, credentials and device ID in static
 * fields, which getURL and executeSCI then read, so these fields must be set before any request is
 * made. Control runs in order: fetch the device record, fetch the query_state and query_setting
 * replies over SCI, then fetch the descriptor metadata matching the device. It writes each part to
 * a file and finally reparses that file to check the root element's name.
 */
package com.pelviza.edpsim.rci;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.lf5.util.StreamUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ProfileCreator {
    
    /**
     * Base address; the optional fourth argument replaces it. Request paths start with "/" and are
     * appended to it as they are.
     */
    private static String cluster = "https://devicecloud.example";
    private static String username = null;
    private static String password = null;
    private static String deviceId = null;

	public static void main(String[] args) throws Exception {
	    // Accepts only three or four arguments; any other count exits with status 1 before any
	    // request is made.
	    if (args.length < 3 || args.length > 4) {
			System.out.println("Three arguments required: username password device_id [cluster]");
			System.exit(1);
		}
	    
	    username = args[0];
	    password = args[1];
	    deviceId = args[2];
	    if (args.length > 3)
	        cluster = args[3];

		System.out.println("Creating profile from " + deviceId + " on " + cluster + " with username " + username);
		
		/* 1. Grab the Device information */
		Element deviceInfo = getURL("/ws/DeviceCore?condition=devConnectwareId='" + deviceId + "'");

		// Absolute paths from the reply root; if one is missing, selectSingleNode yields null and
		// getText ends main with a NullPointerException.
		String vendorId = deviceInfo.selectSingleNode("/result/DeviceCore/dvVendorId").getText();
		// The vendor ID arrives in decimal and is shown in upper-case hex, e.g. "4096" becomes
		// "1000".
		String vendorIdFriendly = Long.toHexString(Long.valueOf(vendorId)).toUpperCase();
		String deviceType = deviceInfo.selectSingleNode("/result/DeviceCore/dpDeviceType").getText();
		String deviceVersion = deviceInfo.selectSingleNode("/result/DeviceCore/dpFirmwareLevel").getText();
		String deviceVersionFriendly = deviceInfo.selectSingleNode("/result/DeviceCore/dpFirmwareLevelDesc").getText();
		// elementText returns null when the child element is absent, and that null selects the
		// empty-string conditions below.
		String productId = deviceInfo.element("DeviceCore").elementText("dpProductId");
		String firmwareId = deviceInfo.element("DeviceCore").elementText("dpFirmwareId");
		
		System.out.println("Vendor ID = " + vendorIdFriendly + " (" + vendorId + ")");
		System.out.println("Device Type = " + deviceType);
		System.out.println("Device Version = " + deviceVersionFriendly + " (" + deviceVersion + ")");
		System.out.println("Product ID = " + productId);
		System.out.println("Firmware ID = " + firmwareId);
		System.out.println();
		
		/* 2. Grab RCI State & Settings */
		String queryState = prettyPrint(executeSCI("<query_state/>").selectSingleNode("/sci_reply/send_message/device/rci_reply/query_state"));
		String querySetting = prettyPrint(executeSCI("<query_setting/>").selectSingleNode("/sci_reply/send_message/device/rci_reply/query_setting"));
		
		/* 3. Grab all Descriptors for this vendor + type + firmware */
		String condition = String.format("dmDeviceType='%s' and dmVersion=%s and dvVendorId=%s", deviceType, deviceVersion, vendorId);
		if (productId != null) {
		    condition += " and dmProductId='" + productId + "'";
		} else {
		    condition += " and dmProductId=''";
		}
		if (firmwareId != null) {
		    condition += " and dmFirmwareId='" + firmwareId + "'";
		} else {
		    condition += " and dmFirmwareId=''";
		}
		Element descriptors = getURL("/ws/DeviceMetaData?condition=" +
		        URLEncoder.encode(condition, "UTF-8") +
		        "&orderby=" + URLEncoder.encode("len(dmName) asc", "UTF-8"));
		// Exits with status 1 before the output file is created when nothing matches.
		if (descriptors.elements("DeviceMetaData").size() == 0) {
			System.err.println("Unable to find any descriptors...aborting");
			System.exit(1);
		}
		
		// Relative to the working directory and overwritten if present, e.g. type "My Device" with
		// version "1.0" gives default_my_device_1.0.xml.
		File targetFile = new File("src/main/resources/default_"+deviceType.toLowerCase().replace(" ", "_") + "_" + deviceVersionFriendly + ".xml");
		System.out.println("Writing profile to " + targetFile.getAbsolutePath());
		FileWriter writer = new FileWriter(targetFile);
		writer.write(String.format("<!-- Generated %s from vendor_id=%s type=%s version=%s id=%s user=%s -->\n", new Date(), vendorIdFriendly, deviceType, deviceVersionFriendly, deviceId, username));
		writer.write("<rci_elements>\n\n");
		
		/* 4. Write out query_state */
		System.out.println("Writing state");
		writer.write("    <!-- Query State -->");
		writer.write(queryState);
		writer.write("\n\n");
		
		/* 5. Write out query_setting */
		System.out.println("Writing settings");
		writer.write("    <!-- Query Setting -->");
		writer.write(querySetting);
		writer.write("\n\n");
		
		/* 6. Write out available descriptors */
		for (Element descriptor : descriptors.elements("DeviceMetaData")) {
			String dmName = descriptor.elementText("dmName");
			// Descriptors with null or empty data are skipped before the name-prefix check.
			if (Strings.isNullOrEmpty(descriptor.elementText("dmData"))) {
				System.out.println("Skipping empty descriptor " + dmName);
				continue;
			}
			if (!dmName.startsWith("descriptor")) {
				System.out.println("Skipping Metadata that isn't a descriptor (" + dmName + ")");
				continue;
			}
			
			// The root "descriptor" is written as "Root" named "rci_request", the key RciProcessor
			// looks it up by; others drop the prefix, e.g. "descriptor/query_setting" becomes
			// "query_setting".
			String shortName = dmName.equals("descriptor") ? "Root" : dmName.replaceFirst("descriptor/", "");
			System.out.println("Writing descriptor: " + shortName);
			// The parsed dmData root becomes the wrapper's child; malformed data makes parseText
			// throw DocumentException and ends main.
			Element queryDescriptorWrapper = DocumentHelper.createElement("query_descriptor");
			queryDescriptorWrapper.addAttribute("name", (shortName.equalsIgnoreCase("root") ? "rci_request" : shortName));
			queryDescriptorWrapper.add(DocumentHelper.parseText(descriptor.elementText("dmData")).getRootElement());
			
			String descriptorData = prettyPrint(queryDescriptorWrapper);
			writer.write("    <!-- " + shortName + " Descriptor -->");
			writer.write(descriptorData);
			writer.write("\n");
		}
		
		// The writer is closed here so the verification step below reads the complete file.
		writer.write("</rci_elements>");
		writer.close();
		
		System.out.println();
		System.out.println("Verifying output is valid XML...");
		// Checks only that the file parses and that its root is named rci_elements; a parse
		// failure throws rather than reaching the else branch.
		if (DocumentHelper.parseText(FileUtils.readFileToString(targetFile)).getRootElement().getName().equals("rci_elements")) {
		    System.out.println("Success!");
		} else {
		    System.out.println("Failure - Check File");
		    System.exit(1);
		}
	}
	
	
	/**
	 * POSTs an sci_request addressed to deviceId with the command inside rci_request, and returns
	 * the root of the parsed reply. The body is written before the response is read.
	 */
	private static Element executeSCI(String command) throws DocumentException, IOException {
	    HttpsURLConnection conn = (HttpsURLConnection)(new URL(cluster+"/ws/sci").openConnection());
	    // Basic auth value is the Base64 of "username:password", using the platform default
	    // charset.
	    String basicAuth = "Basic " + new String(Base64.getEncoder().encode(new String(username+":"+password).getBytes()));
	    conn.setRequestProperty("Authorization", basicAuth);
	    conn.setRequestMethod("POST");
	    conn.setDoOutput(true);
	    
	    String payload = String.format("<sci_request><send_message><targets><device id=\"%s\"/></targets><rci_request>%s</rci_request></send_message></sci_request>", deviceId, command);
	    try (OutputStream os = conn.getOutputStream()) {
	        os.write(payload.getBytes());
	        try (InputStream is = conn.getInputStream()) {
	            String content = new String(StreamUtils.getBytes(is));
	            return DocumentHelper.parseText(content).getRootElement();
	        }
	    } catch (IOException e) {
	        // Copies the server's error body, when it sent one, to stderr before rethrowing, so the
	        // cause is visible.
	        InputStream error = conn.getErrorStream();
	        if (error != null) {
	            StreamUtils.copy(error, System.err);
	        }
	        System.err.println();
	        throw e;
	    }
	}


    /**
     * GET with the same auth header; an error response makes getInputStream throw IOException, and
     * unlike executeSCI no error body is printed.
     */
    private static Element getURL(String url) throws DocumentException, IOException {
        HttpsURLConnection conn = (HttpsURLConnection)(new URL(cluster+url).openConnection());
        String basicAuth = "Basic " + new String(Base64.getEncoder().encode(new String(username+":"+password).getBytes()));
        conn.setRequestProperty("Authorization", basicAuth);
        
        try (InputStream is = conn.getInputStream()) {
            String content = new String(StreamUtils.getBytes(is));
            return DocumentHelper.parseText(content).getRootElement();
        }
    }
	
	
	/**
	 * Four-space indentation with no XML declaration; indent level 1 nests the output one level
	 * inside rci_elements.
	 */
	private static String prettyPrint(Node element) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndentSize(4);
		format.setSuppressDeclaration(true);
		StringWriter stringWriter = new StringWriter();
		XMLWriter writer = new XMLWriter(stringWriter, format);
		writer.setIndentLevel(1);
		writer.write(element);
		
		return stringWriter.toString();
	}

}
