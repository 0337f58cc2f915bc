/*
 * Contract for logging messages and errors against a source object and for getting the log file.
 */
package uk.co.elririx.cphelpers.logging;

import java.io.File;

public interface IDebugLog {

    void log(Object source, String message);

    void error(Object source, Throwable ex);

    void error(Object source, String message, Throwable ex);

    File getDebugLog();

}
