package com.pelviza.edpsim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//Used to group together many downstream messages for EDP to send at once
public class EdpDownstreamMessageGroup {
    
    /**
     * Kept in insertion order. EdpEncoder writes all of the messages into one buffer in this
     * order, so they go out in a single write.
     */
    private List<EdpDownstreamMessage> messages;
    
    public EdpDownstreamMessageGroup() {
        messages = new ArrayList<EdpDownstreamMessage>();
    }
    
    public void addMessage(EdpDownstreamMessage msg) {
        messages.add(msg);
    }
    
    public Iterator<EdpDownstreamMessage> iterator() {
        return messages.iterator();
    }
}
