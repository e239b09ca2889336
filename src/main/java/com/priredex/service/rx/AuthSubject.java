/*
 * Runs login, registration and session-validation requests against the REST API and turns each
 * response into one event. Login and register build a time-stamped parameter object and hand the
 * request to handleAuthResponse, which stores any user data found and emits a LoginEvent; the
 * WithData variants hold a success back until PriredexService's data subject has a value. Session
 * validation needs a stored username and session hash, and it republishes each result on
 * sessionValidatedSubject. Static subjects carry successful logins, validation results and
 * (previous, new) user-data pairs to other classes, and user data is stored here only through
 * afterUpdatedUserData.
 */
package com.priredex.service.rx;

import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.Config;
import com.priredex.common.parcels.UserData;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.rest.RetrofitException;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.ErrorType;
import com.priredex.common.utils.General;
import com.priredex.common.utils.JsonHelper;
import com.priredex.common.utils.MD5Helper;
import com.priredex.common.utils.Storage;
import com.priredex.service.PriredexService;
import com.priredex.service.rx.events.DefinitiveDataSet;
import com.priredex.service.rx.events.LoginEvent;
import com.priredex.service.rx.events.SessionValidationResult;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.Map;

import org.javatuples.Pair;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observers.Subscribers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AuthSubject {

    /**
     * make a subject for listening if user is logged in or not in app
     */
    private static PublishSubject<LoginEvent> authSubject = PublishSubject.create();

    /**
     * Only successful login or register responses reach this stream; failures go to the caller
     * alone, as handleAuthResponse shows.
     */
    public static Observable<LoginEvent> getLoginEvents() {
        return authSubject;
    }


    /**
     * Passes a failed event through at once. A successful one is held until PriredexService's
     * data subject has a value. Always emits exactly one event and then completes; upstream errors
     * arrive as a failed LoginEvent, never as onError.
     */
    private static Observable<LoginEvent> makeRawAuthHandlerAllDataAware(Observable<LoginEvent> initial) {

        // Subscribes to the raw auth observable once for each subscriber, with
        // BackpressureMode.NONE, so no buffering is applied to the single event.
        return Observable.create(new Action1<Emitter<LoginEvent>>() {
            @Override
            public void call(final Emitter<LoginEvent> emitter) {
                initial.subscribe(new Action1<LoginEvent>() {
                    @Override
                    public void call(final LoginEvent loginEvent) {

                        // Every branch below uses this runnable, so the event and its completion
                        // are sent the same way whether or not waiting was needed.
                        Runnable send = new Runnable() {
                            @Override
                            public void run() {
                                emitter.onNext(loginEvent);
                                emitter.onCompleted();
                            }
                        };

                        // Failed events are forwarded at once, without touching the data subject.
                        if (!loginEvent.isSuccess()) {
                            LogUtil.logDebug("login event is NOT success, just run emitting");
                            send.run();
                        } else {

                            LogUtil.logDebug("login event is success, make additional request for data");
                            BehaviorSubject<DefinitiveDataSet> allYouNeedSubject = PriredexService.getAllYouNeedSubject();


                            // first() on the BehaviorSubject yields its current value if it has
                            // one, otherwise the next one; it is only subscribed to in the else
                            // branch.
                            Observable<DefinitiveDataSet> firstDataSet = allYouNeedSubject.first();

                            // When data has already arrived, a failed data set is only logged, and
                            // the login event is still released to the caller.
                            if (allYouNeedSubject.hasValue()) {
                                LogUtil.logDebug("so we have required data, run emitting");
                                DefinitiveDataSet dataSet = allYouNeedSubject.getValue();
                                if (!dataSet.isSuccess())
                                    ErrorResolver.maybeLogError(dataSet.getError(), "getting data on start");
                                send.run();
                            } else {
                                LogUtil.logDebug("so we DONT have required data, run emitting right will get it");

                                // Waits for the first data set whether or not it succeeded; its
                                // content is ignored, and only its arrival releases the login
                                // event.
                                firstDataSet.subscribe(new Action1<DefinitiveDataSet>() {
                                    @Override
                                    public void call(DefinitiveDataSet definitiveDataSet) {
                                        LogUtil.logDebug("now we have the definitiveDataSet, running emitting");
                                        send.run();
                                    }
                                });
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The wrapper keeps the upstream throwable as its cause, so the original
                        // error stays reachable from the failed event.
                        emitter.onNext(new LoginEvent(new RuntimeException("unhandled error", throwable)));
                        emitter.onCompleted();
                    }
                });
            }
        }, Emitter.BackpressureMode.NONE);

    }

    /**
     * auth user; and on success immediately require dependent data and return result only as all data loaded
     */
    public static Observable<LoginEvent> doLoginWithData(final String username, final String password) {
        // Example: a successful login emits only once PriredexService's data subject holds a
        // value, while a wrong password emits its failed event at once.
        return makeRawAuthHandlerAllDataAware(doLogin(username, password));
    }

    /**
     * Same waiting as doLoginWithData, applied to the register request; email may be null or
     * blank.
     */
    public static Observable<LoginEvent> doRegisterWithData(final String username, final String password,
                                                            final String email) {
        return makeRawAuthHandlerAllDataAware(doRegister(username, password, email));
    }


    /**
     * Cold: each subscription builds fresh params, with a new timestamp and hash, and sends a new
     * login request.
     */
    private static Observable<LoginEvent> doLogin(final String username, final String password) {
        return Observable.create(new Action1<Emitter<LoginEvent>>() {
            @Override
            public void call(final Emitter<LoginEvent> emitter) {

                JsonObject userData = prepareBaseParams(username, password);

                Observable<JsonElement> observable = ApiFactory.get().loginUser(userData);
                // extend is false for both login and register; in this class only session
                // validation passes true.
                handleAuthResponse(emitter, observable, false);

            }


        }, Emitter.BackpressureMode.NONE);
    }

    private static Observable<LoginEvent> doRegister(final String username, final String password,
                                                     final String email) {
        LogUtil.logDebug("doRegister called");
        return Observable.create(new Action1<Emitter<LoginEvent>>() {
            @Override
            public void call(final Emitter<LoginEvent> asyncEmitter) {

                JsonObject userData = prepareBaseParams(username, password);

                // Email is sent only when it is non-blank after trimming; null, empty or all-space
                // input leaves the property out.
                if (!Strings.nullToEmpty(email).trim().isEmpty())
                    userData.addProperty("email", email);
                userData.addProperty("reg_method", "android");


                Observable<JsonElement> observable = ApiFactory.get().register(userData);
                handleAuthResponse(asyncEmitter, observable, false);

            }


        }, Emitter.BackpressureMode.NONE);
    }

    @NonNull
    private static JsonObject prepareBaseParams(String username, String password) {
        JsonObject userData = new JsonObject();
        userData.addProperty("username", username);
        userData.addProperty("password", password);
        long time = System.currentTimeMillis();
        userData.addProperty("time", time);
        // The hash is MD5 of the configured key followed by the decimal time, so it always matches
        // the time field sent with it; for a time of 1000 it hashes the key with "1000" appended.
        userData.addProperty("client_auth_hash", MD5Helper.md5(Config.AUTHORIZATION_KEY + time));
        userData.addProperty("session_type_id", Config.SESSION_TYPE);
        return userData;
    }

    /**
     * Bridges the API call to the emitter: each outcome sends exactly one LoginEvent and then
     * completes. Subscribing here starts the request at once, on whatever scheduler the API
     * observable uses.
     */
    private static void handleAuthResponse(final Emitter<LoginEvent> emitter,
                                           Observable<JsonElement> observable, final boolean extend) {
        observable.
                subscribe(Subscribers.create(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement response) {

                        LogUtil.logDebug("handleAuthResponse success:" + response.toString());

                        LoginEvent loginEvent = new LoginEvent(response);
                        // User data is stored and userDataChanged fires before the caller receives
                        // the event, so listeners on user data see the new values first.
                        afterUpdatedUserData(loginEvent.getJsonElement(), extend);

                        emitter.onNext(loginEvent);
                        emitter.onCompleted();

                        // Published after the caller's event, and only on success;
                        // LoggedUserStatus listens to this stream.
                        authSubject.onNext(loginEvent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Throwable error = RetrofitException.wrapIfIsRetrofit(e);
                        ErrorType errorType = ErrorResolver.resolve(error);
                        // A banned user gets a plain RuntimeException with a readable message in
                        // place of the resolved API error.
                        if (ErrorType.USER_BANNED.equals(errorType))
                            error = new RuntimeException("User is blocked");

                        LogUtil.logException("handleAuthResponse fail", ErrorResolver.asException(error));
                        LoginEvent ev = new LoginEvent(error);
                        emitter.onNext(ev);
                        emitter.onCompleted();
                    }
                }));

    }


    /**
     * Receives every validation result, successful or not, but only while something subscribes to
     * the observable that validateSession returns.
     */
    private static PublishSubject<SessionValidationResult> sessionValidatedSubject = PublishSubject.create();

    /**
     * Validates the stored session and publishes the result to the session validation listeners.
     *
     * @param isIgnore     passed on to the result
     * @param isOnAppStart true on app start; then the push device token is sent as well
     */
    public static Observable<SessionValidationResult> validateSession(boolean isIgnore, boolean isOnAppStart) {


        return onlyValidateSession(isIgnore, isOnAppStart)
                .map(new Func1<SessionValidationResult, SessionValidationResult>() {
                    @Override
                    public SessionValidationResult call(SessionValidationResult res) {

                        // This map has a side effect: each subscription to the returned observable
                        // publishes its result once, and a call that is never subscribed publishes
                        // nothing.
                        sessionValidatedSubject.onNext(res);

                        return res;
                    }
                })
                ;


    }

    /**
     * This one will get session and will store the data in storage (if it got it)
     */
    private static Observable<SessionValidationResult> onlyValidateSession(
            final boolean isIgnore, final boolean isOnAppStart
    ) {


        return Observable.create(new Action1<Emitter<SessionValidationResult>>() {
            @Override
            public void call(final Emitter<SessionValidationResult> emitter) {

                // Without both a stored username and a stored session hash, no request is made and
                // a failed result is emitted at once.
                if (Storage.username.isPresent() && Storage.session_auth_hash.isPresent()) {


                    LogUtil.logDebug("we have evrything for validating(session_auth_hash, username)");
                    Map<String, String> params = General.createSessionMap("username", Storage.username.get());

                    // The push token is attached only on app start, and only if one exists; a null
                    // token is simply left out.
                    if (isOnAppStart) {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        if (token != null)
                            params.put("gp_device_id", token);
                    }

                    // The request runs on the IO scheduler, so the emitter callbacks below fire on
                    // that thread, not on the subscriber's thread.
                    Observable<JsonElement> updatedSession = ApiFactory.get().getSession(params)
                            .subscribeOn(Schedulers.io())
                            ;

                    updatedSession.subscribe(new Action1<JsonElement>() {
                        @Override
                        public void call(JsonElement jsonElement) {

                            LogUtil.logDebug("sessionValidateSubject fine fired:" + jsonElement.toString());
                            // extend is true here, unlike login and register, and user data is
                            // stored before the result is emitted.
                            afterUpdatedUserData(jsonElement, true);

                            SessionValidationResult sessionValidationResult = new SessionValidationResult(isIgnore, isOnAppStart, jsonElement);
                            emitter.onNext(sessionValidationResult);
                            emitter.onCompleted();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            // Logs the server's error message when one can be read from the error,
                            // otherwise the throwable's own message; either way the result carries
                            // the original error.
                            Optional<JsonObject> msg = ErrorResolver.getErrorMessage(e);
                            if (msg.isPresent())
                                LogUtil.logInfo("session validation says it we have invalid session:" + msg.get());
                            else
                                LogUtil.logInfo("session validation says it we have invalid session:" + e.getMessage());
                            SessionValidationResult sessionValidationResult = new SessionValidationResult(isIgnore, isOnAppStart, e);
                            emitter.onNext(sessionValidationResult);
                            emitter.onCompleted();
                        }
                    });

                } else {
                    LogUtil.logDebug("we have not enough data for validating(session_auth_hash, username)");
                    SessionValidationResult sessionValidationResult = new SessionValidationResult(isIgnore, isOnAppStart,
                            new Exception("username or session_auth_hash missing, and we cannot ignore that"));
                    emitter.onNext(sessionValidationResult);
                    emitter.onCompleted();
                }

            }


        }, Emitter.BackpressureMode.NONE);


    }


    /**
     * Hot stream of every result produced through validateSession; late subscribers miss earlier
     * results.
     */
    public static Observable<SessionValidationResult> getSessionValidation() {
        return sessionValidatedSubject;
    }


    /**
     * Manual check: neither ignored nor on app start, so no push token is sent, and
     * LoggedUserStatus's app-start filter drops the result.
     */
    public static Observable<SessionValidationResult> doManualCheck() {
        return validateSession(false, false);

    }

    /**
     * Empty; calling it only forces this class and its static subjects to be initialized.
     */
    public static void init() {

    }


    /**
     * in case the data for session or user was updated - store the relevant data
     */
    static PublishSubject<Pair<UserData, UserData>> userDataChanged = PublishSubject.create();

    /**
     * Extracts user data from a response; if any is present, it stores it and publishes the stored
     * value paired with the value read before storing, otherwise it only logs.
     */
    private static void afterUpdatedUserData(JsonElement element, boolean extend) {

        Optional<UserData> userDataFromElement = JsonHelper.getUserData(element);
        if (userDataFromElement.isPresent()) {
            UserData ud = userDataFromElement.get();
            UserData previousValue = Storage.readUserData();
            // The published new value is what storeUserData returns, not the parsed ud itself.
            UserData newValue = Storage.storeUserData(ud, extend);

            userDataChanged.onNext(new Pair<>(previousValue, newValue));

        } else {
            LogUtil.logDebug("no user data was found in " + element.toString());
        }
    }

    /**
     * Maps each change to getValue1, the second element of the javatuples Pair, which is the newly
     * stored user data.
     */
    public static Observable<UserData> getUserData() {
        return userDataChanged.map(new Func1<Pair<UserData, UserData>, UserData>() {
            @Override
            public UserData call(Pair<UserData, UserData> pair) {
                return pair.getValue1();
            }
        });
    }

    public static Observable<Pair<UserData, UserData>> getUserDataChanged() {
        return userDataChanged;
    }


}
