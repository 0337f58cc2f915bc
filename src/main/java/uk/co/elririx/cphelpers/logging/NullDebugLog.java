/*
 * An IDebugLog that does nothing: every method ignores its arguments, and getDebugLog returns
 * null, so callers must handle a missing log file.
 */
package uk.co.elririx.cphelpers.logging;

import java.io.File;

public class NullDebugLog implements IDebugLog {
    @Override
    public void log(Object source, String message) {

    }

    @Override
    public void error(Object source, Throwable ex) {

    }

    @Override
    public void error(Object source, String message, Throwable ex) {

    }

    @Override
    public File getDebugLog() {
        return null;
    }
}
