/*
 * Writes timestamped log lines to a file at the path given at construction, and also to Android
 * logcat. Both log and error build a tag from the source object and hand it to the synchronized
 * add, which formats the line and appends it to the file from getDebugLog. getDebugLog creates the
 * parent directories and the file on every call. Plain messages reach logcat at verbose level
 * through add, while errors reach it at error level directly.
 */
package uk.co.elririx.cphelpers.logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLog implements IDebugLog {
    private String logPath;
    /**
     * Public and not final, so any code can change the logcat tag for every instance.
     */
    public static String TAG = "DEBUG_LOG";

    public DebugLog(String logPath) {
        this.logPath = logPath;
    }

    @Override
    public void log(Object source, String message) {
        add(getLogTag(source), message, true);
    }

    @Override
    public void error(Object source, Throwable ex) {
        error(source, "", ex);
    }

    @Override
    public void error(Object source, String message, Throwable ex) {
        // error(source, ex) passes an empty message, so its text starts with ". Cause: "; for
        // example "Save failed" with an exception message "disk full" gives "Save failed. Cause:
        // disk full".
        message +=  ". Cause: ";
        if(ex != null){
            message += ex.getMessage();
        }
        else{
            message += "Unknown";
        }

        Log.e(TAG, message);
        add(getLogTag(source), message, false);

    }

    @Override
    public File getDebugLog() {
        File file = new File(logPath);
        try {
            // If createNewFile throws, the exception is printed and the File is still returned, so
            // add still tries to write to it.
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Synchronized so that appends from several threads through one instance do not interleave.
     */
    private synchronized void add(String classString, String message, boolean includeConsole) {
        if (message == null) {
            message = "<null>";
        }
        String logString = String.format("%s: %s|%s\n",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()),
                classString,
                message);
        if(includeConsole) {
            Log.v(TAG, logString);
        }

        try {
            File logFile = getDebugLog();
            if (logFile != null) {
                // Opened in append mode, so each call adds one line to the end of the existing
                // file.
                FileOutputStream outputStream = new FileOutputStream(logFile, true);
                outputStream.write(logString.getBytes());

                outputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving debug log", e);
        }
    }

    private String getLogTag(Object source) {
        if (source instanceof String) {
            return (String) source;
        } else if (source instanceof Class) {
            return getLogTagForClass((Class) source);
        } else {
            return getLogTagForClass(source.getClass());
        }
    }

    private String getLogTagForClass(Class objClass) {
        // Captures the current call stack so the tag can name the caller's method and line.
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] elements = t.getStackTrace();

        // An anonymous class has an empty simple name, so the file name of the matching frame is
        // used instead.
        if (objClass.isAnonymousClass()) {
            for (StackTraceElement element : elements) {
                if (element.getClassName().equalsIgnoreCase(objClass.getName())) {
                    return element.getFileName() + "." + element.getMethodName() + ":" + element.getLineNumber();
                }
            }
        } else {
            for (StackTraceElement element : elements) {
                if (element.getClassName().equalsIgnoreCase(objClass.getName())) {
                    return objClass.getSimpleName() + "." + element.getMethodName() + ":" + element.getLineNumber();
                }
            }
        }
        // With no frame of the class on the stack, index 3 is used: for a call through log, frames
        // 0 to 2 are this method, getLogTag and log, so frame 3 is log's caller.
        if (elements.length >= 4) {
            return objClass.getSimpleName() + "." + elements[3].getMethodName() + ":" + elements[3].getLineNumber();
        } else {
            return objClass.getSimpleName() + "." + elements[0].getMethodName() + ":" + elements[0].getLineNumber();
        }
    }
}
