// Stand-in for the AIDL interface of the device's fiscal core service, which no registry serves:
// only the members that PrintChek calls, each reporting an error through the callback it is given last.
// Stub.asInterface gives back a core that lives in this process; it has no proxy for a remote service.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFiscalCore extends IInterface {
    void SetOrgName(String name, IExceptionCallback callback) throws RemoteException;
    void SetOrgAddress(String address, IExceptionCallback callback) throws RemoteException;
    void Register(String cashier, String inn, String regNum, int taxations, int workModes, boolean isOffline,
                  boolean isAutomatic, int reason, IExceptionCallback callback) throws RemoteException;
    String GetRegNum(IExceptionCallback callback) throws RemoteException;
    String GetSerial(IExceptionCallback callback) throws RemoteException;
    void OpenRec(int recType, IExceptionCallback callback) throws RemoteException;
    void CloseRec(IExceptionCallback callback) throws RemoteException;
    void PrintLine(int flags, String line, IExceptionCallback callback) throws RemoteException;
    void SetFont(int font, IExceptionCallback callback) throws RemoteException;
    void OpenDrawer(IExceptionCallback callback) throws RemoteException;
    void Feed(int lines, IExceptionCallback callback) throws RemoteException;
    void OpenDay(String cashier, IExceptionCallback callback) throws RemoteException;
    void PrintXReport(IExceptionCallback callback) throws RemoteException;
    void CloseDay(String cashier, IExceptionCallback callback) throws RemoteException;
    void SetUserName(String cashier, IExceptionCallback callback) throws RemoteException;
    void SetTaxationUsing(int taxation, IExceptionCallback callback) throws RemoteException;
    void SetItemTaxes(int taxes, IExceptionCallback callback) throws RemoteException;
    void SetShowTaxes(boolean show, IExceptionCallback callback) throws RemoteException;
    void PrintRecItem(String value1, String value2, String value3, String article, IExceptionCallback callback)
            throws RemoteException;
    boolean GetFiscalMemoryFiscalized(IExceptionCallback callback) throws RemoteException;
    int GetDayState(IExceptionCallback callback) throws RemoteException;
    int GetRecState(IExceptionCallback callback) throws RemoteException;
    int GetRecType(IExceptionCallback callback) throws RemoteException;
    int FNGetLastFDNumber(IExceptionCallback callback) throws RemoteException;
    long FNGetLastFDNum(IExceptionCallback callback) throws RemoteException;
    int GetDayNumber(IExceptionCallback callback) throws RemoteException;
    long FNGetLastFiscalSign(IExceptionCallback callback) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one overrides no onTransact. A call arriving as a binder
     * transaction from another process therefore gets Binder's default handling instead of
     * reaching these methods.
     */
    abstract class Stub extends Binder implements IFiscalCore {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IFiscalCore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFiscalCore asInterface(IBinder binder) {
            return binder == null ? null : (IFiscalCore) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
