/*
 * Checks the home-screen widget under Robolectric. It covers the fields shown at each size level
 * picked in the app, the sync button's refresh of storage, weather and holiday countdown, a
 * holiday picked in the app, the tap that opens the app, and the alarm-driven refresh that is
 * cancelled when the widget is disabled. The app and the widget share state through WidgetPrefs,
 * HolidayPrefs, CustomHolidayPrefs and the static LunarCalendar.LEGAL_HOLIDAYS table. Refresh work
 * runs on the provider's static executor and reaches the placed view through the main looper, so
 * checks come after finishRefreshes and idle, or inside waitFor.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

/** Jobs 12 and 14: the home-screen widget, its levels, its sync, its tap and its timed refresh. */
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest extends AppTest {
    /**
     * As on a device, where the home screen applies a widget's views on its own thread, the
     * refresh worker's redraw reaches the placed views only through the main looper.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // A call from a worker thread is posted to the main looper. The placed view therefore
            // changes only when that looper is idled, never in the middle of a test assertion.
            if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(appWidgetId, views);
            else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }
    }

    /** Places a widget on the home screen, lets its first refresh land and returns its view. */
    private View placeWidget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the new widget's id, and getViewFor returns the view that
        // Robolectric keeps updated with each RemoteViews applied to that id.
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
        // Order matters: the executor is drained first so that the redraw it posts is already
        // queued when idle runs it.
        finishRefreshes();
        idle();
        return widget;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Refreshes run on the provider's static worker; none may outlive its test. */
    @After
    public void finishRefreshes() throws Exception {
        // The executor is private and static, so it is read by reflection. Waiting on an empty
        // task submitted after the pending refreshes keeps work from leaking into the next test,
        // even when this test fails.
        Field executor = WidgetProvider.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
    }

    private static String field(View widget, int id) {
        TextView view = widget.findViewById(id);
        // Hidden fields come back as null, so the assertions below can check visibility and text
        // in one comparison.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eachLevelChosenInTheAppRedrawsThePlacedWidget() throws Exception {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        View widget = placeWidget();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March (2) becomes 3月. Neither the month nor the day is
        // zero-padded, and the weekday after 星期 is left unchecked.
        String date = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日 星期";
        String lunar = " 农历" + LunarCalendar.getLunarDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(field(widget, R.id.widget_date_info).startsWith(date));
        assertTrue(field(widget, R.id.widget_date_info).endsWith(lunar));
        assertEquals("🔋 64%", field(widget, R.id.widget_battery));
        assertTrue(field(widget, R.id.widget_weather).startsWith("🌤 "));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_sync_btn).getVisibility());

        MainActivity activity = start();
        click(activity, R.id.btnWidget);
        // Index 0 of the level dialog stores "2x1". The widget then shows only an HH:mm clock and
        // the battery, with weather and the sync button hidden.
        chooseItem(0);
        assertEquals("2x1", app.getSharedPreferences("WidgetPrefs", 0).getString("widget_size", null));
        assertTrue(field(widget, R.id.widget_date_info).matches("🕐 \\d\\d:\\d\\d"));
        assertEquals("🔋 64%", field(widget, R.id.widget_battery));
        assertEquals(null, field(widget, R.id.widget_weather));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_sync_btn).getVisibility());

        click(activity, R.id.btnWidget);
        // Index 1 stores "3x3". The lunar date returns, while storage and the countdown stay
        // hidden.
        chooseItem(1);
        assertEquals("3x3", app.getSharedPreferences("WidgetPrefs", 0).getString("widget_size", null));
        assertTrue(field(widget, R.id.widget_date_info).endsWith(lunar));
        assertEquals(null, field(widget, R.id.widget_storage));
        assertEquals(null, field(widget, R.id.widget_holiday_countdown));
    }

    @Test
    public void syncButtonRefreshesStorageWeatherAndCountdown() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
        // Emptying the static table leaves the custom holiday below as the only one the countdown
        // can pick.
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The key has the form year-MM-dd_name, zero-padded, for example "-03-07_家庭日" at its end.
        // Its "days" of 2 becomes the "共2天" in the expected text.
        String key = String.format("%d-%02d-%02d_家庭日", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        app.getSharedPreferences("CustomHolidayPrefs", 0).edit().putString("custom_holidays",
                new JSONObject().put(key, new JSONObject().put("name", "家庭日").put("days", 2)).toString()).commit();
        View widget = placeWidget();

        widget.findViewById(R.id.widget_sync_btn).performClick();
        // String.valueOf turns a hidden field's null into "null", so the wait keeps polling
        // instead of failing on a null pointer.
        waitFor(() -> String.valueOf(field(widget, R.id.widget_holiday_countdown)).startsWith("距离家庭日还有 1 天（共2天，"));
        assertEquals("🌤 今天:晴 +3°C | 明天:多云 +1°C | 后天:小雪 -2°C", field(widget, R.id.widget_weather));
        assertEquals("💾 " + Formatter.formatFileSize(app, 250 * 4096L) + " / " + Formatter.formatFileSize(app, 1000 * 4096L),
                field(widget, R.id.widget_storage));

        // Selecting "none" is expected to hide the countdown on the next sync.
        app.getSharedPreferences("HolidayPrefs", 0).edit().putString("selected_holiday", "none").commit();
        widget.findViewById(R.id.widget_sync_btn).performClick();
        waitFor(() -> field(widget, R.id.widget_holiday_countdown) == null);

        LunarCalendar.LEGAL_HOLIDAYS.put("10-01", new String[]{"国庆节", "7"});
        app.getSharedPreferences("HolidayPrefs", 0).edit().putString("selected_holiday", "10-01").commit();
        widget.findViewById(R.id.widget_sync_btn).performClick();
        waitFor(() -> field(widget, R.id.widget_holiday_countdown) != null);
        // Only the prefix is checked, since the days left until 10-01 depend on today's date.
        assertTrue(field(widget, R.id.widget_holiday_countdown).startsWith("距离国庆节还有 "));
    }

    @Test
    public void aHolidayChosenInTheAppReachesThePlacedWidget() throws Exception {
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        LunarCalendar.LEGAL_HOLIDAYS.put("10-01", new String[]{"国庆节", "7"});
        View widget = placeWidget();
        MainActivity activity = start();
        click(activity, R.id.tvHolidayCountdown);
        // Index 2 of the holiday dialog is expected to hide the placed widget's countdown, and
        // index 3 to show 国庆节. The wait is needed because the redraw goes through the worker and
        // the main looper.
        chooseItem(2);
        waitFor(() -> field(widget, R.id.widget_holiday_countdown) == null);

        click(activity, R.id.tvHolidayCountdown);
        chooseItem(3);
        waitFor(() -> field(widget, R.id.widget_holiday_countdown) != null);
        assertTrue(field(widget, R.id.widget_holiday_countdown).startsWith("距离国庆节还有 "));
    }

    @Test
    public void tapOpensTheAppAndTheTimedRefreshFollowsPlacement() throws Exception {
        View widget = placeWidget();
        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Placing the widget scheduled an alarm whose PendingIntent carries the WIDGET_UPDATE_DATA
        // action.
        assertEquals("WIDGET_UPDATE_DATA", shadowOf(alarm.operation).getSavedIntent().getAction());
        // When it fires, the refresh runs and the next one is set.
        alarms().fireAlarm(alarm);
        idle();
        // After the alarm fires, exactly one alarm is scheduled, so each refresh sets its
        // successor without piling up copies.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The explicit component routes the disabled broadcast to the provider, which is then
        // expected to cancel the pending alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
