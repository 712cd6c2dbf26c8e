package com.pelviza.edpsim;

//Layers use these to notify other layers of events
enum EdpLayerNotification {
    /**
     * Sent through the pipeline in place of payloads. Handlers tell them apart from payloads by
     * type.
     */
    SECURITY_INITIALIZATION_PHASE,
    DISCOVERY_PHASE,
    //When the higher layers are done processing information
    //that resulted from being notified that discovery has occurred
    HIGHER_LAYER_INITIALIZATION_DONE;
}
