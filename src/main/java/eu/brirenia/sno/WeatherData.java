/*
 * Parses one JSON weather report into current values, a map of images keyed by condition, and
 * hourly forecast arrays, and converts values into display units. The constructor reads the scalar
 * fields and builds the images. It copies the image for the reported condition into the flat image
 * fields, then drops the hourly entries for the whole hours elapsed since the report's timestamp.
 * When at least one hour has passed and hourly data remains, the first remaining hour replaces the
 * current values and the image is picked again for its condition. Getters convert Celsius and m/s
 * on request and map wind speed and bearing to string resource IDs.
 */
package eu.brirenia.sno;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container structure to hold weather data.
 */
class WeatherData
{
    /**
     * Report time; like every other date here, the JSON holds Unix seconds that are converted to
     * milliseconds.
     */
    private Date timestamp;
    private Date nextUpdate;    // Time of the next expected data update
    private double tempC;
    private double tempCMin;
    private double tempCMax;
    private double windSpeedMs;
    private double windSpeedMsMin;
    private double windSpeedMsMax;
    private int windBearing;
    private double cloudCover;
    private double precipMm;
    private double precipPct;
    private String precipType;
    private double pressureHpa;
    private double humidity;
    private double dewPointC;
    private int condition;
    private String weatherCode;
    private Date sunrise;
    private Date sunset;
    private Date dawn;
    private Date dusk;
    private String moonPhase;

    // Image data
    private HashMap<Integer, WeatherImage> images = new HashMap<>();
    private URL imageUrl;       // Source URL of the image (null if missing or malformed)
    private double imageTempC;
    private URL image;
    private URL imageBlurred;
    private String locationText;
    private Date creationDate;
    private int rating;

    // Hourly weather data
    private double[] hourlyTempC;
    /**
     * Every hourly array keeps the source entries from the elapsed-hour count onward, so index 0
     * is the source entry at that offset.
     */
    private double[] hourlyDewPointC;
    private double[] hourlyWindSpeedMs;
    private double[] hourlyCloudCover;
    private double[] hourlyPrecipPct;
    private double[] hourlyPrecipMm;
    private double[] hourlyPrecipType;
    private double[] hourlyHumidity;
    private int[] hourlyCondition;

    WeatherData(String rawData) throws MalformedURLException, JSONException
    {
        JSONObject o = new JSONObject(rawData);

        // The 1000L long literal makes the product long; seconds such as 1500000000 times 1000
        // would overflow an int.
        timestamp = new Date(o.getInt("timestamp") * 1000L);
        nextUpdate = new Date(o.getInt("nextUpdate") * 1000L);
        tempC = o.getDouble("tempC");
        tempCMin = o.getDouble("tempCMin");
        tempCMax = o.getDouble("tempCMax");
        cloudCover = o.getDouble("cloudCover");
        weatherCode = o.getString("weatherCode");
        sunrise = new Date(o.getInt("sunrise") * 1000L);
        sunset = new Date(o.getInt("sunset") * 1000L);
        dawn = new Date(o.getInt("dawn") * 1000L);
        dusk = new Date(o.getInt("dusk") * 1000L);
        windSpeedMs = o.getDouble("windSpeedMs");
        windSpeedMsMin = o.getDouble("windSpeedMsMin");
        windSpeedMsMax = o.getDouble("windSpeedMsMax");
        windBearing = o.getInt("windBearing");
        precipPct = o.getDouble("precipPct");
        precipMm = o.getDouble("precipMm");
        precipType = o.getString("precipType");
        humidity = o.getDouble("humidity");
        dewPointC = o.getDouble("dewPointC");
        pressureHpa = o.getDouble("pressureHpa");
        condition = o.getInt("condition");
        // moonPhase alone is optional and defaults to empty; every other field here throws
        // JSONException when missing.
        moonPhase = o.optString("moonPhase", "");

        // Parse image data
        JSONArray allImages = o.getJSONArray("imgs");
        for(int i = 0; i < allImages.length(); i++)
        {
            JSONObject img = allImages.getJSONObject(i);
            // Images are keyed by their condition; optInt gives 0 when that key is absent, and a
            // later image with the same condition replaces an earlier one.
            images.put(img.optInt("condition"), new WeatherImage(img));
        }

        // Apply default image
        applyImage(condition);

        // Parse hourly data, skipping the hours already passed
        long difference = new Date().getTime() - timestamp.getTime();
        // toHours truncates, so 1 h 59 min since the timestamp counts as 1 hour.
        long hoursPassedSinceTimestamp = TimeUnit.MILLISECONDS.toHours(difference);
        JSONObject hourly = o.getJSONObject("hourly");

        // Each series is trimmed on its own, so arrays keep differing lengths if the source arrays
        // differ.
        hourlyTempC = parseHourlyDoubles(hourly.getString("tempC"), hoursPassedSinceTimestamp);
        hourlyDewPointC = parseHourlyDoubles(hourly.getString("dewPointC"), hoursPassedSinceTimestamp);
        hourlyWindSpeedMs = parseHourlyDoubles(hourly.getString("windSpeedMs"), hoursPassedSinceTimestamp);
        hourlyCloudCover = parseHourlyDoubles(hourly.getString("cloudCover"), hoursPassedSinceTimestamp);
        hourlyPrecipPct = parseHourlyDoubles(hourly.getString("precipPct"), hoursPassedSinceTimestamp);
        hourlyPrecipMm = parseHourlyDoubles(hourly.getString("precipMm"), hoursPassedSinceTimestamp);
        hourlyPrecipType = parseHourlyDoubles(hourly.getString("precipType"), hoursPassedSinceTimestamp);
        hourlyHumidity = parseHourlyDoubles(hourly.getString("humidity"), hoursPassedSinceTimestamp);
        hourlyCondition = parseHourlyInts(hourly.getString("condition"), hoursPassedSinceTimestamp);

        // If hours passed since timestamp are greater than zero, we have a new hour of data and the timestamp
        // of the current data is no longer valid, unless the data is older than all its hours.
        if(hoursPassedSinceTimestamp > 0 && hourlyTempC.length > 0)
        {
            // Only hourlyTempC's length is checked, so the other series need at least one entry
            // too; pressure, wind min and max and precipType keep their reported values.
            tempC = hourlyTempC[0];
            dewPointC = hourlyDewPointC[0];
            windSpeedMs = hourlyWindSpeedMs[0];
            cloudCover = hourlyCloudCover[0];
            precipPct = hourlyPrecipPct[0];
            precipMm = hourlyPrecipMm[0];
            humidity = hourlyHumidity[0];
            condition = hourlyCondition[0];

            // The image is chosen again because the current condition may have changed.
            applyImage(condition);
        }
    }

