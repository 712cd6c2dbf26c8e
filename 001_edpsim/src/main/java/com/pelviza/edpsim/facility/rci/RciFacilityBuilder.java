package com.pelviza.edpsim.facility.rci;

import com.pelviza.edpsim.EdpDevice;
import com.pelviza.edpsim.facility.FacilityBuilder;
import com.pelviza.edpsim.facility.FacilityID;
import com.pelviza.edpsim.rci.RciProcessor;
import com.pelviza.edpsim.rci.RciProcessorSettable;

/**
 * Collects settings for RciFacility. Defaults are zlib on and 1500-byte chunks. Each build makes a
 * separate facility, so reassembly state is never shared between devices.
 */
public class RciFacilityBuilder implements FacilityBuilder, RciProcessorSettable {

    /**
     * Stays null unless setRciProcessor is called before build, and build passes it on as is.
     */
    private RciProcessor rciProcessor;
    private boolean useZlibCompression = true;
    private int chunkSize = 1500;
    
    /**
     * Instances come only from defaultBuilder.
     */
    private RciFacilityBuilder() {
        
    }
    
    public static RciFacilityBuilder defaultBuilder() {
        return new RciFacilityBuilder();
    }
    
    @Override
    public int getFacilityID() {
        return FacilityID.RCI_FACILITY.getID();
    }

    @Override
    public void setRciProcessor(RciProcessor rciProcessor) {
        this.rciProcessor = rciProcessor;
    }

    /**
     * Meant to enable/disable use of zlib compression when replying to
     * RCI requests from the cloud; the argument is currently ignored and
     * zlib compression is always used.
     * @param useZlibCompression ignored
     * @return this factory, so that calls can be chained 
     */
    public RciFacilityBuilder useZlibCompression(boolean useZlibCompression) {
        this.useZlibCompression = true;
        return this;
    }
    
    /**
     * Sets the maximum size for any facility message containing a data chunk.
     * @param chunkSize maximum size for any facility message containing a data chunk.
     * @return this factory, so that calls can be chained 
     */
    public RciFacilityBuilder chunkSize(int chunkSize) {
        // Not checked here. It must be positive, because RciFacility advances its chunk offset by
        // this value.
        this.chunkSize = chunkSize;
        return this;
    }

    @Override
    public RciFacility build(EdpDevice device) {
        return new RciFacility(device, rciProcessor, useZlibCompression, chunkSize);
    }

}
