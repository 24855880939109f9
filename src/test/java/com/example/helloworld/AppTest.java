package com.example.helloworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.HolidayService;
import stubs.WeatherService;

/** What the tests share: the stand-in services, starting the app, dialogs, toasts and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static String weatherUrl, holidayUrl;
    private final Map<String, String[]> holidays = new HashMap<>(LunarCalendar.LEGAL_HOLIDAYS);
    private final Set<String> workDays = new HashSet<>(LunarCalendar.WORK_DAYS);
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;

    @Before
    public void pointAtStandIns() throws Exception {
        if (weatherUrl == null) {
            weatherUrl = "http://127.0.0.1:" + WeatherService.start(0).getLocalPort();
            holidayUrl = "http://127.0.0.1:" + HolidayService.start(0).getAddress().getPort();
        }
        System.setProperty("weather.base.url", weatherUrl);
        System.setProperty("holiday.base.url", holidayUrl);
    }

    /** The holiday tables are static, so a sync in one test would leak into the next. */
    @After
    public void restoreHolidayTables() {
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        LunarCalendar.LEGAL_HOLIDAYS.putAll(holidays);
        LunarCalendar.WORK_DAYS.clear();
        LunarCalendar.WORK_DAYS.addAll(workDays);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work runs on real threads and posts back to the main looper. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The grid's date item at a position of the shown month. */
    protected static DateItem item(MainActivity activity, int position) {
        return (DateItem) ((GridView) activity.findViewById(R.id.gridView)).getItemAtPosition(position);
    }

    /** The grid position of a day of the shown month. */
    protected static int position(MainActivity activity, int day) {
        int position = 0;
        while (item(activity, position).getDay() != day) position++;
        return position;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void chooseItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Moves the shown month from today's to the given one; month is 1-based. */
    protected static void showMonth(MainActivity activity, int year, int month) {
        Calendar now = Calendar.getInstance();
        moveMonths(activity, (year - now.get(Calendar.YEAR)) * 12 + month - 1 - now.get(Calendar.MONTH));
    }

    /** Moves the shown month by steps with the previous / next buttons. */
    protected static void moveMonths(MainActivity activity, int steps) {
        for (int i = 0; i < Math.abs(steps); i++) click(activity, steps > 0 ? R.id.btnNext : R.id.btnPrev);
    }
}
