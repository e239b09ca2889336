/*
 * Implements Api by running each call inside the Executor service. A call binds to Executor and
 * waits for the IApiExecutorProcess binder. It then invokes the matching remote method with
 * arguments packed by Converters and a FullAIDLEmitter, and turns the AIDLEvents sent back into
 * JsonElement or String. getService binds lazily, once per subscription, and doWork links the
 * remote work to a PublishSubject that tells the binding when to unbind: true on completion, false
 * on error. The Api methods differ only in which remote method they call and which converter they
 * use; getServerConfig alone yields raw strings.
 */
package com.priredex.common.rest.inanotherprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.priredex.App;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.FullAIDLEmitter;
import com.priredex.common.aidlheplers.FullObservableCreator;
import com.priredex.common.aidlheplers.FullServiceOperation;
import com.priredex.common.parcels.ParcelableString;
import com.priredex.common.rest.Api;
import com.priredex.common.rmi.IApiExecutorProcess;
import com.priredex.common.utils.ErrorResolver;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.QueryMap;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class Invoker implements Api {

    /**
     * Expects the event's data to be a ParcelableString holding JSON text, which is how Executor
     * sends JsonElement results. Any other payload fails the cast, and unparsable text makes
     * JsonParser throw. Either exception surfaces as an error through the map in doWork.
     */
    private static final Func1<
            AIDLEvent,
            JsonElement> jsonElementConverter = new Func1<AIDLEvent, JsonElement>() {
        @Override
        public JsonElement call(AIDLEvent aidlEvent) {
            ParcelableString data = (ParcelableString) aidlEvent.getData();
            String jsonStr = data.getMessage();
            JsonParser parser = new JsonParser();
            return parser.parse(jsonStr);
        }
    };

    /**
     * Has the same ParcelableString expectation but returns the text unparsed; only
     * getServerConfig uses it.
     */
    private static final Func1<
            AIDLEvent,
            String> toStringAIDLEventConverter = new Func1<AIDLEvent, String>() {
        @Override
        public String call(AIDLEvent aidlEvent) {
            ParcelableString data = (ParcelableString) aidlEvent.getData();
            return data.getMessage();
        }
    };
    /**
     * One slot shared by all calls on this instance. Each subscription to getService replaces it
     * with its own connection; each call unbinds the connection it bound.
     */
    final ServiceConnection[] serviceConnections;
    private final Context context;
    private final String baseUrl;

    public Invoker(String baseUrl) {
        // Starts empty; the slot is filled only when a getService subscription runs.
        serviceConnections = new ServiceConnection[1];
        this.baseUrl = baseUrl;
        // The application Context is used for both bindService and unbindService, so binding does
        // not depend on any caller's lifecycle.
        context = App.getContext();
    }

    /**
     * Returns a cold Observable: nothing binds until it is subscribed. Each subscription binds
     * anew, emits the IApiExecutorProcess once and completes as soon as onServiceConnected fires.
     * The connection listens on onDone, so the caller decides when the binding is released.
     */
    private Observable<IApiExecutorProcess> getService(final Observable<Boolean> onDone) {

        Observable<IApiExecutorProcess> observable = Observable.create(new Action1<Emitter<IApiExecutorProcess>>() {
            @Override
            public void call(final Emitter<IApiExecutorProcess> emitter) {
                final Intent intent = new Intent(context, Executor.class);
                // The unbind below reaches this connection through the local captured in
                // onServiceConnected, not through the slot, which a later call may already have
                // overwritten.
                serviceConnections[0] = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        final IApiExecutorProcess executorProcess = IApiExecutorProcess.Stub.asInterface(iBinder);
                        final ServiceConnection connection = this;

                        // Subscribed before the service is emitted, so the true or false from
                        // doWork cannot arrive before this listener exists. PublishSubject does
                        // not replay, so an earlier signal would be lost and the binding would
                        // stay open.
                        onDone
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        if (!aBoolean) {
                                            LogUtil.logDebug("even if error during execution, will try to close the process connection");
                                        }

                                        try {
                                            context.unbindService(connection);
                                        } catch (Exception e) {
                                            // unbindService throws IllegalArgumentException for a
                                            // connection that is no longer registered. That case,
                                            // and any failure after an error (false), is silent;
                                            // only other exceptions after success are logged.
                                            if (aBoolean && !IllegalArgumentException.class.isInstance(e)) {
                                                LogUtil.logException("this one exception is really unexpected", e);
                                            }
                                        }
                                    }
                                });

                        // onCompleted right after the single onNext ends this Observable, so the
                        // flatMap in doWork finishes when the remote work does.
                        emitter.onNext(executorProcess);
                        emitter.onCompleted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                    }
                };

                // BIND_AUTO_CREATE starts Executor when it is not running; the emitter receives
                // its value only from onServiceConnected.
                context.bindService(intent, serviceConnections[0], Context.BIND_AUTO_CREATE);
            }
        }, Emitter.BackpressureMode.NONE);

        return observable;
    }

    /**
     * Chains binding and the remote call. Once getService yields the service,
     * FullObservableCreator runs operation with an emitter stub, each returned AIDLEvent is mapped
     * through converter, and completion or error is published on onDone so this call's binding is
     * released. A new PublishSubject per call keeps each binding's release signal separate.
     */
    private <T> Observable<T> doWork(final FullServiceOperationWithService operation, final Func1<AIDLEvent, T> converter) {
        final PublishSubject<Boolean> onDone = PublishSubject.create();

        return getService(onDone)
                .flatMap(new Func1<IApiExecutorProcess, Observable<T>>() {
                    @Override
                    public Observable<T> call(final IApiExecutorProcess service) {
                        return FullObservableCreator
                                .create(
                                        new FullServiceOperation() {
                                            @Override
                                            public void exec(FullAIDLEmitter.Stub emitter) throws RemoteException {
                                                operation.exec(emitter, service);
                                            }
                                        }
                                )
                                .map(converter)
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        // true marks a normal end; the connection's listener then
                                        // unbinds and logs any unbind failure other than
                                        // IllegalArgumentException.
                                        onDone.onNext(true);
                                    }
                                })
                                .doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // This includes errors sent by Executor as
                                        // ParcelableException. doOnError only observes, so the
                                        // error is still passed to the subscriber after logging,
                                        // and false still triggers the unbind.
                                        LogUtil.logException("error during executing 3rd party process", ErrorResolver.asException(throwable));
                                        onDone.onNext(false);
                                    }
                                });
                    }
                });
    }

    /**
     * Shorthand used by the eight Api methods that return JsonElement.
     */
    private Observable<JsonElement> doWorkJsonElement(final FullServiceOperationWithService operation) {
        return doWork(operation, jsonElementConverter);
    }

    @Override
    public Observable<JsonElement> loginUser(@Body final JsonElement userDto) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        // Runs only after binding succeeds; userDto is sent as JSON text and
                        // parsed back by Executor.
                        service.loginUser(baseUrl, emitter, Converters.toParcelable(userDto));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> getSession(@QueryMap final Map<String, String> sessionMap) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.getSession(baseUrl, emitter, Converters.toParcelable(sessionMap));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> register(@Body final JsonElement userDto) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.register(baseUrl, emitter, Converters.toParcelable(userDto));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> getCredentials(@QueryMap final Map<String, String> sessionMap) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.getCredentials(baseUrl, emitter, Converters.toParcelable(sessionMap));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> getLocations(@QueryMap final Map<String, String> sessionMap) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.getLocations(baseUrl, emitter, Converters.toParcelable(sessionMap));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> getPortMap(@QueryMap final Map<String, String> sessionMap) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.getPortMap(baseUrl, emitter, Converters.toParcelable(sessionMap));
                    }
                }
        );
    }

    @Override
    public Observable<String> getServerConfig(@QueryMap final Map<String, String> sessionMap) {
        // Uses doWork directly with the string converter, because this result is raw text rather
        // than JSON to parse.
        return doWork(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.getServerConfig(baseUrl, emitter, Converters.toParcelable(sessionMap));
                    }
                },
                toStringAIDLEventConverter
        );
    }

    @Override
    public Observable<JsonElement> verifyPayment(@Body final JsonElement userDto) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        service.verifyPayment(baseUrl, emitter, Converters.toParcelable(userDto));
                    }
                }
        );
    }

    @Override
    public Observable<JsonElement> postReport(@FieldMap final Map<String, String> data) {
        return doWorkJsonElement(
                new FullServiceOperationWithService() {
                    @Override
                    public void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException {
                        // The field map travels as a map-holding AIDLEvent, and Executor reads it
                        // back with getAsStringMap.
                        service.postReport(baseUrl, emitter, Converters.toParcelable(data));
                    }
                }
        );
    }

    /**
     * Like FullServiceOperation but also takes the bound service, so each Api method can describe
     * its remote call before any binding exists; doWork adapts it once the service is known.
     */
    interface FullServiceOperationWithService {
        void exec(FullAIDLEmitter emitter, IApiExecutorProcess service) throws RemoteException;
    }

}
