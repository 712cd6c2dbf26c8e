/*
 * Lists the outcomes of starting a CLI session, each with a numeric id and a readable message.
 */
package com.pelviza.xbee.cloud.models;

public enum CliStartStatus {
    SUCCESS(0, "Success"),
    GENERAL_ERROR(1, "General error"),
    NO_SESSIONS_AVAILABLE(2, "Maximum CLI sessions reached"),
    UNSUPPORTED_TERMINAL_MODE(3, "Unsupported terminal mode");

    private final int id;
    private final String message;

    private CliStartStatus(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Matches by id over values(), so get(2) gives NO_SESSIONS_AVAILABLE and an id outside 0 to 3
     * gives null, which callers must check.
     */
    public static CliStartStatus get(int id) {
        for (CliStartStatus status : CliStartStatus.values()) {
            if (status.getId() == id) {
                return status;
            }
        }
        return null;
    }

}
