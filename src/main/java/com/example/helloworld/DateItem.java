/*
 * Holds one calendar cell as CalendarAdapter builds it. Day 0 marks a blank cell before the 1st,
 * lunar and holidayName come from LunarCalendar or the custom holiday map, and memo is the text
 * saved for that date. Only memo can change after construction.
 */
package com.example.helloworld;

public class DateItem {
    private int day;
    private boolean isToday;
    private String lunar;
    private boolean isHoliday;
    private String holidayName;
    private int holidayDays; // 假期天数
    private String memo;

    public DateItem(int day, boolean isToday, String lunar, boolean isHoliday,
                    String holidayName, int holidayDays, String memo) {
        this.day = day;
        this.isToday = isToday;
        this.lunar = lunar;
        this.isHoliday = isHoliday;
        this.holidayName = holidayName;
        this.holidayDays = holidayDays;
        this.memo = memo;
    }

    public int getDay() { return day; }
    public boolean isToday() { return isToday; }
    public String getLunar() { return lunar; }
    public boolean isHoliday() { return isHoliday; }
    public String getHolidayName() { return holidayName; }
    public int getHolidayDays() { return holidayDays; }
    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }
}
