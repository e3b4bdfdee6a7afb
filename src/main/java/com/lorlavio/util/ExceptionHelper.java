/*
 * Static helpers that turn a Throwable into log text: either its full printed stack trace or its
 * simple class name.
 */
package com.lorlavio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of an exception for the log.
 */
public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    public static String stackTraceText(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String className(Throwable e) {
        return e.getClass().getSimpleName();
    }
}