    private double toFahrenheit(double temp)
    {
        // Example: 20 °C gives 20 * 9 / 5 + 32 = 68 °F.
        return temp * 9 / 5 + 32;
    }

    private void applyImage(int cond)
    {
        // Requires an image entry for cond: a condition absent from the map makes get return null
        // and the field reads below throw NullPointerException.
        WeatherImage weatherImage = images.get(cond);
        imageTempC = weatherImage.tempC;
        locationText = weatherImage.locationText;
        rating = weatherImage.rating;
        creationDate = weatherImage.creationDate;
        image = weatherImage.image;
        imageBlurred = weatherImage.imageBlurred;
        imageUrl = weatherImage.url;
    }

    private double[] parseHourlyDoubles(String jsonString, long hoursPassedSinceTimestamp) throws JSONException
    {
        JSONArray ja = new JSONArray(jsonString);
        int len = ja.length();

        // With fewer entries than elapsed hours the result is empty; equal counts also give an
        // empty array through the normal path.
        if(len < hoursPassedSinceTimestamp)
        {
            return new double[0];
        }

        // Example: 48 entries and 3 hours elapsed give 45 values, source indices 3 to 47.
        double[] out = new double[len - (int)hoursPassedSinceTimestamp];

        for(int i = (int)hoursPassedSinceTimestamp; i < len; i++)
        {
            out[i-(int)hoursPassedSinceTimestamp] = ja.getDouble(i);
        }

        return out;
    }

    private int[] parseHourlyInts(String jsonString, long hoursPassedSinceTimestamp) throws JSONException
    {
        JSONArray ja = new JSONArray(jsonString);
        int len = ja.length();

        // Same trimming rules as parseHourlyDoubles, for integer series.
        if(len < hoursPassedSinceTimestamp)
        {
            return new int[0];
        }

        int[] out = new int[len - (int)hoursPassedSinceTimestamp];

        for(int i = (int)hoursPassedSinceTimestamp; i < len; i++)
        {
            out[i-(int)hoursPassedSinceTimestamp] = ja.getInt(i);
        }

        return out;
    }

    double getTemp(String unit)
    {
        // "F" gives Fahrenheit, "K" Kelvin, and any other unit falls back to Celsius; 20 °C is
        // 293.15 K.
        switch (unit) {
            case "F":
                return toFahrenheit(tempC);
            case "K":
                return tempC + 273.15D;
            default:
                return tempC;
        }
    }

    Date getNextUpdate()
    {
        return nextUpdate;
    }

    double getTempMin(String unit)
    {
        switch (unit) {
            case "F":
                return toFahrenheit(tempCMin);
            case "K":
                return tempCMin + 273.15D;
            default:
                return tempCMin;
        }
    }

    Date getSunrise()
    {
        return sunrise;
    }

