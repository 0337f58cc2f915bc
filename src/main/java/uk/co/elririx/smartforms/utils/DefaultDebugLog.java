/*
 * Writes debug and error messages to the Android log.
 */
package uk.co.elririx.smartforms.utils;

import android.util.Log;

import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;

public class DefaultDebugLog implements ISmartFormsLogger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void error(String tag, Throwable ex, String message) {

        // With exception message "timeout" and message "load", the result is "timeout", a blank
        // line, then two spaces and "load".
        String errorMessage = "";
        if (ex != null) errorMessage+=ex.getMessage();
        if (message != null) errorMessage+="\n\n  "+message;

        Log.e(tag,errorMessage);
    }
}
