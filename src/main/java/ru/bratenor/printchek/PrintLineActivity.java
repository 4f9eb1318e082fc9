/*
 * Returns the request of the intent that started it back to the caller. onCreate reads the action
 * and the PARAM_REQUEST extra into static fields and logs them. result then builds the
 * PARAM_RESULT reply from those fields, and the activity finishes at once. log adds a timestamp to
 * each message and passes it to appendFileSD, which appends one line to a log file in a folder on
 * external storage.
 */
package ru.bratenor.printchek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintLineActivity extends Activity {
    private IToast _toaster = null;
    private static String prequest;
    private static String presult;
    private static String action;
    private static String proc;
    private static String param;
    private static final String R1PARAM_REQUEST="PARAM_REQUEST";
    private static final String R1PARAM_RESULT="PARAM_RESULT";
    private static final String LANG_DEFAULT="Ru-ru";
    private static final String ENVIRONMENT="";
    private static final int RECTYPE_UNFISCAL=9;
    private static final String R1FILENAMELOG = "R1PrintChek";
    private static final String R1FILEEXTLOG = ".log";
    private static final String R1DIR ="R1Kassir/obmen/printchek";

    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(getApplicationContext(), "PrintLineActivity", Toast.LENGTH_SHORT).show();
        super.onCreate(savedInstanceState);

        log("PrintLineActivity::onCreate getIntent:");
        Toast.makeText(getApplicationContext(), "getIntent", Toast.LENGTH_SHORT).show();

        Intent myIntent = getIntent();
        action = myIntent.getAction();
        prequest = myIntent.getStringExtra(R1PARAM_REQUEST);
        // String concatenation writes a missing extra as null, so no request gives "action=...
        // request=<null>".
        String sdbg = "action=" + action + " request=<" + prequest + ">";

        log("PrintLineActivity::onCreate req: " + sdbg);
        Toast.makeText(getApplicationContext(), sdbg,Toast.LENGTH_SHORT).show();
        // setResult has to run before finish so the caller gets RESULT_OK with the extra and not a
        // cancelled result.
        result();
        finish();
    }

    public void result() {
        Intent result = new Intent();
        // The reply repeats the request: action "A" and request "abc" give "action=A
        // result=<abc>".
        String    sloc   = "action=" + action + " result=<" + prequest + ">";
        result.putExtra(R1PARAM_RESULT, sloc);
        setResult(RESULT_OK, result);
    }

    //здесь пишет в файл на SD
    public void appendFileSD(String appendStr, String filename){
        //Проверяем состояние SD
        String state = Environment.getExternalStorageState();
        // When external storage is not mounted, nothing is written and the caller is not told.
        if(Environment.MEDIA_MOUNTED.equals(state)){
            //получаем путь к SD
            File sdPath = Environment.getExternalStorageDirectory();
            //добавляем свой каталог к пути
            sdPath = new File(sdPath.getAbsolutePath() + "/" + R1DIR);
            // Creates any missing parent folders. Its false return for a folder that already
            // exists is ignored.
            sdPath.mkdirs();
            //формируем объект File, который содержит путь к файлу
            File sdFile = new File(sdPath, filename);
            // The FileWriter opens in append mode, so each call adds one line at the end of the
            // file.
            try {
                //открываем поток для записи
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile,true));
                //пишем данные
                bw.write(appendStr + "\n");
                //закрываем поток
                bw.close();
            } catch (IOException e) {
            }
        }
    }

    public void log(String sdbg) {
        // Day.month.year, then a 24-hour time with seconds.
        SimpleDateFormat formatForDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date dateNow = new Date();
        String dt = formatForDateTime.format(dateNow);
        appendFileSD(dt + " " + sdbg, R1FILENAMELOG+R1FILEEXTLOG);
    }
}
