/*
 * Parses the sample stubs/data/weather.json, marked as made now, with absolute localhost image
 * URLs and any field overrides. Checks unit conversions, wind names and bearings at their
 * boundaries, and that current values are read from the hour passed since the timestamp.
 */
package eu.brirenia.sno;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** The sample document, made now, with the given fields put in. */
    private static WeatherData parse(Object... fields) throws Exception
    {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/weather.json")), StandardCharsets.UTF_8));
        // The timestamp is in seconds.
        o.put("timestamp", System.currentTimeMillis() / 1000);
        JSONArray images = o.getJSONArray("imgs");

        for(int i = 0; i < images.length(); i++)
        {
            // Makes the image paths absolute, as the server does before sending them.
            images.getJSONObject(i).put("image", "https://localhost" + images.getJSONObject(i).getString("image"));
            images.getJSONObject(i).put("imageBlurred", "https://localhost" + images.getJSONObject(i).getString("imageBlurred"));
        }

        // Fields come as name/value pairs, applied after the timestamp, so a test can also replace
        // "timestamp".
        for(int i = 0; i < fields.length; i += 2)
        {
            o.put((String) fields[i], fields[i + 1]);
        }

        return new WeatherData(o.toString());
    }

    @Test
    public void convertsUnits() throws Exception
    {
        // 20 °C gives 68 °F (×9/5 + 32) and 293.15 K (+273.15). 10 m/s gives 36 km/h (×3.6),
        // 22.3694 mph and 19.43844 knots. getWindSpeed is expected to read windSpeedMsMax.
        WeatherData weather = parse("tempC", 20.0, "windSpeedMsMax", 10.0);

        assertEquals(20.0, weather.getTemp("C"), 1e-9);
        assertEquals(68.0, weather.getTemp("F"), 1e-9);
        assertEquals(293.15, weather.getTemp("K"), 1e-9);
        assertEquals(10.0, weather.getWindSpeed("m/s"), 1e-9);
        assertEquals(36.0, weather.getWindSpeed("km/h"), 1e-9);
        assertEquals(22.3694, weather.getWindSpeed("mph"), 1e-9);
        assertEquals(19.43844, weather.getWindSpeed("knots"), 1e-9);
    }

    @Test
    public void namesWindAtBoundaries() throws Exception
    {
        // Calm ends between 1.5 and 1.7 m/s; 24.7 m/s already counts as Storm.
        assertEquals("Calm", context.getString(parse("windSpeedMs", 1.5).getWindBeaufortResId()));
        assertEquals("Breeze", context.getString(parse("windSpeedMs", 1.7).getWindBeaufortResId()));
        assertEquals("Storm", context.getString(parse("windSpeedMs", 24.7).getWindBeaufortResId()));
        // North covers bearings up to 22° and from 338°; the sector changes between 22 and 23 and
        // between 337 and 338.
        assertEquals("N", context.getString(parse("windBearing", 22).getWindBearingResId()));
        assertEquals("NE", context.getString(parse("windBearing", 23).getWindBearingResId()));
        assertEquals("NW", context.getString(parse("windBearing", 337).getWindBearingResId()));
        assertEquals("N", context.getString(parse("windBearing", 338).getWindBearingResId()));
    }

    @Test
    public void currentValuesComeFromTheHourPassed() throws Exception
    {
        // A timestamp 2 h 1 min back must give the sample's values for the hour passed, not its
        // top-level ones.
        WeatherData weather = parse("timestamp", System.currentTimeMillis() / 1000 - 2 * 3600 - 60);

        assertEquals(-2.6, weather.getTemp("C"), 1e-9);
        assertEquals(-5.1, weather.getDewPoint("C"), 1e-9);
        assertEquals(88.0, weather.getHumidity(), 1e-9);
        assertEquals(3, weather.getCondition());
        assertEquals("Fjellheisen", weather.getLocationText());
        assertEquals("https://localhost/imgs/cloudy.png", weather.getImage().toString());

        // A day old, past all its hours: the values it was made with
        assertEquals(-3.5, parse("timestamp", System.currentTimeMillis() / 1000 - 24 * 3600 - 60).getTemp("C"), 1e-9);
    }
}
