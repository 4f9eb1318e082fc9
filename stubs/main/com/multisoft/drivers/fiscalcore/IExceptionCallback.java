// Stand-in for the AIDL interface of the device's fiscal core service, which no registry serves:
// only the member that PrintChek uses. The service calls HandleException when a call fails.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExceptionCallback extends IInterface {
    void HandleException(int errorCode, String errMessage, int errOemCode, String funcName) throws RemoteException;

    abstract class Stub extends Binder implements IExceptionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
