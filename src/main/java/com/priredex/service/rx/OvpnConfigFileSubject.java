/*
 * Keeps the latest OpenVPN config in ovpnConfigFileSubject. Each logged-in event from
 * LoggedUserStatus fetches the config from the API and saves it to storage, while load can seed
 * the subject from storage through initialValueSubject without saving it again. The merged stream
 * is published, subscribed into the behavior subject and connected during class initialization, so
 * it runs without any outside subscriber.
 */
package com.priredex.service.rx;

import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.utils.General;
import com.priredex.common.utils.Rx;
import com.priredex.common.utils.Storage;
import com.priredex.service.rx.events.OvpnConfigFileEvent;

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

public class OvpnConfigFileSubject {

    /**
     * Holds the most recent config; hasValue tells load whether anything has arrived yet.
     */
    static BehaviorSubject<OvpnConfigFileEvent> ovpnConfigFileSubject = BehaviorSubject.create();
    private static PublishSubject<OvpnConfigFileEvent> initialValueSubject = PublishSubject.create();

    private static ConnectableObservable<OvpnConfigFileEvent> ovpnConfigListener = Observable.merge(
            LoggedUserStatus.isUserLoginned().switchMap(new Func1<ComentableBooleanEvent, Observable<OvpnConfigFileEvent>>() {
                @Override
                public Observable<OvpnConfigFileEvent> call(ComentableBooleanEvent event) {

                    // switchMap drops an in-flight request when a newer event arrives; on logout
                    // the never() stream stops fetching, and the behavior subject keeps its last
                    // config. Failed fetches are filtered out, so an error never replaces a good
                    // value.
                    return event.isTrue() ? getOvpnFileOnEvent(event).filter(Rx.skipErrors())
                            : Observable.<OvpnConfigFileEvent>never();
                }

            })
                    .map(Storage.<OvpnConfigFileEvent>saveOvpn())
            ,
            initialValueSubject
    ).publish();


    static Subscription subscription = ovpnConfigListener
            .subscribe(ovpnConfigFileSubject);

    static {
        ovpnConfigListener.connect();
    }


    private static Observable<OvpnConfigFileEvent> getOvpnFileOnEvent(ComentableBooleanEvent event) {

        return ApiFactory.get().getServerConfig(General.createSessionMap())
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, OvpnConfigFileEvent>() {
                    @Override
                    public OvpnConfigFileEvent call(String data) {
                        LogUtil.logDebug("openvpn file get successful:" + data);
                        return new OvpnConfigFileEvent(data, false);
                    }
                })
                .onErrorReturn(new Func1<Throwable, OvpnConfigFileEvent>() {
                    @Override
                    public OvpnConfigFileEvent call(Throwable throwable) {
                        LogUtil.logDebug("some other reason not get ovpn config" + throwable.getMessage());
                        return new OvpnConfigFileEvent(throwable);
                    }
                });
    }

    public static Observable<ComentableBooleanEvent> load() {
        return Observable.create(new Action1<Emitter<ComentableBooleanEvent>>() {
            @Override
            public void call(Emitter<ComentableBooleanEvent> emitter) {

                // Three outcomes: data already in memory gives true; a stored config is pushed
                // into the stream and gives true; nothing stored gives false. The emitter
                // completes after its single event.
                if (ovpnConfigFileSubject.hasValue()) {

                    emitter.onNext(new ComentableBooleanEvent(true, "loading not needed, the data is in memory"));

                } else {
                    OvpnConfigFileEvent v = Storage.readOvpn();
                    if (v != null) {
                        // Passes through the connected merge straight into ovpnConfigFileSubject,
                        // so the config is readable before this emitter reports true.
                        initialValueSubject.onNext(v);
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
     * Returns the published stream, already connected in the static initializer; new subscribers
     * see only later emissions.
     */
    public static ConnectableObservable<OvpnConfigFileEvent> get() {
        return ovpnConfigListener;
    }
}
