package com.example.helloworld;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lunar dates and the legal holiday table. Both tables are keyed by "MM-dd" and hold the built-in
 * data until MainActivity.parseAndSaveHolidayData replaces them with synced data. That runs on a
 * worker thread while the main thread and the widget's worker read them, hence concurrent tables.
 */
public class LunarCalendar {
    // "MM-dd" -> {名称, 总天数}
    public static final Map<String, String[]> LEGAL_HOLIDAYS = new ConcurrentHashMap<>();
    // 调休上班的日期 "MM-dd"
    public static final Set<String> WORK_DAYS = ConcurrentHashMap.newKeySet();

    static {
        putHoliday("元旦", 1, 1, 3);
        putHoliday("春节", 2, 15, 9);
        putHoliday("清明节", 4, 4, 3);
        putHoliday("劳动节", 5, 1, 5);
        putHoliday("端午节", 6, 19, 3);
        putHoliday("中秋节", 9, 25, 3);
        putHoliday("国庆节", 10, 1, 7);
        Collections.addAll(WORK_DAYS, "01-04", "02-14", "02-28", "05-09", "09-20", "10-10");
    }

    private static void putHoliday(String name, int month, int firstDay, int days) {
        for (int day = firstDay; day < firstDay + days; day++) {
            LEGAL_HOLIDAYS.put(String.format("%02d-%02d", month, day), new String[]{name, String.valueOf(days)});
        }
    }

    public static class HolidayInfo {
        public boolean isHoliday;
        public String name;
        public int days;

        HolidayInfo(boolean isHoliday, String name, int days) {
            this.isHoliday = isHoliday;
            this.name = name;
            this.days = days;
        }
    }

    /**
     * month is 1-based. The tables hold no year, so the same "MM-dd" answers for every year.
     */
    public static HolidayInfo getHolidayInfo(int year, int month, int day) {
        String key = String.format("%02d-%02d", month, day);
        String[] holiday = LEGAL_HOLIDAYS.get(key);
        if (holiday != null) return new HolidayInfo(true, holiday[0], Integer.parseInt(holiday[1]));
        if (WORK_DAYS.contains(key)) return new HolidayInfo(false, "调休上班", 0);
        return new HolidayInfo(false, "", 0);
    }

    /**
     * month is 1-based. For example 2027-02-06 gives 正月初一 and 2025-07-25 gives 闰六月初一.
     */
    public static String getLunarDate(int year, int month, int day) {
        Lunar lunar = Solar.fromYmd(year, month, day).getLunar();
        return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
    }
}
