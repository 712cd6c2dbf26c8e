package com.pelviza.edpsim.facility.messaging;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

/**
 * One DIA channel sample, written by {@link DiaChannel} as
 * {@code <sample><name/><value/><timestamp/></sample>}. A null timestamp is left out.
 */
@XStreamAlias(value = "sample")
public class DiaSample {
    private String name;
    private String value;
    private Date timestamp;

    public DiaSample(String name, String value, Date timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
