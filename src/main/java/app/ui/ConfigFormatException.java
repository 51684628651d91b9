/*
 * A checked exception, so callers must catch or declare it; the failing line is available through
 * getMessage().
 */
package app.ui;

/**
 * A rule.conf line that cannot be parsed; the message is the line.
 */
public final class ConfigFormatException extends Exception {
    public ConfigFormatException(String line) {
        super(line);
    }
}
