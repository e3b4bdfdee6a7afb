package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Stand-in for android-remote-stacktrace (not served by any registry). register fills G from the
 * context and chains an uncaught-exception handler that writes each stack trace as
 * G.FILES_PATH/&lt;version&gt;-&lt;random&gt;.stacktrace before the previous handler runs. Nothing is
 * sent anywhere.
 */
public class ExceptionHandler {

    /**
     * The url argument is ignored in this stub, unlike android-remote-stacktrace, which sends
     * stack traces to that address.
     */
    public static boolean register(Context context, String url) {
        G.FILES_PATH = context.getFilesDir().getAbsolutePath();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            G.APP_VERSION = pi.versionName;
        } catch (Exception e) {
        }
        G.ANDROID_VERSION = Build.VERSION.RELEASE;
        G.PHONE_MODEL = Build.MODEL;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof TraceWriter)
            return false;
        Thread.setDefaultUncaughtExceptionHandler(new TraceWriter(previous));
        return true;
    }

    private static class TraceWriter implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        TraceWriter(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                File f = new File(G.FILES_PATH, G.APP_VERSION + "-" + new Random().nextInt(99999) + ".stacktrace");
                PrintWriter w = new PrintWriter(new FileWriter(f));
                w.println(G.ANDROID_VERSION);
                w.println(G.PHONE_MODEL);
                e.printStackTrace(w);
                w.close();
            } catch (Exception ignored) {
            }
            if (mPrevious != null)
                mPrevious.uncaughtException(t, e);
        }
    }
}
