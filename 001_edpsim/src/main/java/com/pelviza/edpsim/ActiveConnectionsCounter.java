package com.pelviza.edpsim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts how many connections are currently active.
 */
class ActiveConnectionsCounter {
    /**
     * Atomic so that connect and close events arriving on different I/O threads can update the
     * count without extra locking.
     */
    private AtomicInteger counter;

    ActiveConnectionsCounter() {
        counter = new AtomicInteger();
    }

    /**
     * Increase the connections count by 1. Called when a new connection is made to the server.
     */
    void newConnection() {
        counter.incrementAndGet();
    }

    /**
     * Decrease the connections count by 1. Called when a connection is closed.
     */
    void connectionClosed() {
        // Paired with newConnection; a close without a matching connect would drive the count
        // below zero.
        counter.decrementAndGet();
    }

    /**
     * Get the current active connections count.
     * 
     * @return the current count.
     */
    int getCount() {
        return counter.get();
    }
}
