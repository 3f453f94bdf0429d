/*
 * Runs one authorised GET on a background thread and hands the body to the main thread. There the
 * JSON fields name and stream_key are written to default shared preferences. doInBackground
 * returns null on an IO failure, and onPostExecute then does nothing. The fragment is refreshed
 * only while it is still attached to an activity, so the task can finish after its screen has
 * closed.
 */
package com.alvito.vplus.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's channel with the stored access token, stores its stream name and
 * key, and refreshes the given fragment, if any.
 */
public class GetChannelAsyncTask extends AsyncTask<Void, Void, String> {
    Context context;
    /**
     * May be null; then only the preferences are updated.
     */
    TwitchFragment fragment;

    public GetChannelAsyncTask(Context context, TwitchFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    protected String doInBackground(Void... params) {
        String access_token = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("twitch_access_token", null);

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(TwitchOAuthFragment.twitchApi() + "/channel");
        httpGet.setHeader("Authorization", "OAuth " + access_token);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // The whole body is read here, on the background thread, before finally shuts the
            // connection manager down.
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (IOException ioe) {
            System.out.println("Exception caz of HttpResponse :" + ioe);
            ioe.printStackTrace();
        } finally {
            // Runs after success and failure alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // result is null when the channel request failed
        if (result != null) {
            try {
                JSONObject rootJObj = new JSONObject(result);
                // commit writes synchronously, so the name and key are stored before the fragment
                // is refreshed.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("twitch_stream_name", rootJObj.getString("name"))
                        .putString("twitch_stream_key", rootJObj.getString("stream_key"))
                        .commit();
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.setListAdapter();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
