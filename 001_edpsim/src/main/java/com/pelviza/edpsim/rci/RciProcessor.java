/*
 * Answers RCI requests for one simulated device and returns a compact rci_reply string. process
 * parses the request and walks each child command in order, offering it to the interceptor first
 * and then to the built-in set_setting, query_setting, query_state, query_descriptor, zigbee
 * do_command and reboot handlers. Any command left without a reply gets an "Unknown command"
 * error. Settings live in the device's setting map under the "current" and "stored" keys: the
 * constructor seeds both, set_setting rewrites one, and query_setting reads or compares them.
 * Query_state is rebuilt from the fixed state string on every call. Descriptors come from the
 * shared name-to-XML map.
 */
package com.pelviza.edpsim.rci;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.connection.RebootListener;
import com.pelviza.rci.JunitValidator;
import com.pelviza.rci.PasswordTransformer;
import com.pelviza.rci.RciSetting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.NodeComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Processes RCI requests against the settings, state and descriptors of a
 * simulated device and builds the RCI reply.
 *
 */
public class RciProcessor {

    private static final Logger log = LoggerFactory.getLogger(RciProcessor.class);

    /**
     * Written as the version attribute of every rci_reply built by wrapReplyAndFormatResponse.
     */
    private static final String RCI_VERSION = "1.1";

    /**
     * Format template whose single %s receives the descriptor path that was looked up and not
     * found.
     */
    protected static final String DESCRIPTOR_UNAVAILABLE_ERROR = "<query_descriptor>" +
            "<error id=\"2\"><desc>Descriptor not available</desc>" +
            "<hint>%s</hint></error></query_descriptor>";

    private final EdpDevice device;

    private final String querySetting;
    private final String queryState;

    /**
     * Keys are descriptor names or paths, for example "query_setting" or "rci_request". Values are
     * the descriptor XML returned as-is for query_descriptor. The set_setting and query handlers
     * also use this map to validate settings.
     */
    private final Map<String,String> descriptors;

    /**
     * Optional; when null every command goes straight to the built-in handlers.
     */
    private final RciInterceptor rciInterceptor;
    private RebootListener rebootListener;

    private final PasswordTransformer passwordTransformer;

    /**
     * Constructor for the RciProcessor.
     *
     * @param device the device instance that owns this processor
     * @param querySetting the default Query Setting response
     * @param descriptors the RCI Descriptors
     */
    protected RciProcessor(EdpDevice device,
            final String querySetting,
            final String queryState,
            final Map<String,String> descriptors,
            final RciInterceptor rciInterceptor,
            final RebootListener rebootListener,
            final PasswordTransformer passwordTransformer) {
        this.device = device;
        this.querySetting = querySetting;
        this.queryState = queryState;
        this.descriptors = descriptors;
        this.rciInterceptor = rciInterceptor;
        this.rebootListener = rebootListener;
        this.passwordTransformer = passwordTransformer;
        // Both slots start from the same default XML, replacing whatever the device map held for
        // these keys. This makes a first query_setting with compare_to="stored" report no
        // differences.
        device.getSettingMap().put("current", querySetting);
        device.getSettingMap().put("stored", querySetting);
    }

    /**
     * Returns the RCI descriptor with the given name or path.
     *
     * @param name the name of the descriptor.
     *
     * @return the descriptor or {@code null} if it is not found.
     */
    public String getDescriptor(String name) {
        return descriptors.get(name);
    }

    /**
     * Returns the RCI descriptors map.
     *
     * @return the descriptors
     */
    public Map<String,String> getDescriptors() {
        // A read-only view of the live map, so later additions to the underlying map still appear
        // through it.
        return Collections.unmodifiableMap(descriptors);
    }

