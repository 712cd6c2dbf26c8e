package com.pelviza.edpsim;

/**
 * A listener for connection events.
 */
public interface ConnectionListener<T> {

    /**
     * The listener interface for receiving connection events of an EdpDevice. Activate 
     * any number of client application components to take action based on the devices 
     * connecting.
     */
    interface ConnectListener {

        /**
         * This method is called when an {@link EdpDevice} connects to the server.
         * 
         * @param edpDevice The device that has connected.
         */
        void onConnect(EdpDevice edpDevice);
    }

    /**
     * The listener interface for receiving disconnection events of an EdpDevice.
     * Activate any number of client application components to take action based
     * on the devices disconnecting.
     */
    interface DisconnectListener {

        /**
         * This method is called when an {@link EdpDevice} disconnects from the server.
         * 
         * @param edpDevice The device that has disconnected or closed.
         */
        void onDisconnect(EdpDevice edpDevice);
    }

    /**
     * The listener interface for receiving connection failure events of an EdpDevice.
     */
    interface ConnectFailedListener {

        /**
         * This method is called when an {@link EdpDevice} fails to connect to the server.
         * 
         * @param edpDevice The device that has failed to connect.
         */
        void onConnectFailed(EdpDevice edpDevice);
    }

    /**
     * Handle a connection.
     *
     * @param connectable The object that has connected.
     */
    void connection(T connectable);

    /**
     * Handle a disconnection.
     *
     * @param connectable The object that has disconnected.
     */
    void disconnection(T connectable);

    /**
     * Handle a connection failure.
     *
     * @param connectable The object that has failed to connect.
     */
    default void connectionFailed(T connectable) {
    }

    /**
     * Delivers the connection listener events to the separate listener types.
     */
    class DelegatingConnectionListener implements ConnectionListener<EdpDevice> {

        /**
         * Any of these may be null; the matching event is then dropped silently.
         */
        private ConnectListener connectListener;
        private DisconnectListener disconnectListener;
        private ConnectFailedListener connectFailedListener;

        /**
         * Any subset of listeners may be passed, with null for the ones not needed.
         */
        public DelegatingConnectionListener(ConnectListener connectListener,
                DisconnectListener disconnectListener,
                ConnectFailedListener connectFailedListener)
        {
            this.connectListener = connectListener;
            this.disconnectListener = disconnectListener;
            this.connectFailedListener = connectFailedListener;
        }

        @Override
        public void connection(EdpDevice edpDevice) {
            if (connectListener != null) {
                connectListener.onConnect(edpDevice);
            }
        }

        @Override
        public void disconnection(EdpDevice edpDevice) {
            if (disconnectListener != null) {
                disconnectListener.onDisconnect(edpDevice);
            }
        }

        @Override
        public void connectionFailed(EdpDevice edpDevice) {
            // Overrides the interface's no-op default, so failures reach a listener when one is
            // given.
            if (connectFailedListener != null) {
                connectFailedListener.onConnectFailed(edpDevice);
            }
        }

    }

}
