/*
 * Simulates a set of XBee radio nodes for RCI replies, keeping one shared XML template per reply
 * type and a per-node XML string for settings and for state. Nodes are added with generated
 * addresses; the address list sets discovery order and its first entry is the default node
 * whenever a request carries no addr attribute. Readers parse the stored strings into fresh dom4j
 * elements, and writers parse, edit and store back the serialized result. Templates must be set
 * through the three-argument constructor before nodes are added or queried.
 */
package com.pelviza.edpsim.facility.xbee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is responsible for providing virtual XBee functionality to the
 * simulated device. This class is limited to managing the static template data
 * used for managing XBee information in an RCI environment.
 *
 */
public class XbeeManager {

    private static Logger log = LoggerFactory.getLogger(XbeeManager.class);
    
    /**
     * Text of the bare query_setting element returned when no setting data can be found for the
     * requested or default node.
     */
    private static String QUERY_SETTING_NODE_NOT_FOUND = "unable to query setting for specified node address";
    private static String QUERY_STATE_NODE_NOT_FOUND = "unable to query state for specified node address";

    /**
     * Shared by every manager, so all generated addresses come from one random sequence.
     */
    private static Random random = new Random();

    private String xbeeDiscoverNodeTemplate;
    private String xbeeQuerySettingTemplate;
    private String xbeeQueryStateTemplate;

    /**
     * Insertion order decides the index attributes in discover replies and which node is first, so
     * the default for address-less requests.
     */
    private List<String> xbeeNodeAddresses = new ArrayList<String>();
    /**
     * Keyed by node address; each value is the full serialized query_setting XML for that node,
     * starting as a copy of the settings template.
     */
    private Map<String, String> xbeeSetting = new HashMap<String, String>();
    private Map<String, String> xbeeState = new HashMap<String, String>();

    /**
     * The template is parsed on each call, so copied device elements never share nodes with
     * earlier replies.
     */
    public Element getXbeeDiscoverNodes(Element discoverElem) throws DocumentException {
        Element discoverDeviceTemplate = DocumentHelper.parseText(xbeeDiscoverNodeTemplate).getRootElement()
                .element("device");
        Element discoverResponseElement = DocumentHelper.createElement("discover");

        String addr = discoverElem.attributeValue("addr");
        // With an addr attribute the reply holds at most one device, always with index 1; an
        // unknown address gives error id 4 with hint addr instead.
        if (addr != null) {
            if (!xbeeNodeAddresses.contains(addr)) {
                discoverResponseElement.add(createErrorElement(4, "Node not found", "addr"));
                return discoverResponseElement;
            }
            Element device = discoverDeviceTemplate.createCopy();
            device.addAttribute("index", "1");
            device.element("ext_addr").setText(addr);
            discoverResponseElement.add(device);
            return discoverResponseElement;
        }

        // Start is 1-based and clamped to at least 1; a missing size means no limit.
        // Integer.valueOf throws NumberFormatException for non-numeric values. Example: five
        // nodes, start=2, size=2 gives list positions 1 and 2, reported as index 2 and 3.
        int start = Math.max(1, Integer.valueOf(discoverElem.attributeValue("start", "1")));
        int size = Integer.valueOf(discoverElem.attributeValue("size", Integer.toString(Integer.MAX_VALUE)));
        discoverElem.attributeValue("option");
        
        // Stops at the end of the list or once size devices have been added, whichever comes
        // first; a start past the end gives an empty discover element.
        for (int index = start - 1; index < xbeeNodeAddresses.size()
                && discoverResponseElement.elements().size() < size; index++) {
            Element device = discoverDeviceTemplate.createCopy();
            device.addAttribute("index", Integer.toString(index + 1));
            device.element("ext_addr").setText(xbeeNodeAddresses.get(index));
            discoverResponseElement.add(device);
        }

        return discoverResponseElement;
    }

    public List<String> getXbeeNodeAddresses() {
        // Returns a copy, so callers cannot add or remove nodes through it.
        return new ArrayList<String>(xbeeNodeAddresses);
    }
    
