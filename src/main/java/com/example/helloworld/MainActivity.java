/*
 * Runs a single-screen calendar: a month grid through CalendarAdapter, a ticking clock, battery
 * and storage readouts, a weather line, a holiday countdown, colour and background-image theming,
 * custom holidays, per-day memos and alarms. Settings live in several SharedPreferences files, and
 * holiday dates live in the static LunarCalendar.LEGAL_HOLIDAYS and WORK_DAYS tables, which the
 * sync rewrites and the countdown and selector read. Network and storage work runs on one
 * background thread, and its results are posted to mainHandler before any view is touched. Most
 * edits change a map or preference, persist it, then refresh the adapter, the countdown or the
 * home-screen widgets.
 */
package com.example.helloworld;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns every view and preference handle for the screen; views are bound and preference files
 * opened in onCreate, so no method that uses them may run before it.
 */
public class MainActivity extends AppCompatActivity {
    private TextView tvMonthYear, tvTime, tvBattery, tvStorage, tvWeather, tvCopyright, tvHolidayCountdown;
    private GridView gridView;
    private Button btnSync, btnWidget, btnColor, btnBg;
    private WebView webView;
    private LinearLayout mainContainer;
    private CalendarAdapter adapter;
    private Calendar currentCalendar;
    /**
     * Six separate preference files, opened in onCreate as CityPrefs, MemoPrefs, ColorPrefs,
     * HolidayPrefs, CustomHolidayPrefs and WidgetPrefs; parseAndSaveHolidayData opens HolidayPrefs
     * again by name, so it writes the same file that holidayPrefs reads.
     */
    private SharedPreferences memoPrefs, colorPrefs, cityPrefs, holidayPrefs, widgetPrefs, customHolidayPrefs;
    /**
     * One worker thread, so storage, weather and holiday-sync jobs run one at a time in the order
     * queued; a slow weather request delays a sync queued after it. It is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; background jobs post their results through it because views may
     * only be changed on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which
     * for an activity is the main thread; it carries the once-a-second clock tick.
     */
    private Handler updateHandler = new Handler();
    private Runnable updateRunnable;
    /**
     * Placeholder until onCreate reads the stored city, which falls back to the same value;
     * autoDetectCity and the city dialog replace and persist it.
     */
    private String currentCity = "Beijing";
    /**
     * Keyed by "yyyy-MM-dd_name" built from year, zero-padded start month and day, and name, e.g.
     * "2025-10-01_N"; the date part before the underscore is what the adapter's custom map is
     * keyed by.
     */
    private Map<String, CustomHolidayItem> customHolidays = new HashMap<>();
    
    /**
     * Keys inside ColorPrefs, HolidayPrefs and CustomHolidayPrefs; the value under
     * PREF_SELECTED_HOLIDAY is "none", a legal-holiday MM-dd key or a full custom-holiday key.
     */
    private static final String PREF_TEXT_COLOR = "text_color";
    private static final String PREF_BG_COLOR = "bg_color";
    private static final String PREF_SELECTED_HOLIDAY = "selected_holiday";
    private static final String PREF_CUSTOM_HOLIDAYS = "custom_holidays";
    /**
     * Fallback ARGB colours used whenever ColorPrefs holds no value, and written back by
     * resetColors.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFF1565C0;
    private static final int DEFAULT_BG_COLOR = 0xFFE3F2FD;
    /**
     * Request codes, each distinct so the permission and activity-result callbacks can tell which
     * request is answering; the location, storage and image-pick codes are the ones those
     * callbacks act on.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    private static final int REQUEST_EXACT_ALARM = 1002;
    private static final int REQUEST_LOCATION_PERMISSION = 1003;
    private static final int REQUEST_IMAGE_PICK = 1004;
    private static final int REQUEST_STORAGE_PERMISSION = 1005;
    /**
     * The picked background is copied to this single file in app-private storage, so each new pick
     * overwrites the last and a restart reloads it.
     */
    private static final String BG_IMAGE_FILENAME = "bg_image.jpg";

    /**
     * Maps the English condition text from the weather service to Chinese; lookups are exact and
     * case-sensitive, and a condition not listed is shown unchanged.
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
        WEATHER_TRANSLATE.put("Blustery", "狂风");
        WEATHER_TRANSLATE.put("Drizzle", "毛毛雨");
        WEATHER_TRANSLATE.put("Showers", "阵雨");
        WEATHER_TRANSLATE.put("Rain", "雨");
        WEATHER_TRANSLATE.put("Clouds", "多云");
        WEATHER_TRANSLATE.put("Mostly cloudy", "大部分多云");
        WEATHER_TRANSLATE.put("Scattered clouds", "零星多云");
        WEATHER_TRANSLATE.put("Broken clouds", "碎云");
        WEATHER_TRANSLATE.put("Few clouds", "少云");
    }

    /**
     * One user-defined holiday as stored in CustomHolidayPrefs: months are 1-based, start and end
     * share the single year field, and days is the inclusive day count, e.g. 10/1 to 10/7 gives 7.
     * The add and edit dialogs check ranges before creating one; loadCustomHolidays does not.
     */
    public static class CustomHolidayItem {
        public String name;
        public int year;
        public int startMonth;
        public int startDay;
        public int endMonth;
        public int endDay;
        public int days;

        public CustomHolidayItem(String name, int year, int startMonth, int startDay, int endMonth, int endDay, int days) {
            this.name = name;
            this.year = year;
            this.startMonth = startMonth;
            this.startDay = startDay;
            this.endMonth = endMonth;
            this.endDay = endDay;
            this.days = days;
        }
    }

