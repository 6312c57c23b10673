/*
 * Launches MainActivity through Launch.start against a server that serves stubs/data to sno/snow,
 * then checks the shown text and the photo. Request counts on the servers show whether the cache
 * was used and where credentials went. settings writes the preferences before each launch. Each
 * test gets its own server, which is shut down afterwards.
 */
package eu.brirenia.sno;

import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final MockWebServer server = WeatherServer.startHttps();

    public MainActivityTest() throws Exception
    {
        // The dispatcher answers 401 unless the Authorization header matches sno/snow. It serves
        // weather.json at /weather with a fresh timestamp, nextUpdate an hour later, and absolute
        // image URLs.
        server.setDispatcher(new WeatherServer(new File("stubs/data"), "sno", "snow"));
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private String text(MainActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.weather)).getText().toString();
    }

    private void settings(String password, String temperatureUnit)
    {
        // commit writes at once, so the following launch reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url("/weather").toString())
                .putString("username", "sno")
                .putString("password", password)
                .putString("temperature_unit", temperatureUnit)
                .commit();
    }

    @Test
    public void showsTheWeatherAndCachesIt() throws Exception
    {
        settings("snow", "F");

        MainActivity activity = Launch.start();
        // Passing the text as the message shows the actual screen when the assertion fails.
        assertTrue(text(activity), text(activity).startsWith("25.7 F (min 21.2, max 30.2)\nWind 7.0 m/s, Breeze, W\nHumidity 85 %"));
        assertTrue(text(activity).endsWith("Moon: Waxing crescent\nTromsø harbour"));
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        // Two requests: the weather JSON and its photo.
        assertEquals(2, server.getRequestCount());

        // A second launch finds both the JSON (next update an hour away) and the photo cached, so
        // the count stays at 2.
        activity = Launch.start();
        assertTrue(text(activity).startsWith("25.7 F"));
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void keepsTheCredentialsFromAPhotoOnAnotherHost() throws Exception
    {
        settings("snow", "C");
        MockWebServer photoHost = WeatherServer.startHttps();
        photoHost.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/data/imgs/clear.png")))));
        // Relative "/imgs/" paths become absolute URLs on photoHost, a separate server on another
        // port and therefore another authority.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/weather.json")), StandardCharsets.UTF_8)
                .replace("\"/imgs/", "\"" + photoHost.url("/imgs/"));
        // In seconds. The data is marked as made now and expires an hour later, so onCreate uses
        // the cache.
        long now = System.currentTimeMillis() / 1000;
        WeatherCache.saveWeatherData(RuntimeEnvironment.getApplication(), new JSONObject(json).put("timestamp", now).toString(),
                new Date((now + 3600) * 1000));

        assertNotNull(((ImageView) Launch.start().findViewById(R.id.image)).getDrawable());
        // The photo request must not carry the weather server's Basic credentials.
        assertNotEquals(Credentials.basic("sno", "snow"), photoHost.takeRequest().getHeader("Authorization"));
        // The weather came from the cache, so the weather server got no request at all.
        assertEquals(0, server.getRequestCount());
        photoHost.shutdown();
    }

    @Test
    public void showsTheServersError() throws Exception
    {
        // A wrong password gets a 401, whose body is shown as the weather text.
        settings("rain", "C");

        assertEquals("Wrong username or password", text(Launch.start()));
    }
}
