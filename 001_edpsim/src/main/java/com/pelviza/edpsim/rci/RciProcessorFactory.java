package com.pelviza.edpsim.rci;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.connection.RebootListener;
import com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.PooledDocumentHelper;
import com.pelviza.rci.PasswordTransformer;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Factory for creating RCI Processor that all the default settings preconfigured.
 */
public class RciProcessorFactory {

    private static final String DEFAULT_RCI_FILE = "/default_rci.xml";

    // the pre-configured Factory
    private static RciProcessorFactory DEFAULT_FACTORY = null;

    // either XML that matches the querySetting structure from the query_setting RCI
    // command or the value of the device that would be enumerated with the query_setting
    // RCI command.
    private String querySetting;

    // either XML that matches the queryState structure from the query_state RCI
    // command or the value of the device that would be enumerated with the query_state
    // RCI command.
    private String queryState;

    // either XML descriptors or the value that will be returned from a device that implemented
    // the descriptors.
    private Map<String, String> descriptors;

    // Interceptor to process RCI calls when this RciProcessor is used.
    private RciInterceptor rciInterceptor;
    // Intercepts Reboots of the device.
    private RebootListener rebootListener;
    // The password transformer to use. Defaults to BCrypt.
    private PasswordTransformer passwordTransformer = new BCryptPasswordTransformer();

    // Customize the device's state and the built RciProcessor.
    private BiFunction<EdpDevice, String, String> stateGenerator;
    /**
     * Runs once per build, after the processor is constructed.
     */
    private BiConsumer<EdpDevice, RciProcessor> rciProcessorCustomizer;

    /**
     * Protected constructor for the Factory to allow this class to create a
     * new instance of an RciProcessorFactory.
     *
     * @param querySetting the default querySettings
     * @param queryState the default queryState
     * @param descriptors the default RCI descriptors
     */
    protected RciProcessorFactory(String querySetting,
            String queryState,
            Map<String, String> descriptors) {
        // The descriptor map is kept by reference. setDescriptor writes into it, and every
        // processor built from this factory holds the same map.
        this.querySetting = querySetting;
        this.queryState = queryState;
        this.descriptors = descriptors;
    }

    /**
     * Sets the RciInterceptor for this RciProcessor
     *
     * @param rciInterceptor the given @{code RciInterceptor}
     * @return The given Factory
     */
    public RciProcessorFactory interceptor(final RciInterceptor rciInterceptor) {
        this.rciInterceptor = rciInterceptor;
        return this;
    }

    /**
     * Sets the RebootListener for this RciProcessor
     *
     * @param rebootListener the @{code RebootListener}
     *
     * @return The given Factory
     */
    public RciProcessorFactory rebootListener(final RebootListener rebootListener) {
        this.rebootListener = rebootListener;
        return this;
    }

    /**
     * Allows users to set a custom PasswordTransformer.
     *
     * @param passwordTransformer the PasswordTransformer to use.
     *
     * @return This factory for chaining commands.
     */
    public RciProcessorFactory passwordTransformer(final PasswordTransformer passwordTransformer) {
        this.passwordTransformer = passwordTransformer;
        return this;
    }

    /**
     * Create a new instance for the pre-configured Factory.
     *
     * @return a new instance of a {@link RciProcessorFactory} with pre-configured
     *      default settings.
     */
    public synchronized static RciProcessorFactory defaultFactory() {
        // The default resource is parsed once, under the class lock. If loading throws,
        // DEFAULT_FACTORY stays null and the next call tries again.
        if (DEFAULT_FACTORY == null) {
            DEFAULT_FACTORY = loadDefaultFactory();
        }
        // Each call returns a fresh factory, so interceptor, listener and customizers are not
        // shared. The descriptors map is a copy of the cached default's, so setDescriptor on one
        // default factory leaves the others unchanged.
        return new RciProcessorFactory(DEFAULT_FACTORY.querySetting,
                                       DEFAULT_FACTORY.queryState,
                                       new HashMap<String,String>(DEFAULT_FACTORY.descriptors));
    }

