/*
 * Checks WeatherCache through the Robolectric application context. Weather JSON is returned only
 * until its expiry, and a saved expiry is capped at 24 hours after the save. Byte entries read
 * back only under their exact key.
 */
package eu.brirenia.sno;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weatherDataExpires()
    {
        WeatherCache.saveWeatherData(context, "{\"tempC\": 1}", new Date(System.currentTimeMillis() + 60000));
        assertEquals("{\"tempC\": 1}", WeatherCache.getCachedWeatherData(context));

        // Overwriting with an expiry already passed gives null, not the earlier entry.
        WeatherCache.saveWeatherData(context, "{\"tempC\": 2}", new Date(System.currentTimeMillis() - 1000));
        assertNull(WeatherCache.getCachedWeatherData(context));
    }

    @Test
    public void expiryIsCutToOneDay()
    {
        // Upper bound: 24 hours plus one second after now, to allow for the time the save takes.
        long dayAfter = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24) + 1000;
        WeatherCache.saveWeatherData(context, "{}", new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(48)));

        // Reads the stored expiry directly; -1 means it is missing, which fails the check below.
        long expiry = PreferenceManager.getDefaultSharedPreferences(context).getLong("cache_weather_data_expiry", -1);
        // A 48-hour expiry must be stored between 24 h − 59 s and 24 h + 1 s from now, that is,
        // cut to a day.
        assertTrue(expiry < dayAfter && expiry > dayAfter - 60000);
    }

    @Test
    public void bytesReadBackUnderTheirKey()
    {
        assertTrue(WeatherCache.writeCache(context, "https://localhost/imgs/clear.png", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, WeatherCache.readCache(context, "https://localhost/imgs/clear.png"));
        // Another key finds nothing.
        assertNull(WeatherCache.readCache(context, "https://localhost/imgs/cloudy.png"));
    }
}
