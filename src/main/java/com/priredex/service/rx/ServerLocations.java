/*
 * Keeps one shared stream of server location lists, fed from three merged sources: a fetch each
 * time the login status turns true, a list read back from storage by load(), and successful
 * results of doRefresh(). The merged stream is published and fed into a BehaviorSubject, so get()
 * subscribers receive the latest list at once and then every update. Fetch failures become
 * error-carrying ServerLocation values, so the shared stream is never ended by an error.
 */
package com.priredex.service.rx;

import com.google.gson.JsonElement;
import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.General;
import com.priredex.common.utils.Storage;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Class with static methods that collaboratively producing ServerLocations object.
 */
public class ServerLocations {


//  NOTE: never push to locationEmitter value without saving it first.

  private static BehaviorSubject<ServerLocation> locationSubject = BehaviorSubject.create();
  /**
   * A PublishSubject does not replay, but the static block subscribes before load() can push to
   * it, so stored values reach locationSubject.
   */
  private static PublishSubject<ServerLocation> initialValueSubject = PublishSubject.create();
  private static PublishSubject<ServerLocation> manualRefresh = PublishSubject.create();

  /**
   * switchMap drops a fetch still in flight when a new login event arrives; a false event switches
   * to never(), so logging out emits nothing and locationSubject keeps its last list.
   */
  private static ConnectableObservable<ServerLocation> locationEmitter = Observable
    .merge(manualRefresh,
      initialValueSubject,
      LoggedUserStatus.isUserLoginned().switchMap(new Func1<ComentableBooleanEvent, Observable<? extends ServerLocation>>() {
        @Override
        public Observable<? extends ServerLocation> call(ComentableBooleanEvent comentableBooleanEvent) {
//              get new locations on "user are logged in" event.
          if (comentableBooleanEvent.isTrue()) {
            return getServerLocationOnEvent(new ComentableBooleanEvent(true, "getting location list on login"));
          }
          return Observable.never();
        }
      })
    ).publish();

  static {
    // Subscribe the BehaviorSubject before connect(), so nothing emitted during connection is
    // missed; connect() subscribes to the login status and starts the whole chain.
    locationEmitter.subscribe(locationSubject);
    locationEmitter.connect();
  }


  /**
   * Makes call to get new server locations, wrapping any error into the returned event.
   *
   * @return server location observable.
   */
  private static final Observable<ServerLocation> getServerLocationOnEvent(ComentableBooleanEvent comentableBooleanEvent) {
    LogUtil.logDebug("start checking for new locations on event: " + comentableBooleanEvent.getComment());
    return ApiFactory.get().getLocations(General.createSessionMap())
      .map(new Func1<JsonElement, ServerLocation>() {
        @Override
        public ServerLocation call(final JsonElement jsonElement) {
          LogUtil.logDebug("end of checking for new locations(success code), see results below");
          ServerLocation location;
          // A response that is not a JSON object becomes an error event rather than a thrown
          // exception.
          if (jsonElement.isJsonObject()) {
            try {
              // Reading "data" as an array can throw when the key is missing or holds another
              // type; the catch keeps that logging-only step from stopping the parse on the next
              // lines.
              LogUtil.logDebug("fetched location list size:" + jsonElement.getAsJsonObject().get("data").getAsJsonArray().size() + ", " + jsonElement.toString());
            } catch (Exception x) {
              // logging the size is best-effort only
            }
            LogUtil.logDebug("new locations received fine");
            location = new ServerLocation(jsonElement.getAsJsonObject());
          } else {
            LogUtil.logDebug("response with new locations is not proper json response");
            location = new ServerLocation(new RuntimeException("result of get server locations are not jsonObject"));
          }
          return location;
        }
      })
      .onErrorReturn(new Func1<Throwable, ServerLocation>() {
        @Override
        public ServerLocation call(Throwable throwable) {
          // onErrorReturn turns the failure into a value, so the inner observable completes
          // normally and switchMap keeps listening for later login events.
          LogUtil.logException("end of checking for new locations(error code)", ErrorResolver.asException(throwable));
          return new ServerLocation(throwable);
        }
      });
  }

  /**
   * Does refresh on location list, and pushes value to storage and manualRefresh.
   *
   * @param comment a comment to logs for later understanding from what context doRefresh are called
   */
  public static Observable<ServerLocation> doRefresh(final String comment) {
    // Each result passes through Storage.storeLocationList() before doOnNext pushes it to
    // manualRefresh, keeping the store-before-push order the NOTE asks for.
    Observable<ServerLocation> location = getServerLocationOnEvent(new ComentableBooleanEvent(true, comment))
      .map(Storage.storeLocationList())
      .doOnNext(new Action1<ServerLocation>() {
        @Override
        public void call(ServerLocation serverLocation) {
          // Only successful lists reach manualRefresh; a failed refresh is returned to the caller
          // alone and the shared last value stays unchanged.
          if (serverLocation.isSuccess()) {
            LogUtil.logDebug("after manual refresh server location is fine, so pushing it to common list");
            manualRefresh.onNext(serverLocation);
          } else {
            LogUtil.logException("after manual refresh server location is error", ErrorResolver.asException(serverLocation.getError()));
          }
        }
      });
    return location;
  }

  /**
   * Checks for any data stored in persistent storages, and return true if successfully loads some into locationEmitter
   */
  public static Observable<ComentableBooleanEvent> load() {
    return Observable.create(new Action1<Emitter<ComentableBooleanEvent>>() {
      @Override
      public void call(Emitter<ComentableBooleanEvent> emitter) {
        // hasValue() is true after any emission, including an error value from a failed login
        // fetch, so such a value also skips reading from storage.
        if (locationSubject.hasValue()) {
          emitter.onNext(new ComentableBooleanEvent(true, "loading not needed, the data is in memory"));
        } else {
          ServerLocation v = Storage.readLocationListFromStore();
          if (v != null) {
            initialValueSubject.onNext(v);
            emitter.onNext(new ComentableBooleanEvent(true, "loading LocationListFromStore fine"));
          } else {
            emitter.onNext(new ComentableBooleanEvent(false, "LocationListFromStore empty"));
          }
        }

        // Every branch emits exactly one event before completing.
        emitter.onCompleted();
      }
    }, Emitter.BackpressureMode.NONE);


  }

  /**
   * To listen for last server location changes.
   */
  public static Observable<ServerLocation> get() {
    // Returning the subject lets new subscribers get the most recent list straight away.
    return locationSubject;
  }

}
