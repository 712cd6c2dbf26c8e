package com.pelviza.xbee.cloud.tools;

import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.utils.CloudDescriptorConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes the cloud descriptor file that CloudDescriptorParser reads:
 * {@code <cloud_descriptor fw_version=".." hw_version=".."><query_state><descriptor element="query_state">..</descriptor></query_state><query_setting>..</query_setting></cloud_descriptor>}.
 */
public class CloudDescriptorWriter implements CloudDescriptorConstants {

	/**
	 * Writes the descriptor of the device from its query_descriptor replies.
	 *
	 * @param device The device the descriptors come from; its firmware and hardware versions tag the file.
	 * @param stateXml The RCI reply to {@code <query_descriptor><query_state/></query_descriptor>}.
	 * @param settingsXml The RCI reply to {@code <query_descriptor><query_setting/></query_descriptor>}.
	 * @param file The file to write; missing parent directories are created.
	 *
	 * @throws DocumentException If a reply is not XML or the file cannot be written.
	 */
	public static void writeDescriptor(CloudDevice device, String stateXml, String settingsXml, File file) throws DocumentException {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ITEM_CLOUD_DESCRIPTOR)
				.addAttribute(ATTRIBUTE_FW_VERSION, device.getFirmwareVersion())
				.addAttribute(ATTRIBUTE_HW_VERSION, device.getHardwareVersionString());
		addDescriptor(root, ITEM_QUERY_STATE, stateXml);
		addDescriptor(root, ITEM_QUERY_SETTING, settingsXml);
		try (OutputStream out = FileUtils.openOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new DocumentException(e.getMessage(), e);
		}
	}

	/**
	 * Adds a section named after the query holding the reply's descriptor of that query, if it has one.
	 */
	private static void addDescriptor(Element root, String query, String replyXml) throws DocumentException {
		Element section = root.addElement(query);
		Node descriptor = DocumentHelper.parseText(replyXml).selectSingleNode(
				"//" + ITEM_DESCRIPTOR + "[@" + ATTRIBUTE_DESCRIPTOR_ELEMENT + "='" + query + "']");
		if (descriptor != null)
			section.add(descriptor.detach());
	}
}
