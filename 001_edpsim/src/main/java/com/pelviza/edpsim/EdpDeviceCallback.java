/*
 * Defines how a simulated device answers a request, and how each answer target is described. A
 * handler implements `process`. `PayloadType` maps each payload kind to a byte code, an external
 * name and a flag for whether a schema is required. `Definition` holds a handler with its name,
 * payload type and optional schema, and its fields never change after construction. Lookups by
 * code or by external name throw `IllegalArgumentException` when nothing matches.
 */
package com.pelviza.edpsim;

import java.util.Arrays;
import java.util.Objects;

/**
 * A handler used during device request processing.
 */
public interface EdpDeviceCallback {

    /**
     * Processes an incoming device request.
     *
     * @param payload
     *          the content of the device request.
     *
     * @param device
     *          the device that received the request.
     *
     * @return the response to the device request.
     */
    String process(String payload, EdpDevice device);

    /**
     * The valid payload types for a callback definition
     */
    enum PayloadType {
        // External name "unspecified", no schema.
        Default((byte) 0x00, false, "unspecified"),
        // External name "none", no schema.
        None((byte) 0x01, false, "none"),
        // External name "select", requires a schema.
        MultiChoice((byte) 0x02, true, "select");

        final byte type;
        final boolean hasSchema;
        final String externalName;
        
        PayloadType(byte payloadType, boolean hasSchema, String externalName) {
            this.type = payloadType;
            this.hasSchema = hasSchema;
            this.externalName = externalName;
        }

        public byte type() {
            return type;
        }

        public boolean hasSchema() {
            return hasSchema;
        }

        public String externalName() {
            return externalName;
        }

        /**
         * This overloads the enum's generated `valueOf(String)`. It compares each byte code,
         * widened to int, with the argument, so 2 returns `MultiChoice`, while 0x100 matches no
         * constant and throws with the message "0x100 is not a valid device request target payload
         * type".
         */
        public static PayloadType valueOf(int type) throws IllegalArgumentException {
            return Arrays.stream(PayloadType.values())
                .filter(p -> p.type() == type)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("0x" + Integer.toHexString(type)
                    + " is not a valid device request target payload type"));
        }

        /**
         * The match is exact and case-sensitive. A null argument matches nothing, because
         * `equals(null)` is false, so it throws rather than returning null.
         */
        public static PayloadType fromExternalName(String externalName) {
            return Arrays.stream(PayloadType.values())
                .filter(p -> p.externalName.equals(externalName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(externalName
                    + " is not a valid external name for a device request target payload type"));
        }
    }

    class Definition {

        /**
         * Returns null for every request. It fills the non-null callback slot when a target needs
         * no real handler.
         */
        public static final EdpDeviceCallback NULL_CALLBACK = (data, device) -> null;

        final EdpDeviceCallback callback;
        final String name;
        final PayloadType type;
        final String schema;
       
        /**
         * Registers a callback with the default payload type and no schema.
         * @param callback
         * @param name
         */
        public Definition(EdpDeviceCallback callback, String name) {
            this(callback, name, PayloadType.Default, null);
        }
        /**
         * These checks are plain asserts, so they run only when assertions are enabled. The name
         * must have 1 to 255 characters, but the schema must be shorter than 255. The schema rule
         * ties to the type: `MultiChoice` requires a schema, and `Default` and `None` must have
         * none.
         */
        public Definition(EdpDeviceCallback callback, String name, PayloadType type, String schema) {
            assert callback != null : "The callback/target was null";
            assert name != null && name.length() > 0 : "Callbacks/targets need a name";
            assert name.length() <= 255 : "The callback/target name was too long";
            assert type != null : "Payload type was null";
            assert type.hasSchema() == (schema != null) : "Schema requirement for payload type is not met";
            assert schema == null || schema.length() < 255 : "Schema was too long";
            this.callback = callback;
            this.name = name;
            this.type = type;
            this.schema = schema;
        }
        public EdpDeviceCallback getCallback() {
            return callback;
        }
        public String getName() {
            return name;
        }
        public PayloadType getType() {
            return type;
        }
        public String getSchema() {
            return schema;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Definition that = (Definition) o;

            // The callback is part of equality, so two definitions with the same name, type and
            // schema but different handler objects are not equal. The type is compared with `==`
            // because enum constants are unique.
            return Objects.equals(callback, that.callback) &&
                Objects.equals(name, that.name) &&
                type == that.type &&
                Objects.equals(schema, that.schema);
        }
        @Override
        public int hashCode() {
            return Objects.hash(callback, name, type, schema);
        }
        @Override
        public String toString() {
            // The callback is left out of this text.
            return "Definition{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", schema='" + schema + '\'' +
                '}';
        }
        
    }

}
