/*
 * Checks the sync button: it reads 同步中... while the fetch runs off the main thread, then the
 * holiday tables are replaced and the grid redrawn. The year fetched follows the shown month: 2027
 * is answered by the local holiday service started in AppTest, 2030 is not. Pointing
 * holiday.base.url at a closed port drives the error path.
 */
package com.example.helloworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

import java.net.ServerSocket;

/** Job 9: the sync button replaces the holiday tables from the service, or from the built-in JSON. */
public class HolidaySyncTest extends AppTest {

    private static void sync(MainActivity activity) throws Exception {
        Button sync = activity.findViewById(R.id.btnSync);
        sync.performClick();
        assertEquals("同步中...", sync.getText().toString());
        // The worker posts back to the main looper, so waitFor keeps idling it until the button is
        // enabled with its label back.
        waitFor(() -> sync.isEnabled() && sync.getText().toString().equals("同步数据"));
    }

    private static DateItem day(MainActivity activity, int day) {
        return item(activity, position(activity, day));
    }

    @Test
    public void syncOfAServedYearReplacesTheTablesAndTheGrid() throws Exception {
        MainActivity activity = start();
        showMonth(activity, 2027, 4);
        assertFalse(day(activity, 3).isHoliday());
        sync(activity);
        assertEquals("同步成功！", toast());
        assertArrayEquals(new String[]{"清明节", "3"}, LunarCalendar.LEGAL_HOLIDAYS.get("04-03"));
        // 04-06 was the built-in 清明节's third day and 02-28 a built-in work day; both gone shows
        // the tables were replaced, not merged.
        assertFalse(LunarCalendar.LEGAL_HOLIDAYS.containsKey("04-06"));
        assertTrue(LunarCalendar.WORK_DAYS.contains("02-20"));
        assertFalse(LunarCalendar.WORK_DAYS.contains("02-28"));
        assertTrue(day(activity, 3).isHoliday());
        assertEquals("清明节", day(activity, 3).getHolidayName());
        assertFalse(day(activity, 6).isHoliday());

        int closedPort;
        // Opening and closing a socket yields a port that nothing listens on, so the connection
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("holiday.base.url", "http://127.0.0.1:" + closedPort);
        sync(activity);
        assertEquals("同步异常，使用本地数据", toast());
        // The error path restores the built-in table: 04-06 is 清明节 again and 04-03 plain.
        assertFalse(day(activity, 3).isHoliday());
        assertEquals("清明节", day(activity, 6).getHolidayName());
    }

    @Test
    public void anUnservedYearFallsBackToTheBuiltInTable() throws Exception {
        MainActivity activity = start();
        showMonth(activity, 2030, 2);
        sync(activity);
        assertEquals("网络不可用，使用本地数据", toast());
        // The fallback starts 春节 at 02-06, not the 02-15 of LunarCalendar's static block.
        assertArrayEquals(new String[]{"春节", "9"}, LunarCalendar.LEGAL_HOLIDAYS.get("02-06"));
        // 33 is 3+9+3+5+3+3+7, one key for each holiday day, with six work days beside them.
        assertEquals(33, LunarCalendar.LEGAL_HOLIDAYS.size());
        assertEquals(6, LunarCalendar.WORK_DAYS.size());
        assertTrue(day(activity, 6).isHoliday());
        assertEquals("调休上班", day(activity, 28).getHolidayName());
    }
}