    /**
     * Processes the given RCI request.
     *
     * @param rciRequest the RCI request
     *
     * @return the RCI response.
     */
    public String process(final String rciRequest) {
        String[] response;

        try {
            Document doc = parseRequest(rciRequest);
            // The request must have an rci_request root element. Otherwise get(0) on the empty
            // result throws IndexOutOfBoundsException, which is not converted to an
            // IllegalArgumentException.
            Element rciRequestElem = (Element) doc.selectNodes("rci_request").get(0);
            List<Element> elementList = rciRequestElem.elements();
            // One slot per command, so replies keep the request's command order inside rci_reply.
            response = new String[elementList.size()];

            for (int i = 0; i < elementList.size(); i++) {
                Element commandElem = elementList.get(i);
                String command = commandElem.getName();
                // The interceptor gets the first chance at every command. Any non-null answer,
                // even an empty one, is used as is and skips both the built-in handlers and the
                // unknown-command fallback.
                if (rciInterceptor != null) {
                    response[i] = rciInterceptor.process(device.getDeviceID(), commandElem);
                    if (response[i] != null) {
                        continue;
                    }
                }
                if (Strings.isNullOrEmpty(response[i])) {
                    if (command.trim().equals("set_setting")) {
                        response[i] = processSetSettingRequest(commandElem);
                    } else if (command.trim().equals("query_state")) {
                        response[i] = processQueryStateRequest(commandElem);
                    } else if (command.trim().equals("query_setting")) {
                        response[i] = processQuerySettingRequest(commandElem);
                    } else if (command.equals("query_descriptor") && null != descriptors && descriptors.size() > 0) {
                        List<Element> elems = commandElem.elements();
                        if (elems.size() == 0) {
                            // A bare <query_descriptor/> returns the top-level descriptor stored
                            // under the "rci_request" key.
                            response[i] = descriptors.get("rci_request");
                        } else {
                            // The lookup key is built from the first child chain, e.g.
                            // <query_setting><serial index="2"/></query_setting> gives
                            // query_setting/serial[@index="2"].
                            String descriptorName = getDescriptorName(elems.get(0));
                            String descriptor = descriptors.get(descriptorName);
                            if (descriptor == null) {
                                response[i] = String.format(DESCRIPTOR_UNAVAILABLE_ERROR, descriptorName);
                            } else {
                                response[i] = descriptor;
                            }
                        }
                    } else if (command.equals("do_command") && "zigbee".equals(commandElem.attributeValue("target"))) {
                        Element doCommandResp = DocumentHelper.createElement("do_command");
                        doCommandResp.addAttribute("target", "zigbee");
                        for (Element zigbeeCommand: commandElem.elements()) {
                            String commandName = zigbeeCommand.getName();
                            if (commandName.equals("discover")) {
                                doCommandResp.add(device.getXbeeManager().getXbeeDiscoverNodes(zigbeeCommand));
                            } else if (commandName.equals("query_setting")) {
                                doCommandResp.add(device.getXbeeManager().getXbeeQuerySetting(zigbeeCommand));
                            } else if (commandName.equals("query_state")) {
                                doCommandResp.add(device.getXbeeManager().getXbeeQueryState(zigbeeCommand));
                            } else if (commandName.equals("set_setting")) {
                                doCommandResp.add(device.getXbeeManager().setXbeeSetSetting(zigbeeCommand));
                            }
                        }
                        response[i] = doCommandResp.asXML();
                    } else if (command.equals("reboot") && rebootListener != null) {
                        // The listener is notified before the reply is built, and the reply itself
                        // is just an empty reboot element.
                        rebootListener.process(RebootListener.RebootSetting.RCI.toString());
                        Document responseDoc = DocumentHelper.createDocument();
                        responseDoc.addElement("reboot");
                        response[i] = responseDoc.asXML();
                    }
                }
                // Covers unmatched commands and handlers that returned null, which is how
                // query_setting and query_state report a parse failure.
                if (Strings.isNullOrEmpty(response[i])) {
                    // didn't match a command requested.
                    Document responseDoc = DocumentHelper.createDocument();
                    Element errorElem = responseDoc.addElement("error").addAttribute("id", "3");
                    errorElem.addElement("desc").setText("Unknown command");
                    errorElem.addElement("hint").setText("command");
                    response[i] = errorElem.asXML();
                }
            }
        } catch (DocumentException e) {
            // Malformed request XML is surfaced to the caller with the full request text rather
            // than as an error element in the reply.
            throw new IllegalArgumentException("The RCI Command is not valid XML: \n" + rciRequest, e);
        }
        return wrapReplyAndFormatResponse(response);
    }

