package com.pelviza.xbee.cloud.models;

/**
 * Implemented by CloudAccount for DRM and IoTSuiteAccount for IoT Suite. hasValidCredentials()
 * signals success with null, not a boolean.
 */
public interface IAccount {

    /**
     * Returns the account type.
     *
     * @return The account type.
     *
     * @see AccountType#DRM
     * @see AccountType#IOT_SUITE
     */
    AccountType getType();

    /**
     * Returns the account user.
     *
     * @return The account user.
     */
    String getUser();

    /**
     * Returns the account password.
     *
     * @return The account password.
     */
    String getPassword();

    /**
     * Returns the account host.
     *
     * @return The account host.
     */
    String getHost();

    /**
     * Returns the view web URL.
     *
     * @return The view web URL.
     */
    String getWebUrl();

    /**
     * Checks whether the account credentials are valid.
     *
     * @return {@code null} if the credentials are valid, otherwise an error
     *         message describing why they are not.
     */
    String hasValidCredentials();
}
