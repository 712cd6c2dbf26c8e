// Stand-in for the maker's RCI library: the hook through which set_setting turns the plain text
// of a password-type field into the value that is stored (a hash).
package com.pelviza.rci;

/**
 * Turns the plain text of a password field into the value to store.
 */
public interface PasswordTransformer {

    /**
     * @param field the field being set (may be null when there is no field, e.g. from a tool)
     * @param value the plain text sent
     * @return the value to store
     */
    String transformPassword(RciSetting.ValueField field, String value);
}
