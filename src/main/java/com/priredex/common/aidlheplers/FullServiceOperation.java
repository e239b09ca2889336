/*
 * Lets FullObservableCreator put off the binder call until subscription, handing it the stub to
 * pass to the service.
 */
package com.priredex.common.aidlheplers;

/**
 * One call made against a FullAIDLEmitter stub. Binder failures surface as RemoteException.
 */
public interface FullServiceOperation {
  void exec(com.priredex.common.aidlheplers.FullAIDLEmitter.Stub emitter) throws android.os.RemoteException;
}
