/*
 * Sends a blocking HTTP GET, off the UI thread, to the URL in the first argument and returns the
 * status code. An exception thrown before a response code is read is logged and leaves the result
 * at 0.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Submits a score by sending a GET to the given URL; returns the response code (0 on failure).
 */
public class SubmitHighscoreTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... url) {
        int responseCode = 0;
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url[0]).openConnection();
            // Connecting may take up to 10 s before it fails.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body is read to its end and discarded, which lets HttpURLConnection reuse
                // the connection.
                InputStream stream = httpConnection.getInputStream();
                while (stream.read() != -1) {
                }
                stream.close();
            }
            httpConnection.disconnect();
        } catch (Exception e) {
            Log.e("SubmitHighscoreTask", "Failed to submit highscore!");
        }
        return responseCode;
    }
}
