package eu.brirenia.sno;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Weather data caching utilities.
 */
class WeatherCache {
    /**
     * Get the cached weather data or null if not available.
     */
    static String getCachedWeatherData(Context context)
    {
        String weatherData = null;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means nothing has been stored yet.
        long expires = sharedPref.getLong("cache_weather_data_expiry", -1);

        if(expires != -1)
        {
            Date expiryDate = new Date(expires);
            Date currentDate = new Date();

            // An expired entry stays in preferences, but null is returned. An expiry equal to now
            // also counts as expired.
            if(expiryDate.after(currentDate))
            {
                weatherData = sharedPref.getString("cache_weather_data", null);
            }
        }

        return weatherData;
    }

    /**
     * Save the weather data in cache until the expiry date.
     * Note: The cache is valid for at most 24 hours.
     *
     * @return true if weather data was successfully cached, false otherwise.
     */
    static boolean saveWeatherData(Context context, String weatherJson, Date expires)
    {
        boolean saved = false;

        Date d = new Date();
        Date diff = new Date(expires.getTime() - d.getTime());

        // toHours truncates, so a difference of 24 h 59 min yields 24 and is kept, while 30 h
        // ahead is cut to now + 24 h. Expiry dates already in the past are stored unchanged and
        // read back as a miss.
        if(TimeUnit.MILLISECONDS.toHours(diff.getTime()) > 24)
        {
            expires = new Date(d.getTime() + TimeUnit.HOURS.toMillis(24));
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cache_weather_data", weatherJson);
        editor.putLong("cache_weather_data_expiry", expires.getTime());
        // apply writes to disk asynchronously, so true is returned without waiting for the write
        // to finish.
        editor.apply();
        saved = true;

        return saved;
    }

    /**
     * Create a SHA1 hash of the given string, encode it as URL-safe Base64
     * and return it as filename.
     *
     * @return The filename or null on error.
     */
    private static String sha1Filename(String input)
    {
        String ret = null;

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(input.getBytes("UTF-8"));

            // URL_SAFE uses '-' and '_' instead of '+' and '/', so the name never contains a path
            // separator. The same key always yields the same name, which is how readCache finds
            // what writeCache stored.
            ret = Base64.encodeToString(digest.digest(), Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e("Cache Base64", e.getMessage());
        }

        return ret;
    }

    /**
     * Write the cache entry for the specified key as a file.
     *
     * @return boolean True if the cache was written successfully, false otherwise.
     */
    static boolean writeCache(Context context, String cacheKey, byte[] data)
    {
        boolean ret = false;

        File cacheDir = context.getExternalCacheDir();
        String filename = sha1Filename(cacheKey);

        if(filename == null)
        {
            Log.e("Cache", "Could not construct filename. Not caching.");
        }
        else
        {
            File f = new File(cacheDir, filename);

            try {
                // An existing file for the same key is overwritten.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(f));
                bufferedOutputStream.write(data);
                bufferedOutputStream.close();
                ret = true;
            }
            catch(IOException ioe)
            {
                Log.e("Writing cache failed", ioe.getMessage());
            }
        }

        return ret;
    }

    /**
     * Read the cache associated with the specified cache key.
     *
     * @return byte[] array or null on error or if the no cache file was found.
     */
    static byte[] readCache(Context context, String cacheKey)
    {
        byte[] ret = null;
        File cacheDir = context.getExternalCacheDir();
        String filename =  sha1Filename(cacheKey);

        if(filename == null) {
            Log.e("Cache", "Could not construct filename. Not loading from cache.");
        }
        else {
            File f = new File(cacheDir, filename);

            try {
                // A missing file throws FileNotFoundException, an IOException, so it returns null
                // like any other read error.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int bytesRead;

                // Bytes read for this iteration
                while ((bytesRead = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                ret = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex)
            {
                Log.e("Loading cache failed", ex.getMessage());
            }
        }

        return ret;
    }
}
