/*
 * Shows the current weather and its photo when the app is launched. If the cache still holds
 * unexpired weather JSON, that JSON is parsed. Otherwise the JSON is downloaded from the
 * server_url setting, cached until its next update, and then shown. The photo is read from the
 * byte cache under its URL, or downloaded and written there. Credentials are sent only to the host
 * and port of server_url. Any URL, JSON or download error replaces the weather text with its
 * message.
 */
package eu.brirenia.sno;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The launcher activity: shows the weather, from the cache or from the server, and its photo.
 */
public class MainActivity extends Activity implements DataDownloaderTask.DownloadListener
{
    /**
     * Default shared preferences, which hold server_url, username, password and the two unit
     * settings.
     */
    private SharedPreferences settings;
    private TextView weatherView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before download and showWeather run, because both read it.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        weatherView = findViewById(R.id.weather);
        imageView = findViewById(R.id.image);

        // WeatherCacheTest shows this returns null once the saved expiry has passed, which leads
        // to a new download.
        String cachedWeatherData = WeatherCache.getCachedWeatherData(this);

        try
        {
            if(cachedWeatherData != null)
            {
                showWeather(new WeatherData(cachedWeatherData));
            }
            else
            {
                // Only this weather request asks for attestation; the photo download passes false.
                download(new URL(settings.getString("server_url", null)), true, this);
            }
        }
        catch (MalformedURLException | JSONException ex)
        {
            weatherView.setText(ex.getMessage());
        }
    }

    /**
     * Download from the URL, with the user's credentials if it is on the configured server, handing
     * the result to the listener.
     */
    private void download(URL url, boolean useAttestation, DataDownloaderTask.DownloadListener listener)
    {
        // Compares the authority (host and port), not the whole URL. For example, a photo at
        // localhost on another port does not match, so no credentials are sent. With no server_url
        // saved, the parsed empty string has a null authority, equals gives false, and blank
        // credentials are sent.
        boolean onServer = url.getAuthority().equals(Uri.parse(settings.getString("server_url", "")).getAuthority());
        // The body is null and the method is GET; the listener decides whether the result is
        // weather or a photo.
        new DataDownloaderTask(listener).execute(new DataDownloaderTask.DownloadRequest(this, url,
                onServer ? settings.getString("username", "") : "", onServer ? settings.getString("password", "") : "",
                null, DataDownloaderTask.DownloadRequest.METHOD_GET, useAttestation));
    }

    /** Weather data downloaded: cache it until its next update and show it. */
    @Override
    public void onResult(DataDownloaderTask.DownloadResult result)
    {
        // A null data field marks a failed download; the task's error text is shown instead of
        // weather.
        if(result.data == null)
        {
            weatherView.setText(result.error);
        }
        else
        {
            String json = new String(result.data, StandardCharsets.UTF_8);

            try
            {
                WeatherData weather = new WeatherData(json);
                // The raw JSON is cached, not the parsed object, so a later launch rebuilds
                // WeatherData from it in onCreate. WeatherCacheTest shows the expiry is cut to at
                // most a day.
                WeatherCache.saveWeatherData(this, json, weather.getNextUpdate());
                showWeather(weather);
            }
            catch (MalformedURLException | JSONException ex)
            {
                weatherView.setText(ex.getMessage());
            }
        }
    }

    /**
     * Progress is not shown.
     */
    @Override
    public void onProgress(Integer progress)
    {
    }

    /** Show the weather in the user's units, and its photo from the cache or from the server. */
    private void showWeather(WeatherData weather)
    {
        // The defaults C and m/s apply when the user has chosen no unit.
        String temperatureUnit = settings.getString("temperature_unit", "C");
        String windSpeedUnit = settings.getString("wind_speed_unit", "m/s");
        // 24-hour clock in the device's default time zone.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);

        // Locale.ROOT keeps '.' as the decimal mark whatever the device language, so 25.66 prints
        // as "25.7". The %% prints a literal percent sign after the humidity.
        weatherView.setText(String.format(Locale.ROOT,
                "%.1f %s (min %.1f, max %.1f)\nWind %.1f %s, %s, %s\nHumidity %.0f %%\nPressure %.0f hPa\n"
                        + "Dew point %.1f %s\nSunrise %s, sunset %s\nDawn %s, dusk %s\nMoon: %s\n%s",
                weather.getTemp(temperatureUnit), temperatureUnit, weather.getTempMin(temperatureUnit),
                weather.getTempMax(temperatureUnit), weather.getWindSpeed(windSpeedUnit), windSpeedUnit,
                getString(weather.getWindBeaufortResId()), getString(weather.getWindBearingResId()),
                weather.getHumidity(), weather.getPressure(), weather.getDewPoint(temperatureUnit), temperatureUnit,
                time.format(weather.getSunrise()), time.format(weather.getSunset()), time.format(weather.getDawn()),
                time.format(weather.getDusk()), weather.getMoonPhase(), weather.getLocationText()));

        // The photo URL string is the cache key. It is final so the anonymous listener below can
        // use it.
        final String imageKey = weather.getImage().toString();
        byte[] image = WeatherCache.readCache(this, imageKey);

        if(image != null)
        {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        else
        {
            // Photos are fetched without attestation; credentials go only to the weather server's
            // own authority.
            download(weather.getImage(), false, new DataDownloaderTask.DownloadListener()
            {
                @Override
                public void onResult(DataDownloaderTask.DownloadResult result)
                {
                    // A failed photo download leaves the image view unchanged and shows no error.
                    if(result.data != null)
                    {
                        // Written to the cache before it is shown, so the next showWeather finds
                        // it without another request.
                        WeatherCache.writeCache(MainActivity.this, imageKey, result.data);
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(result.data, 0, result.data.length));
                    }
                }

                @Override
                public void onProgress(Integer progress)
                {
                }
            });
        }
    }
}
