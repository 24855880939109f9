/*
 * Drives a home-screen widget that shows the date, lunar date, battery, free storage, weather and
 * a countdown to a chosen or nearest holiday. updateAppWidget renders right away: it reads battery
 * and time on the spot and takes storage, weather and holiday text from static cached strings.
 * updateBackgroundData refills those caches on a single background thread and then redraws every
 * placed instance. Refreshes start when the first widget is enabled, when the periodic alarm
 * fires, when the sync button is tapped, and on update broadcasts. The alarm is armed in onEnabled
 * and cancelled in onDisabled, and the layout variant comes from the stored widget_size
 * preference.
 */
package com.example.helloworld;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * State is static, so every instance of this provider in the same process shares one set of caches
 * and one executor.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String PREF_SELECTED_HOLIDAY = "selected_holiday";
    /**
     * A single thread runs refreshes one after another, so a sync tap during a timed refresh waits
     * in the queue instead of writing the same caches at the same time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * These placeholders show until the first background refresh completes, and they return if the
     * process restarts.
     */
    private static String cachedWeather = "🌤 获取天气...";
    private static String cachedStorage = "💾 --";
    private static String cachedHoliday = "查询节假日...";
    /**
     * Set false only when the stored holiday choice is "none"; the 3x4 layout then hides the
     * countdown row.
     */
    private static boolean holidayVisible = true;
    /**
     * Maps English condition text from the weather response to Chinese labels. The lookup is exact
     * and case-sensitive, so a condition absent from the map, or written with other capitals, is
     * shown as received.
     */
    private static final Map<String, String> WEATHER_TRANSLATE = new HashMap<>();

    static {
        WEATHER_TRANSLATE.put("Sunny", "晴");
        WEATHER_TRANSLATE.put("Clear", "晴");
        WEATHER_TRANSLATE.put("Partly cloudy", "多云");
        WEATHER_TRANSLATE.put("Cloudy", "阴");
        WEATHER_TRANSLATE.put("Overcast", "阴天");
        WEATHER_TRANSLATE.put("Mist", "薄雾");
        WEATHER_TRANSLATE.put("Fog", "雾");
        WEATHER_TRANSLATE.put("Light rain", "小雨");
        WEATHER_TRANSLATE.put("Moderate rain", "中雨");
        WEATHER_TRANSLATE.put("Heavy rain", "大雨");
        WEATHER_TRANSLATE.put("Thunderstorm", "雷阵雨");
        WEATHER_TRANSLATE.put("Snow", "雪");
        WEATHER_TRANSLATE.put("Light snow", "小雪");
        WEATHER_TRANSLATE.put("Heavy snow", "大雪");
        WEATHER_TRANSLATE.put("Sleet", "雨夹雪");
        WEATHER_TRANSLATE.put("Windy", "大风");
        WEATHER_TRANSLATE.put("Drizzle", "毛毛雨");
        WEATHER_TRANSLATE.put("Showers", "阵雨");
        WEATHER_TRANSLATE.put("Rain", "雨");
    }

    /**
     * One minute in milliseconds, used as the first delay and, before API 23, also as the repeat
     * period.
     */
    private static final long DATA_UPDATE_INTERVAL = 60000L;

    // 启动闹钟
    private static void startAlarm(Context context) {
        // stopAlarm builds an identical PendingIntent (same target, action WIDGET_UPDATE_DATA,
        // request code 0) so that cancel matches this one; the two must change together.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("WIDGET_UPDATE_DATA");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME counts time since boot, including sleep, and does not wake the device;
        // on older releases the repeating alarm re-arms itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DATA_UPDATE_INTERVAL, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DATA_UPDATE_INTERVAL, DATA_UPDATE_INTERVAL, pendingIntent);
        }
    }

    private static void stopAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("WIDGET_UPDATE_DATA");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Runs when the first instance is placed: arms the alarm and fills the caches at once instead
     * of waiting a full interval.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startAlarm(context);
        updateBackgroundData(context);
    }

    /**
     * Runs when the last instance is removed; cancelling the alarm stops the timed storage and
     * network queries.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        stopAlarm(context);
    }

    /**
     * Renders from the current caches only and starts no refresh, so the shown data can be up to
     * one alarm period old.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Re-renders on resize, but the variant still comes from the widget_size preference, not from
     * newOptions.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Builds a fresh RemoteViews on every call, so each branch sets the visibility of every
     * optional row itself; a row left unset takes whatever the layout file declares.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_layout
        );

        SharedPreferences prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // A missing or unknown size falls through to the default branch, which is the full 3x4
        // layout.
        String size = prefs.getString("widget_size", "3x4");

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Capacity is the remaining charge as a percentage, so 87 is shown as "🔋 87%".
        int battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March arrives as 2 and becomes 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String weekDayStr = getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
        String lunar = LunarCalendar.getLunarDate(year, month, day);
        String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.getTime());

        switch (size) {
            // Smallest variant: the date row holds only the HH:mm clock, beside the battery.
            case "2x1":
                views.setTextViewText(R.id.widget_date_info, "🕐 " + currentTime);
                views.setTextViewText(R.id.widget_battery, "🔋 " + battery + "%");
                views.setViewVisibility(R.id.widget_battery, View.VISIBLE);
                views.setViewVisibility(R.id.widget_storage, View.GONE);
                views.setViewVisibility(R.id.widget_weather, View.GONE);
                views.setViewVisibility(R.id.widget_holiday_countdown, View.GONE);
                views.setViewVisibility(R.id.widget_sync_btn, View.GONE);
                break;
            // Full date line and battery, but no cached data and no sync button.
            case "3x3":
                views.setTextViewText(R.id.widget_date_info,
                        year + "年" + month + "月" + day + "日 " + "星期" + weekDayStr + " 农历" + lunar);
                views.setTextViewText(R.id.widget_battery, "🔋 " + battery + "%");
                views.setViewVisibility(R.id.widget_battery, View.VISIBLE);
                views.setViewVisibility(R.id.widget_storage, View.GONE);
                views.setViewVisibility(R.id.widget_weather, View.GONE);
                views.setViewVisibility(R.id.widget_holiday_countdown, View.GONE);
                views.setViewVisibility(R.id.widget_sync_btn, View.GONE);
                break;
            case "3x4":
            default:
                views.setTextViewText(R.id.widget_date_info,
                        year + "年" + month + "月" + day + "日 " + "星期" + weekDayStr + " 农历" + lunar);
                views.setTextViewText(R.id.widget_battery, "🔋 " + battery + "%");
                views.setTextViewText(R.id.widget_storage, cachedStorage);
                // The row is shown only when the flag is on and the cache holds text; the empty
                // string stored for "none" hides it as well.
                if (holidayVisible && cachedHoliday != null && !cachedHoliday.isEmpty()) {
                    views.setTextViewText(R.id.widget_holiday_countdown, cachedHoliday);
                    views.setViewVisibility(R.id.widget_holiday_countdown, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_holiday_countdown, View.GONE);
                }
                views.setTextViewText(R.id.widget_weather, cachedWeather);
                views.setViewVisibility(R.id.widget_battery, View.VISIBLE);
                views.setViewVisibility(R.id.widget_storage, View.VISIBLE);
                views.setViewVisibility(R.id.widget_weather, View.VISIBLE);
                views.setViewVisibility(R.id.widget_sync_btn, View.VISIBLE);
                break;
        }

        Intent syncIntent = new Intent(context, WidgetProvider.class);
        syncIntent.setAction("WIDGET_SYNC");
        // The sync button sends WIDGET_SYNC back to this provider, and onReceive turns it into a
        // background refresh.
        PendingIntent syncPending = PendingIntent.getBroadcast(context, 3, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_sync_btn, syncPending);

        Intent clickIntent = new Intent(context, MainActivity.class);
        // A tap anywhere else on the root opens MainActivity.
        PendingIntent pendingClick = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pendingClick);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Queues the refresh and returns at once. The storage and weather steps each catch their own
     * exceptions, so a failed request still lets the holiday step and the final redraw run.
     */
    private static void updateBackgroundData(Context context) {
        executor.execute(() -> {
            // 存储
            try {
                // Measures the internal data partition; the counts are formatted in device units,
                // giving a string such as "💾 12 GB / 64 GB".
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                long total = stat.getTotalBytes();
                long free = stat.getAvailableBytes();
                String totalStr = Formatter.formatFileSize(context, total);
                String freeStr = Formatter.formatFileSize(context, free);
                cachedStorage = "💾 " + freeStr + " / " + totalStr;
            } catch (Exception e) {
                cachedStorage = "💾 获取失败";
            }

            // 天气
            try {
                // The location is fixed; URLEncoder keeps the path valid if it is changed to a
                // name with spaces or non-ASCII characters.
                String location = "Beijing";
                String encodedLocation = URLEncoder.encode(location, "UTF-8");
                // The weather.base.url system property can override the default host.
                String urlStr = System.getProperty("weather.base.url", "https://wttr.in") + "/" + encodedLocation + "?format=%C+%t&lang=zh&days=3";
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Five-second limits on connect and read bound how long a stalled request can hold
                // the single executor thread and delay the other refreshes queued behind it.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "curl/7.68.0");
                conn.setRequestProperty("Accept", "text/plain");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The body is decoded with the platform default charset and read line by line,
                    // with each line re-joined using "\n".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    String raw = sb.toString().trim(); // 去掉首尾空白
                    // A body containing an HTML tag is treated as an error page, not as weather
                    // text.
                    if (raw.toLowerCase().contains("<html")) {
                        cachedWeather = "🌤 天气服务异常";
                    } else {
                        // Each line is expected to hold a condition, a space and a temperature,
                        // one line per day.
                        String[] lines = raw.split("\n");
                        StringBuilder weatherInfo = new StringBuilder();
                        weatherInfo.append("🌤 ");
                        String[] dayPrefix = {"今天", "明天", "后天"};
                        // At most three lines are read, one for each prefix. A blank line is
                        // skipped but still uses up its index, so a blank second line leaves out
                        // the "明天" entry.
                        for (int i = 0; i < Math.min(3, lines.length); i++) {
                            String itemLine = lines[i].trim(); // 再次去除空白
                            if (itemLine.isEmpty()) continue;
                            // Splits at the last space, so a two-word condition stays whole. For
                            // example, "Light rain +25°C" becomes "Light rain" and "+25°C" and is
                            // shown as "今天:小雨 +25°C".
                            int spaceIndex = itemLine.lastIndexOf(' ');
                            String weather = itemLine;
                            String temp = "";
                            if (spaceIndex != -1) {
                                weather = itemLine.substring(0, spaceIndex).trim();
                                temp = itemLine.substring(spaceIndex).trim();
                            }
                            // The whole condition text is looked up. When a line has no space,
                            // temp stays empty and the full line counts as the condition.
                            String translated = WEATHER_TRANSLATE.get(weather);
                            if (translated != null) weather = translated;
                            if (i > 0) weatherInfo.append(" | ");
                            weatherInfo.append(dayPrefix[i]).append(":").append(weather);
                            if (!temp.isEmpty()) {
                                weatherInfo.append(" ").append(temp);
                            }
                        }
                        cachedWeather = weatherInfo.toString();
                    }
                } else {
                    // Any status other than 200 shows the same failure text as an exception.
                    cachedWeather = "🌤 天气获取失败";
                }
            } catch (Exception e) {
                cachedWeather = "🌤 天气获取失败";
            }

            // 节假日
            String holidayInfo = "";
            // A stored "none" turns the row off, and a key found in the legal-holiday table counts
            // down to that holiday. Anything else, unset or not in the table, searches legal and
            // custom holidays for the nearest one.
            String selectedHoliday = context.getSharedPreferences("HolidayPrefs", Context.MODE_PRIVATE)
                    .getString(PREF_SELECTED_HOLIDAY, null);

            if (selectedHoliday != null && !"none".equals(selectedHoliday) && LunarCalendar.LEGAL_HOLIDAYS.containsKey(selectedHoliday)) {
                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                // Legal-holiday keys are split on "-" into month and day.
                String[] mdp = selectedHoliday.split("-");
                int month = Integer.parseInt(mdp[0]);
                int day = Integer.parseInt(mdp[1]);
                Calendar target = Calendar.getInstance();
                // set keeps the current time of day, so a holiday falling today lands a few
                // milliseconds after now, is not moved, and counts as 0 days. A date already past
                // this year moves to next year.
                target.set(year, month - 1, day);
                if (target.before(now)) target.add(Calendar.YEAR, 1);
                long diff = target.getTimeInMillis() - now.getTimeInMillis();
                // Integer division by 86,400,000 ms per day truncates, so 2 days and 23 hours
                // counts as 2.
                int days = (int) (diff / (1000 * 60 * 60 * 24));
                String[] holidayData = LunarCalendar.LEGAL_HOLIDAYS.get(selectedHoliday);
                String name = holidayData[0];
                // The table entry holds the name at index 0 and the length in days, as text, at
                // index 1.
                int totalDays = Integer.parseInt(holidayData[1]);

                Calendar start = Calendar.getInstance();
                start.set(year, month - 1, day);
                if (start.before(now)) start.add(Calendar.YEAR, 1);
                Calendar end = (Calendar) start.clone();
                // The end date is the start plus length minus one: a 7-day holiday starting on day
                // 1 of month 10 ends on day 7, shown as "10月1日-10月7日".
                end.add(Calendar.DAY_OF_MONTH, totalDays - 1);
                SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                String dateRange = sdf.format(start.getTime()) + "-" + sdf.format(end.getTime());
                holidayInfo = "距离" + name + "还有 " + days + " 天（共" + totalDays + "天，" + dateRange + "）";
                holidayVisible = true;
            } else if (selectedHoliday != null && "none".equals(selectedHoliday)) {
                holidayVisible = false;
            } else {
                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                // Starting at Integer.MAX_VALUE lets the first candidate always win; the
                // comparison is strict, so on a tie the earlier entry is kept.
                int minDays = Integer.MAX_VALUE;
                String nearestHoliday = "";
                String nearestKey = null;
                // nearestKey stays null only when the legal table is empty and no custom entry is
                // read.
                int nearestTotalDays = 1;
                for (Map.Entry<String, String[]> entry : LunarCalendar.LEGAL_HOLIDAYS.entrySet()) {
                    String key = entry.getKey();
                    String[] mdp = key.split("-");
                    int month = Integer.parseInt(mdp[0]);
                    int day = Integer.parseInt(mdp[1]);
                    Calendar target = Calendar.getInstance();
                    target.set(year, month - 1, day);
                    if (target.before(now)) target.add(Calendar.YEAR, 1);
                    long diff = target.getTimeInMillis() - now.getTimeInMillis();
                    int daysDiff = (int) (diff / (1000 * 60 * 60 * 24));
                    if (daysDiff < minDays) {
                        minDays = daysDiff;
                        nearestHoliday = entry.getValue()[0];
                        nearestTotalDays = Integer.parseInt(entry.getValue()[1]);
                        nearestKey = key;
                    }
                }
                // 自定义节假日
                String customPrefs = context.getSharedPreferences("CustomHolidayPrefs", Context.MODE_PRIVATE)
                        .getString("custom_holidays", "{}");
                // Custom holidays are a JSON object whose keys begin with a year-month-day date,
                // optionally followed by "_" and more text, and whose values hold name and days.
                // The stored year is ignored and only month and day count. A malformed entry
                // throws and ends the loop, but the nearest holiday found so far is kept.
                try {
                    JSONObject customJson = new JSONObject(customPrefs);
                    Iterator<String> keys = customJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject obj = customJson.getJSONObject(key);
                        String name = obj.getString("name");
                        int totalDays = obj.getInt("days");
                        String dateStr = key.split("_")[0];
                        String[] parts = dateStr.split("-");
                        // Keys whose date part has fewer than three pieces are skipped.
                        if (parts.length < 3) continue;
                        int m = Integer.parseInt(parts[1]);
                        int d = Integer.parseInt(parts[2]);
                        Calendar target = Calendar.getInstance();
                        target.set(year, m - 1, d);
                        if (target.before(now)) target.add(Calendar.YEAR, 1);
                        long diff = target.getTimeInMillis() - now.getTimeInMillis();
                        int days = (int) (diff / (1000 * 60 * 60 * 24));
                        if (days < minDays) {
                            minDays = days;
                            nearestHoliday = name;
                            nearestTotalDays = totalDays;
                            nearestKey = key;
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }

                if (nearestKey != null) {
                    // The winning date is parsed again from its key, because legal and custom keys
                    // differ in shape.
                    String datePart = nearestKey.split("_")[0];
                    String[] mdp = datePart.split("-");
                    // 法定节假日为 "月-日"，自定义节假日为 "年-月-日"
                    int offset = mdp.length >= 3 ? 1 : 0;
                    // A custom key with year, 5 and 20 has three parts, so offset 1 reads month 5,
                    // day 20; a legal key "5-1" has two parts, so offset 0 reads month 5, day 1.
                    int month = Integer.parseInt(mdp[offset]), day = Integer.parseInt(mdp[offset + 1]);
                    Calendar target = Calendar.getInstance();
                    target.set(year, month - 1, day);
                    if (target.before(now)) target.add(Calendar.YEAR, 1);
                    Calendar endDate = (Calendar) target.clone();
                    endDate.add(Calendar.DAY_OF_MONTH, nearestTotalDays - 1);
                    SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                    String startStr = sdf.format(target.getTime());
                    String endStr = sdf.format(endDate.getTime());
                    String dateRange = startStr + "-" + endStr;
                    // minDays, kept from the search, is the count shown; the date range is rebuilt
                    // from the same key.
                    holidayInfo = "距离" + nearestHoliday + "还有 " + minDays + " 天（共" + nearestTotalDays + "天，" + dateRange + "）";
                    holidayVisible = true;
                } else {
                    // When nothing is found, the row still shows a placeholder instead of hiding.
                    holidayVisible = true;
                    holidayInfo = "🎉 暂无节假日信息";
                }
            }
            // The "none" case leaves holidayInfo empty.
            cachedHoliday = holidayInfo;

            // 更新所有widget
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProvider.class);
            // Redraws every placed instance from the executor thread so the new caches appear
            // without waiting for the next broadcast.
            int[] ids = manager.getAppWidgetIds(widget);
            for (int id : ids) {
                updateAppWidget(context, manager, id);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to the callbacks above, so
        // ACTION_APPWIDGET_UPDATE also reaches onUpdate before the branch below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Both actions redraw at once from the old caches, then again when the queued refresh
        // finishes.
        if ("WIDGET_SYNC".equals(action) || "WIDGET_UPDATE_DATA".equals(action)) {
            updateBackgroundData(context);
            // The alarm is one-shot on API 23 and above, so each timed refresh sets the next one.
            if ("WIDGET_UPDATE_DATA".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) startAlarm(context);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(widget);
            for (int id : ids) {
                updateAppWidget(context, manager, id);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // Redraws all placed instances, not only the ids carried by the broadcast.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(widget);
            for (int id : ids) {
                updateAppWidget(context, manager, id);
            }
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dayOfWeek - 1 indexes the label: 4
     * (Wednesday) gives "三". An out-of-range value gives an empty string.
     */
    private static String getWeekDay(int dayOfWeek) {
        String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};
        if (dayOfWeek < 1 || dayOfWeek > 7) return "";
        return weekDays[dayOfWeek - 1];
    }
}
