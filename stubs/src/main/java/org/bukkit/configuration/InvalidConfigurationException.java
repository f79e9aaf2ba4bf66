/*
 * Stand-in for the Paper API: org.bukkit.configuration.InvalidConfigurationException, text that is
 * not a valid configuration; a YAML error keeps the parser's message ("line N, column M").
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
