/*
 * Loads device cloud descriptors from XML files with dom4j and turns them into CloudDescriptor
 * objects. parseDescriptors first counts the .xml files under a path to size the listener's
 * progress. It then has parseDir walk the tree depth-first, passing each matching file to
 * parseFile. parseFile checks the root element, the firmware and hardware versions, and that both
 * query sections are present, and only collects settings when asked. parseDescriptorContents can
 * fill those settings in later by re-reading the file at the descriptor's stored location. Both
 * parse methods turn each query section into settings through parseQueryDescriptor.
 */
package com.pelviza.xbee.cloud.tools;

import com.pelviza.xbee.cloud.exceptions.DescriptorParsingException;
import com.pelviza.xbee.cloud.listeners.DescriptorParseListener;
import com.pelviza.xbee.cloud.models.CloudDescriptor;
import com.pelviza.xbee.cloud.models.DescriptorSetting;
import com.pelviza.xbee.cloud.utils.CloudDescriptorConstants;
import com.pelviza.xbee.cloud.utils.CloudUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Implements the constants interface so that element, attribute and pattern names can be used
 * unqualified.
 */
public class CloudDescriptorParser implements CloudDescriptorConstants {
	
	/**
	 * File names are lowercased before this suffix is compared, so a file ending in ".XML" is
	 * parsed as well.
	 */
	public static final String XML_EXTENSION = ".xml";
	
	private static final String ERROR_INVALID_PATH = "Cloud descrptor path is not valid.";
	
	private static final String ERROR_INVALID_XML_CONTENTS = "Invalid XML contents in file '%s': %s";
	
	private static final String ERROR_MAIN_ELEMENTS_NOT_FOUND = 
			"Could not find the '<query_state>' and/or '<query_setting>' elements.";
	private static final String MSG_DESCRIPTOR_NOT_FOUND = "Couldn't find '<cloud_descriptor>' element.";
	
	private static final String MSG_DESCRIPTOR_WRONG_VERSION = 
			"Couldn't associate descriptor to a real XBee firmware. Missing firmware and/or hardware information.";
	
	/**
	 * Throws only when the path does not exist; a path that is a plain file reaches parseDir,
	 * whose listFiles gives null, so the result is null.
	 */
	public static ArrayList<CloudDescriptor> parseDescriptors(String path, boolean includeSettings, DescriptorParseListener listener) throws DescriptorParsingException {
		File root = new File(path);
		
		if (!root.exists())
			throw new DescriptorParsingException(ERROR_INVALID_PATH);
		// A total already set by the caller is kept; only an unset total of zero is replaced with
		// the recursive file count.
		if (listener != null && listener.getTotalWork() == 0)
			listener.setTotalWork(getNumberOfFilesToParse(root));
		
		return parseDir(root, includeSettings, listener);
	}
	
	/**
	 * A null from a subdirectory or from a file parse is passed straight up, dropping everything
	 * collected so far in every enclosing level.
	 */
	private static ArrayList<CloudDescriptor> parseDir(final File root, boolean includeSettings, DescriptorParseListener listener) throws DescriptorParsingException{
		ArrayList<CloudDescriptor> descriptors = new ArrayList<CloudDescriptor>();
		File[] files = root.listFiles();
		if (files == null)
			return null;
		
		for (File f : files) {
			if (f.isDirectory()) {
				ArrayList<CloudDescriptor> dirDescriptors = parseDir(f, includeSettings, listener);
				if (dirDescriptors == null)
					return null;
				descriptors.addAll(dirDescriptors);
			} else if (f.isFile() && f.getName().toLowerCase().endsWith(XML_EXTENSION)){
				CloudDescriptor descriptor = parseFile(f, includeSettings);
				if (listener != null) {
					// Progress advances only after parseFile returns without throwing; for
					// example, the third of 8 files reports 100*3/8 = 37 through integer division.
					listener.setCurrentProgress(listener.getCurrentProgress()+1);
					listener.updateProgress(100*listener.getCurrentProgress()/listener.getTotalWork());
				}
				if (descriptor == null)
					return null;
				descriptors.add(descriptor);
			}
		}
		
		return descriptors;
	}
	
