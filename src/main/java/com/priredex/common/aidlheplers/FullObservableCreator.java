/*
 * Builds a cold Observable. Each subscription runs the operation once with a new FullAIDLEmitter
 * stub, and that stub forwards every callback into the Rx emitter.
 */
package com.priredex.common.aidlheplers;

import android.os.RemoteException;

import com.priredex.common.parcels.ParcelableException;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

/**
 * Like ObservableCreator over a FullAIDLEmitter: the operation runs on subscription, and an error
 * arrives as the real cause inside the ParcelableException.
 */
public class FullObservableCreator {
  public static Observable<AIDLEvent> create(final FullServiceOperation operation) {
    // BUFFER backpressure keeps events that arrive faster than the subscriber asks for them, since
    // the one-way sender cannot be slowed.
    return Observable.create(new Action1<Emitter<AIDLEvent>>() {
      @Override
      public void call(final Emitter<AIDLEvent> emitter) {
        try {
          operation.exec(new FullAIDLEmitter.Stub() {
            @Override
            public void onNext(AIDLEvent value) {
              emitter.onNext(value);
            }

            @Override
            public void onError(ParcelableException error) {
              emitter.onError(error.getReal(Throwable.class));
            }

            @Override
            public void onComplete() {
              emitter.onCompleted();
            }
          });
        } catch (RemoteException e) {
          // A failure to make the binder call itself ends the stream with that RemoteException.
          emitter.onError(e);
        }
      }
    }, Emitter.BackpressureMode.BUFFER);
  }
}
