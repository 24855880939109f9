/*
 * Checks the dialogs that add, edit and delete custom holidays, reached from the countdown's
 * selector, where item 0 opens the manager list and item 1 the add dialog. Results are read from
 * the JSON under custom_holidays in CustomHolidayPrefs, keyed "yyyy-MM-dd_name", and from the
 * grid's DateItems and the selector's entries.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 8: custom holidays added, edited and deleted through the dialogs, with their input checks. */
public class CustomHolidayTest extends AppTest {

    /** Opens the add dialog from the countdown's selector, fills it in and returns the toast. */
    private static String add(MainActivity activity, String... fields) {
        click(activity, R.id.tvHolidayCountdown);
        chooseItem(1);
        AlertDialog dialog = dialog();
        int[] ids = {R.id.etHolidayName, R.id.etYear, R.id.etStartMonth, R.id.etStartDay, R.id.etEndMonth, R.id.etEndDay};
        // The fields fill in order: name, year, start month, start day, end month, end day.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The toast carries either the success text or the message of the failed check.
        return toast();
    }

    private JSONObject saved() throws Exception {
        // The "{}" default gives a length of 0 before anything is saved.
        return new JSONObject(app.getSharedPreferences("CustomHolidayPrefs", 0).getString("custom_holidays", "{}"));
    }

    private static ListView managerList(MainActivity activity) {
        click(activity, R.id.tvHolidayCountdown);
        chooseItem(0);
        return dialog().findViewById(R.id.listCustomHolidays);
    }

    @Test
    public void addEditAndDeleteAreKeptAndShown() throws Exception {
        MainActivity activity = start();
        // Both ends count: 10-20 to 10-22 is 3 days.
        assertEquals("自定义节日已添加（共3天）", add(activity, "家庭日", "2026", "10", "20", "10", "22"));
        assertEquals(3, saved().getJSONObject("2026-10-20_家庭日").getInt("days"));
        showMonth(activity, 2026, 10);
        // The saved holiday marks its day in the grid with its own name.
        DateItem day = item(activity, position(activity, 20));
        assertTrue(day.isHoliday());
        assertEquals("家庭日", day.getHolidayName());

        // After a restart the selector still offers it.
        activity = start();
        click(activity, R.id.tvHolidayCountdown);
        ListView options = dialog().getListView();
        assertEquals("自定义: 家庭日 (2026-10-20)", options.getItemAtPosition(options.getCount() - 1));
        chooseItem(options.getCount() - 1);
        assertTrue(text(activity, R.id.tvHolidayCountdown).startsWith("🎉 距离家庭日还有 "));

        ListView list = managerList(activity);
        assertEquals("2026年 家庭日 (10/20-10/22) 共3天", list.getItemAtPosition(0));
        // Tapping a manager row opens the edit dialog filled with that holiday.
        list.performItemClick(null, 0, 0);
        idle();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.etHolidayName)).setText("团圆日");
        ((EditText) edit.findViewById(R.id.etEndDay)).setText("23");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // Renaming changes the key, so the old entry is removed and not left beside the new one;
        // end day 23 makes 4 days.
        assertFalse(saved().has("2026-10-20_家庭日"));
        assertEquals(4, saved().getJSONObject("2026-10-20_团圆日").getInt("days"));

        list = managerList(activity);
        // The long click goes straight to the list's listener and opens a delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("已删除", toast());
        assertEquals(0, saved().length());
    }

    @Test
    public void addDialogRefusesBadInput() throws Exception {
        MainActivity activity = start();
        // A name that is only blanks counts as missing.
        assertEquals("请输入节日名称", add(activity, " ", "2026", "5", "1", "5", "2"));
        assertEquals("请输入有效的数字", add(activity, "春游", "2026", "五", "1", "5", "2"));
        assertEquals("年份请输入1900-2100", add(activity, "春游", "1899", "5", "1", "5", "2"));
        assertEquals("月份1-12，日期1-31", add(activity, "春游", "2026", "13", "1", "5", "2"));
        assertEquals("月份1-12，日期1-31", add(activity, "春游", "2026", "5", "1", "5", "32"));
        // 5-3 to 5-2 ends before it starts and is refused.
        assertEquals("开始日期不能晚于结束日期", add(activity, "春游", "2026", "5", "3", "5", "2"));
        assertEquals(0, saved().length());
        assertEquals("自定义节日已添加（共2天）", add(activity, "春游", "2026", "5", "1", "5", "2"));
        // Same name and start date give the same key, so this add is refused although its end
        // differs, and the saved days stay 2.
        assertEquals("该节日已存在", add(activity, "春游", "2026", "5", "1", "5", "9"));
        assertEquals(2, saved().getJSONObject("2026-05-01_春游").getInt("days"));
    }
}
