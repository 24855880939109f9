/*
 * Checks how MainActivity applies and keeps the text colour, background colour and background
 * image, and that ColorPickerDialog reports each pick. The colour menu opened by btnColor is
 * driven by item index: 0 opens the presets and then asks for the target, 1 opens the custom hex
 * dialog, 2 resets. Kept settings are checked after a second start(), which builds a new activity
 * that has to load them again. The reset test also reads ColorPrefs directly.
 */
package com.example.helloworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Jobs 10, 11 and 15: colours, the background image, and ColorPickerDialog. */
public class ColorTest extends AppTest {

    /**
     * The cast works only while the container shows a plain colour, not an image.
     */
    private static int background(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.mainContainer).getBackground()).getColor();
    }

    private static int textColor(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvMonthYear)).getCurrentTextColor();
    }

    /**
     * Opens the menu, takes item 1 for the hex dialog, types the code and presses the given apply
     * button, either R.id.btnApplyBg or R.id.btnApplyText.
     */
    private static void customHex(MainActivity activity, String hex, int button) {
        click(activity, R.id.btnColor);
        chooseItem(1);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etHex)).setText(hex);
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void presetCustomAndResetColoursAreKept() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btnColor);
        chooseItem(0);
        // The second list offers the presets, where item 1 is 红色; the third asks for the target,
        // where item 0 is the text.
        chooseItem(1); // 红色
        chooseItem(0); // 文字颜色
        assertEquals(0xFFF44336, textColor(activity));

        // A saved image must be deleted once a background colour is chosen; one byte is enough
        // because only the file's existence is checked.
        File image = new File(activity.getFilesDir(), "bg_image.jpg");
        Files.write(image.toPath(), new byte[]{1});
        click(activity, R.id.btnColor);
        chooseItem(0);
        chooseItem(2); // 绿色
        chooseItem(1); // 背景颜色
        assertEquals(Color.rgb(76, 175, 80), background(activity));
        assertFalse(image.exists());

        // Five hex digits are refused with a toast, while six digits without '#' are accepted and
        // made opaque: "00796B" gives 0xFF00796B.
        customHex(activity, "#12345", R.id.btnApplyBg);
        assertEquals("无效的颜色代码", toast());
        customHex(activity, "00796B", R.id.btnApplyBg);
        assertEquals(0xFF00796B, background(activity));

        // A new activity must read both colours back from storage.
        activity = start();
        assertEquals(0xFF00796B, background(activity));
        assertEquals(0xFFF44336, textColor(activity));

        // Reset restores both defaults and writes the default text colour into ColorPrefs instead
        // of just removing the key.
        click(activity, R.id.btnColor);
        chooseItem(2);
        assertEquals(0xFFE3F2FD, background(activity));
        assertEquals(0xFF1565C0, textColor(activity));
        assertEquals(0xFF1565C0, app.getSharedPreferences("ColorPrefs", 0).getInt("text_color", 0));
    }

    /**
     * NATIVE graphics mode lets the test encode a real PNG and lets the activity decode and scale
     * it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedBackgroundImageIsCopiedShownAndRestored() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btnBg);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant is given first and the result is then delivered by hand with request code
        // 1005, since nothing answers the permission request by itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(1005, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 60x90 magenta PNG is served for a content URI through the shadow content resolver, as
        // a gallery pick would return it.
        Bitmap picked = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals("背景图片已设置", toast());
        // The copy holds the picked bytes unchanged, PNG data under the name bg_image.jpg.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(activity.getFilesDir(), "bg_image.jpg").toPath()));
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.mainContainer).getBackground()).getBitmap();
        // The shown bitmap is scaled to the screen width, not kept at 60 pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, shown.getWidth());

        // After a restart the image is loaded from the copied file.
        activity = start();
        assertTrue(activity.findViewById(R.id.mainContainer).getBackground() instanceof BitmapDrawable);

        // Changing the text colour, by preset or by hex code, must leave the background image in
        // place.
        click(activity, R.id.btnColor);
        chooseItem(0);
        chooseItem(1); // 红色
        chooseItem(0); // 文字颜色
        assertTrue(activity.findViewById(R.id.mainContainer).getBackground() instanceof BitmapDrawable);
        customHex(activity, "00796B", R.id.btnApplyText);
        assertEquals(0xFF00796B, textColor(activity));
        assertTrue(activity.findViewById(R.id.mainContainer).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void colorPickerDialogReportsTheColourAndItsGrid() {
        MainActivity activity = start();
        // The listener's colour goes into slot 0, and slot 1 gets 1 for a text colour or 0 for a
        // background colour.
        int[] chosen = new int[2];
        new ColorPickerDialog(activity, (color, isText) -> {
            chosen[0] = color;
            chosen[1] = isText ? 1 : 0;
        }).show();
        AlertDialog dialog = dialog();
        GridView text = dialog.findViewById(R.id.gridTextColors), bg = dialog.findViewById(R.id.gridBgColors);
        // The text grid holds ten colours; its item 1 is the same 0xFFF44336 that the 红色 preset
        // sets.
        assertEquals(10, text.getCount());
        text.performItemClick(null, 1, 1);
        assertArrayEquals(new int[]{0xFFF44336, 1}, chosen);
        bg.performItemClick(null, 7, 7);
        assertArrayEquals(new int[]{0xFFE0F7FA, 0}, chosen);
    }
}
