/*
 * Robolectric tests for PrintLineActivity. Each test builds the activity through setup() with a
 * given intent and reads the result it set. PARAM_RESULT must echo the intent's action and its
 * PARAM_REQUEST extra as "action=... result=<...>", with RESULT_OK.
 */
package ru.bratenor.printchek;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintLineActivityTest {
    private static ShadowActivity run(Intent intent) {
        return shadowOf(Robolectric.buildActivity(PrintLineActivity.class, intent).setup().get());
    }

    @Test
    public void requestComesBackAsTheResult() {
        ShadowActivity activity = run(new Intent("ru.bratenor.r1kassir.PRINT", null, RuntimeEnvironment.getApplication(),
                PrintLineActivity.class).putExtra("PARAM_REQUEST", "Строка чека"));
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals("action=ru.bratenor.r1kassir.PRINT result=<Строка чека>",
                activity.getResultIntent().getStringExtra("PARAM_RESULT"));
    }

    @Test
    public void noRequestAnswersNull() {
        // An explicit intent with neither an action nor an extra, so both are echoed as null.
        ShadowActivity activity = run(new Intent(RuntimeEnvironment.getApplication(), PrintLineActivity.class));
        assertEquals("action=null result=<null>", activity.getResultIntent().getStringExtra("PARAM_RESULT"));
    }
}
