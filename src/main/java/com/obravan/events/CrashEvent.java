/*
 * Works as an uncaught-exception handler that restarts the app. On any uncaught throwable it
 * launches the given activity as a new, cleared task from the application context, then ends the
 * current process.
 */
package com.obravan.events;

import android.content.Context;
import android.content.Intent;

public class CrashEvent implements Thread.UncaughtExceptionHandler {

    private final Context appContext;
    private final Class<?> mainActivity;

    public CrashEvent(Context context, Class<?> appMainActivity) {
        super();
        this.appContext = context;
        this.mainActivity = appMainActivity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Intent intent = new Intent(appContext.getApplicationContext(),
                mainActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.getApplicationContext().startActivity(intent);

        // The relaunch is requested before the process is killed; System.exit(2) follows in case
        // control returns, exiting with status 2.
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(2);
    }
}
