/*
 * Defines a two-method logging sink and a process-wide holder for it. Instance starts out holding
 * a Console, which forwards to Android's Log, and setInstance replaces the shared implementation
 * for every later getInstance caller.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.util.Log;


public interface DynamicViewBuilderLog {
    public void debug(String tag, String msg);
    public void error(String tag, Throwable t, String msg);

    public static class Instance {
        /**
         * This static field is shared by all callers; setInstance stores any value, including
         * null, and getInstance returns it unchanged.
         */
        private static DynamicViewBuilderLog instance = new Console();

        public static void setInstance(DynamicViewBuilderLog instance) {
            Instance.instance = instance;
        }

        public static DynamicViewBuilderLog getInstance() {
            return instance;
        }

        private Instance() {
        }
    }

    public static class Console implements DynamicViewBuilderLog {

        @Override
        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void error(String tag, Throwable t, String msg) {
            // A null message becomes an empty string so Log.e always receives non-null text.
            if (msg == null) {
                msg = "";
            }
            // The throwable overload is used only when a throwable is given, so its stack trace
            // appears in the log.
            if (t != null) {
                Log.e(tag, msg, t);
            } else {
                Log.e(tag, msg);
            }
        }
    }
}
