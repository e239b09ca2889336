/*
 * Sets up the app so one Robolectric process plays both sides: it installs Host, makes this
 * process look like the service process, runs App's own start-up, then starts and binds
 * PriredexService as the UI process would.
 */
package com.priredex.host;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Process;

import com.priredex.App;
import com.priredex.service.PriredexService;
import com.priredex.ui.ServiceHolder;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric's one process runs it: Android starts it in the service process, and the
 * UI process's App adds its start of PriredexService and its binding to it.
 */
public class HostedApp extends App {
    @Override
    public void onCreate() {
        Host.install(this);
        // The running-process list holds one entry: this pid, named after the package plus
        // ":service". It is set before super.onCreate, so App's start-up sees it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                getPackageName() + ":service", Process.myPid(), null);
        shadowOf(getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        super.onCreate();
        // Runs after super.onCreate, so the service starts against the app's finished set-up.
        startService(new Intent(this, PriredexService.class));
        serviceHolder = new ServiceHolder<>(this, PriredexService.class);
    }
}
