package com.lanvetix.decodertester.device;

/**
 * The app's static log, written to android.util.Log. The tag is a String, or an object whose class
 * names it; the message is formatted only when arguments follow it.
 */
public final class Log {

    private Log() {
    }

    public static void info(Object tag, String format, Object... args) {
        android.util.Log.i(tagOf(tag), text(format, args));
    }

    public static void warn(Object tag, String format, Object... args) {
        android.util.Log.w(tagOf(tag), text(format, args));
    }

    public static void error(Object tag, String format, Object... args) {
        android.util.Log.e(tagOf(tag), text(format, args));
    }

    public static void debug(Object tag, String format, Object... args) {
        android.util.Log.d(tagOf(tag), text(format, args));
    }

    /**
     * A null tag throws NullPointerException at getClass.
     */
    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        // The class name without its package, e.g. "Player$1" for an anonymous class.
        String name = tag.getClass().getName();
        // With no package, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String text(String format, Object[] args) {
        // Without arguments the format is logged as is, so a '%' in it needs no escaping.
        return (args.length == 0) ? format : String.format(format, args);
    }
}
