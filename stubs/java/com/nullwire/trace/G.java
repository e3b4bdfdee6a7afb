package com.nullwire.trace;

/**
 * Stand-in for android-remote-stacktrace (not served by any registry): the facts written at the
 * top of every .stacktrace file. ExceptionHandler.register fills them.
 */
public class G {
    public static String FILES_PATH = null;
    public static String APP_VERSION = "unknown";
    public static String ANDROID_VERSION = null;
    public static String PHONE_MODEL = null;
}
