/*
 * Launched by hand to print what MainActivity shows against an HTTPS server that serves the
 * stubs/data folder to the user sno/snow. It saves the server URL, the credentials and any unit
 * given as a system property before launching. It prints the weather text and the photo size.
 * MainActivityTest also uses start, which drives the activity through its lifecycle and waits for
 * the download callbacks.
 */
package eu.brirenia.sno;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts Sno against the weather server's stand-in on stubs/data and prints what it shows:
 * mvn -q test -Dtest=Launch [-Dtemperature_unit=F] [-Dwind_speed_unit=km/h]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        MockWebServer server = WeatherServer.startHttps();
        server.setDispatcher(new WeatherServer(new File("stubs/data"), "sno", "snow"));
        // The editor only gathers values; nothing is stored until commit, which must come before
        // start because onCreate reads the settings.
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url("/weather").toString())
                .putString("username", "sno")
                .putString("password", "snow");

        // Only units given with -D are overridden; the rest keep any stored value or the defaults
        // C and m/s.
        for(String unit : new String[] {"temperature_unit", "wind_speed_unit"})
        {
            if(System.getProperty(unit) != null)
            {
                settings.putString(unit, System.getProperty(unit));
            }
        }

        settings.commit();
        MainActivity activity = start();
        // setImageBitmap wraps the bitmap in a BitmapDrawable; null means no photo has been set.
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable();
        System.out.println(((TextView) activity.findViewById(R.id.weather)).getText());
        System.out.println(photo == null ? "No photo" : "Photo: " + photo.getBitmap().getWidth() + "x" + photo.getBitmap().getHeight());
        server.shutdown();
    }

    /**
     * Launch MainActivity as Android does, and wait (10 s at most) until it shows the weather and
     * its photo, or an error without weather data cached.
     */
    static MainActivity start() throws InterruptedException
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so onCreate has already
        // cached, shown or requested the weather.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView weather = activity.findViewById(R.id.weather);
        ImageView image = activity.findViewById(R.id.image);

        // && binds tighter than ||, so the loop waits while the text is empty, or while no photo
        // is shown yet and weather is cached. After a 401 nothing is cached, so the error text
        // alone ends the wait. The loop gives up after 1000 rounds of 10 ms each.
        for(int i = 0; i < 1000 && (weather.length() == 0 || image.getDrawable() == null
                && WeatherCache.getCachedWeatherData(activity) != null); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        return activity;
    }
}
