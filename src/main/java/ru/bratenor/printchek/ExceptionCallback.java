/*
 * Keeps the last error that the driver reports through HandleException and rethrows it as an
 * Exception on the next Complete call, so callers call Complete after a driver call to surface
 * failures.
 */
package ru.bratenor.printchek;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

class ExceptionCallback extends IExceptionCallback.Stub {
    private final int Uninitialized=0xFF;

    private String msg;
    private int err = Uninitialized;

    /* ничего не делаем, просто ловим ошибки */
    public void HandleException(int errorCode, String errMessage, int errOemCode, String funcName) {
        msg=errMessage;
        err=errorCode;
    }

    /* пробрасываем исключение вызывающей стороне */
    public void Complete() throws Exception {
        if (err!=Uninitialized) {
            Exception e = new Exception(msg);
            // Reset before throwing, so a later Complete with no new error does not throw the same
            // message again.
            err = Uninitialized;
            throw e;
        }
    }
}
