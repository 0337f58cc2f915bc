package uk.co.elririx.cphelpers.logging;

import java.io.File;

public interface IDebugLog {

    void log(Object obj, String message);

    void error(Object obj, Throwable ex);

    void error(Object obj, String message, Throwable ex);

    File getDebugLog();

}
