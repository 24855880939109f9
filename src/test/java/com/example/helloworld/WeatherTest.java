/*
 * Checks the weather label in four cases: the saved city's three-day forecast rendered in Chinese,
 * a city typed into the label's dialog, a city taken from the last known location once
 * fine-location permission is granted, and the HTTP status for an unknown city. The city is kept
 * in the CityPrefs preferences under "city". The tests seed or read that entry to see what the
 * activity loads and stores.
 */
package com.example.helloworld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Job 6: three days of weather for the saved city, the city dialog, the location, the errors. */
public class WeatherTest extends AppTest {
    /**
     * These are the three days WeatherService lists for Beijing and 上海. The conditions are
     * translated (Sunny to 晴, Light rain to 小雨) and the temperatures are kept as sent.
     */
    private static final String BEIJING = "🌤 今天:晴 +3°C | 明天:多云 +1°C | 后天:小雪 -2°C";
    private static final String SHANGHAI = "🌤 今天:小雨 +9°C | 明天:阴天 +8°C | 后天:晴 +11°C";

    /**
     * Opens the city dialog by tapping the weather label, types into the dialog's single EditText
     * and confirms with the positive button.
     */
    private static void typeCity(MainActivity activity, String city) {
        click(activity, R.id.tvWeather);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(city);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void weatherOfTheSavedCityAndATypedOneIsTranslated() throws Exception {
        MainActivity activity = start();
        // With no city stored in this test, the Beijing forecast is expected.
        waitFor(() -> text(activity, R.id.tvWeather).equals(BEIJING));

        typeCity(activity, "上海");
        waitFor(() -> text(activity, R.id.tvWeather).equals(SHANGHAI));
        assertEquals("上海", app.getSharedPreferences("CityPrefs", 0).getString("city", null));

        // An empty city is ignored.
        typeCity(activity, "  ");
        assertEquals("上海", app.getSharedPreferences("CityPrefs", 0).getString("city", null));
    }

    /** The device's geocoder, answering the city that the test's location lies in. */
    @Implements(Geocoder.class)
    public static class ShanghaiGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(latitude == 31.23 && longitude == 121.47 ? "上海" : null);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShanghaiGeocoder.class)
    public void cityComesFromTheLastKnownLocationOnceGranted() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        MainActivity activity = start();
        // Starting the activity alone is expected to request fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the request by itself. The test therefore grants the
        // permission and then calls the callback with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1003, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        waitFor(() -> text(activity, R.id.tvWeather).equals(SHANGHAI));
        assertEquals("上海", app.getSharedPreferences("CityPrefs", 0).getString("city", null));
    }

    @Test
    public void anUnknownCityShowsTheHttpError() throws Exception {
        // commit() writes synchronously, so the activity started next reads Atlantis.
        app.getSharedPreferences("CityPrefs", 0).edit().putString("city", "Atlantis").commit();
        MainActivity activity = start();
        waitFor(() -> text(activity, R.id.tvWeather).equals("🌤 天气服务不可用 (HTTP 404)"));
    }
}
