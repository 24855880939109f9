/*
 * Checks the countdown line MainActivity shows and the selector that opens when it is tapped. Each
 * test empties LEGAL_HOLIDAYS and adds holidays relative to today through holidayIn, so the
 * expected day counts and ranges hold on any run date; AppTest puts the table back afterwards. The
 * choice is stored under selected_holiday in HolidayPrefs, and custom holidays are read from
 * CustomHolidayPrefs.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Job 7: the holiday countdown: nearest, chosen, none, red when close, a stale choice dropped. */
public class CountdownTest extends AppTest {

    /** Puts a legal holiday that starts days from today and returns its date range as shown. */
    private static String holidayIn(int days, String name, int length) {
        // Only the first day's key is added, carrying the total length, and Calendar.add carries
        // across month and year ends.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, days);
        Calendar end = (Calendar) start.clone();
        // The end is start plus length minus 1: three days starting two days from now end four
        // days from now.
        end.add(Calendar.DAY_OF_MONTH, length - 1);
        LunarCalendar.LEGAL_HOLIDAYS.put(String.format("%02d-%02d", start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH)),
                new String[]{name, String.valueOf(length)});
        SimpleDateFormat format = new SimpleDateFormat("M月d日", Locale.CHINA);
        return format.format(start.getTime()) + "-" + format.format(end.getTime());
    }

    @Test
    public void countdownShowsTheNearestTheChosenOrNone() {
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        String near = holidayIn(2, "中秋节", 3), far = holidayIn(10, "国庆节", 7);
        MainActivity activity = start();
        TextView countdown = activity.findViewById(R.id.tvHolidayCountdown);
        // Two days away the text is red; ten days away, further down, it is 0xFF1565C0.
        assertEquals("🎉 距离中秋节还有 2 天（共3天，" + near + "）", countdown.getText().toString());
        assertEquals(Color.RED, countdown.getCurrentTextColor());

        // The selector lists manage, add, none, then the holidays.
        click(activity, R.id.tvHolidayCountdown);
        ListView options = dialog().getListView();
        int index = 3;
        while (!options.getItemAtPosition(index).equals("国庆节 (" + far.replace("-", " - ") + ")")) index++;
        chooseItem(index);
        assertEquals("🎉 距离国庆节还有 10 天（共7天，" + far + "）", countdown.getText().toString());
        assertEquals(0xFF1565C0, countdown.getCurrentTextColor());

        click(activity, R.id.tvHolidayCountdown);
        // Choosing none stores "none" instead of removing the key.
        chooseItem(2);
        assertEquals("📌 未选择节假日", countdown.getText().toString());
        assertEquals("none", app.getSharedPreferences("HolidayPrefs", 0).getString("selected_holiday", null));
    }

    @Test
    public void aStaleChoiceIsDroppedForTheNearest() {
        // "02-30" matches no holiday, so the activity falls back to the nearest one and removes
        // the stored choice.
        app.getSharedPreferences("HolidayPrefs", 0).edit().putString("selected_holiday", "02-30").commit();
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        String near = holidayIn(20, "清明节", 3);
        MainActivity activity = start();
        assertEquals("🎉 距离清明节还有 20 天（共3天，" + near + "）", text(activity, R.id.tvHolidayCountdown));
        assertFalse(app.getSharedPreferences("HolidayPrefs", 0).contains("selected_holiday"));

        LunarCalendar.LEGAL_HOLIDAYS.clear();
        // Pausing and resuming recomputes the countdown, and an empty table gives the
        // no-information line.
        controller.pause().resume();
        assertEquals("🎉 暂无节假日信息", text(activity, R.id.tvHolidayCountdown));
    }

    @Test
    public void aCustomHolidayFromAnEarlierYearCountsToItsNextDate() throws Exception {
        LunarCalendar.LEGAL_HOLIDAYS.clear();
        String far = holidayIn(30, "国庆节", 7);
        // The custom holiday is five days before today, two years back, so its date has passed in
        // every year up to now.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -5);
        past.add(Calendar.YEAR, -2);
        int year = past.get(Calendar.YEAR), month = past.get(Calendar.MONTH) + 1, day = past.get(Calendar.DAY_OF_MONTH);
        // Same layout as the add dialog saves: key "yyyy-MM-dd_name" and a JSON object with name,
        // year, start, end and days.
        app.getSharedPreferences("CustomHolidayPrefs", 0).edit().putString("custom_holidays", new JSONObject().put(
                String.format("%d-%02d-%02d_家庭日", year, month, day), new JSONObject().put("name", "家庭日").put("year", year)
                        .put("startMonth", month).put("startDay", day).put("endMonth", month).put("endDay", day).put("days", 1)).toString()).commit();
        MainActivity activity = start();
        // The legal holiday 30 days away wins as nearest, so the past custom date is not taken as
        // the nearest.
        assertEquals("🎉 距离国庆节还有 30 天（共7天，" + far + "）", text(activity, R.id.tvHolidayCountdown));

        click(activity, R.id.tvHolidayCountdown);
        // Custom holidays are listed last in the selector.
        chooseItem(dialog().getListView().getCount() - 1);
        String date = new SimpleDateFormat("M月d日", Locale.CHINA).format(past.getTime());
        // The count depends on today, so only its digits are matched, while the range keeps the
        // custom holiday's own month and day.
        assertTrue(text(activity, R.id.tvHolidayCountdown).matches("🎉 距离家庭日还有 \\d+ 天（共1天，" + date + "-" + date + "）"));
    }
}
