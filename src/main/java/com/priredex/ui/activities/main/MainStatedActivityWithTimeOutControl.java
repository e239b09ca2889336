/*
 * Shows a "still connecting" dialog when a connection attempt outlasts a configured wait, and
 * swaps it for a short "already connected" notice if tracking stops while that dialog is open.
 * startTimeTracking arms a one-shot task on a shared scheduler, and stopTimeTracking cancels it.
 * When the task fires, onConnectionTimeout posts to the UI thread and builds the dialog: Yes calls
 * doTurnOffVPN and No re-arms the timer. Four boolean flags record whether the dialog is pending,
 * showing or replaced, and they gate repeated start and stop calls.
 */
package com.priredex.ui.activities.main;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.priredex.Config;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class MainStatedActivityWithTimeOutControl extends MainStatedActivity {

    /**
     * Set when onConnectionTimeout shows the dialog. It is cleared by that dialog's dismiss
     * listener (only while needResetIsTimeoutDialogShown is true) or by the reset that follows the
     * notice.
     */
    private boolean isTimeoutDialogShown = false;
    /**
     * Set when a countdown is armed by startTimeTracking, and cleared by stopTimeTracking or when
     * the dialog appears. Together with the flag above it stops startTimeTracking from re-arming.
     */
    private boolean isTimeoutDialogGoingToBeShown = false;
    /**
     * Marks that stopTimeTracking has already scheduled the swap to the notice, so a second stop
     * call does not swap again.
     */
    private boolean isTimeoutDialogReplacedWithNotice = false;
    /**
     * While false, the timeout dialog's dismiss listener leaves isTimeoutDialogShown true, so the
     * flag stays set while the notice replaces the dialog.
     */
    private boolean needResetIsTimeoutDialogShown = true;

    /**
     * Holds either the timeout dialog or the notice that replaced it; it is only read and assigned
     * inside UI-thread runnables.
     */
    private AlertDialog timeoutDialog;
    /**
     * One timer thread serves every restart, in every instance.
     */
    private static final ScheduledExecutorService timeOutExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the most recently scheduled timeout; each restart overwrites it, so only the
     * latest task can be cancelled through it.
     */
    ScheduledFuture  future;
    /**
     * Cancels the earlier task before scheduling, so a re-arm replaces the old countdown instead
     * of adding a second one. The delay is 1 ms with fireFast, otherwise
     * Config.MAXIMAL_WAIT_TIME_FOR_TURNING_ON milliseconds.
     */
    private void restartTimeOut(boolean fireFast) {
        LogUtil.logDebug("restart TimeTracking called");
        stopTimeOut();

        future  = timeOutExecutor.schedule(new Runnable() {
                      @Override
                      public void run() {
                          onConnectionTimeout();
                      }
                  }, fireFast ? 1 : Config.MAXIMAL_WAIT_TIME_FOR_TURNING_ON, TimeUnit.MILLISECONDS);
        LogUtil.logDebug("restart TimeTracking called END");
    }

    private void stopTimeOut() {
        LogUtil.logDebug("stopTimeTracking called, not sure if running, but will unsubscribe");
        // Before the first restart there is nothing to cancel.
        if(future != null) {
            future.cancel(true);
        }
    }

    @Override
    protected void startTimeTracking() {

        // A countdown is already running or the dialog is up, so repeated calls during one attempt
        // do not reset the wait.
        if (isTimeoutDialogShown || isTimeoutDialogGoingToBeShown) {
            LogUtil.logDebug("startTimeTracking called, but the isTimeoutDialogShown:" +isTimeoutDialogShown+ " or isTimeoutDialogGoingToBeShown: " + isTimeoutDialogGoingToBeShown);
            return;
        }
        LogUtil.logDebug("startTimeTracking called, the dialog is not shown" + "AND not going to be shown, so will start time counting");
        isTimeoutDialogGoingToBeShown = true;
        isTimeoutDialogReplacedWithNotice = false;
        restartTimeOut(false);
    }

    /**
     * The timer is always cancelled and the pending flag cleared; the swap only happens when the
     * timeout dialog is showing and not yet replaced.
     */
    @Override
    protected void stopTimeTracking() {
        LogUtil.logDebug("stopTimeTracking called" );
        stopTimeOut();
        isTimeoutDialogGoingToBeShown = false;
        if (!isTimeoutDialogShown || isTimeoutDialogReplacedWithNotice){
            LogUtil.logDebug("stopTimeTracking  called, but we are either done, either even not starting");
            return;
        }

        LogUtil.logDebug("stopTimeTracking called, also replace the dialog");
        isTimeoutDialogReplacedWithNotice = true;

        // Dialogs must be dismissed and created on the UI thread, so the swap is posted there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (timeoutDialog != null) {
                    // Cleared before dismissing so the first dialog's dismiss listener does not
                    // clear isTimeoutDialogShown while the notice is being shown.
                    needResetIsTimeoutDialogShown = false;

                    timeoutDialog.dismiss();
                    // When the activity is not visible, no notice is shown and the flags are reset
                    // directly, as the notice's dismiss listener would have done.
                    if(isVisible()) {
                        timeoutDialog = new AlertDialog.Builder(MainStatedActivityWithTimeOutControl.this)
                                .setTitle("Notice")
                                .setMessage("Already connected, thank you for the patience.")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("Ok", null)
                                .show();
                        LogUtil.logDebug("stopTimeTracking called, actually show this second dialog");
                        // Closing the notice restores all three flags, which lets a later
                        // startTimeTracking arm a new countdown.
                        timeoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                LogUtil.logDebug("TimeTracking dissmiss listener for Second Notice dialog");
                                isTimeoutDialogShown = false;
                                isTimeoutDialogReplacedWithNotice = false;
                                needResetIsTimeoutDialogShown = true;

                            }
                        });
                    } else {
                        isTimeoutDialogShown = false;
                        isTimeoutDialogReplacedWithNotice = false;
                        needResetIsTimeoutDialogShown = true;
                    }
                } else {
                    LogUtil.logDebug("stopTimeTracking called, but impossible(?) flow: isTimeoutDialogShown: true, but dialog instance == null");
                }

            }
        });

    }

    /**
     * Runs on the scheduler thread, so all dialog work is posted to the UI thread. isFinishing is
     * checked before the flags change and again just before show.
     */
    protected void onConnectionTimeout() {
        LogUtil.logDebug("TimeTracking onConnectionTimeout called");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                isTimeoutDialogGoingToBeShown = false;
                isTimeoutDialogReplacedWithNotice = false;

                isTimeoutDialogShown = true;
                needResetIsTimeoutDialogShown = true;

                // Yes cancels any timer and turns the VPN off. No re-arms the full wait through
                // restartTimeOut without setting the pending flag.
                AlertDialog.Builder timeoutDialogBuilder = new AlertDialog.Builder(MainStatedActivityWithTimeOutControl.this)

                        .setTitle("Notice")
                        .setMessage("Priredex is currently connecting, would you like to stop the connection attempt?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LogUtil.logDebug("TimeTracking user click STOP IT");
                                stopTimeOut();
                                doTurnOffVPN();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LogUtil.logDebug("TimeTracking user click NO WAIT, so restarting timeout");
                                restartTimeOut(false);
                            }
                        })
                        ;

                timeoutDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LogUtil.logDebug("TimeTracking timeoutDialog dissmiss listener, " + " but the dialog will " + (needResetIsTimeoutDialogShown ? "" : "NOT") + " be marked as shown");
                        if (needResetIsTimeoutDialogShown){
                            isTimeoutDialogShown = false;
                        }
                    }
                });
                // Not cancelable, and touches outside are ignored, so the dialog closes only
                // through its buttons or the dismiss in stopTimeTracking.
                timeoutDialogBuilder.setCancelable(false);
                if (isFinishing()) {
                    return;
                }
                timeoutDialog = timeoutDialogBuilder.show();
                timeoutDialog.setCanceledOnTouchOutside(false);

            }
        });
    }

    /**
     * Skips the flag checks in startTimeTracking and reschedules with a 1 ms delay, so the dialog
     * appears almost at once and replaces any pending countdown.
     */
    @Override
    protected void forceConnectionTimeout() {

        restartTimeOut(true);        
    }
}
