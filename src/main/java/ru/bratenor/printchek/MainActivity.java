/*
 * Drives a fiscal printer core through text commands exchanged as files on external storage. On
 * creation it connects to the fiscal core service and rotates the log in the exchange directory.
 * It then writes the device serial and an initial "0;" result, and starts a timer whose task runs
 * on the UI thread every timeperiod ms. Each tick retries a short unfiscal test print for a
 * limited number of ticks, launches another app once that print has succeeded, and then calls
 * printCurChek, which hands curchek.txt to printFile and writes the outcome to rezchek.txt.
 * printFile dispatches on a marker in the command's first line to the printing, status, shift and
 * report helpers, which mostly return semicolon-separated strings whose first field is "0" on
 * success. The fisc field is assigned only in getStatus and gates fiscal receipts in
 * printChekOpenFsc, so a status command must run before a fiscal receipt in the same process.
 */
package ru.bratenor.printchek;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.multisoft.drivers.fiscalcore.FiscalCoreServiceConnection;
import com.multisoft.drivers.fiscalcore.IFiscalCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements IToast {
    /**
     * Created in onCreate and read by getCore; every fiscal operation below goes through getCore,
     * so nothing can reach the printer before onCreate has run.
     */
    private FiscalCoreServiceConnection _connection;
    public static final int MY_REQUEST_CODE = 100;
    TextView msgTextView;
    Button closeButton;
    Button openButton;

    private static final String ENVIRONMENT = "";
    private static final String LANG_DEFAULT = "Ru-ru";
    private static final String TEST_CASHIER_NAME = "кассир";
    private static final int PAY_TYPE_CASH = 0;
    /**
     * Receipt type codes passed to OpenRec and matched against GetRecType in getChekType;
     * RECTYPE_Unfiscal is used for test prints, paper feed and non-fiscal receipts.
     */
    private static final int RECTYPE_Sell = 1;
    private static final int RECTYPE_Buy = 2;
    private static final int RECTYPE_SellRefund = 3;
    private static final int RECTYPE_BuyRefund = 4;
    private static final int RECTYPE_PayIn = 7;
    private static final int RECTYPE_PayOut = 8;
    private static final String TEST_ITEM_NAME = "товар";
    private static final String TEST_ITEM_ARTICLE = "";
    /**
     * Selected by printBold before a bold line; font 0 is set again right after that line.
     */
    private static final int FONT_BOLD = 22;
    private static final int RECTYPE_CorrectionRec = 19;
    private static final int RECTYPE_Unfiscal = 9;

    
    final String LOG_TAG = "R1KassirLogs";
    final String DIR_SD = "MyFiles";
    final String FILENAME_SD = "fileSD";
    /**
     * Path relative to the external storage root; the log, the command file and every result file
     * live in this one directory.
     */
    private static final String R1DIR = "R1Kassir/obmen/printchek";
    /**
     * Receives the device serial at startup.
     */
    private static final String R1FILENAMESN = "rezsn.txt";
    /**
     * Result of the last processed command; its presence makes printCurChek skip new commands.
     */
    private static final String R1FILENAMEREZ = "rezchek.txt";
    /**
     * Command file read by printCurChek through printFile; its first line selects the operation.
     */
    private static final String R1FILENAMECHEK = "curchek.txt";
    /**
     * Rewritten by testLic as "0;<serial>;" at startup and after each processed command.
     */
    private static final String R1FILENAMELIC = "licsn.txt";
    /**
     * Holds "0;" only while printCurChek is running a command, then is deleted.
     */
    private static final String R1FILENAMELNK = "lnkcomb.txt";
    /**
     * Organisation details read by readRekvOrg for the registration done in onButtonCloseClick.
     */
    private static final String R1FILENAMEREKVORG = "rekvorg.txt";
    private static final String R1PARAM_REQUEST = "PARAM_REQUEST";

    /**
     * The current log is R1PrintChek.log; rotateLog moves it into R1PrintChek_<yyyy-MM-dd>.log.
     */
    private static final String R1FILENAMELOG = "R1PrintChek";
    private static final String R1FILENAMEEXTLOG = ".log";


    private String rekvorgname;
    private String rekvorgadres;
    private String rekvorginn;
    private String rekvorgkpp;
    /**
     * Date and time strings filled by getStatus from the same formatted clock reading.
     */
    private String date;
    private String time;
    /**
     * Delay before the first timer tick and period between ticks, both in milliseconds, used by
     * RunPrintChek.
     */
    public int timedelay = 1000;
    private ChekTimerTask mChekTimerTask;
    private Timer mTimer;
    public int timeperiod = 500; //  msek
    /**
     * 1 when the fiscal memory is fiscalized, 0 otherwise; assigned in getStatus and read by
     * printChekOpenFsc.
     */
    private int fisc;
    private int smenaStat;
    private int chekStat;
    private int chekType;
    private int lastZ;
    private long lastFd;
    private long lastFp;
    private long cntFd;

    /**
     * First field of every failure result built from an exception.
     */
    private static final String ERROR_CODE = "1";
    private static final String TEST_PRINTLINE = "printline";
    private static final String TEST_REGISTER = "register";

    /**
     * One callback object shared by all core calls; Complete() is called on it after each
     * operation, and anything thrown lands in the caller's catch.
     */
    ExceptionCallback _callback = new ExceptionCallback();

    // receipt type of the fiscal core -> receipt type code reported in the status line
    private static final int[] chekTypeMStoFR = {0,2,4,3,5,0,0,7,8,6};
    /**
     * Length of chekTypeMStoFR; getStatus reports any core type at or above it as 0 instead of
     * indexing the table.
     */
    private static final int upbTypeMStoFR = 10;
    private String msg;
    /**
     * Number of ticks during which the timer keeps retrying the test print; onCreate sets it to 20
     * * 1000 / 500 = 40 ticks, about 20 seconds.
     */
    public int testupb;
    public int testupbsec = 20;
    /**
     * Used by rotateLog twice: as the file count above which old logs are examined, and as the age
     * in days beyond which a dated log is deleted.
     */
    public int logfilemax = 5;
    /**
     * True once a test print has succeeded; it enables the app launch in the timer and the "0;"
     * reply of testLink.
     */
    public boolean isTestPrint = true;
    /**
     * Makes the timer launch the other app at most once; the launch button also sets it.
     */
    public boolean isCallR1Kassir;
    public int r1runsec;
    public int r1runupb = 30;
    /**
     * Set when a link-test command arrives.
     */
    public boolean isRunR1Kassir;

    private final String TAG = "MainActivity";
    /**
     * Tick counter compared with testupb; it is reset only in onCreate.
     */
    public int testsec = 0;
    /**
     * Reported by getVer and written to the log at startup.
     */
    final String VER = "7.3";
    final String VER_DT = "14.11.2024";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service connection is initialised before the layout is set, so getCore can work as
        // soon as the timer starts.
        super.onCreate(savedInstanceState);
        _connection = new FiscalCoreServiceConnection(this);
        _connection.Initialize(LANG_DEFAULT, ENVIRONMENT, this);
        setContentView(R.layout.activity_main);
        testsec = 0;
        // With testupbsec 20 and timeperiod 500: 20 * 1000 / 500 = 40 ticks.
        testupb = testupbsec * 1000/ timeperiod;
        isTestPrint = false;
        isCallR1Kassir = false;
        isRunR1Kassir = false;
        r1runsec = 0;
        r1runupb = 30;

        msgTextView = findViewById(R.id.msgText);
        msgTextView.setText("");
        openButton = findViewById(R.id.buttonOpen);
        closeButton = findViewById(R.id.buttonClose);

        // rotateLog also creates the exchange directory, so when it fails nothing is written and
        // the timer is not started; the buttons then remain the only way to print.
        if (rotateLog()) {
            log("PrintChekEtim. Version " + VER + " " + VER_DT + ".");
            String sernom = android.os.Build.SERIAL;
            log("OnCreate:" + sernom);

            writeFileSDrez(sernom, R1FILENAMESN);
            String elin =  "0;";
            // Writing "0;" into rezchek.txt makes printCurChek skip curchek.txt until that result
            // file is removed, since no method here deletes it.
            writeFileSDrez(elin, R1FILENAMEREZ);

            testLic();

            RunPrintChek();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps queued ticks from touching views of a destroyed activity.
        if(mTimer != null){
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the bound fiscal core, or throws with a message when the service is not connected;
     * every caller turns that exception into a "1;<message>" result.
     */
    public IFiscalCore getCore() throws Exception
    {
        IFiscalCore core = _connection.GetCore();
        if(core == null)
        {
            throw new Exception("сервис не подключен<");
        }
        return core;
    }

    @Override
    public void Toast(int id, boolean isLong) {
        try {
            String str = getString(id);
            Toast.makeText(MainActivity.this, str, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Resources.NotFoundException e) {
            String msg = e.getMessage() + "\n";
            msg += e.getStackTrace();
            Log.e(TAG, msg);
        }
    }

/**
 * Opens an unfiscal receipt, prints the start message and closes it. The close is attempted even
 * after a failed open or print, but its error is kept only when the earlier steps returned "0;".
 * Returns true on success; the timer stores that in isTestPrint.
 */
public boolean PrintTestLines()
{
    String errt;

    msg = "ПРОЦЕСС ПЕЧАТИ ЧЕКОВ ЗАПУЩЕН";
    try
    {
        // Fetching the core first sends a missing service into the catch with its message instead
        // of three separate failures.
        IFiscalCore core = getCore();
        errt = printChekOpen(RECTYPE_Unfiscal);
        if (errt == "0;") errt = printLine(msg);
        String errc = printChekClose();
        if (errt == "0;") errt = errc;
    }
    catch(Exception e) {
        errt = ERROR_CODE + ";" + e.getMessage();
    }

    boolean rez=true;
    // On failure the error text replaces msg and is shown, and the method returns false so the
    // timer tries again on the next tick.
    if (errt != "0;") {
        msg = errt;
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        rez = false;
    }
    log("PrintTestLine:"+ errt);

    return rez;
}

/**
 * A cancelled Timer cannot be rescheduled, so the old one is cancelled and a new Timer and task
 * are created; calling this twice leaves one running timer.
 */
public void RunPrintChek()
{
    if(mTimer != null){
        mTimer.cancel();
    }

    mTimer = new Timer();
    mChekTimerTask = new ChekTimerTask();
    mTimer.schedule(mChekTimerTask, timedelay, timeperiod);
    msg = "ПРОЦЕСС ПЕЧАТИ ЧЕКОВ ЗАПУЩЕН";
    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    log("RunPrintChek:"+ msg);
}

/**
 * Starts the package's launch activity; when it has none, an Intent whose action is the package
 * name is tried instead. ActivityNotFoundException is only logged, so a missing app does not stop
 * the timer.
 */
public void openApp(Context context, String packageName) {
    log("openApp:" + packageName);
    Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (mainIntent == null) {
        log("openApp: mainIntent == null");
        mainIntent = new Intent(packageName);
    }
    else {
        log("openApp: mainIntent != null");
    }
    try {
        context.startActivity(mainIntent);
    }
    catch (ActivityNotFoundException e) {
        log("openApp: " + e.getMessage());
    }
    log("openApp: end");
}

    /**
     * Restarts the timer and prints the start message once, then swaps which button is enabled.
     */
    public void onButtonOpenClick(View view) {
        RunPrintChek();
        PrintTestLines();
        openButton.setEnabled(false);
        closeButton.setEnabled(true);
    }

    /**
     * Stops command processing by cancelling the timer; RunPrintChek or the open button starts it
     * again.
     */
    public void onButtonAddClick(View view) {
        if(mTimer != null){
            mTimer.cancel();
        }
        msg = "ПРОЦЕСС ПЕЧАТИ ЧЕКОВ ОСТАНОВЛЕН";
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        openButton.setEnabled(true);
        closeButton.setEnabled(false);
    }

    /**
     * Reads the organisation details and sends name, address, then a Register call with the INN
     * from the file, other Register arguments being fixed values. A failure of the name or address
     * step returns before the later steps; a read failure sends nothing.
     */
    public void onButtonCloseClick(View view) {
        String errt;
        errt = readRekvOrg();
       if (errt != "0;") {
           Toast.makeText(getApplicationContext(),"read" +  errt, Toast.LENGTH_SHORT).show();
       }
       else {
            try
            {
                IFiscalCore core = getCore();
                core.SetOrgName(rekvorgname, _callback);
                _callback.Complete();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(),"name" + e.getMessage(), Toast.LENGTH_SHORT).show();
                // Returning here keeps the address and registration from being sent after the name
                // failed.
                return;
            }
            try
            {
                IFiscalCore core = getCore();
                core.SetOrgAddress(rekvorgadres, _callback);
                _callback.Complete();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(),"adres" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                IFiscalCore core = getCore();
                core.Register("Kassir", rekvorginn, "00000", 1, 0, false, false, 0, _callback);
                _callback.Complete();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(),"inn" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prints three fixed test lines in one unfiscal receipt and shows the outcome; the close is
     * attempted even when a print failed.
     */
    public void onButtonVoidClick(View view) {

        msg = "Проверка печати.";
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

        String errt;
        try
        {
            IFiscalCore core = getCore();
            errt = printChekOpen(RECTYPE_Unfiscal);
            if (errt == "0;") errt = printLine("Тестовая строка номер один");
            if (errt == "0;") errt = printLine("Тестовая строка номер два");
            if (errt == "0;") errt = printLine("Тестовая строка номер три");
            String errc = printChekClose();
            if (errt == "0;") errt = errc;
        }
        catch(Exception e) {
            errt = ERROR_CODE + ";" + e.getMessage();
        }
        // A successful "0;" result is replaced by a readable message before it is shown.
        if (errt.equals("0;") ) errt = "Проверка печати: без ошибок";
        Toast.makeText(getApplicationContext(), errt, Toast.LENGTH_SHORT).show();
    }

    /**
     * The flag is set after the launch call so the timer will not launch the app again.
     */
    public void onButtonR1KassirClick(View view) {
        openApp(getApplicationContext(), "ru.bratenor.r1kassir");
        isCallR1Kassir = true;
    }

    /**
     * Calls GetRegNum only to check that the core answers; its return value is not kept, and on
     * success the toast shows the device serial.
     */
    public void onButtonPrintClick(View view) {
        String elin =  "0;";
         try
        {
            IFiscalCore core = getCore();
            core.GetRegNum(_callback);
            _callback.Complete();
         }
        catch(Exception e)
        {
            elin = ERROR_CODE +";Regerr" + e.getMessage();
        }
        String zavnom = android.os.Build.SERIAL;
        if (elin.equals("0;")) {
            Toast.makeText(getApplicationContext(), "Regnum " + zavnom, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), elin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the serial reported by the core, or "Regerr" with the exception message.
     */
    public void onButtonTest() {
        String zavnom = "";
        String elin =  "ok";
        try
        {
            IFiscalCore core = getCore();
            zavnom = core.GetSerial(_callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = "Regerr" + e.getMessage();
        }
        if (elin.equals("ok")) {
            Toast.makeText(getApplicationContext(), "Regnum " + zavnom, Toast.LENGTH_SHORT).show();

        }
        else {
            Toast.makeText(getApplicationContext(), elin, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Writes fixed lines to curchek.txt in the app's private internal storage, not in the exchange
     * directory; returns "0;" or the exception message.
     */
    public String writeFile() {
        String elin =  "0;";
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    openFileOutput(R1FILENAMECHEK, MODE_PRIVATE)));
            bw.write("Содержимое файла 1\n");
            bw.write("Содержимое файла 2\n");
            bw.write("Содержимое файла 3\n");
            bw.close();
        } catch (Exception e) {
            elin = e.getMessage();
        }
        return  elin;
    }

    /**
     * Checks that external storage is mounted and writable, creates the exchange directory,
     * rotates the current log and prunes old dated logs. Returns false, with the reason shown as a
     * toast and in the text view, when storage is unmounted, the write permission is not granted,
     * or the directory cannot be created.
     */
    public boolean rotateLog() {
        boolean rez;

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            String elin =  "SD-карта не доступна: "
                    + Environment.getExternalStorageState();
            Toast.makeText(getApplicationContext(),elin, Toast.LENGTH_SHORT).show();
            msgTextView.setText( "SD-карта не доступна:\n "
                    + Environment.getExternalStorageState());
            rez = false;
        }
        else {
            int permissionStatus = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),
                        "Нет прав доступа к SD-карте. Установите права вручную.", Toast.LENGTH_LONG).show();
                msgTextView.setText("Нет прав доступа к SD-карте.\n Установите права вручную.\n" );
                rez = false;
            }
            else {

                File sdPath = Environment.getExternalStorageDirectory();
                String abspath = sdPath.getAbsolutePath() + "/" + R1DIR;
                sdPath = new File(abspath);
                // mkdirs runs only when the directory is missing; an existing directory counts as
                // success.
                if (sdPath.exists() == false && sdPath.mkdirs() == false) {
                    Toast.makeText(getApplicationContext(), "Не создан каталог " + R1DIR, Toast.LENGTH_SHORT).show();
                    msgTextView.setText("Не создан каталог \n" + R1DIR);
                    rez = false;
                }
                else {
                    String logfn = R1FILENAMELOG + R1FILENAMEEXTLOG;
                    File filelog = new File(abspath, logfn);
                    SimpleDateFormat formatForDateTime = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateNow = new Date();
                    String scurdt = formatForDateTime.format(dateNow);
                    // the current log is moved into a file named by today's date
                    logfn = R1FILENAMELOG + "_" + scurdt + R1FILENAMEEXTLOG;
                    // The current log is read in full and deleted, then appended to the dated
                    // file, so several starts on one day collect in the same dated log.
                    if (filelog.exists()) {
                        msg = "";
                        try {
                            BufferedReader br =
                                    new BufferedReader(new FileReader(filelog.getAbsoluteFile()));
                            String s;
                            while ((s = br.readLine()) != null) {
                                msg = msg +  s + "\n";
                            }
                            br.close();
                            filelog.delete();
                        }
                        catch (Exception e) {
                            String errt = e.getMessage();
                            Toast.makeText(getApplicationContext(), errt, Toast.LENGTH_SHORT).show();
                        }
                        // The append runs even when reading failed, then with whatever msg held at
                        // that point.
                        appendFileSD(msg ,logfn);
                    }
                    String fn;
                    // The count covers every entry in the directory, exchange files included, so
                    // pruning can start before there are more than logfilemax logs.
                    String[] lfiles = sdPath.list();
                    int cntf = lfiles.length;
                    if (cntf > logfilemax) {
                        // dated logs older than logfilemax days are removed
                        for (int x = 0; x < lfiles.length; x++) {
                            fn = lfiles[x];
                            log("fn = " + fn);
                            // Only names containing ".log", an underscore and the log base name
                            // are treated as dated logs.
                            if (fn.indexOf(R1FILENAMEEXTLOG) != -1) {
                                int ux = fn.indexOf("_");
                                if (ux != -1) {
                                    int upg = fn.indexOf(R1FILENAMELOG);
                                    if (upg != -1) {
                                        // The ten characters after the underscore are the
                                        // yyyy-MM-dd part of the name.
                                        String sdt = fn.substring(ux + 1, ux + 11);
                                        log("sdate from fn = " + sdt);
                                        ParsePosition pp = new ParsePosition(0);
                                        Date dt = formatForDateTime.parse(sdt, pp);
                                        sdt = formatForDateTime.format(dt);
                                        log("date from fn = " + sdt);

                                        // Difference in whole days, truncated toward zero: a log
                                        // dated 7 days ago, checked at 10:00, gives about -7.4 and
                                        // so -7, and 7 > 5 deletes it; 5 days ago gives -5 and is
                                        // kept.
                                        int days = (int) ((dt.getTime() - dateNow.getTime()) / (1000 * 60 * 60 * 24));
                                        log("days from now = " + Integer.toString(days));
                                        if (days < 0) {
                                            days = Math.abs(days);
                                            if (days > logfilemax) {
                                                File delfile = new File(abspath, fn);
                                                delfile.delete();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    rez = true;
                }
            }
        }
        return rez;
    }

    /**
     * Overwrites the file with msg and a newline. Any message containing "BusError" is written as
     * "0;BusError", so "1;BusError timeout" is stored as a success. The return value describes the
     * write itself: "0;", or "1;<reason>" when storage is unmounted or writing fails.
     */
    public String writeFileSDrez(String msg, String fn) {
        String elin =  "0;";
        String rez = msg;
        if (rez.indexOf("BusError") != -1)
            rez = "0;BusError";

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            elin = ERROR_CODE +";SD-карта не доступна: "
                    + Environment.getExternalStorageState();
        }
        else {
            File sdPath = Environment.getExternalStorageDirectory();
            String abspath = sdPath.getAbsolutePath() + "/" + R1DIR;
            sdPath = new File(abspath);
            File sdFile = new File(sdPath, fn);
            try
            {
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(rez + "\n");
                bw.close();
                Log.d(LOG_TAG, "Файл записан на SD: " + sdFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                elin = ERROR_CODE + ";" + e.getMessage();
            }
        }
        return elin;
    }

    /**
     * Appends msg and a newline; it does nothing when storage is unmounted and ignores write
     * errors, so logging never interrupts a command. The directory must already exist, which
     * rotateLog ensures.
     */
    public void appendFileSD(String msg, String fn) {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdPath = Environment.getExternalStorageDirectory();
            String abspath = sdPath.getAbsolutePath() + "/" + R1DIR;
            sdPath = new File(abspath);
            File sdFile = new File(sdPath, fn);
            try
            {
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile, true));
                bw.write(msg + "\n");
                bw.close();
            }
            catch (IOException e)
            {
            }

        }
    }

    /**
     * Prefixes the message with a dd.MM.yyyy HH:mm:ss timestamp and appends it to the current log.
     */
    public void log(String msg) {
        SimpleDateFormat formatForDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date dateNow = new Date();
        String dt = formatForDateTime.format(dateNow);
        appendFileSD(dt + " " + msg, R1FILENAMELOG + R1FILENAMEEXTLOG);
    }

    /**
     * Removes a file from the exchange directory when storage is mounted; the delete result is
     * ignored.
     */
    public void deleteFileSD(String fn) {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdPath = Environment.getExternalStorageDirectory();
            sdPath = new File(sdPath.getAbsolutePath() + "/" + R1DIR);
            File sdFile = new File(sdPath, fn);
            sdFile.delete();
        }
    }

    /**
     * Writes fixed sample lines to a separate MyFiles directory, creating it first, and shows its
     * path; returns "0;" or the error message.
     */
    public String writeFileSDexample() {
        String elin =  "0;";
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            elin = "SD-карта не доступна: "
                    + Environment.getExternalStorageState();
        }
        else {
            File sdPath = Environment.getExternalStorageDirectory();
            String abspath = sdPath.getAbsolutePath() + "/" + DIR_SD;
            Toast.makeText(getApplicationContext(), abspath, Toast.LENGTH_SHORT).show();
            sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
            sdPath.mkdirs();
            File sdFile = new File(sdPath, FILENAME_SD);
            try
            {
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write("Содержимое файла на SD\n");
                bw.write("Содержимое файла 1\n");
                bw.write("Содержимое файла 2\n");
                bw.write("Содержимое файла 3\n");
                bw.close();
                Log.d(LOG_TAG, "Файл записан на SD: " + sdFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                elin = e.getMessage();
            }
        }
        return elin;

    }

    /**
     * Logs each line of curchek.txt from the exchange directory; returns "0;" or an error text
     * without a leading code.
     */
    public String readFileSD() {
        String elin =  "0;";

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            elin = "SD-карта не доступна: "
                    + Environment.getExternalStorageState();
        }
        else {
            File sdPath = Environment.getExternalStorageDirectory();
            sdPath = new File(sdPath.getAbsolutePath() + "/" +  R1DIR);
            File sdFile = new File(sdPath, R1FILENAMECHEK);
            try
            {
                BufferedReader br =
                        new BufferedReader(new FileReader(sdFile.getAbsoluteFile()));
                String s;
                while ((s = br.readLine()) != null)
                    Log.d(LOG_TAG, s );
                br.close();
            }
            catch (Exception e) {
                elin = "readLine. I/O error:" + e.getMessage();
            }
        }
        return elin;
    }

    /**
     * Fills the four organisation fields from rekvorg.txt. Lines past the fourth are ignored, and
     * a shorter file leaves the remaining fields at their earlier values, which are null on first
     * use. Returns "0;" or "1;<reason>".
     */
    public String readRekvOrg() {

        String elin =  "0;";

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            elin = ERROR_CODE +";SD-карта не доступна: "
                    + Environment.getExternalStorageState();
        }
        else {
            File sdPath = Environment.getExternalStorageDirectory();
            sdPath = new File(sdPath.getAbsolutePath() + "/" + R1DIR);
            File sdFile = new File(sdPath, R1FILENAMEREKVORG);
            try
            {
                BufferedReader br =
                        new BufferedReader(new FileReader(sdFile.getAbsoluteFile()));
                String s;
                int u=0;
                // lines: address, name, INN, KPP
                while ((s = br.readLine()) != null)
                {
                    ++u;
                    if (u == 1) rekvorgadres = s;
                    if (u == 2) rekvorgname = s;
                    if (u == 3) rekvorginn = s;
                    if (u == 4) rekvorgkpp = s;
                }
                br.close();
            }
            catch (Exception e) {
                elin = ERROR_CODE + ";Чтение реквизитов организации. I/O error:" + e.getMessage();
            }
        }
        return elin;
    }

    /**
     * Opens a receipt of the given type; "0;" or "1;<message>".
     */
    public String printChekOpen(int chektype) {
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.OpenRec(chektype, _callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Closes the open receipt; "0;" or "1;<message>".
     */
    public String printChekClose() {
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.CloseRec(_callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Prints one line, passing 0 as the first argument; "0;" or "1;<message>".
     */
    public String printLine(String line) {
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.PrintLine(0, line, _callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Sets the bold font, prints the line and resets the font to 0; Complete() is called once
     * after all three core calls.
     */
    public String printBold(String line) {
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.SetFont(FONT_BOLD, _callback);
            core.PrintLine(0, line, _callback);
            core.SetFont(0, _callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Prints a non-fiscal receipt from the lines after the command line. "$$$PRN;0" prints into a
     * receipt opened earlier (for example by "$$$NFC;OPEN") and neither opens nor closes one.
     * "$$$PRN;1;DJA" opens a receipt, prints, closes it and then opens the cash drawer. Body lines
     * starting with "$$$BOLD;" or "$$$NORM;" lose that 8-character marker; other lines are printed
     * as they are.
     */
    public String printNfcChek(String cmdline, BufferedReader br) {
        boolean isNotOpen = (getItem(cmdline, 1).equals("0"));
        boolean isDjaOpen = (getItem(cmdline, 2).equals("DJA"));

        if (isNotOpen) log("print nfc chek without open");
        else log("print nfc chek with open");
        log("printNfcChek:<" + cmdline + ">.");

        String elin;

        if ( isNotOpen == false) {
            elin = printChekOpen(RECTYPE_Unfiscal);
            // A failed open returns before any body line is read.
            if (elin != "0;") return elin;
            Toast.makeText(getApplicationContext(), "print chek", Toast.LENGTH_SHORT).show();
        }
        else {
            elin = "0;";
        }

        try {
            String nline;
            String bline;
            String line;
            while ((line = br.readLine()) != null)
            {
                if (line.indexOf("$$$BOLD;") != -1) {
                    bline = line.substring(8);
                    elin = printBold(bline);
                }
                else if (line.indexOf("$$$NORM;") != -1) {
                    nline = line.substring(8);
                    elin = printLine(nline);
                }
                else {
                    elin = printLine(line);
                }
                // Printing stops at the first line whose result is not "0;"; that error is kept.
                if (elin != "0;") break;
            }
        }
        catch (Exception e) {
            elin = ERROR_CODE + ";readLine. I/O error:" + e.getMessage();
        }

        // A receipt opened here is closed even after a print error, but the close error replaces
        // the result only when everything before succeeded.
        if (isNotOpen == false) {
            String elc = printChekClose();
            if (elin == "0;") elin = elc;
        }
        if (elin != "0;") return elin;
        Toast.makeText(getApplicationContext(), "close chek" + elin, Toast.LENGTH_SHORT).show();
        // The drawer opens only after a successful receipt, and its result becomes the method's
        // result.
        if (isDjaOpen) {
            elin = djaOtkr();
        }

        return elin;
    }

    /**
     * "$$$NFC;OPEN" opens and "$$$NFC;CLOSE" closes an unfiscal receipt, so body lines can be
     * printed in between by "$$$PRN;0" commands; any other second field is logged and answered
     * with "0;".
     */
    public String ocNfcChek(String cmdline) {
        String elin;
        elin = "0;";
        if (getItem(cmdline, 1).equals("OPEN")) {
            elin = printChekOpen(RECTYPE_Unfiscal);
            log("nfc chek open");
            Toast.makeText(getApplicationContext(), "nfc chek open", Toast.LENGTH_SHORT).show();
        }
        else
        if (getItem(cmdline, 1).equals("CLOSE")) {
            elin = printChekClose();
            log("nfc chek close");
            Toast.makeText(getApplicationContext(), "nfc chek close", Toast.LENGTH_SHORT).show();
        }
        else {
            log("open/close nfc chek error: " + elin);
        }
        return elin;
    }

    /**
     * Answers a link test with "0;<serial>;" once a test print has succeeded, and with code 77
     * before that.
     */
    public String testLink() {
        String elin;
        isRunR1Kassir = true;
        if (isTestPrint == false) {
            elin = "77;Сервис не подключен;";
        } else {
                String sernom = android.os.Build.SERIAL;

                elin = "0;" + sernom + ";";
        }

        return elin;
    }

    /**
     * Writes "0;<serial>;" to licsn.txt and returns the write status from writeFileSDrez.
     */
    public String testLic() {
        String sernom = android.os.Build.SERIAL;

        String elin =  "0;" + sernom + ";";
        String rez = writeFileSDrez(elin, R1FILENAMELIC);

        return rez;
    }

    /**
     * "0;1;" when the fiscal memory is fiscalized, "0;0;" when not, "1;<message>" on error.
     */
    public String getFisc() {
        String elin;
        try {
            IFiscalCore core = getCore();
            boolean ok = core.GetFiscalMemoryFiscalized(_callback);
            _callback.Complete();
            if (ok == true)  {
                elin = "0;1;";
            }
            else {
                elin = "0;0;";
            }
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Day state 1 is reported as "SMNOTKR", every other value as "SMNZAKR".
     */
    public String getSmenaStat() {
        String elin;

        try {
            IFiscalCore core = getCore();
            int state = core.GetDayState(_callback);
            _callback.Complete();
            if (state == 1)  {
                elin = "0;" + "SMNOTKR;";
            }
            else {
                elin = "0;" + "SMNZAKR;";
            }
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Receipt state 1 is reported as "CHKOTKR", every other value as "CHKZAKR".
     */
    public String getChekStat() {
        String elin;
        try {
            IFiscalCore core = getCore();
            int state = core.GetRecState(_callback);
            _callback.Complete();
            if (state == 1)  {
                elin = "0;" + "CHKOTKR;";
            }
            else {
                elin = "0;" + "CHKZAKR;";
            }
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Maps the core's receipt type to a short code; types without a case, such as
     * RECTYPE_CorrectionRec, give "UND".
     */
    public String getChekType() {
        String elin;
        try {
            IFiscalCore core = getCore();
            int state = core.GetRecType(_callback);
            _callback.Complete();
            switch (state) {
                case RECTYPE_Sell: elin = "0;" + "PRD;"; break;
                case RECTYPE_Buy: elin = "0;" + "PKP;"; break;
                case RECTYPE_SellRefund: elin = "0;" + "VPRD;"; break;
                case RECTYPE_BuyRefund: elin = "0;" + "VPKP;"; break;
                case RECTYPE_Unfiscal: elin = "0;" + "NFC;"; break;
                case RECTYPE_PayIn: elin = "0;" + "VNS;"; break;
                case RECTYPE_PayOut: elin = "0;" + "VIP;"; break;
                default:
                    elin = "0;" + "UND;"; break;
            }
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * "0;<last fiscal document number>;" or "1;<message>".
     */
    public String getLastFd() {
        String elin;
        try {
            IFiscalCore core = getCore();
            int u =  core.FNGetLastFDNumber(_callback);
            _callback.Complete();
            elin = "0;" +Integer.toString(u) + ";";
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * When the day is open the current day number is reduced by one, so day number 12 with an open
     * day reports 11.
     */
    public String getLastZ(String smenastate) {
        String elin;
        try {
            IFiscalCore core = getCore();
            int u =  core.GetDayNumber(_callback);
            _callback.Complete();
            if (smenastate.equals("SMNOTKR")) {
                --u;
            }
            elin = "0;" +Integer.toString(u) + ";";
        }
        catch(Exception e) {
            elin = ERROR_CODE +";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Builds "0; <fisc>;<yy.MM.dd>;<HH:mm:ss>;<day state>;<receipt open 0/1>;<receipt type>;<day
     * number>;<last document>;<last fiscal sign>;". An unfiscalized memory stops after the time.
     * The fields fisc, date, time and the counters are stored for later commands. proc names the
     * step in progress, so an error result reads "1;" plus the fields gathered so far, the step
     * name and the message, for example "1; 1;<date>;<time>;sms:<message>".
     */
    public String getStatus() {
        String proc = "getstatus";
        String elin = "0;";
        log("getStatus: --------------------");
        try {
            IFiscalCore core = getCore();

            proc = "fisc";
            boolean fiscfl =  core.GetFiscalMemoryFiscalized(_callback);
            _callback.Complete();
            if (fiscfl == true) {
                fisc = 1;
            }
            else {
                fisc = 0;
            }

            elin = String.format(" %d;", fisc);
            log("   " + proc + elin);

            proc = "dt";
            Date dateNow = new Date();
            // The "0;" and semicolons are literal text in the pattern, which puts the date at
            // index 1 and the time at index 2 for getItem.
            SimpleDateFormat formatForDateNow = new SimpleDateFormat("0;yy.MM.dd;HH:mm:ss;");
            String srez = formatForDateNow.format(dateNow);
            date = getItem(srez, 1);
            time = getItem(srez, 2);

            elin =  elin + String.format("%s;%s;", date, time);
            log("   " + proc + elin);

            if (fisc == 0 ) {
                elin = "0;" + elin;
            }
            else {
                proc = "sms";
                smenaStat =  core.GetDayState(_callback);
                _callback.Complete();
                elin =  elin + String.format("%d;", smenaStat);
                log("   " + proc + elin);

                proc = "chs";
                int chs = core.GetRecState(_callback);
                _callback.Complete();
                // Core receipt state 2 is reported as 0 and every other state as 1.
                if (chs == 2) {
                    chekStat = 0;
                }
                else {
                    chekStat = 1;
                }
                elin =  elin + String.format("%d;", chekStat);
                log("   " + proc + elin);


                proc = "cht";
                int cht = core.GetRecType(_callback);
                _callback.Complete();
                // Example: core type 1 (sale) becomes chekTypeMStoFR[1] = 2, core type 9
                // (unfiscal) becomes 6, and 10 or more becomes 0.
                if (cht >= upbTypeMStoFR) {
                    chekType = 0;
                }
                else {
                    chekType = chekTypeMStoFR[cht];
                }
                elin =  elin + String.format("%d;", chekType);
                log("   " + proc + elin);


                proc = "lastz";
                lastZ =  core.GetDayNumber(_callback);
                elin =  elin + String.format("%d;", lastZ);
                log("   " + proc + elin);
                _callback.Complete();

                proc = "lastfd";
                lastFd =  core.FNGetLastFDNum(_callback);
                _callback.Complete();
                elin =  elin + String.format("%d;", lastFd);
                log("   " + proc + elin);

                proc = "lastfp";
                lastFp =  core.FNGetLastFiscalSign(_callback);
                _callback.Complete();
                elin =  elin + String.format("%d;", lastFp);
                log("   " + proc + elin);

                // cntFd keeps the last document number read here.
                cntFd = lastFd;

                log("-------------------- " + elin);

                elin = "0;" + elin;
            }
        }
        catch(Exception e) {
            elin = "1;" + elin;
            elin =  elin + proc + ":" + e.getMessage();
            log("   " + elin + proc + ":" + e.getMessage());
        }
        return elin;
    }

    /**
     * Returns "0;yy.MM.dd;HH:mm:ss;" built from the current clock.
     */
    public String getSmnOtkr() {
        Date dateNow = new Date();
        SimpleDateFormat formatForDateNow = new SimpleDateFormat("0;yy.MM.dd;HH:mm:ss;");
        String srez = formatForDateNow.format(dateNow);
        return srez;
    }

    /**
     * Returns the u-th semicolon-separated field, or "" when the line has fewer fields; "$$$PGN;3"
     * gives "3" for u = 1. String.split drops trailing empty fields, so "a;;" has one field.
     */
    public String getItem(String line, int u) {
        String s;
        String[] items = line.split(";");
        s = "";
        if (items.length >= u + 1) s = items[u];
        return s;
    }

    /**
     * Opens the cash drawer; "0;" or "1;<message>".
     */
    public String djaOtkr() {
        log("djaOtkr:");
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.OpenDrawer(_callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Feeds paper inside an unfiscal receipt: "$$$PGN;3" feeds 3, and 0 or a negative count feeds
     * 1. A non-numeric count throws out of this method into printFile's catch.
     */
    public String progon(String line) {
        String sl = getItem(line, 1);
        int ul = Integer.parseInt(sl);
        if (ul <= 0) ul = 1;

        String elin;
        try
        {
            IFiscalCore core = getCore();
            elin = printChekOpen(RECTYPE_Unfiscal);
            core.Feed(ul, _callback);
            String elc = printChekClose();
            if (elin == "0;") elin = elc;
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }
    /**
     * "$$$SMNOTKR;<cashier>" opens the day under the name in field 1.
     */
    public String smnOtkr(String line) {
        String fio = getItem(line, 1);
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.OpenDay(fio, _callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }

    /**
     * Prints an X report; the command line is not used.
     */
    public String xRpt(String line) {
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.PrintXReport(_callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }
    /**
     * "$$$ZRPT;<cashier>" closes the day under the name in field 1.
     */
    public String zRpt(String line) {
        String fio = getItem(line, 1);
        String elin =  "0;";
        try
        {
            IFiscalCore core = getCore();
            core.CloseDay(fio, _callback);
            _callback.Complete();
        }
        catch(Exception e)
        {
            elin = ERROR_CODE + ";" + e.getMessage();
        }
        return elin;
    }
    /**
     * Validates a fiscal receipt header and opens the receipt. It needs fisc == 1 from an earlier
     * getStatus and at least five fields: field 1 is the type PRD, VPRD, PKP or VPKP, field 2 the
     * taxation number and field 4 the cashier name. The core receives the name, then the taxation,
     * then the open.
     */
    public String printChekOpenFsc(String fscline) {
        String elin;
        log("printChekOpenFsc: " + fscline);
        elin =  "0;";
        if (fisc != 1) {
            elin = ERROR_CODE +";Заголовок чека: ККМ не фискализирована";
        }
        else {
            String cht;
            String kasfio;
            String szna;
            String[] items = fscline.split(";");
            if (items.length < 5) {
                elin = ERROR_CODE +";Заголовок чека: мало парметров";
            }
            else {
                cht = items[1];
                szna = items[2];
                // parseInt runs outside the try, so a non-numeric taxation field throws to
                // printFile.
                int usno = Integer.parseInt(szna);
                kasfio = items[4];
                // An unknown type text leaves the receipt type at 0.
                int chektype =0;
                if (cht.equals("PRD") ) {
                    chektype = RECTYPE_Sell;
                }
                if (cht.equals("VPRD") ) {
                    chektype = RECTYPE_SellRefund;
                }
                if (cht.equals("PKP") ) {
                    chektype = RECTYPE_Buy;
                }
                if (cht.equals("VPKP") ) {
                    chektype = RECTYPE_BuyRefund;
                }

                try
                {
                    IFiscalCore core = getCore();
                    core.SetUserName(kasfio, _callback);
                    _callback.Complete();
                    core.SetTaxationUsing(usno, _callback);
                    _callback.Complete();
                    core.OpenRec(chektype, _callback);
                    _callback.Complete();
                }
                catch(Exception e)
                {
                    elin = ERROR_CODE + ";открытие фискального чека: " + e.getMessage();
                }
            }
        }
        return elin;
    }

    /**
     * Registers one item line that must have at least 11 fields: field 8 is parsed as the tax
     * value, fields 5, 6 and 7 go to PrintRecItem, and field 1 names the item in error messages.
     */
    public String printTov(String line) {
        String elin;
        elin =  "0;";

        String[] items = line.split(";");
        if (items.length < 11) {
            elin = ERROR_CODE +";Регистрация товара: мало парметров";
        }
        else {
            // A non-numeric field 8 throws before the try and reaches printFile's catch.
            int unlg = Integer.parseInt(items[8]);
            try {
                IFiscalCore core = getCore();
                core.SetItemTaxes(unlg, _callback);
                _callback.Complete();
                core.SetShowTaxes(true, _callback);
                _callback.Complete();
                core.PrintRecItem(items[5], items[6], items[7], "", _callback);
                _callback.Complete();
            }
            catch(Exception e)
            {
                elin = ERROR_CODE + ";товарная позиция "+ items[1] + " " + e.getMessage();
            }
        }
        return elin;
    }

    /**
     * Opens a fiscal receipt from the command line, then handles body lines: "$$$BOLD;" and
     * "$$$NORM;" lines are printed, "$$$TOV;" lines are registered as items, and any other line is
     * skipped. The receipt is closed after success or error, and the close error is kept only when
     * nothing failed before.
     */
    public String printFscChek(String fscline, BufferedReader br) {
        String elin;
        log("printFscChek: " + fscline);

        elin = printChekOpenFsc(fscline);
        if ("0".equals(getItem(elin, 0))) {
            Toast.makeText(getApplicationContext(), "print fisc chek", Toast.LENGTH_SHORT).show();
            String nline;
            String bline;
            String line;
            int u = 0;
            try {
                while ((line = br.readLine()) != null)
                {
                    if (line.indexOf("$$$BOLD;") != -1) {
                        bline = line.substring(8);
                        elin = printBold(bline);
                    }
                    else if (line.indexOf("$$$NORM;") != -1) {
                        nline = line.substring(8);
                        elin = printLine(nline);
                    }
                    else if (line.indexOf("$$$TOV;") != -1) {
                        elin = printTov(line);
                    }
                    // u counts every line read, skipped ones included, so a logged line number
                    // matches the position in the body.
                    ++u;
                    if (elin != "0;") {
                        log(String.format("Line %d. Error:%s", u, elin));
                        break;
                    }
                }
            }
            catch (Exception e) {
                elin = String.format("1;readLine %d. I/O error:%s", u, e.getMessage());
                log("printFscChek error: " + elin);
            }
            // Reached whenever the header opened, so a receipt is not left open after a body
            // error.
            String elc = printChekClose();
            if (elin == "0;") elin = elc;

            if (elin == "0;") {
                Toast.makeText(getApplicationContext(), "close fisc chek" + elin, Toast.LENGTH_SHORT).show();
                log("printFscChek ok:");
            }
        }

        return elin;

    }

    /**
     * Reads the first line of the file and runs the first matching command marker in the order
     * below. PRN and FSC go on reading the body from the same reader. An empty file gives "1;Файл
     * пустой.", an unknown marker "1;Неизвестный оператор.", and any exception thrown inside a
     * command is reported as "1;printFile. I/O error:<message>".
     */
    public String printFile(String fn) {
        String elin;
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD-карта не доступна: "
                    + Environment.getExternalStorageState());
            elin = ERROR_CODE +";SD-карта не доступна: "
                    + Environment.getExternalStorageState();
        } else {
            File sdPath = Environment.getExternalStorageDirectory();
            sdPath = new File(sdPath.getAbsolutePath() + "/" + R1DIR);
            File sdFile = new File(sdPath, fn);
            try {
                BufferedReader br =
                        new BufferedReader(new FileReader(sdFile.getAbsoluteFile()));
                String line = br.readLine();
                if (line == null) {
                    elin = ERROR_CODE +";Файл пустой.";
                } else {
                    log("printFile line: |" + line + "|");
                    // the first line holds the command
                    if (line.indexOf("$$$LNK;") != -1) {
                        elin = testLink();
                        log("printFile link: |" + elin + "|");
                    }
                    else
                    if (line.indexOf("$$$DJA;") != -1) {
                        elin = djaOtkr();
                        log("printFile dja: |" + elin + "|");
                    }
                    else
                    if (line.indexOf("$$$PGN;") != -1) {
                        elin = progon(line);
                    }
                    else
                    if (line.indexOf("$$$PRN;") != -1) {
                        elin = printNfcChek(line, br);
                    }
                    else
                    if (line.indexOf("$$$NFC;") != -1) {
                        elin = ocNfcChek(line);
                    }
                    else
                    if (line.indexOf("$$$STA;") != -1) {
                        elin = getStatus();
                    }
                    else
                    if (line.indexOf("$$$GETSMNOTKR;") != -1) {
                        elin = getSmnOtkr();
                    }
                    else
                    if (line.indexOf("$$$SMNOTKR;") != -1) {
                        elin = smnOtkr(line);
                    }
                    else
                    if (line.indexOf("$$$XRPT;") != -1) {
                        elin = xRpt(line);
                    }
                    else
                    if (line.indexOf("$$$ZRPT;") != -1) {
                        elin = zRpt(line);
                    }
                    else
                    if (line.indexOf("$$$FSC;") != -1) {
                        elin = printFscChek(line, br);
                    }
                    else
                    if (line.indexOf("$$$GETVER;") != -1) {
                        elin = getVer();
                    }
                    else
                    if (line.indexOf("$$$SETOPT;") != -1) {
                        elin = setOpt(line);
                    }
                    else {
                        elin = ERROR_CODE + ";Неизвестный оператор.";
                    }
                }
                // The reader is closed after the command has consumed the lines it needs.
                br.close();

            } catch (Exception e) {
                elin = ERROR_CODE + ";printFile. I/O error:" + e.getMessage();
                Toast.makeText(getApplicationContext(), "printfile", Toast.LENGTH_SHORT).show();
            }
        }
        return elin;
    }

    /**
     * Returns "0;<VER>;<VER_DT>;".
     */
    public String getVer() {
        String elin = "0;" + VER + ";" + VER_DT + ";" ;
        return elin;
    }

    /**
     * Accepts any option line and replies "0;" without changing anything.
     */
    public String setOpt(String cmdline) {
        String elin = "0;";
        return elin;
    }

    /**
     * Runs one command from curchek.txt. lnkcomb.txt exists while it runs, and the outcome is
     * written to rezchek.txt, which makes later ticks skip curchek.txt until the result file is
     * removed.
     */
    public void printCurChek() {
        // a pending receipt is processed only when no result file is waiting
        File sdPathR = Environment.getExternalStorageDirectory();
        File sdPathR1 = new File(sdPathR.getAbsolutePath() + "/" + R1DIR);
        File sdFileR = new File(sdPathR1, R1FILENAMEREZ);
        if (sdFileR.exists() == false) {
            File sdPathC = Environment.getExternalStorageDirectory();
            File sdPathC1 = new File(sdPathC.getAbsolutePath() + "/" + R1DIR);
            File sdFileC = new File(sdPathC1, R1FILENAMECHEK);
            if (sdFileC.exists() == true) {
                String elin = "0;";
                Toast.makeText(getApplicationContext(), "printFile", Toast.LENGTH_SHORT).show();
                log("printCurChek <printFile");
                // The marker file is written before the command starts and deleted after it
                // returns, so it is left behind only if printFile does not return.
                writeFileSDrez(elin, R1FILENAMELNK);
                elin = printFile(R1FILENAMECHEK);
                log("printCurChek printFile> " + elin);
                Toast.makeText(getApplicationContext(), "printFile=" + elin, Toast.LENGTH_SHORT).show();
                deleteFileSD(R1FILENAMELNK);
                Toast.makeText(getApplicationContext(), "deleteLnk", Toast.LENGTH_SHORT).show();
                // The command's own result string is stored; the returned write status is only
                // shown.
                String ew = writeFileSDrez(elin, R1FILENAMEREZ);
                Toast.makeText(getApplicationContext(), "writeRez=" + ew, Toast.LENGTH_SHORT).show();
                testLic();
            }
        }
    }

    /**
     * Timer task that posts each tick to the UI thread, because it shows toasts, enables buttons
     * and starts activities; every core call it triggers runs on that thread.
     */
    class ChekTimerTask extends TimerTask {

        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    ++testsec;
                    // During the first testupb ticks a failed test print is retried on each tick;
                    // after that no retry is made, and the buttons are switched only if a print
                    // succeeded.
                    if (testsec < testupb)
                    {
                        if (isTestPrint == false) {
                            isTestPrint = PrintTestLines();
                        }
                   }
                    else
                    {
                        if (isTestPrint == true) {
                            openButton.setEnabled(false);
                            closeButton.setEnabled(true);
                        }
                    }

                    // The other app is launched once, on the first tick after a successful test
                    // print, unless the launch button already set the flag.
                    if ((isTestPrint == true) && (isCallR1Kassir == false) ) {
                        openApp(getApplicationContext(), "ru.bratenor.r1kassir");
                        isCallR1Kassir = true;
                        r1runsec = 0;
                    }

                    // Called on every tick whether or not the test print succeeded.
                    printCurChek();
                }
            });
        }
    }

}
