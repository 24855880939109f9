/*
 * Starts MainActivity on a 360x800dp xhdpi screen with a set battery level and data partition
 * size, waits until the weather text arrives, then prints every visible text and the grid row by
 * row and saves the window as target/main-screen.png. Apart from the wait inside waitFor it
 * asserts nothing. Its output is meant to be read by a person.
 */
package com.example.helloworld;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

/**
 * The start, not a test (surefire runs it only by name): opens MainActivity as the launcher would,
 * with the weather and holiday stand-ins from stubs/ running, prints the main screen's texts and
 * writes it to target/main-screen.png. Run: mvn -q test -Dtest=MainScreen
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MainScreen extends AppTest {
    @Test
    public void show() throws Exception {
        // What the device would report: the battery level and the data partition's size.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Data partition stats: 16,000,000 blocks in all, 6,500,000 free and 6,000,000 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_000_000, 6_500_000, 6_000_000);

        MainActivity activity = start();
        TextView weather = activity.findViewById(R.id.tvWeather);
        // The weather is fetched off the main thread and posted back, so the text is empty at
        // first.
        waitFor(() -> weather.getText().length() > 0);
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its width and height are not zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/main-screen.png");
    }

    private static void print(View view) {
        // A hidden view and all its children are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // GridView is tested before ViewGroup because it is one; its items come from the adapter
        // instead of the laid-out children.
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < grid.getCount(); i++) {
                DateItem item = (DateItem) grid.getItemAtPosition(i);
                // Each cell is padded to 9 characters, and blanks with day 0 print as empty.
                row.append(String.format("%-9s", item.getDay() == 0 ? "" : item.getDay() + " " + item.getLunar()));
                // A line ends after every seventh cell of the Sunday-first week or at the last
                // item.
                if (i % 7 == 6 || i == grid.getCount() - 1) {
                    System.out.println(row.toString().stripTrailing());
                    row.setLength(0);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
