/*
 * Binds to the device's fiscal core service and keeps the IFiscalCore it hands back, so GetCore
 * returns it while the service is connected and null before and after. Initialize stores the
 * toaster before bindService, because both connection callbacks toast through it. The bind intent
 * carries IFiscalCore's class name as its action and SERVICE_PACKAGE as its package.
 */
package com.multisoft.drivers.fiscalcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.bratenor.printchek.IToast;
import ru.bratenor.printchek.R;

/* связь с сервисом фискального ядра устройства */
public class FiscalCoreServiceConnection implements ServiceConnection {
    private static final String SERVICE_PACKAGE = "com.multisoft.drivers.fiscalcore";

    private final Context _context;
    private IToast _toaster;
    private IFiscalCore _core;

    public FiscalCoreServiceConnection(Context context) {
        _context = context;
    }

    public void Initialize(String lang, String environment, IToast toaster) {
        _toaster = toaster;
        // Android 5+ binds only an explicit intent
        Intent intent = new Intent(IFiscalCore.class.getName());
        intent.setPackage(SERVICE_PACKAGE);
        _context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /* null, пока сервис не подключен */
    public IFiscalCore GetCore() {
        return _core;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        _core = IFiscalCore.Stub.asInterface(service);
        _toaster.Toast(R.string.service_connected, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so that GetCore does not hand out a core whose service has gone.
        _core = null;
        _toaster.Toast(R.string.service_disconnected, false);
    }
}
