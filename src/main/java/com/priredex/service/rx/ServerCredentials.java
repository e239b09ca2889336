package com.priredex.service.rx;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.General;
import com.priredex.common.utils.Storage;
import com.priredex.service.rx.events.ServerCredential;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Class with static methods that collaboratively producing ServerCredentials object.
 */
public class ServerCredentials {

//  NOTE: never push to finalObserver value without saving it first.

    private static BehaviorSubject<ServerCredential> finalSubject = BehaviorSubject.create();
    /**
     * Values read back from storage enter here. This subject is merged outside the storeCredentils
     * map, so they reach finalSubject without being stored again.
     */
    private static PublishSubject<ServerCredential> startValueSubject = PublishSubject.create();
    /**
     * Successful doRefresh results enter here. This subject is merged inside the storeCredentils
     * map, so they are stored before reaching finalSubject.
     */
    private static PublishSubject<ServerCredential> manualUpdateSubject = PublishSubject.create();

    /**
     * Published and connected once, in the static block, so one login subscription and its API
     * calls are shared by every caller of get(). Login and manual values pass through
     * storeCredentils, and failed fetches arrive as error values.
     */
    private static ConnectableObservable<ServerCredential> finalObserver = Observable
      .merge(
//              get new credentials on "user are logged in" event
//              if we are not logged in then change state to "not have data"

        Observable.merge(LoggedUserStatus.isUserLoginned()
          .switchMap(new Func1<ComentableBooleanEvent, Observable<? extends ServerCredential>>() {
              @Override
              public Observable<? extends ServerCredential> call(final ComentableBooleanEvent loginEvent) {
                  if (loginEvent.isTrue()) {//if we are not logged in then change state to "not have data"
                      return getServerCredentialsOnEvent(loginEvent);
                  } else {
                      LogUtil.logDebug("server credentials emitter switching to never because user log out");
                      // Never emits or completes, so the merged stream stays open and finalSubject
                      // keeps its last value after logout. Because of switchMap, a later login
                      // event also drops any fetch still running for the previous event.
                      return Observable.never();
                  }
              }
          }),
          manualUpdateSubject).map(Storage.storeCredentils()),
        startValueSubject).publish();

    static {
        // finalSubject must be subscribed before connect(), or the first emissions would be lost.
        finalObserver.subscribe(finalSubject);
        finalObserver.connect();
    }


    /**
     * Makes call to get new credentials, simplyfying error.
     */
    private static Observable<ServerCredential> getServerCredentialsOnEvent(final ComentableBooleanEvent event) {
        Map<String, String> sessionMap = General.createSessionMap("type", "openvpn");
        LogUtil.logInfo("sessionMap for getting credentials:" + sessionMap);
        // Failures become ServerCredential(throwable) instead of onError. This includes exceptions
        // thrown by the JSON constructor inside map, so an outer stream ending in error never
        // stops finalSubject.
        return ApiFactory.get().getCredentials(sessionMap)
          .subscribeOn(Schedulers.io())
          .map(new Func1<JsonElement, ServerCredential>() {
              @Override
              public ServerCredential call(final JsonElement jsonElement) {
                  LogUtil.logDebug("server credentials successful");
                  return new ServerCredential(jsonElement);
              }
          })
          .onErrorReturn(new Func1<Throwable, ServerCredential>() {
              @Override
              public ServerCredential call(Throwable throwable) {
                  Optional<JsonObject> errorMessage = ErrorResolver.getErrorMessage(throwable);
                  if (errorMessage.isPresent()) {
                      LogUtil.logDebug("problem getting server credentials:" + errorMessage.get());
                  } else {
                      LogUtil.logDebug("problem getting server credentials:" + throwable.getMessage());
                  }
                  return new ServerCredential(throwable);
              }
          });
    }


    /**
     * Does refresh on credentials, and pushes value to storage and manualUpdateSubject.
     *
     * @param comment a comment to logs for later understanding from what context doRefresh are called
     */
    public static Observable<ServerCredential> doRefresh(final String comment) {
        // Bypasses finalObserver. Nothing is fetched until the caller subscribes, and each
        // subscription makes a new request. Only successful results are pushed on.
        return getServerCredentialsOnEvent(new ComentableBooleanEvent(true, comment))
          .doOnNext(new Action1<ServerCredential>() {
              @Override
              public void call(ServerCredential serverCredential) {
                  if (serverCredential.isSuccess()) {
                      LogUtil.logDebug("refreshing credentials goes fine during(" + comment + ")");
                      // Pushed before the refresh flag is cleared. Error results change neither
                      // the flag nor finalSubject.
                      manualUpdateSubject.onNext(serverCredential);
                      Storage.needRefreshServerCredentials.set(false);
                  } else {
                      LogUtil.logDebug("server credentials fetch  during(" + comment + "), log this: " + serverCredential.getError().getMessage());
                  }
              }
          });
    }

    /**
     * Checks for any data stored in persistent storages, and return true if successfully loads some into finalObserver
     */
    public static Observable<ComentableBooleanEvent> load() {
        return Observable.create(new Action1<Emitter<ComentableBooleanEvent>>() {
            @Override
            public void call(Emitter<ComentableBooleanEvent> emitter) {
                // When finalSubject already holds a value, storage is not read and nothing new is
                // pushed. The check happens on every subscription.
                if (finalSubject.hasValue()) {
                    emitter.onNext(new ComentableBooleanEvent(true, "loading not needed, the data is in memory"));
                } else {
                    ServerCredential v = Storage.readCredentials();
                    if (v != null) {
                        // Pushed before the true event is emitted, so subscribers reacting to the
                        // event can read the stored value.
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
     * To listen for server credentials changes.
     */
    public static Observable<ServerCredential> get() {
        // Returns the subject itself. A new subscriber gets the latest value at once, which may be
        // an error value.
        return finalSubject;
    }


}
