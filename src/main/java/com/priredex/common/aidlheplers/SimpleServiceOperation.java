/*
 * Callback that runs one operation against an AIDLEmitter.Stub and may throw RemoteException.
 */
package com.priredex.common.aidlheplers;

public interface SimpleServiceOperation {
  void exec(com.priredex.common.aidlheplers.AIDLEmitter.Stub emitter) throws android.os.RemoteException;
}