    /**
     * Parses an RCI request without resolving external entities or DTDs.
     */
    private static Document parseRequest(String text) throws DocumentException {
        // External general and parameter entities and external DTD loading are switched off before
        // parsing. A reader that rejects one of these features turns into a DocumentException,
        // which process reports as invalid XML.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(text));
    }

    /**
     * Builds the DM name by walking down the first child of each element
     * starting at the given element.
     *
     * @param element Element where the DM name starts.
     *
     * @return The DM name.
     */
    private static String getDescriptorName(Element element) {
        // Walks only the first child at each level and appends only the first attribute. For
        // example, query_setting > serial(index="2") > baud yields
        // query_setting/serial[@index="2"]/baud.
        String descriptorName = "";
        while (element != null) {
            if (descriptorName.length() > 0) {
                descriptorName += "/";
            }

            descriptorName += element.getName();
            if (element.attributes().size() > 0) {
                // only append the first attribute's name and value for query item descriptors.
                Attribute firstAttr = element.attributes().get(0);
                descriptorName += "[@" + firstAttr.getName() + "=\"" + firstAttr.getValue() + "\"]";
            }

            element = (element.elements().size() > 0) ? element.elements().get(0) : null;
        }

        return descriptorName;
    }

    /**
     * Process the given SetSettings Request
     *
     * @param setSettingElement the SetSetting Element
     *
     * @return The SetSetting RCI Response
     */
    private String processSetSettingRequest(Element setSettingElement) {
        String actionValue = setSettingElement.attributeValue("action");
        String embedTransformedValuesText = setSettingElement.attributeValue("embed_transformed_values");
        // Only a case-insensitive "true" enables embedding. "TRUE" is echoed back as "true", and
        // "yes" is echoed back as "false".
        boolean embedTransformedValues = "true".equalsIgnoreCase(embedTransformedValuesText);
        // A deferred action edits the stored settings. Any other action value, or none, edits the
        // current settings.
        String settingSource = "deferred".equals(actionValue) ? "stored" : "current";
        String settings = device.getSettingMap().get(settingSource);
        RciSetting.SettingTree settingTree = null;
        try {
            // The tree parses the chosen settings and validates them against the "query_setting"
            // descriptor. Unlike the query paths, it also receives the password transformer.
            settingTree = new RciSetting.SettingTree(settings, descriptors.get("query_setting"), new JunitValidator(), passwordTransformer);
        } catch (DocumentException e) {
            log.error("Error processing SetSettingsRequest - " + e.getMessage());
            Element setSettingResponse = DocumentHelper.createElement("set_setting");
            // If the settings or descriptor cannot be parsed, error id 0 is returned inside
            // set_setting and the map is left untouched.
            setSettingResponse.add(createErrorElement(0,"Unable to parse current settings or descriptor", "device problem"));
            return setSettingResponse.asXML();
        }

        Element setSettingResponse = settingTree.handleSetAndValidateAgainstDescriptor(setSettingElement, embedTransformedValues);
        // The request's action and embed attributes are echoed on the response only when the
        // request carried them.
        if (actionValue != null) {
            setSettingResponse.addAttribute("action", actionValue);
        }
        if (embedTransformedValuesText != null) {
            setSettingResponse.addAttribute("embed_transformed_values", Boolean.toString(embedTransformedValues));
        }
        // Writes the updated tree back to the slot it was read from, so later set and query calls
        // see the change.
        device.getSettingMap().put(settingSource, settingTree.asXML());

        return setSettingResponse.asXML();
    }

