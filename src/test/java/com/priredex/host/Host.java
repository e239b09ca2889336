/*
 * Stands in for the Android system around the app in a single-JVM Robolectric run. Services live
 * in a static registry keyed by class name, one instance per class. record creates an instance on
 * its first bind or start, beforeBind and afterUnbind follow Android's onBind, onRebind, onUnbind
 * and onDestroy rules, and restart replaces an instance the way a process restart would. waitFor
 * drives the main looper and, on each pass, turns the activity intents the app started into live
 * activities kept as a task stack. A security manager counts and blocks exits that the app's own
 * code asks for. Nothing here resets this static state.
 */
package com.priredex.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.priredex.common.rest.inanotherprocess.Executor;

import de.blinkt.openvpn.logging.LogUtil;
import de.blinkt.openvpn.logging.ServiceSideLogEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part in a Robolectric run: it creates the services that the app binds or starts and
 * hands their binders through Robolectric's bindService registry, calls their unbind and rebind,
 * creates the activities that the app starts, and stands between Runtime.exit and the JVM.
 */
public class Host {
    /**
     * What Runtime.exit throws here instead of ending the JVM.
     */
    public static class ProcessExit extends SecurityException {
        ProcessExit() {
            super("process exit");
        }
    }

    /**
     * What Host keeps for one service instance: the binder from its first onBind, whether it was
     * started, whether onUnbind asked for onRebind, and the connections bound to it now.
     */
    static class Record {
        final Service service;
        final Intent intent;
        IBinder binder;
        boolean started;
        boolean rebind;
        final Set<ServiceConnection> connections = new HashSet<>();

        Record(Service service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }
    }

    private static Application app;
    /**
     * Keyed by class name, so each service class has at most one live instance at a time.
     */
    private static final Map<String, Record> services = new HashMap<>();
    /**
     * Maps each bound connection to its record, so afterUnbind can find it.
     */
    private static final Map<ServiceConnection, Record> bound = new HashMap<>();
    /**
     * Every activity shown, in order; entries are never removed, and top searches this list from
     * the end.
     */
    private static final List<Activity> activities = new ArrayList<>();
    private static final List<Intent> otherIntents = new ArrayList<>();
    /**
     * Start ids grow across all services: 1, 2, 3 and so on.
     */
    private static int startId;
    private static int exits;
    /**
     * The security manager is installed only once, however often install runs.
     */
    private static boolean guarding;

