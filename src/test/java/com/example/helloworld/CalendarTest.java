/*
 * Checks the month grid MainActivity draws and LunarCalendar's two lookups. The grid tests start
 * the activity, move the shown month with AppTest's button helpers, then read either the DateItem
 * behind a grid position or the view the adapter builds for it. The two table tests call
 * LunarCalendar directly, so they rely on the built-in tables that AppTest restores after every
 * test.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;

/** Jobs 1 and 2: the month grid, its navigation, and LunarCalendar's rules. */
public class CalendarTest extends AppTest {

    /** The cell the program draws for a day of the shown month. */
    private static View cell(MainActivity activity, int day) {
        // The adapter is asked for a new view with no recycled one, so the cell reflects the item
        // as it is now, not what the GridView last laid out.
        GridView grid = activity.findViewById(R.id.gridView);
        return grid.getAdapter().getView(position(activity, day), null, grid);
    }

    private static TextView dayText(View cell) {
        return cell.findViewById(R.id.tvDay);
    }

    @Test
    public void monthGridShowsLunarDatesMemosHolidaysAndWorkdays() {
        // Written before start so that onCreate already finds it; the key uses an unpadded day,
        // the same "2026-10-1" form MemoAlarmTest sees the date dialog save.
        app.getSharedPreferences("MemoPrefs", 0).edit().putString("2026-10-5", "买菜").commit();
        MainActivity activity = start();
        // showMonth counts the steps from today's month, so the test holds whatever day it runs.
        showMonth(activity, 2026, 10);
        assertEquals("十月 2026", text(activity, R.id.tvMonthYear));
        // 2026-10-01 is a Thursday: four blank cells come first in a Sunday-first grid.
        assertEquals(0, item(activity, 3).getDay());
        assertEquals(1, item(activity, 4).getDay());

        // Day 1 lies in the 国庆节 entries, 10-10 is in WORK_DAYS, and 10-11 is in neither table but
        // falls on a Sunday.
        View holiday = cell(activity, 1), workday = cell(activity, 10), weekend = cell(activity, 11);
        assertEquals("1", dayText(holiday).getText().toString());
        assertEquals("八月廿一", ((TextView) holiday.findViewById(R.id.tvLunar)).getText().toString());
        assertEquals(0xFFFF0000, dayText(holiday).getCurrentTextColor());
        // Saturday 10-10 is a make-up workday: normal colour, while Sunday 10-11 is red.
        assertEquals(0xFF1565C0, dayText(workday).getCurrentTextColor());
        assertEquals(0xFFFF0000, dayText(weekend).getCurrentTextColor());
        // Only day 5 has a memo, so day 6 shows no dot.
        assertEquals(View.VISIBLE, cell(activity, 5).findViewById(R.id.tvMemoDot).getVisibility());
        assertEquals(View.GONE, cell(activity, 6).findViewById(R.id.tvMemoDot).getVisibility());
    }

    @Test
    public void todayIsHighlightedAndNavigationMovesOneMonth() {
        MainActivity activity = start();
        Calendar now = Calendar.getInstance();
        // Today's cell has white text on a drawn background filled with 0xFF1565C0.
        TextView today = dayText(cell(activity, now.get(Calendar.DAY_OF_MONTH)));
        assertEquals(0xFFFFFFFF, today.getCurrentTextColor());
        assertEquals(0xFF1565C0, ((GradientDrawable) today.getBackground()).getColor().getDefaultColor());

        String title = text(activity, R.id.tvMonthYear);
        click(activity, R.id.btnNext);
        now.add(Calendar.MONTH, 1);
        assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.CHINA) + " " + now.get(Calendar.YEAR),
                text(activity, R.id.tvMonthYear));
        GridView grid = activity.findViewById(R.id.gridView);
        // The last grid item is the month's last day, so no blank cells trail the month.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), item(activity, grid.getCount() - 1).getDay());
        click(activity, R.id.btnPrev);
        assertEquals(title, text(activity, R.id.tvMonthYear));
        // Today is not highlighted in another month.
        click(activity, R.id.btnPrev);
        // Position 10 is always a real day, because a Sunday-first grid starts with at most six
        // blanks, and it is not today in last month.
        assertFalse(item(activity, 10).isToday());
    }

    @Test
    public void holidayInfoSeparatesHolidaysWorkdaysAndPlainDays() {
        // 10-03 is the third of the seven keys 10-01 to 10-07 that putHoliday writes for 国庆节, each
        // carrying the total 7.
        LunarCalendar.HolidayInfo holiday = LunarCalendar.getHolidayInfo(2026, 10, 3);
        assertTrue(holiday.isHoliday);
        assertEquals("国庆节", holiday.name);
        assertEquals(7, holiday.days);
        LunarCalendar.HolidayInfo workday = LunarCalendar.getHolidayInfo(2026, 10, 10);
        assertFalse(workday.isHoliday);
        assertEquals("调休上班", workday.name);
        // 03-03 is in neither table, so the empty name and zero days come back.
        LunarCalendar.HolidayInfo plain = LunarCalendar.getHolidayInfo(2026, 3, 3);
        assertFalse(plain.isHoliday);
        assertEquals("", plain.name);
        assertEquals(0, plain.days);
    }

    @Test
    public void lunarDateNamesLeapMonthsAndNewYear() {
        // 2025-07-25 falls in a leap sixth month, so the name gets the 闰 prefix.
        assertEquals("闰六月初一", LunarCalendar.getLunarDate(2025, 7, 25));
        assertEquals("正月初一", LunarCalendar.getLunarDate(2027, 2, 6));
        assertEquals("冬月初九", LunarCalendar.getLunarDate(2026, 12, 17));
    }
}
