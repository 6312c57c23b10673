/*
 * Stands in for Sno's weather server (not the real one): serves a folder's files over HTTPS on
 * loopback to one user, with the folder's weather.json at /weather as the current forecast.
 */
package eu.brirenia.sno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

class WeatherServer extends Dispatcher
{
    private final File folder;
    private final String authorization;

    WeatherServer(File folder, String username, String password)
    {
        this.folder = folder;
        this.authorization = Credentials.basic(username, password);
    }

    /**
     * Start a server on loopback that speaks HTTPS with a new certificate for localhost,
     * which this JVM's HttpsURLConnection is made to trust.
     */
    static MockWebServer startHttps() throws IOException
    {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());

        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.start();

        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request)
    {
        boolean isWeather = "/weather".equals(request.getPath());
        File file = new File(folder, isWeather ? "weather.json" : request.getPath());

        if(!authorization.equals(request.getHeader("Authorization")))
        {
            return new MockResponse().setResponseCode(401).setBody("Wrong username or password");
        }
        else if(!file.isFile())
        {
            return new MockResponse().setResponseCode(404).setBody("Not found");
        }

        try
        {
            byte[] body = Files.readAllBytes(file.toPath());

            if(isWeather)
            {
                // The current forecast: made now, next one in an hour, its images on this server
                JSONObject weather = new JSONObject(new String(body, StandardCharsets.UTF_8));
                long now = System.currentTimeMillis() / 1000;
                weather.put("timestamp", now).put("nextUpdate", now + 3600);
                JSONArray images = weather.getJSONArray("imgs");
                String base = "https://" + request.getHeader("Host");

                for(int i = 0; i < images.length(); i++)
                {
                    JSONObject image = images.getJSONObject(i);
                    image.put("image", base + image.getString("image"));
                    image.put("imageBlurred", base + image.getString("imageBlurred"));
                }

                body = weather.toString().getBytes(StandardCharsets.UTF_8);
            }

            return new MockResponse().setBody(new Buffer().write(body));
        }
        catch (IOException | JSONException ex)
        {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(ex.getMessage()));
        }
    }
}