    /**
     * Create a new instance for a new Factory that loads it description values from the given {@code configFile}.
     *
     * @param configFile the configuration file
     *
     * @return the new {@link RciProcessorFactory} that loaded its value from the given {@code configFile}.
     *
     * @throws IOException If there is any error reading the file.
     */
    public static RciProcessorFactory loadFrom(File configFile) throws IOException {
        // The file is always decoded as UTF-8.
        String xml = Files.toString(configFile, Charsets.UTF_8);
        return loadFrom(xml);
    }

    /**
     * Create a new instance for a new Factory that loads it description values from the given {@code configXML}.
     *
     * @param configXML the custom XML with the Factory configuration.
     *
     * @return the new {@link RciProcessorFactory} that loaded its value from the given {@code configXML}.
     *
     * @throws RuntimeException if there is any error parsing the given XML.
     */
    public static RciProcessorFactory loadFrom(String configXML) {
        try {
            Document doc = DocumentHelper.parseText(configXML);
            return new RciProcessorFactory(loadQuerySetting(doc),
                                           loadQueryState(doc),
                                           loadDescriptors(doc));
        } catch (DocumentException e) {
            throw new RuntimeException("Problem parsing configXML.", e);
        }
    }

    /**
     * Create a new instance for a new Factory that loads it description values from the given {@code configXML}.
     *
     * @param configXML the custom XML with the Factory configuration as a stream of characters.
     *
     * @return the new {@link RciProcessorFactory} that loaded its value from the given {@code configXML}.
     *
     * @throws RuntimeException if there is any error parsing the given XML.
     */
    public static RciProcessorFactory loadFrom(InputStream configXML) {
        // The stream is closed on both success and failure.
        try (InputStream is = configXML) {
            Document doc = PooledDocumentHelper.parse(configXML);
            return new RciProcessorFactory(loadQuerySetting(doc),
                                           loadQueryState(doc),
                                           loadDescriptors(doc));
        } catch (DocumentException e) {
            throw new RuntimeException("Problem parsing configXML.", e);
        } catch (IOException e) {
            throw new RuntimeException("There was a problem with the stream.", e);
        }
    }

    /**
     * Set the function that can generate device state
     *
     * @param stateGenerator a function that may produce a custom state representation for the device.
     *
     * @return the factory for chaining commands.
     */
    public RciProcessorFactory setStateGenerator(BiFunction<EdpDevice, String, String> stateGenerator) {
        this.stateGenerator = stateGenerator;
        return this;
    }

    /**
     * Set the customizer that will be run when the instance of {@link RciProcessor}
     * is created.
     *
     * @param rciProcessorCustomizer the custom RCI Processor Customizer.
     *
     * @return the factory for chaining commands.
     *
     * @see #setStateGenerator(BiFunction)
     */
    public RciProcessorFactory setRciProcessorCustomizer(BiConsumer<EdpDevice, RciProcessor> rciProcessorCustomizer) {
        this.rciProcessorCustomizer = rciProcessorCustomizer;
        return this;
    }

    /**
     * Build a new instance of the {@link RciProcessor}
     *
     * @param device the {@link EdpDevice} that will own the new instance of {@link RciProcessor} to be created.
     *
     * @return the new instance of the {@link RciProcessor}.
     */
    public RciProcessor build(EdpDevice device) {
        // The generator receives the device and the configured state. Its result is used only for
        // this processor, and the factory's queryState stays unchanged.
        String deviceState = queryState;
        if (stateGenerator != null) {
            deviceState = stateGenerator.apply(device, deviceState);
        }

        RciProcessor rciProcessor = new RciProcessor(device,
                                                     querySetting,
                                                     deviceState,
                                                     descriptors,
                                                     rciInterceptor,
                                                     rebootListener,
                                                     passwordTransformer);
        // Runs after the constructor, so the device's "current" and "stored" settings are already
        // set when the customizer sees the processor.
        if (rciProcessorCustomizer != null) {
            rciProcessorCustomizer.accept(device, rciProcessor);
        }
        return rciProcessor;
    }

