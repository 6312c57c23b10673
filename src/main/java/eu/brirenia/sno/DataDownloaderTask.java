/*
 * Runs one HTTPS GET or POST on a background thread and hands the outcome to a listener.
 * doInBackground takes the first request. If asked, it connects a Google API client with SafetyNet
 * and adds an instance ID and a fresh attestation as headers, beside the Basic credentials and
 * user agent built in DownloadRequest. On HTTP 200 the body bytes go into DownloadResult.data;
 * otherwise data is null and error holds the error body or the exception message. onPostExecute
 * then passes that result to the listener given to the constructor.
 */
package eu.brirenia.sno;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask that downloads data from a remote host.
 */
class DataDownloaderTask extends AsyncTask<DataDownloaderTask.DownloadRequest, Integer, DataDownloaderTask.DownloadResult>
{
    /**
     * Called from onPostExecute and onProgressUpdate with no null check, so the constructor needs
     * a non-null listener.
     */
    private DownloadListener listener;

    DataDownloaderTask(DownloadListener l)
    {
        super();
        listener = l;
    }

    /**
     * Request attestation from Google SafetyNet API.
     *
     * @return Attestation statement (JWT) or null on failure, see log file for details.
     */
    private String requestAttestation(GoogleApiClient mGoogleApiClient)
    {
        String attestation = null;
        // The nonce is new random bytes on every call; SafetyNet embeds it in the signed statement
        // it returns.
        SecureRandom secureRandom = new SecureRandom();
        byte[] nonce = new byte[16];

        secureRandom.nextBytes(nonce);

        // await() blocks until SafetyNet answers, which is why this is only called from
        // doInBackground.
        SafetyNetApi.AttestationResult attestationResult =
                SafetyNet.SafetyNetApi.attest(mGoogleApiClient, nonce).await();

        // On failure the status is logged and null returned; the caller then sends the request
        // without the attestation header.
        if(!attestationResult.getStatus().isSuccess())
        {
            Log.w("DataDownloaderTask", "requestAttestation: failed "+attestationResult.getStatus());
        }
        else
        {
            attestation = attestationResult.getJwsResult();
        }

        return attestation;
    }

    /** Read complete byte stream from an input stream **/
    private byte[] readStream(InputStream inputStream) throws IOException
    {
        // Copies in 16 KB chunks until read returns -1 at end of stream, so the whole body ends up
        // in memory at once.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int bytesRead;

        // Bytes read for this iteration
        while ((bytesRead = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }

        return byteArrayOutputStream.toByteArray();
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... req)
    {
        // Only the first request is used; further arguments are ignored.
        DownloadRequest request = req[0];
        DownloadResult result = new DownloadResult();
        HttpsURLConnection connection = null;
        GoogleApiClient mGoogleApiClient = null;

        if(request.useAttestation) {
            mGoogleApiClient = new GoogleApiClient.Builder(request.context)
                    .addApi(SafetyNet.API)
                    .build();

            // blockingConnect waits on this background thread; on failure the task returns the
            // error at once and no HTTP request is made.
            if (!mGoogleApiClient.blockingConnect().isSuccess()) {
                result.data = null;
                result.error = "Google API connection failed";

                return result;
            }
        }

        try
        {
            connection = (HttpsURLConnection) request.url.openConnection();
            // Headers must be set before the body is written or the connection opened, so all of
            // them come first.
            connection.setRequestProperty("Authorization", request.authorization);
            connection.setRequestProperty("User-Agent", request.userAgent);

            if(request.useAttestation) {
                // The instance ID header is sent even when the attestation below comes back null.
                connection.setRequestProperty("X-Instance-ID", InstanceID.getInstance(request.context).getId());
                String attestation = requestAttestation(mGoogleApiClient);

                if (attestation != null) {
                    connection.setRequestProperty("X-SafetyNet-Attestation", attestation);
                }
            }

            if(request.method == DownloadRequest.METHOD_GET)
            {
                connection.setRequestMethod("GET");
            }
            else if(request.method == DownloadRequest.METHOD_POST)
            {
                connection.setRequestMethod("POST");
                // setDoOutput(true) must precede getOutputStream, and writing the body already
                // starts the request.
                connection.setDoOutput(true);
                DataOutputStream body = new DataOutputStream(connection.getOutputStream());
                body.write(request.body);
            }
            else
            {
                // An unknown method code returns before connecting; the finally block still
                // releases the connection and client.
                result.data = null;
                result.error = "Method not implemented";

                return result;
            }

            connection.connect();

            // Any status other than 200 is reported as an error
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                result.data = readStream(connection.getInputStream());
            }
            else {
                result.data = null;
                // A non-200 response carries its text in the error stream, decoded here as UTF-8
                // into the error field.
                result.error = new String(readStream(connection.getErrorStream()), "UTF-8");
            }
        }
        catch (IOException ex)
        {
            // Any I/O failure, including while reading the error stream, leaves data null and
            // error set to the exception message.
            ex.printStackTrace();
            result.data = null;
            result.error = ex.getMessage();
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }

            // The client exists only when attestation was requested, so it is disconnected only in
            // that case.
            if(request.useAttestation) {
                mGoogleApiClient.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult res)
    {
        super.onPostExecute(res);
        // AsyncTask runs this on the main thread, so the listener may update the UI directly.
        listener.onResult(res);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        // Only the first progress value is forwarded.
        listener.onProgress(values[0]);
    }

    @Override
    protected void onCancelled(DownloadResult res)
    {
        super.onCancelled(res);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    interface DownloadListener
    {
        void onResult(DownloadResult result);
        void onProgress(Integer progress);
    }

    /**
     * data is non-null only after HTTP 200; error stays null in that case.
     */
    class DownloadResult
    {
        byte[] data;
        String error;
    }

    static class DownloadRequest {
        static final int METHOD_GET = 0;
        static final int METHOD_POST = 1;
        final Context context;
        final URL url;
        final String username;
        final String password;
        final byte[] body;
        final int method;
        final String userAgent;
        final String authorization;
        final boolean useAttestation;

        DownloadRequest(Context context, URL url, String username, String password, byte[] body, int method, boolean useAttestation) {
            this.context = context;
            this.url = url;
            this.username = username;
            this.password = password;
            this.body = body;
            this.method = method;
            // Yields "Sno/1.3 (55) " followed by the system http.agent property.
            this.userAgent = String.format(Locale.ROOT, "Sno/%s (%d) %s", "1.3", 55, System.getProperty("http.agent"));
            // HTTP Basic credentials: "username:password" as bytes in the platform charset, Base64
            // without line breaks; user "a" with password "b" gives "Basic YTpi".
            this.authorization = "Basic " + Base64.encodeToString(String.format(Locale.ROOT, "%s:%s", username, password).getBytes(), Base64.NO_WRAP);
            this.useAttestation = useAttestation;
        }
    }
}
