package uk.co.elririx.cphelpers.logging;

import java.io.File;

public class NullDebugLog implements IDebugLog {
    @Override
    public void log(Object obj, String message) {

    }

    @Override
    public void error(Object obj, Throwable ex) {

    }

    @Override
    public void error(Object obj, String message, Throwable ex) {

    }

    @Override
    public File getDebugLog() {
        return null;
    }
}
