/*
 * Robolectric tests that drive MainActivity the way R1Kassir does, through files in
 * R1Kassir/obmen/printchek on an SD card mounted on a temporary folder. Before each test an
 * in-process fiscal core object (core) is handed to every bindService, the storage permission is
 * granted, and the default time zone is set to one where it is afternoon. Command tests use a
 * one-minute timer delay and call printCurChek themselves through command(). Poll tests use a zero
 * delay and advance the main looper in real time. Assertions compare both the answer text and the
 * fields core exposes, such as tape, recType, dayOpen and lastFd.
 */
package ru.bratenor.printchek;

import android.Manifest;
import android.content.ComponentName;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.multisoft.drivers.fiscalcore.FiscalCoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TEST_RECEIPT = "ПРОЦЕСС ПЕЧАТИ ЧЕКОВ ЗАПУЩЕН";

    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards, so no file from one
     * test reaches the next.
     */
    @Rule
    public TemporaryFolder sdCard = new TemporaryFolder();

    /**
     * Each test gets a fresh core, since JUnit builds a new test instance every time. Giving it
     * Build.SERIAL lets answers that carry the serial be compared with Build.SERIAL.
     */
    private final FiscalCoreStandIn core = new FiscalCoreStandIn(Build.SERIAL);
    private ShadowApplication app;
    private File dir;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void mountSdCardAndBindCore() {
        // status answers carry the local time: in the afternoon a 12-hour hour shows
        TimeZone.setDefault(afternoon());
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Every bindService call gets core as its binder, and IFiscalCore.Stub.asInterface finds
        // it through queryLocalInterface. Tests that pass null, null instead leave the app with no
        // core, since asInterface(null) gives null.
        app.setComponentNameAndServiceForBindService(
                new ComponentName("com.multisoft.drivers.fiscalcore", "FiscalCoreService"), core);
        ShadowEnvironment.setExternalStorageDirectory(sdCard.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(sdCard.getRoot(), "R1Kassir/obmen/printchek");
    }

    @After
    public void stopTimerAndRestoreTimeZone() {
        if (activity != null && activity.openButton != null) activity.onButtonAddClick(null);
        TimeZone.setDefault(zone);
    }

    /* the command tests call printCurChek() as a tick would: their timer waits a minute, so that no tick comes between */
    private MainActivity start() {
        return start(60000);
    }

    private MainActivity start(int timedelay) {
        controller = Robolectric.buildActivity(MainActivity.class);
        // controller.get() returns the activity before onCreate, so the delay is already in place
        // when setup() runs the lifecycle.
        controller.get().timedelay = timedelay;
        activity = controller.setup().get();
        return activity;
    }

    /* as R1Kassir: writes curchek.txt with no rezchek.txt waiting, then reads the answer of the app's next tick */
    private String command(String... lines) throws Exception {
        // Files.write ends each line with the platform line separator; with no lines it writes an
        // empty file, which is how commandFileErrors gets "Файл пустой.".
        Files.write(new File(dir, "curchek.txt").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        // Deleting the old answer means read() sees only what this call wrote; if nothing is
        // written, read() throws NoSuchFileException instead of returning the "0;" left by
        // startup.
        new File(dir, "rezchek.txt").delete();
        activity.printCurChek();
        return read("rezchek.txt");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void runTimerUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 10 seconds. Sleeping lets the app's timer fire in real time,
        // and idle() runs whatever it posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void registerAndOpenDay() throws Exception {
        // Registers core directly with a null callback, which Register never calls. The shift is
        // then opened through the app, so later commands find the core fiscalized and the day
        // open.
        core.Register("Kassir", "7700000000", "00000", 1, 0, false, false, 0, null);
        assertEquals("0;\n", command("$$$SMNOTKR;Иванов"));
    }

    private Button button(int textId) {
        // Searches the siblings of buttonOpen for a Button whose text equals the string resource,
        // and fails with the label when none matches.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.buttonOpen).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button && ((Button) view).getText().toString().equals(activity.getString(textId))) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + activity.getString(textId));
    }

    /* a time zone where it is afternoon now, so that a 12-hour hour differs from the 24-hour one */
    private static TimeZone afternoon() {
        // Tries GMT-12, then GMT-11, and so on until the zone's current hour is 13 or later. Since
        // -12 to +12 spans 25 consecutive hours, the loop ends by GMT+12. At 12:20 UTC, for
        // example, GMT-12 shows 00 and GMT+1 is the first zone to show 13.
        for (int h = -12; ; h++) {
            TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+d", h));
            SimpleDateFormat hour = new SimpleDateFormat("HH");
            hour.setTimeZone(zone);
            if (Integer.parseInt(hour.format(new Date())) >= 13) return zone;
        }
    }

    /* the answer's date and time ("yy.MM.dd;HH:mm:ss") lie within a few seconds of now */
    private static void assertNow(String dateAndTime) throws Exception {
        // Parses in the default zone, which @Before set to an afternoon one. An answer written
        // with a 12-hour hour would therefore be 12 hours off and fail the 5-second window.
        long then = new SimpleDateFormat("yy.MM.dd;HH:mm:ss").parse(dateAndTime).getTime();
        assertTrue(dateAndTime, Math.abs(System.currentTimeMillis() - then) < 5000);
    }

    @Test
    public void startWritesItsFilesAndRotatesTheLog() throws Exception {
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "R1PrintChek.log").toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // This is 24 hours back in milliseconds. The old dated log is expected to be deleted at
        // startup while yesterday's stays.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        for (String name : new String[]{"R1PrintChek_2020-01-01.log", "R1PrintChek_" + yesterday + ".log", "a.txt", "b.txt", "c.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }

        start();

        assertEquals(Build.SERIAL + "\n", read("rezsn.txt"));
        assertEquals("0;\n", read("rezchek.txt"));
        assertEquals("0;" + Build.SERIAL + ";\n", read("licsn.txt"));
        assertTrue(read("R1PrintChek_" + today + ".log").startsWith("old line\n"));
        assertFalse(new File(dir, "R1PrintChek_2020-01-01.log").exists());
        assertTrue(new File(dir, "R1PrintChek_" + yesterday + ".log").exists());
    }

    @Test
    public void pollPrintsTheTestReceiptOnceStartsR1KassirAndAnswersItsLink() throws Exception {
        start(0);
        // With a zero delay the timer ticks at once. Waiting for isCallR1Kassir and then two more
        // testsec ticks gives the app repeated chances to print, so a count of 1 shows the test
        // receipt is printed only once.
        runTimerUntil(() -> activity.isCallR1Kassir);
        long ticks = activity.testsec;
        runTimerUntil(() -> activity.testsec >= ticks + 2);

        assertEquals(1, Collections.frequency(core.tape, TEST_RECEIPT));
        assertEquals("ru.bratenor.r1kassir", app.getNextStartedActivity().getAction());
        assertEquals("0;" + Build.SERIAL + ";\n", command("$$$LNK;"));
    }

    @Test
    public void destroyStopsThePoll() throws Exception {
        start(0);
        runTimerUntil(() -> activity.testsec >= 1);
        // After destroy, the 200 ms sleep plus idle() lets a tick already under way finish before
        // testsec is read. 1.5 seconds later the value must be unchanged.
        controller.destroy();
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        long ticks = activity.testsec;
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(ticks, activity.testsec);
    }

    @Test
    public void linkAnswers77WhileTheTestPrintFails() throws Exception {
        app.setComponentNameAndServiceForBindService(null, null);
        start(0);
        runTimerUntil(() -> activity.testsec >= 2);
        assertEquals("77;Сервис не подключен;\n", command("$$$LNK;"));
    }

    @Test
    public void drawerOpens() throws Exception {
        start();
        assertEquals("0;\n", command("$$$DJA;"));
        assertEquals(1, core.drawerOpened);
    }

    @Test
    public void feedPrintsEmptyLinesInANonFiscalReceipt() throws Exception {
        start();
        assertEquals("0;\n", command("$$$PGN;3"));
        // Feed(3) puts three empty lines on the tape; recType 0 afterwards shows no receipt is
        // left open.
        assertEquals(Arrays.asList("", "", ""), core.tape);
        assertEquals(0, core.recType);
    }

    @Test
    public void printOpensAReceiptPrintsItsLinesClosesItAndOpensTheDrawer() throws Exception {
        start();
        // "$$$PRN;1;DJA" opens a receipt and asks for the drawer. $$$BOLD lines are printed with
        // the core's bold font (22), shown as "[B] "; $$$NORM and plain lines are printed without
        // it. The drawer line comes last, after the receipt's lines.
        assertEquals("0;\n", command("$$$PRN;1;DJA", "$$$BOLD;Итого", "$$$NORM;Спасибо", "Ждем вас снова"));
        assertEquals(Arrays.asList("[B] Итого", "Спасибо", "Ждем вас снова", "ДЕНЕЖНЫЙ ЯЩИК ОТКРЫТ"), core.tape);
        assertEquals(0, core.recType);
        assertEquals(0, core.font);
    }

    @Test
    public void nonFiscalReceiptOpensTakesLinesAndCloses() throws Exception {
        start();
        assertEquals("0;\n", command("$$$NFC;OPEN"));
        // 9 is the core's non-fiscal receipt type; "$$$PRN;0" then prints into that receipt
        // without closing it.
        assertEquals(9, core.recType);
        assertEquals("0;\n", command("$$$PRN;0", "строка"));
        assertEquals(Collections.singletonList("строка"), core.tape);
        assertEquals(9, core.recType);
        assertEquals("0;\n", command("$$$NFC;CLOSE"));
        assertEquals(0, core.recType);
        // With no receipt open, the core reports its error 5, and the app answers with code 1 and
        // the core's message.
        assertEquals("1;Чек не открыт\n", command("$$$PRN;0", "строка"));
    }

    @Test
    public void statusOfUnregisteredAndOfRegisteredDevice() throws Exception {
        start();
        // The answer ends with ";\n", so split leaves "\n" as the last item. Items 2 and 3 are the
        // date and the time, and the field after "0" carries a leading space.
        String[] items = command("$$$STA;").split(";");
        assertEquals(Arrays.asList("0", " 0"), Arrays.asList(items).subList(0, 2));
        assertNow(items[2] + ";" + items[3]);

        registerAndOpenDay();
        items = command("$$$STA;").split(";");
        assertEquals(Arrays.asList("0", " 1"), Arrays.asList(items).subList(0, 2));
        assertNow(items[2] + ";" + items[3]);
        assertEquals(Arrays.asList("1", "0", "0", "1", "2", Long.toString(core.lastFiscalSign), "\n"),
                Arrays.asList(items).subList(4, items.length));
    }

    @Test
    public void shiftOpenTimeIsTodayIn24Hours() throws Exception {
        start();
        String answer = command("$$$GETSMNOTKR;");
        assertTrue(answer, answer.startsWith("0;") && answer.endsWith(";\n"));
        // substring drops the leading "0;" and the trailing ";\n", two characters each, which
        // leaves "yy.MM.dd;HH:mm:ss" for assertNow.
        assertNow(answer.substring(2, answer.length() - 2));
    }

    @Test
    public void shiftOpens() throws Exception {
        start();
        registerAndOpenDay();
        assertTrue(core.dayOpen);
        assertTrue(core.tape.contains("Кассир Иванов"));
    }

    @Test
    public void xReportPrints() throws Exception {
        start();
        registerAndOpenDay();
        assertEquals("0;\n", command("$$$XRPT;"));
        assertTrue(core.tape.contains("X-ОТЧЕТ"));
    }

    @Test
    public void zReportClosesTheShift() throws Exception {
        start();
        registerAndOpenDay();
        assertEquals("0;\n", command("$$$ZRPT;Иванов"));
        assertFalse(core.dayOpen);
    }

    @Test
    public void fiscalReceiptPrintsItsItemsAndCountsADocument() throws Exception {
        start();
        registerAndOpenDay();
        command("$$$STA;");
        // A fiscal receipt closes exactly one fiscal document, so lastFd must rise by one from
        // this value.
        int fd = core.lastFd;

        assertEquals("0;\n", command("$$$FSC;PRD;1;0;Иванов",
                "$$$TOV;1;0;0;0;Хлеб;2;45.00;1;0;0",
                "$$$TOV;2;0;0;0;Молоко;1;80.50;1;0;0"));

        // Each $$$TOV line is printed as name, quantity and price joined by spaces.
        assertTrue(core.tape.containsAll(Arrays.asList("Кассир Иванов", "Хлеб 2 45.00", "Молоко 1 80.50")));
        assertEquals(1, core.taxation);
        assertEquals(fd + 1, core.lastFd);
        assertEquals(0, core.recType);
    }

    @Test
    public void versionAndOptions() throws Exception {
        start();
        assertEquals("0;7.3;14.11.2024;\n", command("$$$GETVER;"));
        assertEquals("0;\n", command("$$$SETOPT;1"));
    }

    @Test
    public void buttons() throws Exception {
        start();
        button(R.string.button_add).performClick();
        assertTrue(activity.openButton.isEnabled());
        assertFalse(activity.closeButton.isEnabled());
        activity.openButton.performClick();
        assertFalse(activity.openButton.isEnabled());
        assertTrue(activity.closeButton.isEnabled());
        assertEquals(Collections.singletonList(TEST_RECEIPT), core.tape);

        Files.write(new File(dir, "rekvorg.txt").toPath(),
                Arrays.asList("г. Москва, ул. Тверская, 1", "ООО Ромашка", "7700000000", "770001001"), StandardCharsets.UTF_8);
        activity.closeButton.performClick();
        assertTrue(core.fiscalized);
        assertEquals("ООО Ромашка", core.orgName);
        assertEquals("г. Москва, ул. Тверская, 1", core.orgAddress);
        assertEquals("7700000000", core.inn);

        core.tape.clear();
        button(R.string.button_void).performClick();
        assertEquals(Arrays.asList("Тестовая строка номер один", "Тестовая строка номер два", "Тестовая строка номер три"), core.tape);

        button(R.string.button_r1kassir).performClick();
        assertEquals("ru.bratenor.r1kassir", app.getNextStartedActivity().getAction());

        button(R.string.button_print).performClick();
        assertEquals("Regnum " + Build.SERIAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandFileErrors() throws Exception {
        start();
        assertEquals("1;Файл пустой.\n", command());
        assertEquals("1;Неизвестный оператор.\n", command("$$$ABC;"));
        assertEquals("1;Заголовок чека: ККМ не фискализирована\n", command("$$$FSC;PRD;1;0;Иванов"));

        registerAndOpenDay();
        command("$$$STA;");
        assertEquals("1;Заголовок чека: мало парметров\n", command("$$$FSC;PRD;1"));
        assertEquals(0, core.recType);

        int fd = core.lastFd;
        // The first $$$TOV has 8 ;-separated fields instead of 11, so it fails and the second item
        // is never printed. lastFd still rises by one, so the receipt was closed anyway.
        assertEquals("1;Регистрация товара: мало парметров\n",
                command("$$$FSC;PRD;1;0;Иванов", "$$$TOV;1;0;0;0;Хлеб;2;45.00", "$$$TOV;2;0;0;0;Молоко;1;80.50;1;0;0"));
        assertFalse(core.tape.contains("Молоко 1 80.50"));
        assertEquals(fd + 1, core.lastFd);
        String log = read("R1PrintChek.log");
        assertTrue(log, log.contains("Line 1. Error:1;Регистрация товара: мало парметров"));
    }

    @Test
    public void testPrintsFailOnAReceiptLeftOpenAndCloseIt() throws Exception {
        start();
        command("$$$NFC;OPEN");
        // The first test print fails on the receipt left open and the second succeeds, so the
        // failed attempt closed that receipt.
        assertFalse(activity.PrintTestLines());
        assertTrue(activity.PrintTestLines());
        command("$$$NFC;OPEN");
        button(R.string.button_void).performClick();
        assertEquals("1;Чек уже открыт", ShadowToast.getTextOfLatestToast());
        assertEquals(0, core.recType);
    }

    @Test
    public void missingR1KassirIsNoCrash() {
        start();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves; the click must still complete and set isCallR1Kassir.
        app.checkActivities(true);
        button(R.string.button_r1kassir).performClick();
        assertTrue(activity.isCallR1Kassir);
    }

    @Test
    public void deviceErrorIsAnsweredOnceAndNotThrownAgain() throws Exception {
        start();
        // A core error answers only the command that caused it; the next command gets 0 again.
        assertEquals("1;Чек не открыт\n", command("$$$NFC;CLOSE"));
        assertEquals("0;\n", command("$$$DJA;"));
    }

    @Test
    public void noFiscalCoreServiceIsAnError() throws Exception {
        app.setComponentNameAndServiceForBindService(null, null);
        start();
        assertEquals("1;сервис не подключен<\n", command("$$$DJA;"));
    }

    @Test
    public void registrationWithoutRekvorgToastsTheReadError() {
        start();
        activity.closeButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("read1;Чтение реквизитов организации. I/O error:"));
        assertFalse(core.fiscalized);
    }

    @Test
    public void startWithoutSdCardPermissionSaysSo() {
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals("Нет прав доступа к SD-карте.\n Установите права вручную.\n",
                ((TextView) activity.findViewById(R.id.msgText)).getText().toString());
        // Without the permission, startup writes no answer file, and buttonOpen cannot enable
        // openButton.
        assertFalse(new File(dir, "rezchek.txt").exists());
        activity.findViewById(R.id.buttonOpen).performClick();
        assertFalse(activity.openButton.isEnabled());
    }
}
