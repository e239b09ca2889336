/*
 * Sets up whichever process of the app is starting. Every process first records the static
 * instance and initializes Storage. The process whose name ends in the service suffix then
 * initializes the logged-user status, the auth subject and the scheduled work. The process named
 * exactly as the package, the UI, starts PriredexService and binds to it through a ServiceHolder.
 * Any other process gets only the Storage setup. getContext, getInstance and isService all read
 * the static instance, so they work only once onCreate has begun.
 */
package com.priredex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.priredex.common.utils.Storage;
import com.priredex.service.PriredexService;
import com.priredex.service.ScheduledWorkManager;
import com.priredex.service.rx.AuthSubject;
import com.priredex.service.rx.LoggedUserStatus;
import com.priredex.ui.ServiceHolder;
import com.priredex.ui.activities.AuthActivity;

/**
 * The application in each of its processes: the UI, the service process (":service") and the
 * API executor's (":executor"), as the manifest places them.
 */
public class App extends Application {
    private static final String SERVICE_PROCESS_SUFFIX = ":service";

    private static App instance;

    /**
     * The UI's binding to PriredexService; null outside the UI process.
     */
    public ServiceHolder<PriredexService> serviceHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before isService just below, which reads the process name through this
        // instance.
        instance = this;
        Storage.init(this);
        // If the pid is not found, the name is empty: it ends with no suffix and equals no package
        // name, so neither branch runs.
        String processName = getProcessNameOf(Process.myPid());
        if (isService()) {
            LoggedUserStatus.init();
            AuthSubject.init();
            ScheduledWorkManager.init();
        } else if (getPackageName().equals(processName)) {
            // The service is started as well as bound, so it keeps running when the UI's binding
            // goes away.
            startService(new Intent(this, PriredexService.class));
            serviceHolder = new ServiceHolder<>(this, PriredexService.class);
        }
    }

    /**
     * Walks the running processes of this app and returns the name of the one whose pid matches,
     * or an empty string when none does.
     */
    private String getProcessNameOf(int pid) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return "";
    }

    public static Context getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * True in the service process, where PriredexService, OpenVPNService and LogService run.
     */
    public static boolean isService() {
        return instance.getProcessNameOf(Process.myPid()).endsWith(SERVICE_PROCESS_SUFFIX);
    }

    public static boolean runningOnAndroidTV() {
        return AuthActivity.runningOnAndroidTV();
    }

    public boolean isFireTV() {
        return getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public boolean isBrowserInstalled() {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return !getPackageManager().queryIntentActivities(browse, 0).isEmpty();
    }
}
