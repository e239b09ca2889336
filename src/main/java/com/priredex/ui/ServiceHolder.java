/*
 * Binds a service of the given type over AIDL and exposes both the resulting IPriredexService and
 * a stream of system channel messages that the service pushes. getService starts the bind once and
 * hands out the latest bound instance through a BehaviorSubject. The constructor builds the
 * channel: each service the subject emits gets a fresh AIDLEmitter stub, incoming events become
 * SystemChannelMessage values, they are batched in 100 ms windows and cut to the latest message
 * per type, and the result is published and connected at once. onDestroy tears down the channel
 * subscription, the stub registration and the binding.
 */
package com.priredex.ui;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.parcels.SystemChannelMessage;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.Rx;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.subjects.BehaviorSubject;

public class ServiceHolder<T extends Service> {

    /**
     * Holds the most recently bound service and replays it to each new subscriber.
     */
    private BehaviorSubject<IPriredexService> subject;
    /**
     * The stub currently registered with the service; it is replaced each time a service is
     * emitted.
     */
    private AIDLEmitter.Stub systemChannelEmitter;
    private Observable<SystemChannelMessage> systemChannel;
    /**
     * Connection of the published channel, made in the constructor and cut in onDestroy.
     */
    private final Subscription sustemChannelSubscription;

    private ServiceConnection wsServiceConnection;
    private IPriredexService wsService;
    private final Class<T> serviceType;
    private final Application app;
    private final int id;
    /**
     * Volatile flag that keeps a second getService call from binding again while a bind is in
     * flight; it is cleared when the service connects.
     */
    private volatile boolean serviceConnecting = false;

    public ServiceHolder(Application app, Class<T> serviceType) {
        this.subject = BehaviorSubject.create();
        this.app = app;
        // The identity hash only tags log lines, so messages from different holders can be told
        // apart.
        this.id = System.identityHashCode(this);
        LogUtil.logDebug("INFINITECONN: service holder " + id + " instance creating");
        this.serviceType = serviceType;

        // Runs once, when the channel is connected in the constructor: getService starts the bind,
        // and after the first service arrives the inner subscription registers a stub with every
        // service the subject emits.
        Observable<AIDLEvent> systemChannelEvents = Observable.create(emitter -> {
            LogUtil.logDebug("INFINITECONN: creating of SystemChannel on client side (service holder" + id + ")");
            getService().subscribe(wsService -> {
                LogUtil.logDebug("INFINITECONN: we have at least one service instance (service holder" + id + ")");
                subject.subscribe(service -> {
                    LogUtil.logDebug("trying to register listener for service" + service + "(" + System.identityHashCode(service) + ") (service holder" + id + ")");
                    // Removal of the earlier stub is requested from the service just emitted; a
                    // RemoteException there is only logged, and the field is cleared either way.
                    if (systemChannelEmitter != null) {
                        LogUtil.logDebug("INFINITECONN: systemChannelEmitter was already registered, unregostering(service holder" + id + ")");
                        try {
                            service.cleanSystemChannelEmitter(systemChannelEmitter);
                        } catch (RemoteException e) {
                            LogUtil.logDebug("INFINITECONN: error on unregistering systemChannelEmitter (service holder" + id + ")");
                        }
                        systemChannelEmitter = null;
                    }
                    systemChannelEmitter = new AIDLEmitter.Stub() {
                        @Override
                        public void onNext(AIDLEvent value) throws RemoteException {
                            LogUtil.logDebug("INFINITECONN: on next on client fired: " + SystemChannelMessage.of(value.getData()).getType() + " id: " + id);
                            // Called on a binder thread; it forwards the raw event, and conversion
                            // happens further down the chain.
                            emitter.onNext(value);
                        }

                        @Override
                        public void onError(String error) throws RemoteException {
                            LogUtil.logDebug("INFINITECONN: on error on client fired: " + error);
                            // An error ends the published channel for all subscribers, and the
                            // channel does not resume afterwards.
                            emitter.onError(new RuntimeException(error));
                        }

                        @Override
                        public void onComplete() throws RemoteException {
                            // Completion is logged but not forwarded, so the service side never
                            // completes the channel.
                            LogUtil.logDebug("INFINITECONN: onComplete on client fired, but usually this should not happaned");
                        }
                    };

                    try {
                        LogUtil.logDebug("INFINITECONN: .acceptSystemChannelEmitter(systemChannelEmitter) on client id: " + id);
                        service.acceptSystemChannelEmitter(systemChannelEmitter);
                        LogUtil.logDebug("INFINITECONN: .acceptSystemChannelEmitter(systemChannelEmitter) on client ENDS id: " + id);
                    } catch (RemoteException e) {
                        LogUtil.logDebug("INFINITECONN: RemoteException e " + e.getMessage());
                        // A failed registration errors the whole channel, as an onError from the
                        // service does.
                        emitter.onError(e);
                    }
                });
            });
        }, Emitter.BackpressureMode.NONE);

        Observable<SystemChannelMessage> channelMessages = systemChannelEvents.map(aidlEvent ->
                SystemChannelMessage.of(aidlEvent.getData()));

        // Emits a list every 100 ms, possibly empty; an empty list yields no messages.
        Observable<List<SystemChannelMessage>> buffer = channelMessages.buffer(100, TimeUnit.MILLISECONDS);
        // keep only the most recent message of each type within a buffer window
        Observable<SystemChannelMessage> uniqueEventsBuffer = buffer.flatMap(systemChannelMessages -> {
            EnumSet<SystemChannelMessage.Type> knownTypes = EnumSet.noneOf(SystemChannelMessage.Type.class);
            List<SystemChannelMessage> res = new ArrayList<>(systemChannelMessages.size());
            // Walks backward so the first message of each type seen is the latest. For a window
            // [A1, B1, A2] this yields [A2, B1], in reverse order of arrival.
            for (ListIterator<SystemChannelMessage> li = systemChannelMessages.listIterator(systemChannelMessages.size()); li.hasPrevious();) {
                SystemChannelMessage mostRecent = li.previous();
                SystemChannelMessage.Type type = mostRecent.getType();

                if (!knownTypes.contains(type)) {
                    knownTypes.add(type);
                    res.add(mostRecent);
                }
            }
            return Observable.from(res);
        });

        ConnectableObservable<SystemChannelMessage> published = uniqueEventsBuffer.publish();
        // Connecting here runs the create block at once, so building a holder starts the bind and
        // begins receiving messages before anyone subscribes.
        sustemChannelSubscription = published.connect();

        systemChannel = published;
    }

