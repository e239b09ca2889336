/*
 * Derives a single logged-in/logged-out stream: a successful login event or a successful app-start
 * session validation yields true, and logOut yields false. Both sources are published and
 * connected in the static initializer, so they are hot from class load, and events fired before
 * anyone subscribes to isUserLoginned are lost.
 */
package com.priredex.service.rx;

import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.utils.Rx;
import com.priredex.service.rx.events.LoginEvent;
import com.priredex.service.rx.events.SessionValidationResult;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.subjects.PublishSubject;

public class LoggedUserStatus {

    private static final Observable<ComentableBooleanEvent> booleanSessionValidation = AuthSubject.getSessionValidation()
            .filter(new Func1<SessionValidationResult, Boolean>() {
                @Override
                public Boolean call(SessionValidationResult sessionResult) {
                    // Manual session checks never mark the user as logged in; only a successful
                    // validation made on app start does.
                    boolean result = sessionResult.isOnAppStart() && sessionResult.isSuccess();
                    LogUtil.logDebug("Session is " + (result ? "valid on app start" : "NOT valid or is not app start"));
                    return result;
                }
            })
            .map(Rx.<SessionValidationResult>toComentableBoolean("from SessionValidation"));

    private static ConnectableObservable<ComentableBooleanEvent> loggedUserStartWork = Observable.merge(
            AuthSubject.getLoginEvents()
                    .filter(Rx.skipErrors()).map(Rx.<LoginEvent>toComentableBoolean("from AuthSubject")),
            LoggedUserStatus.booleanSessionValidation
    )
            .doOnNext(new Action1<ComentableBooleanEvent>() {
                @Override
                public void call(ComentableBooleanEvent value) {
                    LogUtil.logDebug("loggedUserStartWork(value):" + value);
                }
            })
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    LogUtil.logDebug("loggedUserStartWork(error):" + throwable);
                }
            })
            .distinct(new Func1<ComentableBooleanEvent, Boolean>() {
                @Override
                public Boolean call(ComentableBooleanEvent event) {
                    return event.isTrue();
                }
            })
            .publish();

    private static PublishSubject<ComentableBooleanEvent> logoutSubject = PublishSubject.create();

    private static ConnectableObservable<ComentableBooleanEvent> loggedUserFinishWork = logoutSubject
            .publish();

    /**
     * Start events always become true and logout events always become false, keeping each source's
     * comment; the incoming boolean itself is discarded.
     */
    private static Observable<ComentableBooleanEvent> full = Observable.merge(
            loggedUserStartWork.map(makeBooleanWithComment(true)),
            loggedUserFinishWork.map(makeBooleanWithComment(false))
    );

    private static Func1<ComentableBooleanEvent, ComentableBooleanEvent> makeBooleanWithComment(final boolean val) {
        return new Func1<ComentableBooleanEvent, ComentableBooleanEvent>()
        {
            @Override
            public ComentableBooleanEvent call(ComentableBooleanEvent event) {
                return new ComentableBooleanEvent(val, event.getComment());
            }
        };
    }

    public static Observable<ComentableBooleanEvent> isUserLoginned() {
        return full;
    }

    static {
        // Static initializers run in textual order, so this block must stay after the field
        // initializers; placed earlier, it would call connect on fields that are still null.
        loggedUserStartWork.connect();
        loggedUserFinishWork.connect();
    }


    public static void logOut() {
        // makeBooleanWithComment replaces the true passed here with false, and only the comment
        // survives. Logout is not deduplicated, so every call emits.
        logoutSubject.onNext(new ComentableBooleanEvent(true, "logout should stop most of 'Update' functions."));
    }

    public static void init() {

    }
}
