/*
 * Prints a tag-prefixed message to standard error and, in the variants taking a Throwable, its
 * stack trace; w and e print the same way.
 */
package com.norletor.commonframework.hardware;

final class Log {
    public static void w(String tag, String msg) {
        System.err.println(tag + ": " + msg);
    }
    public static void w(String tag, String msg, Throwable t) {
        System.err.println(tag + ": " + msg);
        t.printStackTrace();
    }

    public static void e(String tag, String msg, Throwable t) {
        System.err.println(tag + ": " + msg);
        t.printStackTrace();
    }
}
