// Stand-in for the maker's web-service client library: an RCI request document.
package com.pelviza.client.sci;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Commands are wrapped in {@code <rci_request version="1.1">} unless given already wrapped.
 */
public class RciRequest {

	private final String xml;

	private RciRequest(String xml) {
		this.xml = xml;
	}

	/**
	 * {@code <query_state/>}: every state group.
	 */
	public static RciRequest queryState() {
		return command("query_state", null);
	}

	/**
	 * {@code <query_state><group/></query_state>}.
	 */
	public static RciRequest queryState(String group) {
		return command("query_state", group);
	}

	public static RciRequest querySetting() {
		return command("query_setting", null);
	}

	public static RciRequest querySetting(String group) {
		return command("query_setting", group);
	}

	/**
	 * {@code <set_setting><group><name>value</name></group></set_setting>}.
	 */
	public static RciRequest setSetting(String group, String name, String value) {
		Element setSetting = DocumentHelper.createElement("set_setting");
		setSetting.addElement(group).addElement(name).setText(value);
		return new RciRequest(setSetting.asXML());
	}

	/**
	 * {@code <query_descriptor><name/></query_descriptor>}, name "query_state" or "query_setting".
	 */
	public static RciRequest queryDescriptor(String name) {
		return command("query_descriptor", name);
	}

	/**
	 * @param xml a whole rci_request document or the commands to wrap in one
	 */
	public static RciRequest rciRequest(String xml) {
		return new RciRequest(xml);
	}

	public String asXML() {
		return xml.trim().startsWith("<rci_request") ? xml : "<rci_request version=\"1.1\">" + xml + "</rci_request>";
	}

	private static RciRequest command(String command, String child) {
		Element element = DocumentHelper.createElement(command);
		if (child != null)
			element.addElement(child);
		return new RciRequest(element.asXML());
	}
}