    /**
     * Order matters here: preference files are opened before anything reads them, custom holidays
     * load before setupAdapter builds its map from them, colours are applied before the background
     * image so the image replaces the plain colour, and the adapter exists before
     * setGridViewHeight measures a cell. applyColors runs while adapter is still null, which it
     * skips; setupAdapter reads the colours itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        tvCopyright = findViewById(R.id.tvCopyright);
        tvTime = findViewById(R.id.tvTime);
        tvBattery = findViewById(R.id.tvBattery);
        tvStorage = findViewById(R.id.tvStorage);
        tvWeather = findViewById(R.id.tvWeather);
        tvHolidayCountdown = findViewById(R.id.tvHolidayCountdown);
        mainContainer = findViewById(R.id.mainContainer);
        webView = findViewById(R.id.webView);
        btnSync = findViewById(R.id.btnSync);
        btnWidget = findViewById(R.id.btnWidget);
        btnColor = findViewById(R.id.btnColor);
        btnBg = findViewById(R.id.btnBg);
        
        cityPrefs = getSharedPreferences("CityPrefs", MODE_PRIVATE);
        // The stored city wins over the field default; autoDetectCity below may overwrite it when
        // a location fix resolves to a city.
        currentCity = cityPrefs.getString("city", "Beijing");
        memoPrefs = getSharedPreferences("MemoPrefs", MODE_PRIVATE);
        colorPrefs = getSharedPreferences("ColorPrefs", MODE_PRIVATE);
        holidayPrefs = getSharedPreferences("HolidayPrefs", MODE_PRIVATE);
        customHolidayPrefs = getSharedPreferences("CustomHolidayPrefs", MODE_PRIVATE);
        widgetPrefs = getSharedPreferences("WidgetPrefs", MODE_PRIVATE); // 初始化
        
        gridView = findViewById(R.id.gridView);
        tvMonthYear = findViewById(R.id.tvMonthYear);
        currentCalendar = Calendar.getInstance();
        
        loadCustomHolidays();
        applyColors(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR), colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR));
        loadBackgroundImage();
        setupAdapter();
        
        // Refreshes holiday data, storage and weather together. The sync and network jobs queue on
        // the single executor, so the countdown computed right here still uses the tables as they
        // were; the sync recomputes it when it finishes.
        btnSync.setOnClickListener(v -> {
            syncHolidayData();
            updateStorageInfo();
            updateWeatherInfo();
            updateHolidayCountdown();
            Toast.makeText(this, "正在刷新所有数据...", Toast.LENGTH_SHORT).show();
        });
        // 挂件设置：弹出级别选择对话框
        btnWidget.setOnClickListener(v -> showWidgetSizeDialog());
        btnColor.setOnClickListener(v -> showColorPickerDialog());
        btnBg.setOnClickListener(v -> pickBackgroundImage());
        
        // Tapping the countdown opens the selector, which is also the way into adding and managing
        // custom holidays.
        tvHolidayCountdown.setOnClickListener(v -> showHolidaySelectorDialog());
        
        // Cells whose day is 0 open no dialog; any other cell opens the detail view for that day
        // of the month shown.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            DateItem item = (DateItem) parent.getItemAtPosition(position);
            if (item.getDay() != 0) showDateDetailDialog(item);
        });
        // Each arrow moves the shown month by one and rebuilds the adapter.
        findViewById(R.id.btnPrev).setOnClickListener(v -> switchMonth(-1));
        findViewById(R.id.btnNext).setOnClickListener(v -> switchMonth(1));
        tvWeather.setOnClickListener(v -> showCityInputDialog());
        
        // May open a system permission prompt or the exact-alarm settings screen; the calls after
        // it do not wait for the answer.
        checkPermissions();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery
        // state soon after registering instead of waiting for the next change; it is unregistered
        // in onDestroy.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startTimeUpdater();
        updateStorageInfo();
        // Runs before updateWeatherInfo; when it finds a city it already queues a weather request,
        // and the next line then queues another for the same currentCity.
        autoDetectCity();
        updateWeatherInfo();
        updateHolidayCountdown();
        setupWebView();
        setGridViewHeight();
    }

    // 显示级别选择对话框，并保存设置、刷新小部件
    private void showWidgetSizeDialog() {
        // levels and values are parallel arrays: the label at index i stands for the stored size
        // at index i. A stored value not among them leaves index 0 checked; with nothing stored,
        // "3x4" checks the last entry.
        String[] levels = {"最小 (仅时间+电量)", "中等 (日期+农历)", "完整 (全部信息)"};
        String[] values = {"2x1", "3x3", "3x4"};
        String current = widgetPrefs.getString("widget_size", "3x4");
        int checkedItem = 0;
        for (int i = 0; i < levels.length; i++) {
            if (values[i].equals(current)) {
                checkedItem = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("选择显示级别")
                .setSingleChoiceItems(levels, checkedItem, (dialog, which) -> {
                    // Picking an entry saves and applies it at once and closes the dialog; there
                    // is no separate confirm button.
                    String selected = values[which];
                    widgetPrefs.edit().putString("widget_size", selected).apply();
                    updateAllWidgets();
                    Toast.makeText(this, "已选择 " + levels[which], Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE straight to WidgetProvider with the ids of every placed
     * widget, so each redraws with the new size setting; with no widget placed nothing is sent.
     */
    private void updateAllWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class));
        if (ids.length > 0) {
            Intent intent = new Intent(this, WidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
    }

    /**
     * Unlike updateAllWidgets, this broadcast carries no widget ids, only the WIDGET_SYNC action;
     * it is still skipped when no widget is placed.
     */
    private void notifyWidgets() {
        // 通知小部件刷新（例如节假日切换时）
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class));
        if (ids.length > 0) {
            Intent intent = new Intent(this, WidgetProvider.class);
            // A plain update redraws from the widget's cached countdown; the sync action makes it
            // read the new choice first.
            intent.setAction("WIDGET_SYNC");
            sendBroadcast(intent);
        }
    }

    /**
     * Sizes the grid to exactly six rows so a whole month shows without scrolling. It runs inside
     * post so the grid is attached and laid out; the first cell is built through the adapter and
     * measured with unspecified specs (0, 0). With cells 48 px tall and 4 px spacing the height is
     * 48 * 6 + 4 * 5 = 308 px. An empty grid or a cell measuring 0 leaves the height unchanged,
     * and onCreate is the only caller.
     */
    private void setGridViewHeight() {
        gridView.post(() -> {
            if (gridView.getCount() > 0) {
                View item = gridView.getAdapter().getView(0, null, gridView);
                item.measure(0, 0);
                int itemHeight = item.getMeasuredHeight();
                if (itemHeight > 0) {
                    ViewGroup.LayoutParams params = gridView.getLayoutParams();
                    // Six rows have five gaps between them, hence the spacing times 5.
                    int totalHeight = itemHeight * 6 + gridView.getVerticalSpacing() * 5;
                    params.height = totalHeight;
                    gridView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Loads a remote page into the in-layout WebView and keeps it collapsed unless the page
     * finishes loading: a finished page shows it at content height, an error collapses it to zero
     * height, and a check after 5000 ms collapses it if it is still not visible. JavaScript is on,
     * and wide-viewport with overview mode fits the page to the view width.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The check reads the view's own visibility, so a page that hit onReceivedError
                // first and was set GONE stays hidden when it later finishes.
                if (view.getVisibility() != View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                    webView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0));
            }

            // Returning false lets every link navigate inside this WebView rather than being
            // handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        webView.loadUrl("https://banner.example/gg.html");

        // Fallback timer: if the view is not VISIBLE after 5 seconds it is collapsed as on error,
        // and because onPageFinished skips a GONE view, a later finish no longer reveals it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.GONE);
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0));
            }
        }, 5000);
    }

    /**
     * With no saved file the current background, normally the colour set by applyColors, is left
     * alone.
     */
    private void loadBackgroundImage() {
        File imageFile = new File(getFilesDir(), BG_IMAGE_FILENAME);
        if (imageFile.exists()) {
            Uri uri = Uri.fromFile(imageFile);
            setBackgroundImage(uri);
        }
    }

    /**
     * Deleting the file keeps loadBackgroundImage from restoring the image on the next start; the
     * stored background colour is then painted in its place.
     */
    private void clearBackgroundImage() {
        File imageFile = new File(getFilesDir(), BG_IMAGE_FILENAME);
        if (imageFile.exists()) imageFile.delete();
        int bgColor = colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR);
        mainContainer.setBackgroundColor(bgColor);
    }

    /**
     * Copies the picked content URI byte for byte into BG_IMAGE_FILENAME through a 4 KB buffer,
     * replacing any earlier image. Returns false when the resolver gives no stream or any read or
     * write throws, so onActivityResult can report failure.
     */
    private boolean saveImageToInternalStorage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return false;
            File file = new File(getFilesDir(), BG_IMAGE_FILENAME);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) fos.write(buffer, 0, read);
            fos.flush();
            fos.close();
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On API 33 and above image access needs READ_MEDIA_IMAGES, below that READ_EXTERNAL_STORAGE;
     * from API 23 it is requested at run time. When a request is made the method returns, and
     * onRequestPermissionsResult calls it again once granted, so the picker opens only after
     * permission is held.
     */
    private void pickBackgroundImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_STORAGE_PERMISSION);
                return;
            }
        }
        // ACTION_PICK on the external images collection; the answer comes back to onActivityResult
        // under REQUEST_IMAGE_PICK.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    /**
     * The picked image is copied into private storage first and then shown from that copy, so the
     * background still loads on later starts without access to the original URI. A cancelled pick
     * or missing data does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                if (saveImageToInternalStorage(uri)) {
                    loadBackgroundImage();
                    Toast.makeText(this, "背景图片已设置", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, "设置背景失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes in two passes to avoid loading a full-size photo: the first reads only the
     * dimensions, the second decodes with a sample size chosen from them. The result is then
     * stretched to the exact screen size, so the aspect ratio is not kept. Returns false when the
     * decode yields null or anything throws, leaving the old background in place.
     */
    private boolean setBackgroundImage(Uri uri) {
        try {
            ContentResolver resolver = getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = resolver.openInputStream(uri);
            // With inJustDecodeBounds set this returns no bitmap and only fills options.outWidth
            // and outHeight.
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // The smaller of the two ratios is used so neither side drops below the screen, and
            // never less than 1. A 4320 x 7200 image on a 1080 x 2400 screen gives min(4, 3) = 3;
            // an image smaller than the screen gives 0, raised to 1.
            int sampleSize = Math.max(1, Math.min(options.outWidth / screenWidth, options.outHeight / screenHeight));
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel, which an
            // opaque background does not need.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            is = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            if (bitmap != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), scaled);
                mainContainer.setBackground(drawable);
                bitmap.recycle();
                return true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * The index of the tapped entry picks the path: 0 opens presets, 1 the hex input, 2 resets to
     * defaults.
     */
    private void showColorPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择颜色");
        String[] options = {"预设颜色", "自定义颜色 (十六进制)", "恢复默认"};
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: showPresetColorDialog(); break;
                case 1: showCustomColorDialog(); break;
                case 2: resetColors(); break;
            }
        });
        builder.show();
    }

    /**
     * Two steps: a colour is chosen first, then whether it applies to text or background.
     * colorNames and colorValues are parallel by index.
     */
    private void showPresetColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择预设颜色");
        String[] colorNames = {"蓝色", "红色", "绿色", "黑色", "橙色", "紫色", "黄色", "青色", "灰色", "白色"};
        int[] colorValues = {
            0xFF2196F3, 0xFFF44336, Color.rgb(76, 175, 80),
            Color.BLACK, 0xFFFF9800, 0xFF9C27B0, 0xFFFFEB3B,
            Color.rgb(0, 188, 212), 0xFF9E9E9E, Color.WHITE
        };
        builder.setItems(colorNames, (dialog, which) -> {
            int color = colorValues[which];
            AlertDialog.Builder targetBuilder = new AlertDialog.Builder(this);
            targetBuilder.setTitle("应用到");
            targetBuilder.setItems(new String[]{"文字颜色", "背景颜色"}, (d, t) -> {
                // A text colour keeps the background image; a background colour deletes it so the
                // new colour shows.
                if (t == 0) colorPrefs.edit().putInt(PREF_TEXT_COLOR, color).apply();
                else {
                    colorPrefs.edit().putInt(PREF_BG_COLOR, color).apply();
                    clearBackgroundImage();
                }
                // applyColors paints the background colour over the container, replacing any image
                // drawable, so for a text change the image is loaded again right after.
                applyColors(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR),
                        colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR));
                if (t == 0) loadBackgroundImage();
                Toast.makeText(this, "已更新", Toast.LENGTH_SHORT).show();
            });
            targetBuilder.show();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Both buttons accept the hex with or without a leading # by stripping it and adding one back;
     * Color.parseColor takes forms such as #RRGGBB and #AARRGGBB and throws on anything else,
     * which shows a toast and keeps the dialog open. The buttons live in the custom layout, not
     * the dialog's own button bar, so each dismisses the dialog itself.
     */
    private void showCustomColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("自定义颜色 (十六进制 #000000 - #FFFFFF)");
        View view = getLayoutInflater().inflate(R.layout.dialog_color_input, null);
        EditText etHex = view.findViewById(R.id.etHex);
        Button btnApplyText = view.findViewById(R.id.btnApplyText);
        Button btnApplyBg = view.findViewById(R.id.btnApplyBg);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        btnApplyText.setOnClickListener(v -> {
            String hex = etHex.getText().toString().trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            try {
                int color = Color.parseColor("#" + hex);
                colorPrefs.edit().putInt(PREF_TEXT_COLOR, color).apply();
                applyColors(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR),
                        colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR));
                // Restores the image that applyColors just painted over.
                loadBackgroundImage();
                Toast.makeText(this, "文字颜色已更新", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(this, "无效的颜色代码", Toast.LENGTH_SHORT).show();
            }
        });

        btnApplyBg.setOnClickListener(v -> {
            String hex = etHex.getText().toString().trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            try {
                int color = Color.parseColor("#" + hex);
                colorPrefs.edit().putInt(PREF_BG_COLOR, color).apply();
                // The image is removed before the colours are applied, so the new colour is what
                // stays visible.
                clearBackgroundImage();
                applyColors(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR),
                        colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR));
                Toast.makeText(this, "背景颜色已更新", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(this, "无效的颜色代码", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * Writes both defaults back and drops any background image, leaving the screen as on a first
     * start.
     */
    private void resetColors() {
        colorPrefs.edit().putInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR)
            .putInt(PREF_BG_COLOR, DEFAULT_BG_COLOR).apply();
        clearBackgroundImage();
        applyColors(DEFAULT_TEXT_COLOR, DEFAULT_BG_COLOR);
        Toast.makeText(this, "已恢复默认颜色", Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies the text colour to the header views and hands both colours to the adapter for the
     * cells. setBackgroundColor replaces any image on mainContainer, so callers that keep an image
     * reload it afterward. The countdown's background always uses the background_light resource,
     * not bgColor.
     */
    private void applyColors(int textColor, int bgColor) {
        mainContainer.setBackgroundColor(bgColor);
        tvMonthYear.setTextColor(textColor);
        tvCopyright.setTextColor(textColor);
        tvTime.setTextColor(textColor);
        tvBattery.setTextColor(textColor);
        tvStorage.setTextColor(textColor);
        tvWeather.setTextColor(textColor);
        tvHolidayCountdown.setBackgroundColor(getResources().getColor(R.color.background_light));
        tvHolidayCountdown.setTextColor(textColor);
        // adapter is still null on the call from onCreate, before setupAdapter runs.
        if (adapter != null) adapter.setColors(textColor, bgColor);
    }

    /**
     * Reads the JSON object of custom holidays, one member per map key, each holding name, year,
     * startMonth, startDay, endMonth, endDay and days. Parsing is all or nothing: a malformed
     * string or any member missing a field empties the map and deletes the stored value.
     */
    private void loadCustomHolidays() {
        String json = customHolidayPrefs.getString(PREF_CUSTOM_HOLIDAYS, "{}");
        try {
            JSONObject obj = new JSONObject(json);
            // Cleared only after the string parses, so a reload replaces the map rather than
            // merging into it.
            customHolidays.clear();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = obj.getJSONObject(key);
                String name = item.getString("name");
                int year = item.getInt("year");
                int startMonth = item.getInt("startMonth");
                int startDay = item.getInt("startDay");
                int endMonth = item.getInt("endMonth");
                int endDay = item.getInt("endDay");
                int days = item.getInt("days");
                customHolidays.put(key, new CustomHolidayItem(name, year, startMonth, startDay, endMonth, endDay, days));
            }
        } catch (Exception e) {
            e.printStackTrace();
            customHolidays.clear();
            customHolidayPrefs.edit().remove(PREF_CUSTOM_HOLIDAYS).apply();
        }
    }

    /**
     * Rewrites the whole stored object from the map on every change, keyed by the same strings, so
     * removals persist too. An entry that fails to serialize is skipped and the rest are still
     * saved.
     */
    private void saveCustomHolidays() {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, CustomHolidayItem> entry : customHolidays.entrySet()) {
            try {
                JSONObject item = new JSONObject();
                CustomHolidayItem holiday = entry.getValue();
                item.put("name", holiday.name);
                item.put("year", holiday.year);
                item.put("startMonth", holiday.startMonth);
                item.put("startDay", holiday.startDay);
                item.put("endMonth", holiday.endMonth);
                item.put("endDay", holiday.endDay);
                item.put("days", holiday.days);
                obj.put(entry.getKey(), item);
            } catch (Exception e) { e.printStackTrace(); }
        }
        customHolidayPrefs.edit().putString(PREF_CUSTOM_HOLIDAYS, obj.toString()).apply();
    }

    /**
     * Checks run in order, each failure showing a toast and returning: empty name, non-numeric
     * fields, a year outside 1900-2100, a month outside 1-12 or a day outside 1-31, and a start
     * after the end. A key already in the map is refused as well. The year field starts at the
     * current year.
     */
    private void showAddCustomHolidayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_custom_holiday, null);
        EditText etName = view.findViewById(R.id.etHolidayName);
        EditText etYear = view.findViewById(R.id.etYear);
        EditText etStartMonth = view.findViewById(R.id.etStartMonth);
        EditText etStartDay = view.findViewById(R.id.etStartDay);
        EditText etEndMonth = view.findViewById(R.id.etEndMonth);
        EditText etEndDay = view.findViewById(R.id.etEndDay);
        Calendar now = Calendar.getInstance();
        etYear.setText(String.valueOf(now.get(Calendar.YEAR)));
        builder.setView(view)
                .setTitle("添加自定义节日")
                .setPositiveButton("添加", (dialog, which) -> {
                    try {
                        String name = etName.getText().toString().trim();
                        if (name.isEmpty()) { Toast.makeText(this, "请输入节日名称", Toast.LENGTH_SHORT).show(); return; }
                        int year, sm, sd, em, ed;
                        try {
                            year = Integer.parseInt(etYear.getText().toString().trim());
                            sm = Integer.parseInt(etStartMonth.getText().toString().trim());
                            sd = Integer.parseInt(etStartDay.getText().toString().trim());
                            em = Integer.parseInt(etEndMonth.getText().toString().trim());
                            ed = Integer.parseInt(etEndDay.getText().toString().trim());
                        } catch (NumberFormatException e) { Toast.makeText(this, "请输入有效的数字", Toast.LENGTH_SHORT).show(); return; }
                        if (year < 1900 || year > 2100) { Toast.makeText(this, "年份请输入1900-2100", Toast.LENGTH_SHORT).show(); return; }
                        if (sm < 1 || sm > 12 || em < 1 || em > 12 || sd < 1 || sd > 31 || ed < 1 || ed > 31) { Toast.makeText(this, "月份1-12，日期1-31", Toast.LENGTH_SHORT).show(); return; }
                        // Both calendars come from getInstance, so they share the current time of
                        // day and set() changes only the date; their difference in milliseconds is
                        // then a whole number of days.
                        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
                        start.set(year, sm - 1, sd); end.set(year, em - 1, ed);
                        if (start.after(end)) { Toast.makeText(this, "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show(); return; }
                        // Inclusive count: 10/1 to 10/7 gives 6 * 86400000 / 86400000 + 1 = 7, and
                        // a one-day holiday gives 1.
                        int days = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000L) + 1;
                        // Zero-padded start date plus name, e.g. year 2025, 10/1 and name N give
                        // "2025-10-01_N"; the same name on the same start date counts as a
                        // duplicate even when the end differs.
                        String key = year + "-" + String.format("%02d-%02d", sm, sd) + "_" + name;
                        if (customHolidays.containsKey(key)) { Toast.makeText(this, "该节日已存在", Toast.LENGTH_SHORT).show(); return; }
                        customHolidays.put(key, new CustomHolidayItem(name, year, sm, sd, em, ed, days));
                        // Persist first, then push the new map to the grid and countdown.
                        saveCustomHolidays();
                        updateHolidayList();
                        Toast.makeText(this, "自定义节日已添加（共" + days + "天）", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "添加失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Same form and checks as adding, prefilled from item; the entry under oldKey is replaced and
     * its key rebuilt from the edited values.
     */
    private void showEditCustomHolidayDialog(String oldKey, CustomHolidayItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_custom_holiday, null);
        EditText etName = view.findViewById(R.id.etHolidayName);
        EditText etYear = view.findViewById(R.id.etYear);
        EditText etStartMonth = view.findViewById(R.id.etStartMonth);
        EditText etStartDay = view.findViewById(R.id.etStartDay);
        EditText etEndMonth = view.findViewById(R.id.etEndMonth);
        EditText etEndDay = view.findViewById(R.id.etEndDay);
        etName.setText(item.name);
        etYear.setText(String.valueOf(item.year));
        etStartMonth.setText(String.valueOf(item.startMonth));
        etStartDay.setText(String.valueOf(item.startDay));
        etEndMonth.setText(String.valueOf(item.endMonth));
        etEndDay.setText(String.valueOf(item.endDay));

        builder.setView(view)
                .setTitle("编辑自定义节日")
                .setPositiveButton("保存", (dialog, which) -> {
                    try {
                        String name = etName.getText().toString().trim();
                        if (name.isEmpty()) { Toast.makeText(this, "请输入节日名称", Toast.LENGTH_SHORT).show(); return; }
                        int year, sm, sd, em, ed;
                        try {
                            year = Integer.parseInt(etYear.getText().toString().trim());
                            sm = Integer.parseInt(etStartMonth.getText().toString().trim());
                            sd = Integer.parseInt(etStartDay.getText().toString().trim());
                            em = Integer.parseInt(etEndMonth.getText().toString().trim());
                            ed = Integer.parseInt(etEndDay.getText().toString().trim());
                        } catch (NumberFormatException e) { Toast.makeText(this, "请输入有效的数字", Toast.LENGTH_SHORT).show(); return; }
                        if (year < 1900 || year > 2100) { Toast.makeText(this, "年份请输入1900-2100", Toast.LENGTH_SHORT).show(); return; }
                        if (sm < 1 || sm > 12 || em < 1 || em > 12 || sd < 1 || sd > 31 || ed < 1 || ed > 31) { Toast.makeText(this, "月份1-12，日期1-31", Toast.LENGTH_SHORT).show(); return; }
                        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
                        start.set(year, sm - 1, sd); end.set(year, em - 1, ed);
                        if (start.after(end)) { Toast.makeText(this, "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show(); return; }
                        int days = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000L) + 1;
                        // The new key is built in the same format as when adding, and one that
                        // another holiday holds is refused as there. The old key is removed, so a
                        // changed name or start date leaves no stale entry.
                        String key = year + "-" + String.format("%02d-%02d", sm, sd) + "_" + name;
                        if (!key.equals(oldKey) && customHolidays.containsKey(key)) { Toast.makeText(this, "该节日已存在", Toast.LENGTH_SHORT).show(); return; }
                        // When the key is unchanged, the remove and put simply replace the item
                        // under the same key.
                        customHolidays.remove(oldKey);
                        customHolidays.put(key, new CustomHolidayItem(name, year, sm, sd, em, ed, days));
                        saveCustomHolidays();
                        updateHolidayList();
                        Toast.makeText(this, "已更新", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "更新失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Lists custom holidays sorted by year, start month, then start day. names and keys are filled
     * together from that sorted list, so one list position indexes both. A long press asks to
     * delete, a tap opens the editor and the add button opens the add form; each of these closes
     * this dialog, and after a delete it is rebuilt so the list shows the change.
     */
    private void showCustomHolidayManagerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_holiday_manager, null);
        ListView listView = view.findViewById(R.id.listCustomHolidays);
        Button btnAdd = view.findViewById(R.id.btnAddCustomHoliday);
        // 持有已显示的管理对话框，便于在打开其他对话框时关闭
        AlertDialog[] managerDialog = new AlertDialog[1];
        List<String> names = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Map.Entry<String, CustomHolidayItem>> sortedList = new ArrayList<>(customHolidays.entrySet());
        Collections.sort(sortedList, (a, b) -> {
            CustomHolidayItem hA = a.getValue(), hB = b.getValue();
            if (hA.year != hB.year) return hA.year - hB.year;
            if (hA.startMonth != hB.startMonth) return hA.startMonth - hB.startMonth;
            return hA.startDay - hB.startDay;
        });
        for (Map.Entry<String, CustomHolidayItem> entry : sortedList) {
            CustomHolidayItem h = entry.getValue();
            names.add(h.year + "年 " + h.name + " (" + h.startMonth + "/" + h.startDay + "-" + h.endMonth + "/" + h.endDay + ") 共" + h.days + "天");
            keys.add(entry.getKey());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener((parent, v, pos, id) -> {
            new AlertDialog.Builder(this)
                    .setTitle("删除节日")
                    .setMessage("确定删除 \"" + names.get(pos) + "\" 吗？")
                    .setPositiveButton("删除", (d, w) -> {
                        // pos indexes keys in the same sorted order that built names, so the
                        // confirmed label and the removed key match.
                        String key = keys.get(pos);
                        customHolidays.remove(key);
                        saveCustomHolidays();
                        updateHolidayList();
                        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                        d.dismiss();
                        // The old manager is closed and a fresh one built so the list reflects the
                        // removal.
                        if (managerDialog[0] != null) managerDialog[0].dismiss();
                        showCustomHolidayManagerDialog();
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        });
        listView.setOnItemClickListener((parent, v, pos, id) -> {
            String key = keys.get(pos);
            CustomHolidayItem item = customHolidays.get(key);
            if (item != null) { showEditCustomHolidayDialog(key, item); if (managerDialog[0] != null) managerDialog[0].dismiss(); }
        });
        btnAdd.setOnClickListener(v -> { if (managerDialog[0] != null) managerDialog[0].dismiss(); showAddCustomHolidayDialog(); });
        // managerDialog is a one-slot array because the lambdas above must capture a final
        // variable while the dialog only exists once show() returns here; that is also why they
        // check it for null.
        managerDialog[0] = builder.setView(view).setTitle("管理自定义节日").setPositiveButton("关闭", null).show();
    }

    /**
     * Rebuilds the adapter's custom map from customHolidays: the key's date part before "_"
     * becomes the map key, with name and day count as value. A key that splits into other than two
     * parts, as when the name contains "_", is left out, and two holidays on one start date leave
     * only one. The grid and countdown then refresh. Nothing happens before the adapter exists.
     */
    private void updateHolidayList() {
        if (adapter != null) {
            Map<String, CalendarAdapter.CustomHoliday> customMap = new HashMap<>();
            for (Map.Entry<String, CustomHolidayItem> entry : customHolidays.entrySet()) {
                String[] parts = entry.getKey().split("_");
                if (parts.length == 2) customMap.put(parts[0], new CalendarAdapter.CustomHoliday(entry.getValue().name, entry.getValue().days));
            }
            adapter.setCustomHolidays(customMap);
            adapter.refresh();
            updateHolidayCountdown();
        }
    }

    /**
     * Builds a list of labels and a parallel list of keys: three fixed actions, then each legal
     * holiday once, then each custom holiday. The tapped entry's key decides what happens: the two
     * custom actions open their dialogs, while "none" and real keys are stored in
     * PREF_SELECTED_HOLIDAY, followed by a countdown refresh and a widget sync.
     */
    private void showHolidaySelectorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择要提醒的节日");
        List<String> options = new ArrayList<>();
        List<String> optionKeys = new ArrayList<>();
        options.add("管理自定义节日");
        optionKeys.add("manage_custom");
        options.add("添加自定义节日");
        optionKeys.add("add_custom");
        options.add("无 (不显示节假日)");
        optionKeys.add("none");

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        Map<String, List<String>> nameToDates = new HashMap<>();
        Map<String, String[]> nameToData = new HashMap<>();
        // LEGAL_HOLIDAYS holds one entry per day, "MM-dd" mapped to {name, total days}; entries
        // are grouped by name, and the value seen first for a name is kept.
        for (Map.Entry<String, String[]> entry : LunarCalendar.LEGAL_HOLIDAYS.entrySet()) {
            String key = entry.getKey(), name = entry.getValue()[0];
            if (!nameToDates.containsKey(name)) { nameToDates.put(name, new ArrayList<>()); nameToData.put(name, entry.getValue()); }
            nameToDates.get(name).add(key);
        }
        List<HolidayItem> holidayItems = new ArrayList<>();
        for (Map.Entry<String, List<String>> nameEntry : nameToDates.entrySet()) {
            String name = nameEntry.getKey();
            // Zero-padded MM-dd keys sort as strings in date order, so the minimum is the first
            // day. With the built-in data, 国庆节 spans 10-01 to 10-07, giving start 10-01, 7 days
            // and the label "10月1日 - 10月7日".
            String minKey = Collections.min(nameEntry.getValue());
            String[] data = nameToData.get(name);
            int totalDays = Integer.parseInt(data[1]);
            String[] mmdd = minKey.split("-");
            int month = Integer.parseInt(mmdd[0]), day = Integer.parseInt(mmdd[1]);
            Calendar startCal = Calendar.getInstance();
            // Placed in the current year; unlike the countdown, a date already passed is not moved
            // to next year.
            startCal.set(currentYear, month - 1, day);
            Calendar endCal = (Calendar) startCal.clone();
            endCal.add(Calendar.DAY_OF_MONTH, totalDays - 1);
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
            String dateRange = sdf.format(startCal.getTime()) + " - " + sdf.format(endCal.getTime());
            HolidayItem item = new HolidayItem(minKey, name, startCal.get(Calendar.YEAR), month, day);
            item.displayRange = dateRange;
            holidayItems.add(item);
        }
        // Sorted by date rather than left in HashMap order. All items carry the current year, so
        // this is month and day order.
        Collections.sort(holidayItems, (a, b) -> {
            Calendar ca = Calendar.getInstance(); ca.set(a.year, a.month - 1, a.day);
            Calendar cb = Calendar.getInstance(); cb.set(b.year, b.month - 1, b.day);
            return ca.compareTo(cb);
        });
        // The key stored for a legal holiday is its first day's MM-dd.
        for (HolidayItem item : holidayItems) { options.add(item.name + " (" + item.displayRange + ")"); optionKeys.add(item.key); }

        List<Map.Entry<String, CustomHolidayItem>> customList = new ArrayList<>(customHolidays.entrySet());
        if (!customList.isEmpty()) {
            Collections.sort(customList, (a, b) -> {
                CustomHolidayItem hA = a.getValue(), hB = b.getValue();
                if (hA.year != hB.year) return hA.year - hB.year;
                if (hA.startMonth != hB.startMonth) return hA.startMonth - hB.startMonth;
                return hA.startDay - hB.startDay;
            });
            for (Map.Entry<String, CustomHolidayItem> entry : customList) {
                CustomHolidayItem h = entry.getValue();
                // Custom entries show their stored start date with zero padding and keep their
                // full map key.
                options.add("自定义: " + h.name + " (" + h.year + "-" + String.format("%02d", h.startMonth) + "-" + String.format("%02d", h.startDay) + ")");
                optionKeys.add(entry.getKey());
            }
        }

        builder.setItems(options.toArray(new String[0]), (dialog, which) -> {
            String selected = optionKeys.get(which);
            if ("add_custom".equals(selected)) { showAddCustomHolidayDialog(); return; }
            if ("manage_custom".equals(selected)) { showCustomHolidayManagerDialog(); return; }
            // "none" is stored as a value rather than removing the key, so the countdown shows the
            // placeholder instead of falling back to the nearest holiday.
            if ("none".equals(selected)) { holidayPrefs.edit().putString(PREF_SELECTED_HOLIDAY, "none").apply(); Toast.makeText(this, "已取消显示节假日", Toast.LENGTH_SHORT).show(); updateHolidayCountdown(); notifyWidgets(); return; }
            holidayPrefs.edit().putString(PREF_SELECTED_HOLIDAY, selected).apply();
            Toast.makeText(this, "已选择", Toast.LENGTH_SHORT).show();
            updateHolidayCountdown();
            notifyWidgets();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Shows days until one holiday, chosen by PREF_SELECTED_HOLIDAY: "none" shows a placeholder, a
     * key in LEGAL_HOLIDAYS or customHolidays counts to that date, and no stored key picks the
     * nearest of all. A key found in neither, such as a deleted custom holiday or one dropped by a
     * sync, is removed and the method runs again in nearest mode. At 3 days or fewer the text
     * turns red.
     */
    private void updateHolidayCountdown() {
        String selectedKey = holidayPrefs.getString(PREF_SELECTED_HOLIDAY, null);
        if ("none".equals(selectedKey)) { tvHolidayCountdown.setText("📌 未选择节假日"); tvHolidayCountdown.setTextColor(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR)); return; }
        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        String targetName = ""; int nextDays = Integer.MAX_VALUE; int totalDays = 0; String holidayDateRange = "";

        if (selectedKey != null) {
            if (LunarCalendar.LEGAL_HOLIDAYS.containsKey(selectedKey)) {
                String[] mmdd = selectedKey.split("-");
                int month = Integer.parseInt(mmdd[0]), day = Integer.parseInt(mmdd[1]);
                // set() keeps the current time of day, so today's own date is not before today and
                // gives 0, while a date already passed moves to the same day next year. On 9/28
                // with target 10-01 the count is 3.
                Calendar target = Calendar.getInstance(); target.set(currentYear, month - 1, day);
                if (target.before(today)) target.add(Calendar.YEAR, 1);
                nextDays = (int) ((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000L);
                String[] data = LunarCalendar.LEGAL_HOLIDAYS.get(selectedKey);
                targetName = data[0]; totalDays = Integer.parseInt(data[1]);
                Calendar startCal = Calendar.getInstance(); startCal.set(currentYear, month - 1, day);
                if (startCal.before(today)) startCal.add(Calendar.YEAR, 1);
                Calendar endCal = (Calendar) startCal.clone(); endCal.add(Calendar.DAY_OF_MONTH, totalDays - 1);
                SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                holidayDateRange = sdf.format(startCal.getTime()) + "-" + sdf.format(endCal.getTime());
            } else if (customHolidays.containsKey(selectedKey)) {
                CustomHolidayItem item = customHolidays.get(selectedKey);
                Calendar target = Calendar.getInstance(); target.set(item.year, item.startMonth - 1, item.startDay);
                // A stored year already passed is rolled forward to the next date, as the widget
                // does.
                while (target.before(today)) target.add(Calendar.YEAR, 1);
                nextDays = (int) ((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000L);
                targetName = item.name; totalDays = item.days;
                Calendar startCal = Calendar.getInstance(); startCal.set(item.year, item.startMonth - 1, item.startDay);
                while (startCal.before(today)) startCal.add(Calendar.YEAR, 1);
                Calendar endCal = (Calendar) startCal.clone(); endCal.add(Calendar.DAY_OF_MONTH, item.days - 1);
                SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                holidayDateRange = sdf.format(startCal.getTime()) + "-" + sdf.format(endCal.getTime());
            } else { holidayPrefs.edit().remove(PREF_SELECTED_HOLIDAY).apply(); updateHolidayCountdown(); return; }
        } else {
            // Every day's key is a candidate, not only a holiday's first day, so during a
            // multi-day holiday its next remaining day can win with 0. Only a strictly smaller
            // count replaces the best, so on a tie the entry seen first stays, and legal holidays
            // are scanned before custom ones.
            for (Map.Entry<String, String[]> entry : LunarCalendar.LEGAL_HOLIDAYS.entrySet()) {
                String key = entry.getKey(); String[] mmdd = key.split("-"); int month = Integer.parseInt(mmdd[0]), day = Integer.parseInt(mmdd[1]);
                Calendar target = Calendar.getInstance(); target.set(currentYear, month - 1, day);
                if (target.before(today)) target.add(Calendar.YEAR, 1);
                int days = (int) ((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000L);
                if (days < nextDays) {
                    nextDays = days; String[] data = entry.getValue(); targetName = data[0]; totalDays = Integer.parseInt(data[1]);
                    Calendar startCal = Calendar.getInstance(); startCal.set(currentYear, month - 1, day);
                    if (startCal.before(today)) startCal.add(Calendar.YEAR, 1);
                    Calendar endCal = (Calendar) startCal.clone(); endCal.add(Calendar.DAY_OF_MONTH, totalDays - 1);
                    SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                    holidayDateRange = sdf.format(startCal.getTime()) + "-" + sdf.format(endCal.getTime());
                }
            }
            for (Map.Entry<String, CustomHolidayItem> entry : customHolidays.entrySet()) {
                CustomHolidayItem item = entry.getValue();
                Calendar target = Calendar.getInstance(); target.set(item.year, item.startMonth - 1, item.startDay);
                while (target.before(today)) target.add(Calendar.YEAR, 1);
                int days = (int) ((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000L);
                if (days < nextDays) {
                    nextDays = days; targetName = item.name; totalDays = item.days;
                    Calendar startCal = Calendar.getInstance(); startCal.set(item.year, item.startMonth - 1, item.startDay);
                    while (startCal.before(today)) startCal.add(Calendar.YEAR, 1);
                    Calendar endCal = (Calendar) startCal.clone(); endCal.add(Calendar.DAY_OF_MONTH, item.days - 1);
                    SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINA);
                    holidayDateRange = sdf.format(startCal.getTime()) + "-" + sdf.format(endCal.getTime());
                }
            }
        }
        // nextDays stays at MAX_VALUE only when neither table yields a candidate.
        if (nextDays == Integer.MAX_VALUE || targetName.isEmpty()) { tvHolidayCountdown.setText("🎉 暂无节假日信息"); tvHolidayCountdown.setTextColor(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR)); return; }
        // For example, 国庆节 three days ahead gives "🎉 距离国庆节还有 3 天（共7天，10月1日-10月7日）".
        String text = "🎉 距离" + targetName + "还有 " + nextDays + " 天（共" + totalDays + "天，" + holidayDateRange + "）";
        tvHolidayCountdown.setText(text);
        if (nextDays <= 3) tvHolidayCountdown.setTextColor(Color.RED);
        else tvHolidayCountdown.setTextColor(colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR));
    }

    /**
     * Uses the last known network location, then GPS, without asking for a fresh fix; with
     * neither, the stored city stays. A locality from the Geocoder becomes the city, is saved and
     * triggers a weather request. Without permission it requests it and returns, and
     * onRequestPermissionsResult calls back here once granted.
     */
    private void autoDetectCity() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null) {
            Geocoder gcd = new Geocoder(this, Locale.CHINA);
            try {
                List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    // getLocality can be null or empty; the city is then left unchanged.
                    String city = addresses.get(0).getLocality();
                    if (city != null && !city.isEmpty()) {
                        currentCity = city;
                        cityPrefs.edit().putString("city", currentCity).apply();
                        updateWeatherInfo();
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Prefilled with the current city; blank input leaves it unchanged, otherwise the new name is
     * saved and the weather fetched again.
     */
    private void showCityInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("输入城市名（中文或拼音）");
        final EditText input = new EditText(this);
        input.setText(currentCity);
        builder.setView(input);
        builder.setPositiveButton("确定", (d, w) -> {
            String city = input.getText().toString().trim();
            if (!city.isEmpty()) {
                currentCity = city;
                cityPrefs.edit().putString("city", currentCity).apply();
                updateWeatherInfo();
                Toast.makeText(this, "城市已更新", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent i) { updateBatteryStatus(i); }
    };

    /**
     * The runnable redraws the clock and reposts itself every 1000 ms, so it keeps running until
     * stopTimeUpdater removes it in onDestroy.
     */
    private void startTimeUpdater() {
        updateRunnable = new Runnable() {
            @Override public void run() { updateTime(); updateHandler.postDelayed(this, 1000); }
        };
        updateHandler.post(updateRunnable);
    }
    private void stopTimeUpdater() {
        if (updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
    }
    private void updateTime() {
        if (tvTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            tvTime.setText(sdf.format(new Date()));
        }
    }
    /**
     * level and scale come from the battery intent; the percentage uses integer division, e.g. 150
     * of 200 gives 75. A missing level or a scale of 0 or less shows "--%".
     */
    private void updateBatteryStatus(Intent intent) {
        if (tvBattery == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            int batteryPct = level * 100 / scale;
            tvBattery.setText("🔋 " + batteryPct + "%");
        } else tvBattery.setText("🔋 --%");
    }
    /**
     * StatFs on the data directory reports total and available bytes; the work runs off the main
     * thread and the text is posted back. Any exception shows a failure text instead.
     */
    private void updateStorageInfo() {
        executor.execute(() -> {
            try {
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                long total = stat.getTotalBytes(), free = stat.getAvailableBytes();
                String totalStr = Formatter.formatFileSize(this, total);
                String freeStr = Formatter.formatFileSize(this, free);
                String displayText = "💾 " + freeStr + " / " + totalStr;
                mainHandler.post(() -> { if (tvStorage != null) tvStorage.setText(displayText); });
            } catch (Exception e) {
                mainHandler.post(() -> { if (tvStorage != null) tvStorage.setText("💾 获取失败"); });
            }
        });
    }
    /**
     * currentCity is read on the calling thread before queueing, so a city changed while the
     * request waits does not alter it. The request asks for condition and temperature as plain
     * text for three days, then reads up to three lines labelled today, tomorrow and the day after
     * by line index. A body containing an HTML tag, a non-200 status or any exception shows an
     * error text instead.
     */
    private void updateWeatherInfo() {
        String city = currentCity;
        executor.execute(() -> {
            try {
                String encodedCity = URLEncoder.encode(city, "UTF-8");
                // The base URL can be overridden by the weather.base.url system property; the city
                // is URL-encoded, so Chinese names go out as UTF-8 percent escapes.
                String urlStr = System.getProperty("weather.base.url", "https://wttr.in") + "/" + encodedCity + "?format=%C+%t&lang=zh&days=3";
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "curl/7.68.0");
                conn.setRequestProperty("Accept", "text/plain, */*; q=0.01");
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) result.append(inputLine).append("\n");
                    in.close();
                    String rawText = result.toString().trim();
                    // Plain-text output is expected; a body containing "<html" in any letter case
                    // is treated as an error.
                    if (rawText.toLowerCase().contains("<html")) {
                        String errorMsg = "天气服务返回HTML，请重试";
                        mainHandler.post(() -> tvWeather.setText("🌤 " + errorMsg));
                        return;
                    }
                    String[] lines = rawText.split("\n");
                    StringBuilder display = new StringBuilder("🌤 ");
                    String[] days = {"今天", "明天", "后天"};
                    // Math.min stops at the number of lines received; the same index i picks the
                    // label from days.
                    for (int i = 0; i < Math.min(3, lines.length); i++) {
                        String line = lines[i].trim();
                        if (line.isEmpty()) continue;
                        // The requested format puts the condition first and the temperature after
                        // the last space. Text before the last space, which may be two words such
                        // as "Light rain", is looked up in WEATHER_TRANSLATE and kept as is when
                        // it is absent.
                        int spaceIdx = line.lastIndexOf(' ');
                        String condition = "", temp = "";
                        if (spaceIdx != -1) {
                            condition = line.substring(0, spaceIdx).trim();
                            temp = line.substring(spaceIdx).trim();
                        } else condition = line;
                        String translated = WEATHER_TRANSLATE.get(condition);
                        if (translated != null) condition = translated;
                        if (i > 0) display.append(" | ");
                        display.append(days[i]).append(":").append(condition);
                        if (!temp.isEmpty()) display.append(" ").append(temp);
                    }
                    String finalText = display.toString();
                    mainHandler.post(() -> tvWeather.setText(finalText));
                } else {
                    String errorMsg = "天气服务不可用 (HTTP " + responseCode + ")";
                    mainHandler.post(() -> tvWeather.setText("🌤 " + errorMsg));
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errorMsg = e.getMessage() != null ? e.getMessage() : "未知错误";
                // getMessage can return null; a fixed text stands in then.
                mainHandler.post(() -> tvWeather.setText("🌤 天气获取失败: " + errorMsg));
            }
        });
    }
    /**
     * Asks for notification permission on API 33 and above and, on API 31 and above, opens the
     * exact-alarm settings screen when exact alarms are not allowed. Neither answer is waited on;
     * setAlarmForDate checks exact alarms again itself.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!am.canScheduleExactAlarms()) startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), REQUEST_EXACT_ALARM);
        }
    }
    /**
     * Builds a new CalendarAdapter for currentCalendar each time, from the stored colours and a
     * custom map made as in updateHolidayList, and attaches it to the grid; switchMonth calls it
     * on every month change.
     */
    private void setupAdapter() {
        Map<String, CalendarAdapter.CustomHoliday> customMap = new HashMap<>();
        for (Map.Entry<String, CustomHolidayItem> entry : customHolidays.entrySet()) {
            String[] parts = entry.getKey().split("_");
            if (parts.length == 2) customMap.put(parts[0], new CalendarAdapter.CustomHoliday(entry.getValue().name, entry.getValue().days));
        }
        int textColor = colorPrefs.getInt(PREF_TEXT_COLOR, DEFAULT_TEXT_COLOR);
        int bgColor = colorPrefs.getInt(PREF_BG_COLOR, DEFAULT_BG_COLOR);
        adapter = new CalendarAdapter(this, currentCalendar, textColor, bgColor, customMap);
        gridView.setAdapter(adapter);
        updateTitle();
    }
    /**
     * Chinese month name followed by the year, both taken from currentCalendar.
     */
    private void updateTitle() {
        String month = currentCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.CHINA);
        int year = currentCalendar.get(Calendar.YEAR);
        tvMonthYear.setText(month + " " + year);
    }
    /**
     * currentCalendar is changed in place before the adapter is rebuilt from it; add on MONTH
     * carries into the year, so one step back from January gives December of the year before. The
     * selection is cleared and the countdown recomputed.
     */
    private void switchMonth(int offset) {
        currentCalendar.add(Calendar.MONTH, offset);
        setupAdapter();
        adapter.setSelectedPosition(-1);
        adapter.refresh();
        updateHolidayCountdown();
    }
    /**
     * The button is disabled and relabelled at once; the fetch and parsing run on the executor.
     */
    private void syncHolidayData() {
        btnSync.setEnabled(false);
        btnSync.setText("同步中...");
        executor.execute(() -> {
            try {
                String jsonStr = fetchHolidayDataFromNetwork();
                // A null or empty body, which is what a non-200 response gives, or one that does
                // not parse falls back to the built-in table. The button is re-enabled on every
                // path, always from the main thread.
                if (jsonStr != null && !jsonStr.isEmpty() && parseAndSaveHolidayData(jsonStr)) {
                    mainHandler.post(() -> { Toast.makeText(this, "同步成功！", Toast.LENGTH_SHORT).show(); adapter.refresh(); updateHolidayCountdown(); btnSync.setEnabled(true); btnSync.setText("同步数据"); });
                } else {
                    String defaultJson = getDefaultHolidayJson();
                    // The built-in table is loaded whatever the reason for falling back, and its
                    // parse result is not checked.
                    parseAndSaveHolidayData(defaultJson);
                    mainHandler.post(() -> { Toast.makeText(this, "网络不可用，使用本地数据", Toast.LENGTH_SHORT).show(); adapter.refresh(); updateHolidayCountdown(); btnSync.setEnabled(true); btnSync.setText("同步数据"); });
                }
            } catch (Exception e) {
                e.printStackTrace();
                String defaultJson = getDefaultHolidayJson();
                parseAndSaveHolidayData(defaultJson);
                mainHandler.post(() -> { Toast.makeText(this, "同步异常，使用本地数据", Toast.LENGTH_SHORT).show(); adapter.refresh(); updateHolidayCountdown(); btnSync.setEnabled(true); btnSync.setText("同步数据"); });
            }
        });
    }
    /**
     * Requests the holiday table for the year of the month shown, not today's year, with 5-second
     * timeouts; the base URL can be overridden by the holiday.base.url system property. Lines are
     * joined without separators, which JSON does not need. A non-200 status returns null, while
     * failures to connect or read throw to the caller.
     */
    private String fetchHolidayDataFromNetwork() throws Exception {
        int year = currentCalendar.get(Calendar.YEAR);
        String urlStr = System.getProperty("holiday.base.url", "https://timor.tech") + "/api/holiday/year/" + year;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            return sb.toString();
        }
        return null;
    }
    /**
     * Expects a root with a "holiday" object mapping "MM-dd" to "name,days" and a "workday" array
     * of "MM-dd" strings. Both are fetched before the static tables are cleared, so a document
     * missing either throws and leaves the tables as they were. On success the raw JSON is stored
     * as holiday_json and true is returned; any exception returns false.
     */
    private boolean parseAndSaveHolidayData(String jsonStr) {
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONObject holidayJson = root.getJSONObject("holiday");
            JSONArray workdayArray = root.getJSONArray("workday");
            // LunarCalendar's tables are static, so the new data is seen by every reader in the
            // process, not just this activity.
            LunarCalendar.LEGAL_HOLIDAYS.clear();
            LunarCalendar.WORK_DAYS.clear();
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // When the current year is 2027, nine 春节 entries from 02-06 to 02-14, each with a
            // total of 9 days, are put in before the parsed ones; a parsed entry with the same key
            // replaces its counterpart.
            if (currentYear == 2027) {
                for (int day = 15; day <= 23; day++) { String key = "02-" + (day < 10 ? "0" + day : day); LunarCalendar.LEGAL_HOLIDAYS.remove(key); }
                String[] correctChineseNewYear = {"02-06","02-07","02-08","02-09","02-10","02-11","02-12","02-13","02-14"};
                for (String key : correctChineseNewYear) LunarCalendar.LEGAL_HOLIDAYS.put(key, new String[]{"春节", "9"});
            }
            Iterator<String> holidayKeys = holidayJson.keys();
            while (holidayKeys.hasNext()) {
                String key = holidayKeys.next();
                String value = holidayJson.getString(key);
                String[] parts = value.split(",");
                // Values that do not split into exactly two comma-separated parts are skipped; the
                // day count stays a string and is parsed where it is used.
                if (parts.length == 2) LunarCalendar.LEGAL_HOLIDAYS.put(key, new String[]{parts[0], parts[1]});
            }
            // Work days are appended one per array element after the clear, so they replace the
            // previous set.
            for (int i = 0; i < workdayArray.length(); i++) LunarCalendar.WORK_DAYS.add(workdayArray.getString(i));
            SharedPreferences prefs = getSharedPreferences("HolidayPrefs", MODE_PRIVATE);
            prefs.edit().putString("holiday_json", jsonStr).apply();
            return true;
        } catch (Exception e) { e.printStackTrace(); return false; }
    }
    /**
     * Built-in fallback in the shape parseAndSaveHolidayData expects: a holiday object of MM-dd
     * keys mapped to "name,days" and a workday list.
     */
    private String getDefaultHolidayJson() {
        return "{\"holiday\":{\"01-01\":\"元旦,3\",\"01-02\":\"元旦,3\",\"01-03\":\"元旦,3\",\"02-06\":\"春节,9\",\"02-07\":\"春节,9\",\"02-08\":\"春节,9\",\"02-09\":\"春节,9\",\"02-10\":\"春节,9\",\"02-11\":\"春节,9\",\"02-12\":\"春节,9\",\"02-13\":\"春节,9\",\"02-14\":\"春节,9\",\"04-04\":\"清明节,3\",\"04-05\":\"清明节,3\",\"04-06\":\"清明节,3\",\"05-01\":\"劳动节,5\",\"05-02\":\"劳动节,5\",\"05-03\":\"劳动节,5\",\"05-04\":\"劳动节,5\",\"05-05\":\"劳动节,5\",\"06-19\":\"端午节,3\",\"06-20\":\"端午节,3\",\"06-21\":\"端午节,3\",\"09-25\":\"中秋节,3\",\"09-26\":\"中秋节,3\",\"09-27\":\"中秋节,3\",\"10-01\":\"国庆节,7\",\"10-02\":\"国庆节,7\",\"10-03\":\"国庆节,7\",\"10-04\":\"国庆节,7\",\"10-05\":\"国庆节,7\",\"10-06\":\"国庆节,7\",\"10-07\":\"国庆节,7\"},\"workday\":[\"01-04\",\"02-14\",\"02-28\",\"05-09\",\"09-20\",\"10-10\"]}";
    }
    /**
     * Shows the chosen day of the displayed month with weekday, lunar text, holiday details,
     * distance from today and an editable memo. Saving writes the memo under an unpadded
     * "yyyy-M-d" key in MemoPrefs, e.g. "2025-3-7", and an empty memo removes the key. The alarm
     * button schedules a reminder for this date at a picked time and closes the dialog without
     * saving the memo text.
     */
    private void showDateDetailDialog(DateItem item) {
        int day = item.getDay(), month = currentCalendar.get(Calendar.MONTH) + 1, year = currentCalendar.get(Calendar.YEAR);
        Calendar c = Calendar.getInstance(); c.set(year, currentCalendar.get(Calendar.MONTH), day);
        String weekDay = getWeekDayString(c.get(Calendar.DAY_OF_WEEK));
        String lunar = item.getLunar(), holiday = item.getHolidayName();
        int numDays = item.getHolidayDays();
        String existingMemo = item.getMemo();
        // Both calendars are cut to midnight so the division gives whole days: tomorrow gives 1,
        // yesterday -1.
        Calendar todayCal = Calendar.getInstance(); todayCal.set(Calendar.HOUR_OF_DAY, 0); todayCal.set(Calendar.MINUTE, 0); todayCal.set(Calendar.SECOND, 0); todayCal.set(Calendar.MILLISECOND, 0);
        Calendar selectedCal = Calendar.getInstance(); selectedCal.set(year, currentCalendar.get(Calendar.MONTH), day); selectedCal.set(Calendar.HOUR_OF_DAY, 0); selectedCal.set(Calendar.MINUTE, 0); selectedCal.set(Calendar.SECOND, 0); selectedCal.set(Calendar.MILLISECOND, 0);
        long diffDays = (selectedCal.getTimeInMillis() - todayCal.getTimeInMillis()) / 86400000L;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_date_detail, null);
        TextView tvInfo = dialogView.findViewById(R.id.tvInfo); EditText etMemo = dialogView.findViewById(R.id.etMemo); Button btnAlarm = dialogView.findViewById(R.id.btnSetAlarm);
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("📅 ").append(year).append("年").append(month).append("月").append(day).append("日\n");
        infoBuilder.append("📆 星期").append(weekDay).append("\n");
        infoBuilder.append("🌙 农历：").append(lunar).append("\n");
        if (item.isHoliday()) { infoBuilder.append("🎉 节假日：").append(holiday).append("\n"); infoBuilder.append("📅 放假天数：").append(numDays).append(" 天"); }
        else infoBuilder.append("📌 非节假日");
        if (diffDays == 0) infoBuilder.append("\n📅 就是今天！");
        else if (diffDays > 0) infoBuilder.append("\n📅 距今还有 ").append(diffDays).append(" 天");
        else infoBuilder.append("\n📅 已过去 ").append(-diffDays).append(" 天");
        tvInfo.setText(infoBuilder.toString());
        if (existingMemo != null && !existingMemo.isEmpty()) etMemo.setText(existingMemo);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("保存备忘录", (d, w) -> {
                    String memo = etMemo.getText().toString().trim();
                    String key = year + "-" + month + "-" + day;
                    SharedPreferences.Editor editor = memoPrefs.edit();
                    if (memo.isEmpty()) editor.remove(key);
                    else editor.putString(key, memo);
                    editor.apply();
                    // Refreshing the adapter lets the grid show the saved or removed memo.
                    adapter.refresh();
                    Toast.makeText(this, "备忘录已保存", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .create();

        // The time picker starts at the current time in 24-hour form.
        btnAlarm.setOnClickListener(v -> {
            Calendar now = Calendar.getInstance();
            TimePickerDialog tpd = new TimePickerDialog(this, (view, hour, minute) -> {
                setAlarmForDate(year, month, day, hour, minute);
                dialog.dismiss();
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
            tpd.show();
        });
        dialog.show();
    }
    
    /**
     * month is 1-based here, as shown to the user, hence month - 1 for Calendar. A time already
     * past is refused. Every alarm uses request code 0 and an intent with the same target, so its
     * PendingIntent matches the earlier one; extras do not count in that match. Setting a new
     * alarm therefore replaces any earlier one, and only one memo reminder is pending at a time.
     */
    private void setAlarmForDate(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, 0);
        if (cal.before(Calendar.getInstance())) {
            Toast.makeText(this, "设定的时间已过，请选择未来时间", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("title", "📅 备忘录提醒");
        intent.putExtra("content", "您有备忘录需要查看：" + year + "年" + month + "月" + day + "日");
        // FLAG_IMMUTABLE is required for a PendingIntent on API 31 and above; FLAG_UPDATE_CURRENT
        // puts the new extras into the existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // From API 31 exact alarms need the user's grant; without it the settings screen opens
            // and nothing is scheduled, so the alarm has to be set again afterwards.
            // setExactAndAllowWhileIdle also fires during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    Toast.makeText(this, "请授予精确闹钟权限", Toast.LENGTH_LONG).show();
                    Intent permIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    startActivity(permIntent);
                    return;
                }
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            Toast.makeText(this, "闹钟已设置（" + year + "-" + month + "-" + day + " " + String.format("%02d:%02d", hour, minute) + "）", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * On every return to the screen the grid and countdown are recomputed, so memos, a new day or
     * a sync since then show up; an explicit STOP_ALARM broadcast is then sent to AlarmReceiver.
     */
    @Override protected void onResume() { super.onResume(); adapter.refresh(); updateHolidayCountdown(); Intent stopIntent = new Intent(this, AlarmReceiver.class); stopIntent.setAction("STOP_ALARM"); sendBroadcast(stopIntent); }
    /**
     * Unregisters the battery receiver, stops the clock tick and lets already queued executor jobs
     * finish while refusing new ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); unregisterReceiver(batteryReceiver); stopTimeUpdater(); executor.shutdown(); }
    /**
     * A granted location request retries autoDetectCity and a granted storage request retries
     * pickBackgroundImage; a denial shows a toast. Other request codes, such as notifications,
     * need no follow-up here.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) autoDetectCity();
            else Toast.makeText(this, "定位权限被拒绝，使用默认城市", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickBackgroundImage();
            else Toast.makeText(this, "存储权限被拒绝，无法选择图片", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * One legal holiday in the selector: key is the first day's MM-dd, year is the current year,
     * month is 1-based, and displayRange holds the label's date range.
     */
    private static class HolidayItem {
        String key, name, displayRange; int year, month, day;
        HolidayItem(String key, String name, int year, int month, int day) { this.key = key; this.name = name; this.year = year; this.month = month; this.day = day; }
    }
    /**
     * Turns a Calendar.DAY_OF_WEEK value into the Chinese character that follows "星期", e.g. SUNDAY
     * gives "日"; any other value gives an empty string.
     */
    private String getWeekDayString(int day) { switch (day) { case Calendar.MONDAY: return "一"; case Calendar.TUESDAY: return "二"; case Calendar.WEDNESDAY: return "三"; case Calendar.THURSDAY: return "四"; case Calendar.FRIDAY: return "五"; case Calendar.SATURDAY: return "六"; case Calendar.SUNDAY: return "日"; default: return ""; } }
}
