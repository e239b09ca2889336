/*
 * Bridges AIDLEmitter callbacks into a single PublishSubject. getEventObservable stores the
 * operation and returns the subject; exec then runs the operation, so events flow to whoever
 * subscribed in between.
 */
package com.priredex.common.aidlheplers;

import android.os.RemoteException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Turns the events a service sends to an AIDLEmitter stub into an Observable. The caller first
 * subscribes to getEventObservable, then calls exec, so no event is missed.
 */
public class ObservableCreator {
  /**
   * A PublishSubject drops what is emitted before anyone subscribes. Once it completes or fails it
   * delivers nothing more, so one instance serves one operation.
   */
  private final PublishSubject<AIDLEvent> events = PublishSubject.create();
  private SimpleServiceOperation operation;

  private final AIDLEmitter.Stub emitter = new AIDLEmitter.Stub() {
    @Override
    public void onNext(AIDLEvent value) {
      events.onNext(value);
    }

    @Override
    public void onError(String error) {
      // Only the message crossed the binder, so the error is rebuilt here as a RuntimeException.
      events.onError(new RuntimeException(error));
    }

    @Override
    public void onComplete() {
      events.onCompleted();
    }
  };

  public Observable<AIDLEvent> getEventObservable(SimpleServiceOperation operation) {
    this.operation = operation;
    return events;
  }

  /**
   * Runs the operation; a binder failure ends the observable with that error.
   */
  public void exec() {
    // Calling exec before getEventObservable throws a NullPointerException, because operation is
    // still null then.
    try {
      operation.exec(emitter);
    } catch (RemoteException e) {
      events.onError(e);
    }
  }
}
