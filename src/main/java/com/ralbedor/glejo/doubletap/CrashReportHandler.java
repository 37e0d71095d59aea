/*
 * Default uncaught-exception handler that turns a crash into an activity launch: it renders the
 * stack trace to a string, prints it to standard error, starts the given activity class with the
 * trace attached, then ends the process.
 */
package com.ralbedor.glejo.doubletap;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    @SuppressWarnings("rawtypes")
    private final Class activityClass;

    @SuppressWarnings("rawtypes")
    public CrashReportHandler(Context ctx, Class clazz)
    {
        context = ctx;
        activityClass = clazz;
    }

    /**
     * Passes the stack trace to the given activity and kills the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        System.err.println(stackTrace);
        Intent intent = new Intent (context, activityClass);


        // The same trace goes into two extras, uncaughtException with a prefix and stacktrace as
        // is, so the receiving activity can read either.
        intent.putExtra("uncaughtException", "Exception is: " + stackTrace.toString());
        intent.putExtra("stacktrace", stackTrace.toString());
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
