/*
 * Logging sink with tagged debug messages and error messages carrying a throwable.
 */
package uk.co.elririx.smartforms.interfaces;

public interface ISmartFormsLogger {
    void debug(String tag, String message);
    void error(String tag, Throwable ex, String message);
}