    /**
     * Process the given QuerySetting Request.
     *
     * @param commandElem the QuerySetting Element
     *
     * @return The QuerySetting RCI Response
     */
    protected String processQuerySettingRequest(Element commandElem) {
        try {
            String sourceSettings = device.getSettingMap().get("current");
            String compareSettings = device.getSettingMap().get("current");
            // Any source other than "stored" reads the current settings.
            if (commandElem.attributeValue("source") != null && commandElem.attributeValue("source").trim().equals("stored")) {
                sourceSettings = device.getSettingMap().get("stored");
            }
            String compareTo = commandElem.attributeValue("compare_to");
            // With compare_to set to something other than "none", a difference report is returned
            // instead of a query result. Compare_to="stored" compares against the stored slot; any
            // other value compares against current. So source="stored" with compare_to="current"
            // reports stored groups that differ from current.
            if (compareTo != null && !compareTo.trim().equals("none")) {
                if (compareTo.trim().equals("stored")) {
                    compareSettings = device.getSettingMap().get("stored");
                }
                return compareDeviceSettings(sourceSettings,compareSettings);
            } else {
                RciSetting.SettingTree settingTree = new RciSetting.SettingTree(sourceSettings, descriptors.get("query_setting"), new JunitValidator());
                return settingTree.query(commandElem).asXML();
            }
        } catch (DocumentException e) {
            log.error("Problem parsing query setting", e);
        }
        // Null here becomes the "Unknown command" error in process.
        return null;
    }

    /*
     * Create RCI Error element.
     */
    private Element createErrorElement(int errorId, String errorDescription, String hint) {
        // The id is written as its decimal text, e.g. 0 becomes id="0".
        Element errorElem = DocumentHelper.createElement("error").addAttribute("id",Integer.toString(errorId));
        errorElem.addElement("desc").setText(errorDescription);
        errorElem.addElement("hint").setText(hint);
        return errorElem;
    }

    /**
     * Compare the supplied XML settings of a device.
     *
     * @param source Source XML
     * @param compareTo XML to compare against
     *
     * @return XML indicating any differences
     */
    private String compareDeviceSettings(String source, String compareTo) {
        Document doc = DocumentHelper.createDocument();
        try {
            NodeComparator comparator = new NodeComparator();
            Document sourceDoc = DocumentHelper.parseText(source);
            Document compareToDoc = DocumentHelper.parseText(compareTo);
            List<Element> sourceElementList = sourceDoc.getRootElement().elements();
            List<Element> compareElementList = compareToDoc.getRootElement().elements();
            // Pairs children by position: the i-th group of the source is compared with the i-th
            // group of the compared settings.
            int size = Math.max(sourceElementList.size(), compareElementList.size());
            String resultXml = "";
            for (int i = 0; i < size; i++) {
                // When NodeComparator finds a non-zero difference, only the source side's version
                // of that group goes into the report.
                if(comparator.compare(sourceElementList.get(i), compareElementList.get(i))!=0) {
                    resultXml = resultXml+sourceElementList.get(i).asXML();
                }
            }
            // With no differing groups the result is an empty query_setting element.
            doc = DocumentHelper.parseText("<query_setting>" + resultXml + "</query_setting>");
        } catch (DocumentException e) {
            log.error("Error parsing CompareQuerySettings - " + e.getMessage());
        } catch (Exception e) {
            log.error("Error processing CompareQuerySettings - " + e.getMessage());
        }
        return doc.asXML();
    }