    public Element setXbeeSetSetting(Element setSettingElem) throws DocumentException {
        
        String addr = setSettingElem.attributeValue("addr");
        
        Element setSettingResponse = DocumentHelper.createElement("set_setting");
        // The addr attribute is echoed only when the request named one; the fallback to the first
        // node below does not appear in the reply.
        if (addr != null) {
            setSettingResponse.addAttribute("addr", addr);
        }
        if (addr == null && xbeeNodeAddresses.size() > 0) {
            addr = xbeeNodeAddresses.get(0);
        }
        // Checked against the settings map, so a list entry with no stored settings is also
        // reported as not found.
        if (addr == null || !xbeeSetting.containsKey(addr)) {
            setSettingResponse.addElement("error").addElement("desc").setText("node not found");
            return setSettingResponse;
        }
        
        Element currentSettings = DocumentHelper.parseText(xbeeSetting.get(addr)).getRootElement();
        // Each child of the request is a settings group and each grandchild a field; an unknown
        // group gives error id 1 and an unknown field error id 2, and the rest keep being applied.
        for (Element group : setSettingElem.elements()) {
            Element currentGroup = currentSettings.element(group.getName());
            if (currentGroup == null) {
                setSettingResponse.add(createErrorElement(1, "Settings group unknown", group.getName()));
                continue;
            }
            Element responseGroup = setSettingResponse.addElement(group.getName());
            for (Element field : group.elements()) {
                Element currentField = currentGroup.element(field.getName());
                if (currentField == null) {
                    responseGroup.add(createErrorElement(2, "Settings field unknown", field.getName()));
                    continue;
                }
                // Known fields are written only into the parsed copy; the reply carries an empty
                // element for each known group, plus any error elements.
                currentField.setText(field.getText());
            }
        }
        // Stored even when some groups or fields were rejected, so the known fields of a partly
        // bad request still take effect.
        xbeeSetting.put(addr, currentSettings.asXML());
        return setSettingResponse;
    }

    public String addXbeeNode() {
        String xbExtendedAddress = generateXbeeAddress();
        addXbeeNode(xbExtendedAddress);
        return xbExtendedAddress;
    }

    
    /**
     * Initial fields go into the radio group of the new node's state and settings XML; an unknown
     * field name throws IllegalArgumentException after the node has already been added.
     */
    public String addXbeeNode(Map<String, String> initialStateFields, Map<String, String> initialSettingFields) {
        String xbExtendedAddress = generateXbeeAddress();
        
        addXbeeNode(xbExtendedAddress);
        
        if (initialStateFields != null) {
            setQueryField(xbeeState, xbExtendedAddress, initialStateFields);
        }

        if (initialSettingFields != null) {
            setQueryField(xbeeSetting, xbExtendedAddress, initialSettingFields);
        }
        return xbExtendedAddress;
    }
    
    private void addXbeeNode(String xbExtendedAddress) {
        xbeeNodeAddresses.add(xbExtendedAddress);
        // Each node starts from the template strings; later edits replace the map value, so
        // templates stay unchanged.
        xbeeSetting.put(xbExtendedAddress, xbeeQuerySettingTemplate);
        xbeeState.put(xbExtendedAddress, xbeeQueryStateTemplate);
    }
     
    public String getQuerySettingField(String xbExtendedAddress, String fieldName) {
        return getQueryField(xbeeSetting, xbExtendedAddress, fieldName);
    }
    
    public String getQueryStateField(String xbExtendedAddress, String fieldName) {
        return getQueryField(xbeeState, xbExtendedAddress, fieldName);
    }

    /**
     * Parses the node's stored XML on every call and reads a child of its radio element; a field
     * name absent there gives null.
     */
    private String getQueryField(Map<String, String> queryDataSource, 
            String xbExtendedAddress, String fieldName) {
        String xbeeQueryData = queryDataSource.get(xbExtendedAddress);
        if (xbeeQueryData == null) {
            throw new IllegalArgumentException("Unknown node: " + xbExtendedAddress);
        }

        Element xbeeQueryElement  = null;
        try {
            xbeeQueryElement = DocumentHelper.parseText(xbeeQueryData).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalStateException("XBee query data is unparseable");
        }
        return xbeeQueryElement.element("radio").elementText(fieldName);
    }
    
    public void setQuerySettingField(String xbExtendedAddress, String fieldName, String fieldValue) {
        setQueryField(xbeeSetting, xbExtendedAddress, Collections.singletonMap(fieldName, fieldValue));
    }
    
    public void setQueryStateField(String xbExtendedAddress, String fieldName, String fieldValue) {
        setQueryField(xbeeState, xbExtendedAddress, Collections.singletonMap(fieldName, fieldValue));
    }
    
    /**
     * All fields are applied to one parsed copy and stored only after the loop, so an unknown
     * field throws before anything is saved and earlier fields in the same map are discarded too.
     */
    private void setQueryField(Map<String, String> queryDataSource, String xbExtendedAddress, 
            Map<String, String> fields) {
        String xbeeQueryData = queryDataSource.get(xbExtendedAddress);
        if (xbeeQueryData == null) {
            throw new IllegalArgumentException("Unknown node: " + xbExtendedAddress);
        }
        
        Element xbeeQueryElement = null;
        try {
            xbeeQueryElement = DocumentHelper.parseText(xbeeQueryData).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalStateException("XBee query data is unparseable");
        }
        
        Element radioGroup = xbeeQueryElement.element("radio");
        for (Map.Entry<String, String> fieldEntry : fields.entrySet()) {
            
            Element field = radioGroup.element(fieldEntry.getKey());
            if (field == null) {
                throw new IllegalArgumentException("Unknown field: " + fieldEntry.getKey());
            } 
            field.setText(fieldEntry.getValue());
        }
        queryDataSource.put(xbExtendedAddress, xbeeQueryElement.asXML());
    }

