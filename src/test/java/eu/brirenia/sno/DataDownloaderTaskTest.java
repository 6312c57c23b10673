/*
 * Runs DataDownloaderTask against a local HTTPS MockWebServer and checks both sides of each
 * exchange. On the server side it checks the method, body, Authorization, User-Agent and
 * attestation headers. On the task side it checks the bytes or error text handed back. Each test
 * queues its responses, runs the task through download, then reads the recorded request and the
 * server's request count. GoogleApiClient.connectionFails is static and shared by all tests, so
 * tearDown clears it.
 */
package eu.brirenia.sno;

import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataDownloaderTaskTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server, and
     * HttpsURLConnection is set to trust that server's new certificate.
     */
    private final MockWebServer server = WeatherServer.startHttps();

    public DataDownloaderTaskTest() throws Exception
    {
    }

    @After
    public void tearDown() throws Exception
    {
        // Without this reset, a failing connection set by one test would make every later
        // attestation request fail.
        GoogleApiClient.connectionFails = false;
        server.shutdown();
    }

    /** Run a task as the app does and wait (10 s at most) for its result. */
    private DataDownloaderTask.DownloadResult download(byte[] body, int method, boolean useAttestation) throws Exception
    {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        final DataDownloaderTask.DownloadResult[] result = new DataDownloaderTask.DownloadResult[1];
        new DataDownloaderTask(new DataDownloaderTask.DownloadListener()
        {
            @Override
            public void onResult(DataDownloaderTask.DownloadResult r)
            {
                result[0] = r;
            }

            @Override
            public void onProgress(Integer progress)
            {
            }
        }).execute(new DataDownloaderTask.DownloadRequest(RuntimeEnvironment.getApplication(), server.url("/weather").url(),
                "sno", "snow", body, method, useAttestation));

        // Polls at most 1000 times, 10 ms apart (about 10 s). If no result arrives it returns
        // null, and the caller's next dereference fails.
        for(int i = 0; i < 1000 && result[0] == null; i++)
        {
            Thread.sleep(10);
            // Runs whatever has been posted to Robolectric's main looper, so the listener's
            // callback can be delivered.
            ShadowLooper.idleMainLooper();
        }

        return result[0];
    }

    @Test
    public void getsWithBasicAuthorization() throws Exception
    {
        // MockWebServer answers queued responses in order, one per request.
        server.enqueue(new MockResponse().setBody("{\"tempC\": 1}"));

        DataDownloaderTask.DownloadResult result = download(null, DataDownloaderTask.DownloadRequest.METHOD_GET, false);
        assertEquals("{\"tempC\": 1}", new String(result.data, StandardCharsets.UTF_8));

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // The Basic value expected for the username and password that download passes.
        assertEquals("Basic c25vOnNub3c=", request.getHeader("Authorization"));
        assertTrue(request.getHeader("User-Agent").startsWith("Sno/1.3 (55)"));
        // Without attestation, the instance ID header must be absent.
        assertNull(request.getHeader("X-Instance-ID"));
    }

    @Test
    public void postsTheBody() throws Exception
    {
        server.enqueue(new MockResponse().setBody("stored"));

        DataDownloaderTask.DownloadResult result = download("rating=4".getBytes(StandardCharsets.UTF_8),
                DataDownloaderTask.DownloadRequest.METHOD_POST, false);
        assertEquals("stored", new String(result.data, StandardCharsets.UTF_8));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("rating=4", request.getBody().readUtf8());
    }

    @Test
    public void reportsErrors() throws Exception
    {
        // A 401 response must give null data, with the response body as the error text.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("Wrong username or password"));

        DataDownloaderTask.DownloadResult result = download(null, DataDownloaderTask.DownloadRequest.METHOD_GET, false);
        assertNull(result.data);
        assertEquals("Wrong username or password", result.error);

        // Method code 2 is expected to be refused locally. The request count staying at 1 shows
        // nothing was sent for it.
        result = download(null, 2, false);
        assertNull(result.data);
        assertEquals("Method not implemented", result.error);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void sendsAttestation() throws Exception
    {
        server.enqueue(new MockResponse().setBody("{}"));

        assertNotNull(download(null, DataDownloaderTask.DownloadRequest.METHOD_GET, true).data);
        RecordedRequest request = server.takeRequest();

        assertNotNull(request.getHeader("X-Instance-ID"));
        // The SafetyNetApi used here returns the Base64 of the nonce it is given as its statement.
        // Decoding the header therefore gives back the nonce, which must be 16 bytes.
        assertEquals(16, Base64.decode(request.getHeader("X-SafetyNet-Attestation"), Base64.DEFAULT).length);
    }

    @Test
    public void failedApiConnectionSendsNothing() throws Exception
    {
        // blockingConnect now reports failure for every client built after this line.
        GoogleApiClient.connectionFails = true;

        DataDownloaderTask.DownloadResult result = download(null, DataDownloaderTask.DownloadRequest.METHOD_GET, true);

        assertNull(result.data);
        assertEquals("Google API connection failed", result.error);
        // Zero requests shows the task stopped before any request was made.
        assertEquals(0, server.getRequestCount());
    }
}