    public Observable<IPriredexService> getService() {
        // first() emits one service and completes; when no service is held yet, the caller waits
        // for the bind.
        Observable<IPriredexService> res = subject.asObservable().first(); // waits until a service instance is available
        if(!serviceConnecting) {
            serviceConnecting = true;
            // Binding starts only when no service is held; the observable feeds each connected
            // binder into the subject.
            if (wsService == null) {
                Observable.create(new Action1<Emitter<IPriredexService>>() {
                            @Override
                            public void call(final Emitter<IPriredexService> iPriredexServiceEmitter) {
                                wsServiceConnection = new ServiceConnection() {
                                    public void onServiceConnected(ComponentName name, IBinder binder) {
                                        wsService = IPriredexService.Stub.asInterface(binder);
                                        iPriredexServiceEmitter.onNext(wsService);
                                        // The flag is cleared only on connect, so until then later
                                        // calls rely on the pending bind.
                                        serviceConnecting = false;
                                    }

                                    public void onServiceDisconnected(ComponentName name) {
                                        // Only the field is cleared; the subject keeps the last
                                        // service it emitted.
                                        wsService = null;
                                    }
                                };
                                Intent serviceIntent = new Intent(app, serviceType);
                                app.bindService(serviceIntent, wsServiceConnection, Context.BIND_AUTO_CREATE);
                            }
                        }, Emitter.BackpressureMode.NONE)
                        .map(Rx.<IPriredexService>log("we got new service instance id: " + id))
                        .subscribe(subject);
            }
        }
        // When a service is already held, it is returned directly instead of through first().
        if(subject.hasValue())
            res = Observable.just(subject.getValue());
        return res;
    }

    /**
     * The channel is hot: a subscriber sees only messages that arrive after it subscribes.
     */
    public synchronized  Observable<SystemChannelMessage> getSystemChannel(){ return  systemChannel;}

    /**
     * Stops the channel subscription, takes the emitter stub back from a connected service, and
     * unbinds whenever a bind was made.
     */
    public void onDestroy() {
        sustemChannelSubscription.unsubscribe();
        // The stub is taken back only while a service is still held; otherwise there is nothing to
        // call.
        if (wsService != null && systemChannelEmitter != null) {
            try {
                wsService.cleanSystemChannelEmitter(systemChannelEmitter);
            } catch (RemoteException e) {
                LogUtil.logDebug("INFINITECONN: error on unregistering systemChannelEmitter (service holder" + id + ")");
            }
        }
        if(wsServiceConnection != null)
            app.unbindService(wsServiceConnection);
    }
}
