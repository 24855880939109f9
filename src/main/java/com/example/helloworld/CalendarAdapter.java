/*
 * Fills a month grid: each cell is a DateItem, and day 0 marks the blank cells before the 1st so
 * that columns start on Sunday. generateDateItems builds the list for the Calendar's month by
 * merging the lunar date and built-in holiday from LunarCalendar, the custom holiday map, and a
 * memo read from the "MemoPrefs" preferences. getView binds each cell and recomputes its weekday
 * from the position to colour weekends red. refresh and setCustomHolidays rebuild the list, while
 * setColors, refreshData and setSelectedPosition only change what getView reads.
 */
package com.example.helloworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {
    private Context context;
    /**
     * Only its year and month are read, and it is cloned before any change, so this class never
     * modifies the caller's instance.
     */
    private Calendar calendar;
    private List<DateItem> dateItems;
    private int selectedPosition = -1;
    private int textColor;
    private int bgColor;

    // 自定义假期数据 (格式：yyyy-MM-dd -> 名称, 天数)
    private Map<String, CustomHoliday> customHolidays = new HashMap<>();

    public static class CustomHoliday {
        public String name;
        public int days;

        public CustomHoliday(String name, int days) {
            this.name = name;
            this.days = days;
        }
    }

    public CalendarAdapter(Context context, Calendar calendar, List<DateItem> dateItems,
                           int textColor, int bgColor, Map<String, CustomHoliday> customHolidays) {
        this.context = context;
        this.calendar = calendar;
        // 先设置自定义假期，生成日期时才能用上
        if (customHolidays != null) {
            this.customHolidays = customHolidays;
        }
        this.dateItems = (dateItems == null) ? generateDateItems(calendar) : dateItems;
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    public void setColors(int textColor, int bgColor) {
        this.textColor = textColor;
        this.bgColor = bgColor;
        notifyDataSetChanged(); // 刷新整个适配器
    }

    public void setCustomHolidays(Map<String, CustomHoliday> customHolidays) {
        // Unlike the constructor there is no null guard here, so the map passed in must not be
        // null when refresh reads it.
        this.customHolidays = customHolidays;
        refresh(); // 刷新数据以应用新的假期设置
    }

    public CalendarAdapter(Context context, Calendar calendar, int textColor, int bgColor,
                           Map<String, CustomHoliday> customHolidays) {
        this(context, calendar, null, textColor, bgColor, customHolidays);
    }



    @Override
    public int getCount() {
        return dateItems.size();
    }

    @Override
    public Object getItem(int position) {
        return dateItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        // Does not notify. The highlight appears only after the next notifyDataSetChanged, for
        // example through refresh or setColors.
        this.selectedPosition = position;
    }

    public void refreshData(List<DateItem> newItems) {
        // The list is used as given. getView still assumes its leading blank cells number exactly
        // as generateDateItems makes them, otherwise the weekend check reads the wrong weekday.
        this.dateItems = newItems;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Views are recycled, so every branch below sets visibility and colours again rather
            // than relying on a previous cell's state.
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_calendar, parent, false);
            holder = new ViewHolder();
            holder.tvDay = convertView.findViewById(R.id.tvDay);
            holder.tvLunar = convertView.findViewById(R.id.tvLunar);
            holder.tvMemoDot = convertView.findViewById(R.id.tvMemoDot);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DateItem item = dateItems.get(position);
        holder.tvDay.setText(item.getDay() == 0 ? "" : String.valueOf(item.getDay()));

        // 显示农历
        if (item.getDay() != 0 && item.getLunar() != null && !item.getLunar().isEmpty()) {
            holder.tvLunar.setText(item.getLunar());
            holder.tvLunar.setVisibility(View.VISIBLE);
        } else {
            holder.tvLunar.setVisibility(View.GONE);
        }

        // 标记备忘录
        if (item.getDay() != 0 && item.getMemo() != null && !item.getMemo().isEmpty()) {
            holder.tvMemoDot.setVisibility(View.VISIBLE);
        } else {
            holder.tvMemoDot.setVisibility(View.GONE);
        }

        // 检查是否为周末
        boolean isWeekend = false;
        if (item.getDay() != 0) {
            Calendar tempCal = (Calendar) calendar.clone();
            tempCal.set(Calendar.DAY_OF_MONTH, 1);
            int firstDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
            // Undoes the leading blanks. In a month whose 1st falls on a Wednesday (DAY_OF_WEEK 4)
            // there are 3 blanks, so position 3 gives index 0 (the 1st) and position 9 gives index
            // 6 (the 7th).
            int day = position - firstDayOfWeek;
            if (day >= 0 && day < tempCal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                tempCal.set(Calendar.DAY_OF_MONTH, day + 1);
                int dayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
                isWeekend = (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
            }
        }

        // 确定节假日显示颜色
        int dateTextColor = textColor;
        // A cell is red when it is a built-in or custom holiday, or when it is a weekend not named
        // "调休上班". That name overrides only the weekend colour, never a set holiday flag.
        boolean isHolidayDisplay = (item.getDay() != 0) && (item.isHoliday() ||
                (isWeekend && (item.getHolidayName() == null || !item.getHolidayName().equals("调休上班"))));

        if (isHolidayDisplay) {
            dateTextColor = Color.RED; // 红色显示节假日
        }

        // 样式设置
        if (item.getDay() == 0) {
            holder.tvDay.setBackgroundResource(0);
            holder.tvDay.setTextColor(Color.TRANSPARENT);
            holder.tvLunar.setVisibility(View.GONE);
            holder.tvMemoDot.setVisibility(View.GONE);
        } else if (item.isToday()) {
            holder.tvDay.setBackgroundResource(R.drawable.bg_date_today);
            holder.tvDay.setTextColor(Color.WHITE);
            holder.tvLunar.setTextColor(Color.WHITE);
            holder.tvMemoDot.setTextColor(Color.WHITE);
        } else if (position == selectedPosition) {
            holder.tvDay.setBackgroundResource(R.drawable.bg_date_selected);
            holder.tvDay.setTextColor(Color.WHITE);
            holder.tvLunar.setTextColor(Color.WHITE);
            holder.tvMemoDot.setTextColor(Color.WHITE);
        } else {
            holder.tvDay.setBackgroundResource(R.drawable.bg_date_normal);
            // A white bgColor keeps the bg_date_normal drawable; any other colour replaces that
            // drawable with a flat fill.
            if (bgColor != Color.WHITE) {
                holder.tvDay.setBackgroundColor(bgColor);
            }
            holder.tvDay.setTextColor(dateTextColor);
            holder.tvLunar.setTextColor(dateTextColor);
            holder.tvMemoDot.setTextColor(dateTextColor);
        }

        return convertView;
    }

    private List<DateItem> generateDateItems(Calendar calendar) {
        List<DateItem> items = new ArrayList<>();
        Calendar firstDay = (Calendar) calendar.clone();
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a month starting on a Saturday gets
        // 6 blank cells.
        int firstDayOfWeek = firstDay.get(Calendar.DAY_OF_WEEK) - 1;
        int daysInMonth = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Read once per build, so a list built before midnight keeps the old "today" until refresh
        // runs again.
        Calendar today = Calendar.getInstance();
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        int todayMonth = today.get(Calendar.MONTH);
        int todayYear = today.get(Calendar.YEAR);

        SharedPreferences prefs = context.getSharedPreferences("MemoPrefs", Context.MODE_PRIVATE);

        // 添加月初空白
        for (int i = 0; i < firstDayOfWeek; i++) {
            // getView hides the text and lunar line for day 0 and skips weekend and holiday
            // styling.
            items.add(new DateItem(0, false, "", false, "", 0, ""));
        }

        // 添加日期项
        for (int day = 1; day <= daysInMonth; day++) {
            boolean isToday = (day == todayDay &&
                    calendar.get(Calendar.MONTH) == todayMonth &&
                    calendar.get(Calendar.YEAR) == todayYear);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;

            String lunar = LunarCalendar.getLunarDate(year, month, day);
            LunarCalendar.HolidayInfo holidayInfo = LunarCalendar.getHolidayInfo(year, month, day);

            // 自定义节假日检查
            String dateKey = year + "-" + String.format("%02d-%02d", month, day);
            boolean isCustomHoliday = customHolidays.containsKey(dateKey);
            String customName = "";
            int customDays = 0;

            if (isCustomHoliday) {
                CustomHoliday custom = customHolidays.get(dateKey);
                customName = custom.name;
                customDays = custom.days;
            }

            // 合并系统节假日和自定义节假日
            boolean isHoliday = holidayInfo.isHoliday || isCustomHoliday;
            // When both apply, the built-in holiday's name and day count win over the custom ones.
            // Without a custom holiday the built-in name stays, so "调休上班" reaches getView.
            String holidayName = (holidayInfo.isHoliday || !isCustomHoliday) ? holidayInfo.name : customName;
            // A custom holiday supplies the day count only when no built-in holiday falls on that
            // date; with neither, the count is 0.
            int holidayDays = holidayInfo.isHoliday ? holidayInfo.days : customDays;

            String memoKey = year + "-" + month + "-" + day;
            // A missing memo reads as "", which getView treats as no memo, hiding the dot.
            String memo = prefs.getString(memoKey, "");

            items.add(new DateItem(day, isToday, lunar, isHoliday,
                    holidayName, holidayDays, memo));
        }

        return items;
    }

    public void refresh() {
        // Rebuilds from the stored Calendar, so lunar dates, holidays, memos and today are all
        // read again.
        dateItems = generateDateItems(calendar);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView tvDay;
        TextView tvLunar;
        TextView tvMemoDot;
    }
}