    /**
     * The first three bytes are fixed and the other five random. Each byte is masked to 0-255 and
     * printed as two hex digits with a colon; the last colon is removed, the text uppercased and
     * "!" appended. Example: -94 & 0xFF is 162, printed A2, so the result starts with 00:08:A2 and
     * is 24 characters long.
     */
    public static String generateXbeeAddress() {
        byte[] id = new byte[8];
        random.nextBytes(id);
        id[0] = 0;
        id[1] = 8;
        id[2] = -94;

        StringBuffer sb = new StringBuffer();
        for (byte b : id) {
            sb.append(String.format("%02x:", b & 0XFF));
        }
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString().toUpperCase() + "!";
    }

    public Element getXbeeQuerySetting(Element querySettingElem)
        throws DocumentException {

        String addr = querySettingElem.attributeValue("addr");

        String xbeeNodeSetting = null;
        // An addr attribute is looked up as given with no fallback; only a missing attribute falls
        // back to the first node.
        if (addr != null) {
            xbeeNodeSetting = xbeeSetting.get(addr);
        } else if (xbeeNodeAddresses.size() > 0) {
            xbeeNodeSetting = xbeeSetting.get(xbeeNodeAddresses.get(0));
        }
        if (xbeeNodeSetting == null) {
            Element errorElem = DocumentHelper.createElement("query_setting");
            errorElem.addText(QUERY_SETTING_NODE_NOT_FOUND);
            return errorElem;
        }
        // Parsed fresh, so adding the addr attribute changes only the returned element, not the
        // stored string.
        Element xbeeNodeSettingElement = DocumentHelper.parseText(xbeeNodeSetting).getRootElement();

        if (addr != null) {
            xbeeNodeSettingElement.addAttribute("addr", addr);
        }

        return xbeeNodeSettingElement;
    }

    public Element getXbeeQueryState(Element queryStateElem)
        throws DocumentException {
        String addr = queryStateElem.attributeValue("addr");

        String xbeeNodeState = null;
        // Same lookup rule as query_setting: a named address must exist, otherwise the first node
        // is used only when no address is given.
        if (addr != null) {
            xbeeNodeState = xbeeState.get(addr);
        } else if (xbeeNodeAddresses.size() > 0) {
            xbeeNodeState = xbeeState.get(xbeeNodeAddresses.get(0));
        }
        if (xbeeNodeState == null) {
            Element errorElem = DocumentHelper.createElement("query_state");
            errorElem.addText(QUERY_STATE_NODE_NOT_FOUND);
            return errorElem;
        }
        Element xbeeNodeStateElement = DocumentHelper.parseText(xbeeNodeState).getRootElement();

        if (addr != null) {
            xbeeNodeStateElement.addAttribute("addr", addr);
        }

        return xbeeNodeStateElement;
    }

    public XbeeManager() {
        
    }
    
    /**
     * Constructor with xbee template objects. Can be used by an XbeeManagerFactory to provide
     * consistent configuration.
     * @param discoverNodes XML template for the xbee discover node response
     * @param getSetting XML template for the xbee query setting response
     * @param getState XML template for the xbee query state response
     */
    public XbeeManager(String discoverNodes, String getSetting, String getState) {
        this.xbeeDiscoverNodeTemplate = discoverNodes;
        this.xbeeQuerySettingTemplate = getSetting;
        this.xbeeQueryStateTemplate = getState;
    }

    /**
     * Changes the passed element in place, and only when it already has zigbee_state/gateway_addr
     * and at least one node exists; otherwise it is left as is.
     */
    public void injectGatewayState(Element rciReplyResponse) {
        // if we have XBees then provide our first virtualized XBee connected node as the gateway
        Element zigbeeStateElement = rciReplyResponse.element("zigbee_state");
        if (zigbeeStateElement != null) {
            Element gatewayAddr = zigbeeStateElement.element("gateway_addr");
            if (gatewayAddr != null && xbeeNodeAddresses.size() > 0) {
                gatewayAddr.setText(xbeeNodeAddresses.get(0));
            }
        }
    }

    /**
     * Builds an error element with an id attribute and desc and hint children, the shape used by
     * the discover and set_setting replies.
     */
    private Element createErrorElement(int id, String desc, String hint) {
        Element errorElement = DocumentHelper.createElement("error");
        errorElement.addAttribute("id", Integer.toString(id));
        errorElement.addElement("desc").setText(desc);
        errorElement.addElement("hint").setText(hint);
        return errorElement;
    }
}
