/*
 * Drives the main screen under Robolectric and checks its status readouts: a storage label built
 * from registered file-system stats, a clock redrawn every second, a battery label fed by battery
 * broadcasts, and a web banner that collapses unless its page finishes. Time moves only when the
 * paused main looper is idled, so each check first advances or idles it.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** Jobs 5 and 13: clock, battery, storage, and the banner. */
public class StatusTest extends AppTest {

    @Test
    public void clockTicksBatteryAndStorageShow() throws Exception {
        // Registers 1000 total, 400 free and 250 available blocks. The expected label is available
        // over total in 4096-byte blocks: 250 × 4096 = 1,024,000 bytes against 4,096,000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
        MainActivity activity = start();
        waitFor(() -> text(activity, R.id.tvStorage).startsWith("💾 "));
        assertEquals("💾 " + Formatter.formatFileSize(activity, 250 * 4096L) + " / "
                + Formatter.formatFileSize(activity, 1000 * 4096L), text(activity, R.id.tvStorage));

        // The ticker redraws the time a second later, and every second after.
        TextView time = activity.findViewById(R.id.tvTime);
        for (int second = 0; second < 2; second++) {
            // Clearing the text first proves that this second's tick wrote it, not an earlier one.
            time.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only the shape is checked, since the real time differs on each run.
            assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        }

        // Level 37 on a scale of 50 gives 37 × 100 / 50 = 74, so the label shows the level as a
        // share of the scale, not the raw value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals("🔋 74%", text(activity, R.id.tvBattery));
        // An intent with no level or scale extras is expected to give the placeholder instead of a
        // number.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertEquals("🔋 --%", text(activity, R.id.tvBattery));
    }

    @Test
    public void bannerLoadsAndCollapsesWithoutAPage() {
        WebView banner = start().findViewById(R.id.webView);
        assertEquals("https://banner.example/gg.html", shadowOf(banner).getLastLoadedUrl());
        // With no finished page, five virtual seconds are enough for the banner to be hidden and
        // shrunk to zero height, so it takes no room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getLayoutParams().height);
        // A page that finishes late stays hidden.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, "https://banner.example/gg.html");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerShowsAFinishedPageAndCollapsesOnError() {
        WebView banner = start().findViewById(R.id.webView);
        // A page that finishes before those five seconds keeps the banner shown, and a load error
        // afterwards still hides it.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, "https://banner.example/gg.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "offline", "https://banner.example/gg.html");
        assertEquals(View.GONE, banner.getVisibility());
    }
}
