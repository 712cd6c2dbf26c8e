/*
 * Holds the three XBee reply templates and a starting node count, and creates an XbeeManager per
 * device from them. defaultFactory reads the templates from one XML classpath resource;
 * initialNodeCount can be chained before build, which then adds that many randomly addressed nodes
 * to each new manager.
 */
package com.pelviza.edpsim.facility.xbee;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.rci.RciProcessorFactory;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class XbeeManagerFactory {

    private static final String DEFAULT_RCI_FILE = "/default_xbee_rci.xml";

    /** XML for discover node response */
    private String xbeeDiscoverNodeTemplate;

    /** XML for query Xbee setting response */
    private String xbeeQuerySettingTemplate;

    /** XML for query Xbee state response */
    private String xbeeQueryStateTemplate;
    
    /**
     * Zero by default, so managers start with no nodes unless this is raised.
     */
    private int initialNodeCount = 0;
    
    
    public XbeeManagerFactory(String xbeeDiscoverNodeTemplate, String xbeeQuerySettingTemplate, String xbeeQueryStateTemplate) {
        this.xbeeDiscoverNodeTemplate = xbeeDiscoverNodeTemplate;
        this.xbeeQuerySettingTemplate = xbeeQuerySettingTemplate;
        this.xbeeQueryStateTemplate = xbeeQueryStateTemplate;
    }

    
    public XbeeManagerFactory initialNodeCount(int initialNodeCount) {
        this.initialNodeCount = initialNodeCount;
        return this;
    }

    public static synchronized XbeeManagerFactory defaultFactory() {
        // The path starts with a slash, so it is resolved from the classpath root whatever class
        // loads it.
        InputStream in = RciProcessorFactory.class.getResourceAsStream(DEFAULT_RCI_FILE);
        try {
            // InputStreamReader is given no charset, so the resource is decoded with the platform
            // default.
            String configXML = CharStreams.toString(new InputStreamReader(in));
            Document doc = DocumentHelper.parseText(configXML); 
            // Each template is the serialized XML of one child of the rci_elements root, found by
            // XPath.
            String xbeeDiscoverNodeTemplate = doc.selectSingleNode("/rci_elements/discover").asXML();
            String xbeeQuerySettingTemplate = doc.selectSingleNode("/rci_elements/query_setting").asXML();
            String xbeeQueryStateTemplate = doc.selectSingleNode("/rci_elements/query_state").asXML();
            return new XbeeManagerFactory(xbeeDiscoverNodeTemplate, xbeeQuerySettingTemplate, xbeeQueryStateTemplate);
        } catch (IOException e) {
            throw new RuntimeException("There was a problem reading: " + DEFAULT_RCI_FILE, e);
        } catch (DocumentException e) {
            throw new RuntimeException("There was a problem parsing: " + DEFAULT_RCI_FILE, e);
        } finally {
            // A failure to close throws from the finally block, and that exception replaces any
            // thrown from the try block.
            try {
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("Problem closing input stream", e);
            }
        }
    }

    /**
     * Every call returns a new manager with its own node list but the same template strings; a
     * count of zero or less adds no nodes.
     */
    public XbeeManager build(EdpDevice edpDevice) {
      
        XbeeManager xbeeManager = new XbeeManager(xbeeDiscoverNodeTemplate, xbeeQuerySettingTemplate, xbeeQueryStateTemplate);
        
        for (int i = 0; i < initialNodeCount; ++i) {
            xbeeManager.addXbeeNode();
        }
        return xbeeManager;
    }
}
