/*
 * Runs a periodic session refresh while a user is logged in and either the UI is shown or the
 * service is running. Static flags record those three conditions plus whether the alarm is armed.
 * init subscribes to login changes, and notifyGUIChange and notifyServiceStateChange update the
 * other two flags; each path calls updateRunningState, which starts or stops an AlarmManager alarm
 * that broadcasts back to this receiver. On each broadcast, onReceive holds a partial wake lock
 * and re-arms the alarm on KitKat and later. When the last VPN log message allows, it then runs
 * session validation, a location refresh and the optional port map and credential refreshes in
 * sequence.
 */
package com.priredex.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.priredex.App;
import com.priredex.Config;
import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.utils.Rx;
import com.priredex.common.utils.Storage;
import com.priredex.service.rx.AuthSubject;
import com.priredex.service.rx.LoggedUserStatus;
import com.priredex.service.rx.PortMapSubject;
import com.priredex.service.rx.ServerCredentials;
import com.priredex.service.rx.ServerLocations;
import com.priredex.service.rx.events.SessionValidationResult;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.logging.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ScheduledWorkManager extends BroadcastReceiver
{
    public enum RunningStatus
    {
        NO, YES
    }

    /**
     * Static, so they hold across receiver instances; isActuallyWorking tracks whether the alarm
     * is armed, so repeated start or stop calls do nothing.
     */
    private static RunningStatus isUserLogind = RunningStatus.NO;
    private static RunningStatus isServiceRunning = RunningStatus.NO;
    private static RunningStatus isUIOpened = RunningStatus.NO;
    private static RunningStatus isActuallyWorking = RunningStatus.NO;
    /**
     * Set by each onReceive and read by executeOnFiring; on an instance that has not received a
     * broadcast it is still null, and executeOnFiring returns null.
     */
    private Context mContext;


    public static void init()
    {
        // With this key selector, distinct passes only the first event whose isTrue is true and
        // the first whose isTrue is false; any later event carrying an already seen value is
        // dropped.
        LoggedUserStatus.isUserLoginned()
                .distinct(new Func1<ComentableBooleanEvent, Boolean>()
                {
                    @Override
                    public Boolean call(ComentableBooleanEvent comentableBooleanEvent)
                    {
                        return comentableBooleanEvent.isTrue();
                    }
                })
                .subscribe(new Action1<ComentableBooleanEvent>()
                {
                    @Override
                    public void call(ComentableBooleanEvent comentableBooleanEvent)
                    {
                        LogUtil.logDebug("user login state changed to " + comentableBooleanEvent.isTrue());
                        isUserLogind = comentableBooleanEvent.isTrue() ? RunningStatus.YES : RunningStatus.NO;
                        updateRunningState();
                    }
                });
    }

    private static void updateRunningState()
    {
        LogUtil.logDebug("updateRunningState called, states: isUserLogind(" + isUserLogind + "), isServiceRunning(" + isServiceRunning + "), isUIOpened(" + isUIOpened + ")");
        // Example: logged in YES, UI NO and service YES starts checking, while logged in NO stops
        // it whatever the other two flags are.
        if (isUserLogind == RunningStatus.YES &&
                (isUIOpened == RunningStatus.YES || isServiceRunning == RunningStatus.YES))
        {
            startIntervalChecking();
        } else
        {
            stopIntervalChecking();
        }

    }

    public static void notifyGUIChange(boolean isShown)
    {
        LogUtil.logDebug("change GUI state tracked, the GUI is " + (isShown ? "" : "NOT ") + "shown");
        isUIOpened = isShown ? RunningStatus.YES : RunningStatus.NO;
        updateRunningState();
    }
    public static void notifyServiceStateChange(boolean isRunning)
    {
        LogUtil.logDebug("change service state tracked, the service is " + (isRunning ? "" : "NOT ") + "running");
        isServiceRunning = isRunning ? RunningStatus.YES : RunningStatus.NO;
        updateRunningState();
    }

    public static void startIntervalChecking()
    {
        if(isActuallyWorking == RunningStatus.YES)
        {
            LogUtil.logDebug("startIntervalChecking called, but the intervals are already working, silently exiting");
            return;
        }
        isActuallyWorking = RunningStatus.YES;
        LogUtil.logDebug("startIntervalChecking called, haven't worked before, starting");

        Context app = App.getContext();
        AlarmManager mgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, ScheduledWorkManager.class);
        // Request code 0 and an explicit intent for this class make start, reschedule and stop all
        // address the same PendingIntent. Because of this, cancel in stopIntervalChecking removes
        // the alarm set here, and FLAG_UPDATE_CURRENT reuses the PendingIntent instead of adding
        // another.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below KitKat, one repeating alarm first fires one second from now and then every
        // SESSION_UPDATE_INTERVAL milliseconds. From KitKat on, a one-shot exact alarm is set
        // instead, and each onReceive sets the next one.
        if (isOlderAPI())
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, Config.SESSION_UPDATE_INTERVAL, pi);
        else
            maybeReschedule();
    }


    public static void stopIntervalChecking()
    {
        if(isActuallyWorking == RunningStatus.NO)
        {
            LogUtil.logDebug("stopIntervalChecking called, but the intervals are already not working, silently exiting");
            return;
        }
        isActuallyWorking = RunningStatus.NO;
        LogUtil.logDebug("stopIntervalChecking called, should work, so stopping it");

        Context context = App.getContext();
        Intent alarmIntent = new Intent(context, ScheduledWorkManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }

    public Observable<ComentableBooleanEvent> executeOnFiring()
    {
        LogUtil.logDebug("start executeOnFiring");
        if (mContext != null) {
            String logConnectivity = VpnStatus.getLastCleanLogMessage(mContext);
            // The refresh runs only when the last VPN log message is empty or contains Connected
            // or No process; any other message gives null.
            if (logConnectivity.isEmpty() ||
                    logConnectivity.contains("Connected") ||
                    logConnectivity.contains("No process")) {
                // The refresh is subscribed 10 seconds later, off the calling thread.
                System.out.println("Waiting for 10 seonds");
                Observable<ServerLocation> locationObservable = ServerLocations.doRefresh("from interval refresh");
                Observable<SessionValidationResult> validationResult = AuthSubject.validateSession(false, false);
                // concatWith subscribes each source only after the previous one completes, so
                // validation finishes before the location refresh starts, and an error in any
                // source ends the whole chain.
                Observable<ComentableBooleanEvent> concated = validationResult.map(Rx.toComentableBoolean("validationResult from BroadcastReceiver")).concatWith(locationObservable.map(Rx.toComentableBoolean("locationObservable from BroadcastReceiver")));
                // Each optional refresh is appended only when its stored flag is present and true;
                // an absent or false flag adds nothing.
                if (Storage.needRefreshPortMap.isPresent()) {
                    Boolean needRefreshPortMap = Storage.needRefreshPortMap.get();
                    if (needRefreshPortMap)
                        concated = concated.concatWith(PortMapSubject.doRefresh("needRefreshPortMap from BroadcastReceiver").map(Rx.toComentableBoolean("needRefreshPortMap from BroadcastReceiver")));
                }
                if (Storage.needRefreshServerCredentials.isPresent()) {
                    Boolean needRefreshServerCredentials = Storage.needRefreshServerCredentials.get();
                    if (needRefreshServerCredentials)
                        concated = concated.concatWith(ServerCredentials.doRefresh("needRefreshServerCredentials from BroadcastReceiver").map(Rx.toComentableBoolean("needRefreshServerCredentials from BroadcastReceiver")));
                }
                // last() emits only the final event of the whole sequence, so the subscriber in
                // onReceive is called once; if no source emitted anything, last() signals an error
                // instead.
                return concated.last().delaySubscription(10, TimeUnit.SECONDS);
            }
            return null;
        }
        return null;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU awake while the asynchronous refresh runs after
        // onReceive has returned; each exit path below releases it.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScheduledLocationDataUpdate");
        System.out.println("fired ScheduledWorkManager receiver "+VpnStatus.getLastCleanLogMessage(context));
        wl.acquire();
        // Re-arming comes before the work, so the next exact alarm is set even if the refresh
        // fails or is skipped.
        maybeReschedule();
       try{
            executeOnFiring().subscribe(new Action1<ComentableBooleanEvent>()
            {
                @Override
                public void call(ComentableBooleanEvent s)
                {
                    LogUtil.logDebug("in receiver, code execues successfully, just release lock");
                    try
                    {
                        wl.release();
                    } catch (Exception e)
                    {
                        LogUtil.logException("problem releasing wake lock", e);
                    }
                }
            }, new Action1<Throwable>()
            {
                @Override
                public void call(Throwable throwable)
                {
                    // A failed refresh releases the lock too.
                    LogUtil.logException("scheduled refresh failed", throwable);
                    // The isHeld check avoids releasing a lock that is no longer held.
                    if (wl.isHeld())
                        wl.release();
                }
            });
        }catch(RuntimeException e){
            // executeOnFiring returns null when the refresh is skipped
            System.out.println("To bypass api calls");
            // Calling subscribe on a null result throws NullPointerException, which lands here, so
            // a skipped refresh still releases the lock.
            if (wl.isHeld())
                wl.release();
        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void maybeReschedule()
    {
        // Below KitKat, the repeating alarm from startIntervalChecking already covers later
        // firings, so nothing is re-armed.
        if (isOlderAPI()) return;

        Context app = App.getContext();
        AlarmManager mgr=(AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(app, ScheduledWorkManager.class);
        PendingIntent pi= PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ Config.SESSION_UPDATE_INTERVAL, pi);
    }
    private static boolean isOlderAPI() {
        return (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT);
    }

}
