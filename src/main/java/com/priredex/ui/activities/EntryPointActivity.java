/*
 * Decides at launch whether the user goes to the login screen or the main screen. On creation it
 * starts one background task that warms Gson adapters, waits for the remote service, and asks it
 * for the startup result through an emitter-backed observable whose events are handled on the main
 * thread. A login result, or any error, opens login. A main result reads the service's current
 * state and the stored premium flag and opens the main screen with them.
 */
package com.priredex.ui.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.ObservableCreator;
import com.priredex.common.aidlheplers.SimpleServiceOperation;
import com.priredex.common.parcels.AppSturtupResult;
import com.priredex.common.parcels.EState;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.Storage;
import com.priredex.ui.EstateToScreenStateFunctor;
import com.priredex.ui.activities.main.MainStatedActivity;
import com.priredex.ui.widgets.LocationStateBundle;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class EntryPointActivity extends NavigableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Same fade animation that goToMain uses when leaving, so entering and leaving look alike.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        /**
         * Do needed service calls to check login state
         * */
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The single-thread executor runs just this one task and is not reused afterwards.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Preload Gson type adapters off the main thread
                Gson gson = new Gson();
                gson.getAdapter(Storage.DesiredLocation.class);
                gson.getAdapter(LocationStateBundle.class);

                // The service arrives asynchronously; everything below runs only once a subscriber
                // receives it.
                getService().subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(final IPriredexService service) {

                        final ObservableCreator creator = new ObservableCreator();

                        Observable<AIDLEvent> observable = creator.getEventObservable(
                                new SimpleServiceOperation() {
                                    @Override
                                    public void exec(AIDLEmitter.Stub emitter)
                                            throws RemoteException
                                    {
                                        service.onAppStartup(emitter);
                                    }
                                });

                        // The handlers below start activities and finish this one, so events are
                        // moved to the main thread first.
                        observable = observable.observeOn(AndroidSchedulers.mainThread());
                        observable.subscribe(new Action1<AIDLEvent>() {
                            @Override
                            public void call(AIDLEvent aidlEvent) {
                                Parcelable data = aidlEvent.getData();

                                AppSturtupResult res = AppSturtupResult.of(data);
                                // A result matching neither case leaves this activity open with no
                                // navigation.
                                switch (res) {
                                    case GOTO_LOGIN_SCREEN:
                                        goToLogin();
                                        finish();
                                        break;
                                    case GOTO_MAIN_SCREEN:
                                        goToMainWithActions(service);
                                        break;
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Any failure of the startup call or of the service falls back to
                                // the login screen.
                                goToLogin();
                                finish();
                            }
                        });

                        // The remote startup call begins only here, after both handlers are
                        // attached.
                        creator.exec();

                    }
                });
            }
        });
        // Shutting down after submitting does not cancel the queued task; it only stops new
        // submissions and lets the thread end once the task is done.
        executor.shutdown();
    }

    /**
     * Called from the main-thread startup handler, so the getCurrentState call below is a remote
     * call made on the main thread.
     */
    private void goToMainWithActions(IPriredexService service) {

        // Defaults to false when Storage holds no premium value.
        boolean isPremium = false;
        if (Storage.is_premium.isPresent()) {
            isPremium = Storage.is_premium.get();
        }

        MainStatedActivity.ScreenState startState = null;
        try {
            EState state = EState.of(service.getCurrentState().getData());
            startState = EstateToScreenStateFunctor.INSTANCE.call(state);
        } catch (RemoteException e) {
            // On a remote failure startState stays null, so fromNullable yields absent and no
            // start-state extra is put on the intent.
            LogUtil.logException(e);
        }

        LogUtil.logDebug("is premium in start:" + isPremium);
        goToMain(false, Optional.of(isPremium), Optional.fromNullable(startState));
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