    private static String loadQuerySetting(Document doc) {
        // Precondition: the config must contain /rci_elements/query_setting. If it is absent,
        // selectSingleNode returns null and this throws NullPointerException.
        return doc.selectSingleNode("/rci_elements/query_setting").asXML();
    }

    private static String loadQueryState(Document doc) {
        // Same precondition for /rci_elements/query_state.
        return doc.selectSingleNode("/rci_elements/query_state").asXML();
    }

    private static Map<String,String> loadDescriptors(Document doc) {
        Map<String,String> descriptors = new HashMap<String,String>();
        // Only query_descriptor elements directly under the root are read. A later descriptor with
        // the same name replaces an earlier one.
        List<Element> queryDescriptorElems = doc.getRootElement().elements("query_descriptor");
        for (Element queryDescriptorElem: queryDescriptorElems) {
            // An explicit name attribute takes precedence over the derived path.
            String descriptorName = queryDescriptorElem.attributeValue("name");
            if (descriptorName == null) {
                descriptorName = getDescriptorName(queryDescriptorElem);
            }
            descriptors.put(descriptorName, queryDescriptorElem.asXML());
        }

        return descriptors;
    }

    private static String getDescriptorName(Element queryDescriptorElem) {
        // If the full DM or path for the descriptor isn't specified then scan the descriptor
        // document for the first element and attribute to use as the DM path.
        String dmName = "";
        Element descriptorElement = queryDescriptorElem.elements().get(0);
        while (!descriptorElement.getName().equals("descriptor")) {
            dmName = descriptorElement.getName();
            if (descriptorElement.attributes().size() > 0) {
                // only scan the first attribute
                Attribute attr = descriptorElement.attribute(0);
                dmName += "[@" + attr.getName() + "=\"" + attr.getValue() + "\"]";
            }
            dmName += "/";
            descriptorElement = descriptorElement.elements().get(0);
        }
        Element descriptorElementAttr = descriptorElement.element("attr");
        dmName += descriptorElement.attributeValue("element");
        if (descriptorElementAttr != null && descriptorElementAttr.attributeValue("value") != null) {
            dmName += "[@" + descriptorElementAttr.attributeValue("name") + "=\"" + descriptorElementAttr.attributeValue("value") + "\"]";
        }
        return dmName;
    }


    private static RciProcessorFactory loadDefaultFactory() {
        // The leading slash makes this an absolute classpath path. If the resource is missing, in
        // is null and the reader or the finally block throws NullPointerException.
        InputStream in = RciProcessorFactory.class.getResourceAsStream(DEFAULT_RCI_FILE);
        try {
            // The reader uses the platform default charset, unlike loadFrom(File), which uses
            // UTF-8.
            String configXML = CharStreams.toString(new InputStreamReader(in));
            Document doc = DocumentHelper.parseText(configXML);
            return new RciProcessorFactory(loadQuerySetting(doc),
                                           loadQueryState(doc),
                                           loadDescriptors(doc));
        } catch (IOException e) {
            throw new RuntimeException("There was a problem reading: " + DEFAULT_RCI_FILE, e);
        } catch (DocumentException e) {
            throw new RuntimeException("There was a problem parsing: " + DEFAULT_RCI_FILE, e);
        } finally {
            try {
                // An exception thrown here replaces any exception already thrown from the try
                // block.
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("Problem closing input stream", e);
            }
        }
    }

    /**
     * Sets the given descriptor into the currently configured descriptors available to the RciProcessor.
     *
     * @param descriptorName the name for the descriptor to create.
     * @param descriptor the descriptor
     *
     * @return This factory instance.
     */
    public RciProcessorFactory setDescriptor(String descriptorName, String descriptor) {
        // The map is shared with processors already built from this factory, so the new
        // descriptor becomes visible to them too.
        descriptors.put(descriptorName, descriptor);
        return this;
    }

    /**
     * Returns the RCI descriptor with the given name or path.
     *
     * @param descriptorName the name of the descriptor.
     *
     * @return the descriptor or {@code null} if it is not found.
     */
    public String getDescriptor(String descriptorName) {
        return descriptors.get(descriptorName);
    }
}
