/*
 * Android Service that performs Api calls on behalf of Invoker. Each IApiExecutorProcess method
 * builds a new Api from the given base URL via ApiFactory, unpacks its AIDLEvent argument and
 * hands the resulting Observable to transmit. transmit subscribes and relays items, the error and
 * completion back over the FullAIDLEmitter, converting items to AIDLEvent and errors to
 * ParcelableException. The service installs its own log engine when created and ends its process
 * once Android reports that it has been unbound.
 */
package com.priredex.common.rest.inanotherprocess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.FullAIDLEmitter;
import com.priredex.common.parcels.ParcelableException;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.rest.RetrofitException;
import com.priredex.common.rmi.IApiExecutorProcess;

import de.blinkt.openvpn.logging.ClientSideLogEngine;
import de.blinkt.openvpn.logging.LogUtil;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class Executor extends Service {

    /**
     * The single stub returned to every binder. Each method returns nothing to the caller; results
     * and errors reach the caller only through the emitter passed in.
     */
    private IBinder binder = new IApiExecutorProcess.Stub() {
        @Override
        public void loginUser(String baseUrl, final FullAIDLEmitter emitter, final AIDLEvent userDto) throws RemoteException {
            LogUtil.logDebug("loginUser in 3rd process");
            // JsonElement arguments arrive as JSON text inside the AIDLEvent and are parsed back
            // with getAsJsonElement. The map-taking methods read theirs with getAsStringMap
            // instead.
            transmit(emitter, ApiFactory.createApi(baseUrl).loginUser(userDto.getAsJsonElement()));
        }

        @Override
        public void getSession(String baseUrl, final FullAIDLEmitter emitter, AIDLEvent sessionMap) throws RemoteException {
            LogUtil.logDebug("getSession in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).getSession(sessionMap.getAsStringMap()));
        }

        @Override
        public void register(String baseUrl, FullAIDLEmitter emitter, AIDLEvent userDto) throws RemoteException {
            LogUtil.logDebug("register in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).register(userDto.getAsJsonElement()));
        }

        @Override
        public void getCredentials(String baseUrl, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws RemoteException {
            LogUtil.logDebug("getCredentials in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).getCredentials(sessionMap.getAsStringMap()));
        }

        @Override
        public void getLocations(String baseUrl, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws RemoteException {
            LogUtil.logDebug("getLocations in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).getLocations(sessionMap.getAsStringMap()));
        }

        @Override
        public void getPortMap(String baseUrl, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws RemoteException {
            LogUtil.logDebug("getPortMap in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).getPortMap(sessionMap.getAsStringMap()));
        }

        @Override
        public void getServerConfig(String baseUrl, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws RemoteException {
            LogUtil.logDebug("getServerConfig in 3rd process");
            // The one call whose Observable carries String items; transmit handles that through
            // its non-JsonElement branch.
            transmit(emitter, ApiFactory.createApi(baseUrl).getServerConfig(sessionMap.getAsStringMap()));
        }

        @Override
        public void verifyPayment(String baseUrl, FullAIDLEmitter emitter, AIDLEvent userDto) throws RemoteException {
            LogUtil.logDebug("verifyPayment in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).verifyPayment(userDto.getAsJsonElement()));
        }

        @Override
        public void postReport(String baseUrl, FullAIDLEmitter emitter, AIDLEvent data) throws RemoteException {
            LogUtil.logDebug("postReport in 3rd process");
            transmit(emitter, ApiFactory.createApi(baseUrl).postReport(data.getAsStringMap()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind hands out the binder, so the log engine is in place before
        // any binder method logs.
        LogUtil.setEngine(ClientSideLogEngine.create());
    }

    /**
     * Subscribes to source at once and forwards every signal to target. Nothing is returned, so
     * the emitter is the only channel through which the outcome leaves this process.
     */
    private <T> void transmit(final FullAIDLEmitter target, Observable<T> source) {
        source
                .onErrorResumeNext(new Func1<Throwable, Observable<T>>() {
                    @Override
                    public Observable<T> call(Throwable throwable) {
                        // Wraps Retrofit failures before they are sent, so the ParcelableException
                        // built below carries the same wrapped form that SingleHostApiComposite
                        // produces for its direct calls.
                        Throwable error = RetrofitException.wrapIfIsRetrofit(throwable);
                        return Observable.error(error);
                    }
                })
                .subscribe(
                        new Action1<T>() {
                            @Override
                            public void call(T param) {
                                try {
                                    AIDLEvent aidlEvent;

                                    // An item is sent as JSON text when it is a JsonElement;
                                    // otherwise it is cast to String, which matches
                                    // getServerConfig.
                                    if (JsonElement.class.isInstance(param)) {
                                        aidlEvent = Converters.toParcelable((JsonElement) param);
                                    } else {
                                        aidlEvent = Converters.toParcelable((String) param);
                                    }

                                    target.onNext(aidlEvent);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                try {
                                    // The throwable is wrapped in ParcelableException so that it
                                    // can cross the binder through onError.
                                    target.onError(new ParcelableException(throwable));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                try {
                                    target.onComplete();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runtime.exit never returns normally, so the return below is not reached. The next bind
        // with BIND_AUTO_CREATE starts the service again in a new process.
        Runtime.getRuntime().exit(0);
        return super.onUnbind(intent);
    }
}