    static void install(Application application) {
        app = application;
        // Keeps Robolectric from calling onServiceDisconnected on unbind; Android does not call it
        // for a deliberate unbind either.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        if (!guarding) {
            guarding = true;
            // Only checkExit does anything; checkPermission is left empty so that every other
            // check passes as if no manager were set.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // An exit counts as the app's when any stack frame belongs to the app's
                    // packages outside this harness; exits asked for by the runner or by the
                    // harness alone go ahead and end the JVM.
                    boolean byApp = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                            frame -> frame.getClassName().startsWith("com.priredex.")
                                    && !frame.getClassName().startsWith("com.priredex.host.")));
                    if (byApp) {
                        exits++;
                        // Thrown instead of exiting, so the caller's stack unwinds; afterUnbind
                        // catches it as the end of that service's process.
                        throw new ProcessExit();
                    }
                }
            });
        }
    }

    /**
     * How many times a process of the app asked to exit.
     */
    public static int exits() {
        return exits;
    }

    /**
     * Creates the service on its first use and returns that same instance afterwards, until its
     * entry is removed.
     */
    private static synchronized Record record(Intent intent) {
        ComponentName component = intent.getComponent();
        Record record = services.get(component.getClassName());
        if (record == null) {
            ServiceController<? extends Service> controller;
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Known before its onCreate runs, so that a call made meanwhile finds this instance.
            record = new Record(controller.get(), intent);
            services.put(component.getClassName(), record);
            controller.create();
            if (record.service instanceof Executor) {
                // The executor's process sets its own log engine; this run's process keeps the
                // service process's one.
                LogUtil.setEngine(new ServiceSideLogEngine());
            }
        }
        return record;
    }

    static synchronized void beforeBind(Intent intent, ServiceConnection connection) {
        Record record = record(intent);
        // Only the first bind gets a binder from onBind, and later binds reuse it. onRebind runs
        // only when every client had left and onUnbind returned true.
        if (record.binder == null) {
            record.binder = record.service.onBind(intent);
        } else if (record.connections.isEmpty() && record.rebind) {
            record.service.onRebind(intent);
        }
        record.connections.add(connection);
        bound.put(connection, record);
        // Registers the binder with Robolectric, so bindService hands it to this connection's
        // onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), record.binder);
    }

    static synchronized void afterUnbind(ServiceConnection connection) {
        Record record = bound.remove(connection);
        // Returns early unless this was the last connection of a known record; an unknown or
        // repeated unbind does nothing.
        if (record == null || !record.connections.remove(connection) || !record.connections.isEmpty()) {
            return;
        }
        try {
            // The value onUnbind returns decides whether a later bind gets onRebind.
            record.rebind = record.service.onUnbind(record.intent);
        } catch (ProcessExit exit) {
            // The service's own process ended with it.
            services.remove(record.service.getClass().getName());
            return;
        }
        // A service that was never started ends with its last binding; a started one is kept.
        if (!record.started) {
            services.remove(record.service.getClass().getName());
            record.service.onDestroy();
        }
    }

    static synchronized void start(Intent intent) {
        Record record = record(intent);
        record.started = true;
        record.service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * The running instance of a service class, or null.
     */
    public static synchronized <T extends Service> T service(Class<T> type) {
        Record record = services.get(type.getName());
        return record == null ? null : type.cast(record.service);
    }

    /**
     * Android restarting a sticky service whose process was killed: a new instance, started again.
     */
    public static synchronized <T extends Service> T restart(Class<T> type) {
        // Dropping the entry first makes record build and create a fresh instance. The old
        // instance gets no onDestroy, just as when a process is killed.
        services.remove(type.getName());
        Intent intent = new Intent(app, type);
        Record record = record(intent);
        record.started = true;
        // Passes a null intent, so the service must handle being started without one.
        record.service.onStartCommand(null, Service.START_FLAG_REDELIVERY, ++startId);
        return type.cast(record.service);
    }

    /**
     * Runs the main looper, advancing its clock with real time, until the condition holds;
     * activities that the app started meanwhile are created.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        // Each pass moves the looper's clock forward by 20 ms.
        waitFor(what, condition, timeoutMs, Duration.ofMillis(20));
    }

    /**
     * Like waitFor, but the main looper's clock stands still, so nothing that is posted for later
     * (such as the engine's next connection level) happens meanwhile.
     */
    public static void waitForNow(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000, Duration.ZERO);
    }

    private static void waitFor(String what, BooleanSupplier condition, long timeoutMs, Duration clockStep) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs every task due within the step. Started activities are then created before the
            // check, so a condition on the top activity sees the newest one.
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            createStartedActivities();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that is already true returns even past
            // the deadline.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A real 20 ms sleep lets background threads, such as network calls, make progress
                // between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper for the given real time.
     */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is 5 s longer than the run, so the wait ends on the clock condition rather
        // than failing.
        waitFor("time", () -> System.currentTimeMillis() >= end, ms + 5000);
    }

    private static void createStartedActivities() {
        Intent intent;
        // Drains every activity intent started since the last pass. An intent without a component,
        // or whose class is missing or is not an Activity, goes into otherIntents.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            Class<?> type = null;
            try {
                type = component == null ? null : Class.forName(component.getClassName());
            } catch (ClassNotFoundException ignored) {
            }
            if (type != null && Activity.class.isAssignableFrom(type)) {
                // setup takes the activity through create, start and resume, so it is visible as
                // soon as it is shown.
                show(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
            } else {
                otherIntents.add(intent);
            }
        }
    }

    public static Activity launch(Class<? extends Activity> type) {
        return show(Robolectric.buildActivity(type, new Intent(app, type)).setup().get());
    }

    /**
     * The activity becomes the top of the app's task.
     */
    private static Activity show(Activity activity) {
        activities.add(activity);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // Reports this activity as the top of a single task, which is what code reading tasks
        // through ActivityManager will see.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return activity;
    }

    /**
     * The newest activity that is not finishing.
     */
    public static Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Finishing activities are skipped but never removed, so after a finish the activity
            // below becomes top again.
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    public static <T extends Activity> T waitForTop(final Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    /**
     * Intents the app started that no activity of the app answers, such as web addresses.
     */
    public static List<Intent> otherIntents() {
        // Returns the list itself, so it keeps growing as later passes add intents.
        return otherIntents;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; if it has been dismissed, an older dialog still
        // showing is not reported.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Saves what the activity's window shows, and a dialog over it, as a PNG.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Draws at the decor view's laid-out size; createBitmap fails if either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: a 900×600 dialog on a 1080×1920 window is offset
            // by (90, 660).
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // Files are named after the given name, so a later screenshot with the same name replaces
        // the earlier one.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
