/*
 * Checks the dialog a day tap opens, with its memo, and the memo alarm from choosing a time to the
 * end of the ringing. Setting runs from the date dialog's alarm button through the time picker to
 * an exact RTC_WAKEUP alarm whose intent targets AlarmReceiver. The fired receiver rings, vibrates
 * and posts notification 1001 with a stop action. The last test ends the ringing by that action,
 * by the 90 s limit, by returning to the app, and with no sound loaded.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;

/** Jobs 3 and 4: the date dialog with its memo, and the memo alarm from setting to stopping. */
public class MemoAlarmTest extends AppTest {

    /**
     * The tap goes through performItemClick at the day's grid position, reaching the same listener
     * a touch would.
     */
    private static AlertDialog tapDay(MainActivity activity, int day) {
        int position = position(activity, day);
        ((GridView) activity.findViewById(R.id.gridView)).performItemClick(null, position, position);
        return dialog();
    }

    @Test
    public void dateDialogShowsTheDayAndSavesOrDeletesTheMemo() {
        MainActivity activity = start();
        showMonth(activity, 2026, 10);
        AlertDialog dialog = tapDay(activity, 1);
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.OCTOBER, 1, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Whole days from midnight of 2026-10-01 to now, by integer division of the milliseconds,
        // so a part day is dropped.
        long past = (Calendar.getInstance().getTimeInMillis() - day.getTimeInMillis()) / 86400000L;
        assertEquals("📅 2026年10月1日\n📆 星期四\n🌙 农历：八月廿一\n🎉 节假日：国庆节\n📅 放假天数：7 天\n📅 已过去 " + past + " 天",
                ((TextView) dialog.findViewById(R.id.tvInfo)).getText().toString());

        ((EditText) dialog.findViewById(R.id.etMemo)).setText(" 买月饼 ");
        // The memo is saved trimmed, under the unpadded key "2026-10-1", and grid item 4 is
        // October 1.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("买月饼", app.getSharedPreferences("MemoPrefs", 0).getString("2026-10-1", null));
        assertEquals("买月饼", item(activity, 4).getMemo());

        dialog = tapDay(activity, 1);
        EditText memo = dialog.findViewById(R.id.etMemo);
        assertEquals("买月饼", memo.getText().toString());
        memo.setText("");
        // Saving an empty memo removes the key instead of storing "".
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(app.getSharedPreferences("MemoPrefs", 0).contains("2026-10-1"));
        assertEquals("", item(activity, 4).getMemo());
    }

    /** Moves the shown month by steps, taps its first day and sets the alarm for 08:30. */
    private static void pickTime(MainActivity activity, int steps) {
        // Steps count from the month shown now, so the calls add up: -1 gives last month, +2 next
        // month, 0 keeps it.
        moveMonths(activity, steps);
        tapDay(activity, 1).findViewById(R.id.btnSetAlarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(8, 30);
        press(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void alarmRefusesAPastTimeAsksForTheGrantThenIsSetExactly() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Refused before start, so onCreate already opens the grant screen, which is taken off
        // here so later checks see only the test's own.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity(); // onCreate's own request for the grant

        // The first day of last month at 08:30 is in the past.
        pickTime(activity, -1);
        assertEquals("设定的时间已过，请选择未来时间", toast());
        // Next month's date is valid, but without the grant only a toast and the settings screen
        // follow, and no alarm is scheduled.
        pickTime(activity, 2);
        assertEquals("请授予精确闹钟权限", toast());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        pickTime(activity, 0);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, 1);
        // Expected: the 1st of next month at 08:30:00; milliseconds are not cleared, so the times
        // are compared in whole seconds.
        when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), 1, 8, 30, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(toast().startsWith("闹钟已设置（"));
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmRingsVibratesNotifiesAndStops() throws Exception {
        // A 30,000 ms alarm sound with no preparation delay is registered, and the create listener
        // captures the player the receiver builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The content extra is the text the notification must show.
        Intent fired = new Intent(app, AlarmReceiver.class).putExtra("content", "您有备忘录需要查看：2026年12月18日");

        app.sendBroadcast(fired);
        idle();
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("您有备忘录需要查看：2026年12月18日", shadowOf(notification).getContentText());
        assertEquals("停止闹钟", notification.actions[0].title.toString());
        assertTrue(player[0].isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Sending the stop action's PendingIntent cancels the notification and the vibration.
        notification.actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(1001));
        assertFalse(shadowOf(vibrator).isVibrating());

        // Unstopped, it ends after 90 s.
        app.sendBroadcast(fired);
        // Still playing at 89 s; the next second reaches 90 s and ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertTrue(player[0].isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(notifications).getNotification(1001));

        // Coming back to the app stops it.
        start();
        app.sendBroadcast(fired);
        idle();
        // Resuming the activity stops a ringing alarm.
        controller.pause().resume();
        idle();
        assertNull(shadowOf(notifications).getNotification(1001));
        assertFalse(shadowOf(vibrator).isVibrating());

        // With no alarm sound to load, the vibration and notification still end after 90 s.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new IOException("no sound"));
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertNull(shadowOf(notifications).getNotification(1001));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