    double getTempMax(String unit)
    {
        switch (unit) {
            case "F":
                return toFahrenheit(tempCMax);
            case "K":
                return tempCMax + 273.15D;
            default:
                return tempCMax;
        }
    }

    Date getSunset()
    {
        return sunset;
    }

    /**
     * Reports the maximum wind speed, not the current one, in the chosen unit; unknown units
     * return m/s, and 10 m/s gives 36 km/h.
     */
    double getWindSpeed(String unit)
    {
        switch (unit) {
            case "km/h":
                return windSpeedMsMax * 3.6D;
            case "mph":
                return windSpeedMsMax * 2.23694D;
            case "knots":
                return windSpeedMsMax * 1.943844D;
            default:
                return windSpeedMsMax;
        }
    }

    Date getDawn()
    {
        return dawn;
    }

    double getDewPoint(String unit)
    {
        switch (unit) {
            case "F":
                return toFahrenheit(dewPointC);
            case "K":
                return dewPointC + 273.15;
            default:
                return dewPointC;
        }
    }

    Date getDusk()
    {
        return dusk;
    }

    int getWindBeaufortResId()
    {
        // Uses the current speed rounded to whole km/h: 5.5 m/s gives 19.8, rounded to 20, which
        // lands in the 4 to 5 band; negative speeds reach undefined.
        int windSpeedKmh = (int)Math.round(windSpeedMs * 3.6D);

        if(windSpeedKmh >= 0 && windSpeedKmh < 6)
        {
            return R.string.windspeed_bft_0;
        }
        else if(windSpeedKmh >= 6 && windSpeedKmh < 20)
        {
            return R.string.windspeed_bft_2_3;
        }
        else if(windSpeedKmh >= 20 && windSpeedKmh < 39)
        {
            return R.string.windspeed_bft_4_5;
        }
        else if(windSpeedKmh >= 39 && windSpeedKmh < 62)
        {
            return R.string.windspeed_bft_6_7;
        }
        else if(windSpeedKmh >= 62 && windSpeedKmh < 89)
        {
            return R.string.windspeed_bft_8_9;
        }
        else if(windSpeedKmh >= 89)
        {
            return R.string.windspeed_bft_10_12;
        }

        return R.string.undefined;
    }

    int getWindBearingResId()
    {
        // Splits the compass into 45° sectors around each direction, so 100° maps to 90; 338 and
        // above, or any negative bearing, falls through to the 360 resource.
        if(windBearing >= 0 && windBearing <= 22)
        {
            return R.string.windbearing_0;
        }
        else if(windBearing > 22 && windBearing <= 67)
        {
            return R.string.windbearing_45;
        }
        else if(windBearing > 67 && windBearing <= 112)
        {
            return R.string.windbearing_90;
        }
        else if(windBearing > 112 && windBearing <= 157)
        {
            return R.string.windbearing_135;
        }
        else if(windBearing > 157 && windBearing <= 202)
        {
            return R.string.windbearing_180;
        }
        else if(windBearing > 202 && windBearing <= 247)
        {
            return R.string.windbearing_225;
        }
        else if(windBearing > 247 && windBearing <= 292)
        {
            return R.string.windbearing_270;
        }
        else if(windBearing > 292 && windBearing <= 337)
        {
            return R.string.windbearing_315;
        }

        return R.string.windbearing_360;
    }

    double getHumidity()
    {
        return humidity;
    }

    double getPressure()
    {
        return pressureHpa;
    }

    int getCondition()
    {
        return condition;
    }

    URL getImage()
    {
        return image;
    }

    URL getImageBlurred()
    {
        return imageBlurred;
    }

    double getImageTempC()
    {
        return imageTempC;
    }

    String getLocationText()
    {
        return locationText;
    }

    String getMoonPhase()
    {
        return moonPhase;
    }

    private class WeatherImage
    {
        URL image;
        URL imageBlurred;
        URL url;
        double tempC;
        String locationText;
        int rating;
        Date creationDate;

        WeatherImage(JSONObject o) throws MalformedURLException, JSONException
        {
            // Optional fields default to NaN, empty text, rating 0 and the epoch; image and
            // imageBlurred are required and throw if missing or malformed.
            tempC = o.optDouble("tempC", Double.NaN);
            locationText = o.optString("locationText", "");
            rating = o.optInt("rating", 0);
            creationDate = new Date(o.optInt("creationDate", 0) * 1000L);
            image = new URL(o.getString("image"));
            imageBlurred = new URL(o.getString("imageBlurred"));

            try
            {
                // optString returns an empty string for a missing url, which does not parse, so a
                // missing or malformed url leaves the field null instead of failing the whole
                // image.
                url = new URL(o.optString("url"));
            }
            catch (MalformedURLException notUsed)
            {
                url = null;
            }
        }
    }
}
