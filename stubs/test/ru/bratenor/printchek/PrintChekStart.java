// The start, not a test (its name keeps `mvn test` from running it): hosts PrintChek under Robolectric as the
// cash register would. It hands FiscalCoreStandIn to the app's bindService as the fiscal core service, mounts
// the SD card on the folder printchek.sd and grants the SD-card permission, as the user does by hand. Then it
// runs MainActivity for printchek.seconds, idling the main looper so the app's Timer works and printing each
// toast (with printchek.register set, it first presses the registration button, as the user does); or, with
// printchek.request set, starts PrintLineActivity as R1Kassir does and prints its result.
package ru.bratenor.printchek;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.multisoft.drivers.fiscalcore.FiscalCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintChekStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName("com.multisoft.drivers.fiscalcore", "FiscalCoreService"), new FiscalCoreStandIn(Build.SERIAL));
        File sd = new File(System.getProperty("printchek.sd", "target/sdcard")).getAbsoluteFile();
        sd.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("SD card: " + sd);

        String request = System.getProperty("printchek.request");
        if (request != null) {
            Intent intent = new Intent("ru.bratenor.r1kassir.PRINT", null, app, PrintLineActivity.class)
                    .putExtra("PARAM_REQUEST", request);
            ShadowActivity activity = shadowOf(Robolectric.buildActivity(PrintLineActivity.class, intent).setup().get());
            System.out.println("result code " + activity.getResultCode()
                    + ", PARAM_RESULT " + activity.getResultIntent().getStringExtra("PARAM_RESULT"));
            return;
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (Boolean.getBoolean("printchek.register")) {
            activity.findViewById(R.id.buttonClose).performClick();   // the registration button, from rekvorg.txt
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("printchek.seconds", 60);
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Toast> toasts = shadowApp.getShownToasts();
            for (; shown < toasts.size(); shown++) {
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(shown)), "text"));
            }
            Thread.sleep(100);
        }
    }
}
