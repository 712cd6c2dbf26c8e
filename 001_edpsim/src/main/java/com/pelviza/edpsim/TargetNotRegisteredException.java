package com.pelviza.edpsim;

/**
 * Thrown when a data service request names a target that has no callback registered on the
 * device. Unchecked, so callers need not catch or declare it.
 */
public class TargetNotRegisteredException extends RuntimeException {

    private static final long serialVersionUID = 2417059838412653079L;

    public TargetNotRegisteredException(String message) {
        super(message);
    }
}
