/*
 * Fetches one leaderboard as text over HTTP in the background, then on the UI thread parses it
 * into names and scores and broadcasts the outcome. doInBackground picks the query from the
 * leaderboard id, and createHttpConnection performs the GET and records responseCode.
 * onPostExecute combines that code with the result of parse to set the status of a Msg_Highscores
 * message tagged with the caller's requestId.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHighscoresTask extends AsyncTask<Integer, Void, String> {
    public static final int LeaderboardId_Daily = 1;
    public static final int LeaderboardId_Weekly = 2;
    public static final int LeaderboardId_AllTime = 3;

    /**
     * Set by the caller before execute and copied into the result message, so replies can be
     * matched to their requests.
     */
    public int requestId;

    /**
     * Written on the background thread and read in onPostExecute; it stays 0 when no response
     * arrives, which marks the result as failed.
     */
    private int responseCode = 0;

    @Override
    protected String doInBackground(Integer... leaderboardId) {
        StringBuffer output = new StringBuffer("");
        try {
            String url = "";
            if (leaderboardId[0] == LeaderboardId_Daily) {
                    url = "http://scores.example/webservices/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_Daily);
            } else if (leaderboardId[0] == LeaderboardId_Weekly) {
                    url = "http://scores.example/webservices/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_Weekly);
            } else if (leaderboardId[0] == LeaderboardId_AllTime) {
                    url = "http://scores.example/webservices/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_AllTime);
            } else {
                // An unknown id leaves url empty; new URL("") then throws, the catch prints it and
                // an empty string is returned, which counts as failure because responseCode stays
                // 0.
                Log.e("GetHighscoresTask.doInBackground", "Invalid leader board id passed: " + leaderboardId[0]);
            }
            InputStream stream = createHttpConnection(url);
            // The stream is null for any non-200 response, leaving output empty.
            if (stream != null){
                // Lines are appended with their line breaks dropped, so the parser sees one
                // continuous string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    String s = "";
                    while ((s = reader.readLine()) != null) output.append(s);
                } finally {
                    reader.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.toString();
    }

    private InputStream createHttpConnection(String urlString) throws Exception {
        InputStream stream = null;
        URL url = new URL(urlString);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

        // Only the connect phase is bounded, at 10 seconds.
        httpConnection.setConnectTimeout(10000);
        httpConnection.setRequestMethod("GET");
        httpConnection.connect();

        responseCode = httpConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            stream = httpConnection.getInputStream();
        }

        return stream;
    }

    // Expects "|datastart|name`score|...|dataend|"
    private boolean parse(String output, Messages.MsgHighscoresData highScoresData) {
        // Both tags only need to occur somewhere in the text; their positions are not checked.
        boolean hasData = false;
        if (!output.isEmpty()) {
            boolean hasStartTag = false;
            boolean hasEndTag = false;
            if (output.indexOf("|datastart|") > -1) {
                hasStartTag = true;
            }
            if (output.indexOf("|dataend|") > -1) {
                hasEndTag = true;
            }
            if (hasStartTag && hasEndTag) {
                // "|datastart|a`1|b`2|dataend|" splits into "", "datastart", "a`1", "b`2",
                // "dataend" with the trailing empty piece dropped, so len 5 gives 5-3=2 entries,
                // read from indexes 2 and 3.
                String []parts = output.split("\\|");
                if (parts != null) {
                    int len = parts.length;
                    if (len > 3) {
                        highScoresData.names = new String[len - 3];
                        highScoresData.scores = new int[len - 3];

                        for (int i = 2; i < parts.length - 1; i++) {
                            String []pair = parts[i].split("`");
                            // An entry without exactly one backquote leaves its slot null and 0,
                            // while a non-numeric score stores "" and 0.
                            if (pair.length == 2) {
                                try {
                                    highScoresData.names[i - 2] = pair[0];
                                    highScoresData.scores[i - 2] = Integer.parseInt(pair[1]);
                                } catch (Exception e) {
                                    highScoresData.names[i - 2] = "";
                                    highScoresData.scores[i - 2] = 0;
                                }
                            }
                        }
                        // hasData is true even when every entry was malformed.
                        hasData = true;
                    }
                }
            }
        }
        return hasData;
    }

    @Override
    protected void onPostExecute(String output) {
        Messages.MsgHighscoresData highscoresData = new Messages.MsgHighscoresData();

        boolean success = (responseCode == HttpURLConnection.HTTP_OK);

        if (success) {
            // Status 1 needs both an HTTP 200 response and parse returning true.
            success = parse(output, highscoresData);
        }

        highscoresData.requestId = requestId;
        highscoresData.status = (success ? 1 : 0);
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Highscores, highscoresData, 0, 0);
    }
}