	/**
	 * Uses the same directory and .xml filter as parseDir, so the total matches the number of
	 * progress steps; a directory that cannot be listed counts as 0.
	 */
	public static int getNumberOfFilesToParse(File root) {
		int numberOfFiles = 0;
		File[] files = root.listFiles();
		if (files == null)
			return 0;
		
		for (File f : files) {
			if (f.isDirectory()) {
				numberOfFiles += getNumberOfFilesToParse(f);
			} else if (f.isFile() && f.getName().toLowerCase().endsWith(XML_EXTENSION)){
				numberOfFiles++;
			}
		}
		
		return numberOfFiles;
	}
	
	/**
	 * Creates an XML reader that does not resolve external entities or DTDs.
	 */
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// The underlying parser does not support these features; keep its defaults.
		}
		return reader;
	}
	
	/**
	 * Checks run in order: root name, then both version attributes, then both query sections; the
	 * first failure throws with the file path where the message includes one.
	 */
	public static CloudDescriptor parseFile(File file, boolean includeSettings) throws DescriptorParsingException {
		SAXReader reader = createReader();
		CloudDescriptor descriptor = null;
		try {
			// Create a new XML document structure from the file.
			Document document = reader.read(file);
			
			// Read the document root element.
			Element root = document.getRootElement();
			
			// Check if there is a valid root element
			if (root == null || !root.getName().equals(ITEM_CLOUD_DESCRIPTOR)) {
				throw new DescriptorParsingException(String.format(ERROR_INVALID_XML_CONTENTS, 
						file.getPath(), 
						MSG_DESCRIPTOR_NOT_FOUND));
			}
			
			// Read the firmware and hardware versions.
			String fwVersion = root.attributeValue(ATTRIBUTE_FW_VERSION);
			String hwVersion = root.attributeValue(ATTRIBUTE_HW_VERSION);
			// A missing attribute and an empty one are both rejected, so every returned descriptor
			// has non-empty versions.
			if (fwVersion == null || fwVersion.isEmpty() || hwVersion == null || hwVersion.isEmpty())
				throw new DescriptorParsingException(String.format(ERROR_INVALID_XML_CONTENTS, 
						file.getPath(), 
						MSG_DESCRIPTOR_WRONG_VERSION));
			
			// Each section needs at least one direct child of the root; parseQueryDescriptor later
			// also requires exactly one such element anywhere in the document.
			boolean validFormat = !root.elements(ITEM_QUERY_STATE).isEmpty();
			validFormat &= !root.elements(ITEM_QUERY_SETTING).isEmpty();
			if (!validFormat)
				throw new DescriptorParsingException(ERROR_MAIN_ELEMENTS_NOT_FOUND);
			
			descriptor = new CloudDescriptor(fwVersion, hwVersion);
			descriptor.setDescriptorFilePath(file.getAbsolutePath());
			// Read the query elements.
			if (includeSettings) {
				List<DescriptorSetting> settings = new ArrayList<DescriptorSetting>();
				// State settings are added before configuration settings, so they come first in
				// the list.
				settings.addAll(parseQueryDescriptor(document, ITEM_QUERY_STATE));
				settings.addAll(parseQueryDescriptor(document, ITEM_QUERY_SETTING));
				descriptor.setSettings(settings);
			}
					
		} catch (DocumentException e) {
			throw new DescriptorParsingException(String.format(ERROR_INVALID_XML_CONTENTS, 
					file.getPath(), e.getMessage()));
		} 
		
		return descriptor;
	}

	/**
	 * Rebuilds the settings of a descriptor, for example one parsed without them, replacing any
	 * list it already holds; unlike parseFile it does not check the version attributes.
	 */
	public static void parseDescriptorContents(CloudDescriptor descriptor) throws DescriptorParsingException {
		SAXReader reader = createReader();

		File file = new File(descriptor.getDescriptorFileLocation());
		try {
			// Create a new XML document structure from the file.
			Document document = reader.read(file);
			// Read the document root element.
			Element root = document.getRootElement();
			// Check if there is a valid root element
			if (root == null || !root.getName().equals(ITEM_CLOUD_DESCRIPTOR))
				throw new DescriptorParsingException(String.format(ERROR_INVALID_XML_CONTENTS, 
						file.getPath(), 
						MSG_DESCRIPTOR_NOT_FOUND));
			
			boolean validFormat = !root.elements(ITEM_QUERY_STATE).isEmpty();
			validFormat &= !root.elements(ITEM_QUERY_SETTING).isEmpty();
			if (!validFormat)
				throw new DescriptorParsingException(ERROR_MAIN_ELEMENTS_NOT_FOUND);
			
			List<DescriptorSetting> settings = new ArrayList<DescriptorSetting>();
			settings.addAll(parseQueryDescriptor(document, ITEM_QUERY_STATE));
			settings.addAll(parseQueryDescriptor(document, ITEM_QUERY_SETTING));
			descriptor.setSettings(settings);
		} catch (DocumentException e) {
			throw new DescriptorParsingException(String.format(ERROR_INVALID_XML_CONTENTS, 
					file.getPath(), e.getMessage()));
		} 
	}

	
	/**
	 * Parses the settings found under the given query element
	 * ({@code query_state} or {@code query_setting}) of the document.
	 *
	 * @return The list of settings found.
	 */
	private static List<DescriptorSetting> parseQueryDescriptor(Document document, String queryElement) throws DescriptorParsingException {
		List<DescriptorSetting> settingList = new ArrayList<DescriptorSetting>();
		boolean isStates = queryElement.equals(ITEM_QUERY_STATE);
		
		String itemQueryXPath = "//" + queryElement;
		List<Element> itemsQuery = CloudUtils.getInnerElementsByName(document, itemQueryXPath);
		// Zero matches or more than one both throw the missing-elements error.
		if (itemsQuery != null && itemsQuery.size() == 1) {
			// For "query_state" this builds
			// "//query_state//descriptor[@element='query_state']//descriptor", which matches the
			// descriptors nested inside the section's own top descriptor.
			String itemDescriptorXPath = itemQueryXPath + "//" + ITEM_DESCRIPTOR 
					+ "[@" + ATTRIBUTE_DESCRIPTOR_ELEMENT + "='" + queryElement + "']//" 
					+ ITEM_DESCRIPTOR;
			List<Element> itemsTypeDescriptor = CloudUtils.getInnerElementsByName(document, itemDescriptorXPath);
			for (Element element : itemsTypeDescriptor) {
				String nestedElement = element.attributeValue(ATTRIBUTE_DESCRIPTOR_ELEMENT);
				String format = element.attributeValue(ATTRIBUTE_DESCRIPTOR_FORMAT);
				// Nested descriptors without an element attribute cannot be addressed by the next
				// query, so they are skipped.
				if (nestedElement == null || nestedElement.isEmpty())
					continue;
				// The descriptor whose format gathers all groups of this section is skipped and adds
				// no settings.
				if (format != null && format.equals(isStates ? FORMAT_ALL_STATES : FORMAT_ALL_SETTINGS))
					continue;

				// Continue with the settings (i.e childs of elements)
				String settingsParentQuery = itemDescriptorXPath + "[@" + ATTRIBUTE_DESCRIPTOR_ELEMENT + "='" + nestedElement + "']/" + ITEM_ELEMENT;
				List<Element> itemsSettings = CloudUtils.getInnerElementsByName(document, settingsParentQuery);
				for (Element s : itemsSettings) {
					String code = "";
					// Get the code from the description
					Pattern p = Pattern.compile(PATTERN_AT_COMMAND);
					// A desc such as "(NI) Node name" gives the code "NI".
					Matcher m = p.matcher(s.attributeValue(ATTRIBUTE_ELEMENT_DESC));
					// When there is no match, the code stays empty and the element adds no
					// setting.
					if (m.matches())
						code = m.group(1);
					//Get the name
					String name = s.attributeValue(ATTRIBUTE_ELEMENT_NAME);
					// A setting needs both a two-character code and a name; its group is the
					// nested descriptor's element value.
					if (code != null && !code.isEmpty() && name != null && !name.isEmpty())
						settingList.add(new DescriptorSetting(code, name, nestedElement, isStates));
				}
			}
			
		} else {
			throw new DescriptorParsingException(ERROR_MAIN_ELEMENTS_NOT_FOUND);
		}
		
		return settingList;
	}
}