    /**
     * Process the given QueryState Request.
     *
     * @param commandElem the QueryState Element
     *
     * @return The QueryState RCI Response
     */
    protected String processQueryStateRequest(Element commandElem) {
        try {
            // The tree is rebuilt from the unchanging queryState string on every call, so
            // query_state never reflects earlier requests. Gateway state from the XBee manager is
            // then added to the query result.
            RciSetting.SettingTree settingTree = new RciSetting.SettingTree(queryState, descriptors.get("query_state"), new JunitValidator());
            Element queryStateResponse = settingTree.query(commandElem);
            device.getXbeeManager().injectGatewayState(queryStateResponse);
            return queryStateResponse.asXML();
        } catch (DocumentException e) {
            log.error("Problem parsing query state", e);
        }
        return null;
    }

    /**
     * Wraps the given RCI responses in an rci_reply element.
     *
     * @param innerRciReply the RCI Response Strings
     *
     * @return the OuterRCIReply or null if a failure occurs.
     */
    private String wrapReplyAndFormatResponse(String[] innerRciReply) {
        String response = null;
        try {
            Document newDoc = DocumentHelper.createDocument();
            Element outerRciReply = newDoc.addElement("rci_reply").addAttribute("version", RCI_VERSION);
            for (String innerText: innerRciReply) {
                // Each non-null reply must be a well-formed document with one root. That root is
                // moved under rci_reply, and one unparsable reply makes the whole result null.
                if (innerText != null) {
                    Document doc = DocumentHelper.parseText(innerText);
                    outerRciReply.add(doc.getRootElement());
                }
            }
            response = createCompactResponseFormat(newDoc);
        } catch (DocumentException e) {
            log.error("Error building RCI reply", e);
            response = null;
        } catch (IOException e) {
            log.error("This should never happen", e);
            response = null;
        }
        return response;
    }

    /**
     * Create the response into a compact format with no unnecessary spaces or line breaks.
     *
     * @param doc The response document to format.
     *
     * @return The compact formatted response.
     *
     * @throws IOException If there is any error during the formatting process.
     */
    private String createCompactResponseFormat(Document doc) throws IOException {
        OutputFormat format = OutputFormat.createCompactFormat();
        // Text is not trimmed, so whitespace inside setting values survives. The declaration is
        // suppressed, so the output starts at rci_reply.
        format.setTrimText(false);
        format.setSuppressDeclaration(true);
        StringWriter stringWriter = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(stringWriter, format);
        xmlWriter.write(doc);
        xmlWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Extract the query groups from the query item element.
     *
     * @param commandElement the command element with the query group elements
     * @param commandName the current command name (ex. query_state).
     * @param doc the document to be modified
     *
     * @return the modified document with just the contents of the commandElement with groupIds/state.
     *
     * @throws DocumentException If there is any error.
     */
    private Document extractGroups(Element commandElement, String commandName, Document doc) throws DocumentException {
        // Each child of commandElement names a group that is looked up as /commandName/childName
        // in doc. Found groups are copied, and missing ones become a warning with id 0 whose hint
        // is the group name. For example, children a and x against a doc with only a yield
        // commandName containing a then that warning.
        String groupResultString = "";
        if (commandElement.elements() != null && commandElement.elements().size() > 0) {
            Iterator commandElmItr = commandElement.elements().iterator();
            while (commandElmItr.hasNext()) {
                Element groupElement = (Element) commandElmItr.next();
                Node element = doc.selectSingleNode("/" + commandName + "/" + groupElement.getName());
                if (element != null) {
                    groupResultString += element.asXML();
                } else {
                    groupResultString += "<warning id=\"0\">" +
                            "<hint>" + groupElement.getName() + "</hint>" +
                            "<desc>State group unknown</desc>" +
                            "</warning>";
                }
            }
            // The collected groups are reparsed under a new commandName root. When commandElement
            // has no children, the original doc is returned unchanged.
            doc = DocumentHelper.parseText("<" + commandName + ">" + groupResultString + "</" + commandName + ">");
        }

        return doc;
    }
}
