/*
 * Checked exception whose only constructor requires a message.
 */
package co.evmetec.sdk.repository;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
