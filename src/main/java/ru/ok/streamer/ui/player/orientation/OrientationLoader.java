/*
 * Downloads a JSON array of orientation markers from a fixed URL and hands the parsed list to a
 * listener on the main thread. run() is the entry point: fetchBody() does a blocking HTTP GET,
 * parseOrientations() turns the body into OrientationMessage objects, and the result is posted
 * through a shared main-looper Handler. A failure at either step ends run() quietly, so the
 * listener is never called. The listener field is read only inside the posted task and written
 * only through setListener(), which rejects calls off the main thread.
 */
package ru.ok.streamer.ui.player.orientation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.OrientationMessage;

public class OrientationLoader implements Runnable {
    private final String url;
    /**
     * Static, so every loader posts through one Handler bound to the main looper.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by run() on whatever thread executes it, then read by the task posted to the main
     * thread.
     */
    List<OrientationMessage> orientations;
    OrientationListener listener;

    public OrientationLoader(String url) {
        this.url = url;
    }

    /**
     * Returns null on a network error and an empty string when the status is anything other than
     * 200 or 206. Lines are joined without separators, which is harmless for JSON.
     */
    private String fetchBody() {
        StringBuilder sb = new StringBuilder();

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            if ((response == HttpURLConnection.HTTP_OK) || (response == HttpURLConnection.HTTP_PARTIAL)) {
                is = urlConnection.getInputStream();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (UnknownHostException e) {
            Log.e("OrientationLoader", "err", e);
            return null;
        } catch (IOException e) {
            Log.e("OrientationLoader", "err", e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("OrientationLoader", "error closing connection", e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * One malformed element, such as a missing "sts" or "orientation" key, discards the whole list
     * and returns null instead of a partial result.
     */
    private List<OrientationMessage> parseOrientations(String body) {
        List<OrientationMessage> result = new ArrayList<>();

        try {
            JSONArray markerList = new JSONArray(body);
            for (int i = 0; i < markerList.length(); i++) {

                JSONObject markerObj = markerList.getJSONObject(i);

                long sts = markerObj.getLong("sts");
                int orientation = markerObj.getInt("orientation");
                // Keeps multiples of 90, including 0, 180, 270 and negative values like -90; a
                // value such as 45 is dropped without error.
                if (orientation % 90 == 0) {//ignore any other cases
                    OrientationMessage message = new OrientationMessage(orientation, sts, false);
                    result.add(message);
                }
            }
        } catch (JSONException e) {
            Log.e("OrientationLoader", "err", e);
            return null;
        }
        return result;
    }

    @Override
    public void run() {
        String body = fetchBody();
        if (body == null) {
            return;
        }

        orientations = parseOrientations(body);
        if (orientations == null) {
            return;
        }

        // The callback is posted rather than called directly, so the listener runs on the main
        // thread and reads the listener field there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A listener set after this task has run is never notified of these results.
                if (listener == null) {
                    return;
                }
                listener.onOrientationsLoaded(orientations);
            }
        });
    }

    public interface OrientationListener {
        void onOrientationsLoaded(List<OrientationMessage> orientations);
    }


    public void setListener(OrientationListener listener) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("expected main thread");
        }
        this.listener = listener;
    }
}
