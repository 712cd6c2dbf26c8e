/*
 * Serialises a list of samples to XML with XStream. The samples are written as direct children of
 * an idigi_data root element, with dates in ISO 8601 form and no back-references. One static
 * XStream is configured once when the class loads and serves every instance. The constructors
 * either take a ready list or wrap a single channel name and value, with a timestamp that may be
 * null, in a new one-element list.
 */
package com.pelviza.edpsim.facility.messaging;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias(value = "idigi_data")
public class DiaChannel {
    @XStreamImplicit
    List<DiaSample> samples;

    /**
     * The name coder writes '$' in names as "-_" and writes '_' as a single underscore rather than
     * the default doubled one.
     */
    private static final XStream xstream = new XStream(new StaxDriver(new XmlFriendlyNameCoder("-_", "_")));
    static {
        // With NO_REFERENCES, a sample that appears twice is written out in full both times rather
        // than as a reference to the first.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.processAnnotations(DiaSample.class);
        xstream.processAnnotations(DiaChannel.class);
        xstream.registerConverter(new ISO8601DateConverter());
    }

    public DiaChannel(List<DiaSample> samples) {
        this.samples = samples;
    }

    public DiaChannel(String channelName, String value) {
        this(channelName, value, null);
    }

    public DiaChannel(String channelName, String value, Date timestamp) {
        samples = new ArrayList<>();
        samples.add(new DiaSample(channelName, value, timestamp));
    }

    public List<DiaSample> getSamples() {
        return samples;
    }

    public void setSamples(List<DiaSample> samples) {
        this.samples = samples;
    }

    public String buildXml() {
        return xstream.toXML(new DiaChannel(samples));
    }
    
}
