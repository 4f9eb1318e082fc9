// Stand-in for the device's fiscal core service (its printer and fiscal memory), which is not rebuilt here:
// it keeps the state PrintChek reads back, prints each tape line to standard output marked "[tape]"
// and keeps them in tape. An error is only reported through the callback; success never calls it.
package com.multisoft.drivers.fiscalcore;

import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class FiscalCoreStandIn extends IFiscalCore.Stub {
    public static final int RECTYPE_UNFISCAL = 9;
    public static final int FONT_BOLD = 22;

    public final List<String> tape = new ArrayList<>();
    public final String serial;
    public String orgName, orgAddress, inn, regNum, userName;
    public int taxation, itemTaxes, font, recType, dayNumber, lastFd, drawerOpened;
    public boolean fiscalized, dayOpen, showTaxes;
    public long lastFiscalSign;
    private final StringBuilder document = new StringBuilder();

    public FiscalCoreStandIn(String serial) {
        this.serial = serial;
    }

    private void print(String line) {
        String printed = font == FONT_BOLD ? "[B] " + line : line;
        tape.add(printed);
        document.append(printed).append('\n');
        System.out.println("[tape] " + printed);
    }

    private static boolean fail(IExceptionCallback callback, int code, String message, String func) throws RemoteException {
        callback.HandleException(code, message, 0, func);
        return true;
    }

    /* a fiscal document ends: its number and a checksum of its printed text as the fiscal sign */
    private void closeDocument() {
        ++lastFd;
        // The fiscal sign here is a CRC32 of the document's text and number. On a device it is
        // produced by the fiscal drive's cryptography, so these values match no real receipt.
        CRC32 crc = new CRC32();
        crc.update((document + "ФД " + lastFd).getBytes(StandardCharsets.UTF_8));
        lastFiscalSign = crc.getValue();
        print("ФД " + lastFd + " ФП " + lastFiscalSign);
        document.setLength(0);
    }

    public void SetOrgName(String name, IExceptionCallback callback) { orgName = name; }
    public void SetOrgAddress(String address, IExceptionCallback callback) { orgAddress = address; }

    public void Register(String cashier, String inn, String regNum, int taxations, int workModes, boolean isOffline,
                         boolean isAutomatic, int reason, IExceptionCallback callback) {
        this.inn = inn;
        this.regNum = regNum;
        fiscalized = true;
        document.setLength(0);
        print("ОТЧЕТ О РЕГИСТРАЦИИ");
        print(orgName);
        print(orgAddress);
        print("ИНН " + inn + " РН ККТ " + regNum);
        closeDocument();
    }

    public String GetRegNum(IExceptionCallback callback) throws RemoteException {
        if (!fiscalized && fail(callback, 2, "ККТ не зарегистрирована", "GetRegNum")) return "";
        return regNum;
    }

    public String GetSerial(IExceptionCallback callback) { return serial; }

    public void OpenRec(int recType, IExceptionCallback callback) throws RemoteException {
        if (this.recType != 0 && fail(callback, 3, "Чек уже открыт", "OpenRec")) return;
        if (recType != RECTYPE_UNFISCAL) {
            if (!fiscalized && fail(callback, 2, "ККТ не зарегистрирована", "OpenRec")) return;
            if (!dayOpen && fail(callback, 4, "Смена не открыта", "OpenRec")) return;
        }
        this.recType = recType;
        document.setLength(0);
        if (recType != RECTYPE_UNFISCAL) {
            print("КАССОВЫЙ ЧЕК тип " + recType);
            print("Кассир " + userName);
        }
    }

    public void CloseRec(IExceptionCallback callback) throws RemoteException {
        if (recType == 0 && fail(callback, 5, "Чек не открыт", "CloseRec")) return;
        if (recType != RECTYPE_UNFISCAL) closeDocument();
        recType = 0;
    }

    public void PrintLine(int flags, String line, IExceptionCallback callback) throws RemoteException {
        if (recType == 0 && fail(callback, 5, "Чек не открыт", "PrintLine")) return;
        print(line);
    }

    public void SetFont(int font, IExceptionCallback callback) { this.font = font; }

    public void OpenDrawer(IExceptionCallback callback) {
        ++drawerOpened;
        print("ДЕНЕЖНЫЙ ЯЩИК ОТКРЫТ");
    }

    public void Feed(int lines, IExceptionCallback callback) {
        for (int i = 0; i < lines; i++) print("");
    }

    public void OpenDay(String cashier, IExceptionCallback callback) throws RemoteException {
        if (dayOpen && fail(callback, 6, "Смена уже открыта", "OpenDay")) return;
        if (!fiscalized && fail(callback, 2, "ККТ не зарегистрирована", "OpenDay")) return;
        dayOpen = true;
        ++dayNumber;
        document.setLength(0);
        print("ОТКРЫТИЕ СМЕНЫ " + dayNumber);
        print("Кассир " + cashier);
        closeDocument();
    }

    public void PrintXReport(IExceptionCallback callback) {
        print("X-ОТЧЕТ");
        print("Смена " + dayNumber + (dayOpen ? " открыта" : " закрыта"));
        print("Последний ФД " + lastFd);
    }

    public void CloseDay(String cashier, IExceptionCallback callback) throws RemoteException {
        if (!dayOpen && fail(callback, 4, "Смена не открыта", "CloseDay")) return;
        dayOpen = false;
        document.setLength(0);
        print("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ " + dayNumber);
        print("Кассир " + cashier);
        closeDocument();
    }

    public void SetUserName(String cashier, IExceptionCallback callback) { userName = cashier; }
    public void SetTaxationUsing(int taxation, IExceptionCallback callback) { this.taxation = taxation; }
    public void SetItemTaxes(int taxes, IExceptionCallback callback) { itemTaxes = taxes; }
    public void SetShowTaxes(boolean show, IExceptionCallback callback) { showTaxes = show; }

    public void PrintRecItem(String value1, String value2, String value3, String article, IExceptionCallback callback)
            throws RemoteException {
        if ((recType == 0 || recType == RECTYPE_UNFISCAL) && fail(callback, 7, "Фискальный чек не открыт", "PrintRecItem")) return;
        print(value1 + " " + value2 + " " + value3);
    }

    public boolean GetFiscalMemoryFiscalized(IExceptionCallback callback) { return fiscalized; }
    public int GetDayState(IExceptionCallback callback) { return dayOpen ? 1 : 0; }
    public int GetRecState(IExceptionCallback callback) { return recType != 0 ? 1 : 2; }
    public int GetRecType(IExceptionCallback callback) { return recType; }
    public int FNGetLastFDNumber(IExceptionCallback callback) { return lastFd; }
    public long FNGetLastFDNum(IExceptionCallback callback) { return lastFd; }
    public int GetDayNumber(IExceptionCallback callback) { return dayNumber; }
    public long FNGetLastFiscalSign(IExceptionCallback callback) { return lastFiscalSign; }
}
