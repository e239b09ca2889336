/*
 * Keeps the latest port map in portMapSubject, fed by a published stream that is connected at
 * class load. The stream merges three sources: a fetch on each logged-in event from
 * LoggedUserStatus, manual refreshes pushed by doRefresh, and a stored value pushed by load. The
 * first two are saved to storage on the way, while the stored value is only replayed. reset
 * replaces the behavior subject with an empty one, and doRefresh lets a caller force a fetch
 * outside the login flow.
 */
package com.priredex.service.rx;

import com.google.gson.JsonElement;
import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.General;
import com.priredex.common.utils.Rx;
import com.priredex.common.utils.Storage;
import com.priredex.service.rx.events.PortMap;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PortMapSubject {

    private static BehaviorSubject<PortMap> portMapSubject = BehaviorSubject.create();
    /**
     * Carries a value read from storage; it bypasses savePortMap, so it is not written back.
     */
    private static PublishSubject<PortMap> startValueSubject = PublishSubject.create();
    /**
     * Carries successful manual refreshes from doRefresh; these are saved like login-driven
     * fetches.
     */
    private static PublishSubject<PortMap> manualUppadeSubject = PublishSubject.create();

    private static ConnectableObservable<PortMap> portMapListener = Observable.merge(
            Observable.merge(
                    LoggedUserStatus.isUserLoginned().switchMap(new Func1<ComentableBooleanEvent, Observable<PortMap>>() {
                        @Override
                        public Observable<PortMap> call(ComentableBooleanEvent event) {
                            // On logout, switching to never cancels a pending request but leaves
                            // the last map in portMapSubject.
                            Observable observable;
                            if (event.isTrue()) {
                                observable = getPortMapOnEvent(event).filter(Rx.skipErrors());
                            } else {
                                LogUtil.logDebug("port map emitter switching to never because user log out");
                                observable = Observable.never();
                            }

                            return observable;
                        }
                    })
                    ,
                    manualUppadeSubject
            )
                    .map(Storage.<PortMap>savePortMap())
            ,
            startValueSubject
    )
            .publish();

    /**
     * Links the published stream to the current behavior subject; reset swaps both.
     */
    static Subscription subscription = portMapListener
            .subscribe(portMapSubject);

    static {
        portMapListener.connect();
    }


    private static Observable<PortMap> getPortMapOnEvent(ComentableBooleanEvent event) {
        return ApiFactory.get().getPortMap(General.createSessionMap())
                .subscribeOn(Schedulers.io())
                .map(new Func1<JsonElement, PortMap>() {
                    @Override
                    public PortMap call(JsonElement jsonElement) {
                        LogUtil.logDebug("portmap data: " + jsonElement);
                        return new PortMap(jsonElement);
                    }
                })
                .onErrorReturn(new Func1<Throwable, PortMap>() {
                    @Override
                    public PortMap call(Throwable throwable) {
                        LogUtil.logException("problems getting portmap:", ErrorResolver.asException(throwable));
                        return new PortMap(throwable);
                    }
                });
    }

    public static Observable<ComentableBooleanEvent> load() {
        return Observable.create(new Action1<Emitter<ComentableBooleanEvent>>() {
            @Override
            public void call(Emitter<ComentableBooleanEvent> emitter) {

                // Same three outcomes as the config loader: already in memory, loaded from storage
                // and pushed, or empty with false.
                if (portMapSubject.hasValue()) {

                    emitter.onNext(new ComentableBooleanEvent(true, "loading not needed, the data is in memory"));

                } else {
                    PortMap v = Storage.readPortMap();
                    if (v != null) {
                        startValueSubject.onNext(v);
                        emitter.onNext(new ComentableBooleanEvent(true, "loading LocationListFromStore fine"));
                    } else {
                        emitter.onNext(new ComentableBooleanEvent(false, "LocationListFromStore empty"));
                    }

                }

                emitter.onCompleted();
            }

        }, Emitter.BackpressureMode.NONE);
    }

    /**
     * After reset the new subject has no value until the next emission, so load reads from storage
     * again. Anyone holding an observable from an earlier get keeps the old subject and receives
     * no further updates.
     */
    public static void reset() {
        if (subscription != null)
            subscription.unsubscribe();
        portMapSubject = BehaviorSubject.create();
        subscription = portMapListener
                .subscribe(portMapSubject);
    }

    public static Observable<PortMap> get() {
        return portMapSubject;
    }

    public static Observable<PortMap> doRefresh(String comment) {
        // Cold: each subscription performs a request. A success is pushed through
        // manualUppadeSubject, which saves it and updates portMapSubject, and the
        // needRefreshPortMap flag is cleared; a failure is logged but still emitted to the caller.
        return getPortMapOnEvent(new ComentableBooleanEvent(true, comment)).doOnNext(new Action1<PortMap>() {
            @Override
            public void call(PortMap portMap) {
                if (portMap.isSuccess()) {
                    manualUppadeSubject.onNext(portMap);
                    Storage.needRefreshPortMap.set(false);
                } else
                    LogUtil.logDebug("manual refresh of portMap ended with error " + portMap.getError().getMessage());
            }
        });
    }
}
