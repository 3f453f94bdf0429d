/*
 * Runs the authorization-code sign-in in a WebView, then exchanges the code for an access token.
 * onViewCreated loads the authorize page built from twitchApi(), the client id, the localhost
 * redirect and the scopes. TwitchWebViewClient checks every navigation for "code="; when it finds
 * one it stops loading, saves the code as "twitch_oauth_code" and starts SendPostReqAsyncTask.
 * That task posts the code to the token endpoint off the main thread, stores the returned
 * "access_token" in the default shared preferences, starts GetChannelAsyncTask, and pops the back
 * stack so the previous screen shows again.
 */
package com.alvito.vplus.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchOAuthFragment extends WebViewFragment {
    public static final String OAUTH_CLIENT = "YOUR_TWITCH_CLIENT_ID";
    private static final String OAUTH_REDIRECT_URI = "http://localhost";
    private static final String OAUTH_SECRET = "YOUR_TWITCH_CLIENT_SECRET";
    /**
     * Appended to the authorize URL as is, space included.
     */
    private static final String TWITCH_SCOPES = "channel_read channel_editor";

    /**
     * Base address of the Twitch API, read from the system property twitch.api.
     */
    static String twitchApi() {
        // Falls back to the built-in base when the property is unset; both the authorize URL and
        // the token URL are built from this value.
        return System.getProperty("twitch.api", "https://api.twitch.tv/kraken");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		WebView webViewOauth = this.getWebView();
		assert webViewOauth != null;
		WebSettings webSettings = webViewOauth.getSettings();
		assert webSettings != null;

		// Query values are joined without encoding; the OAuth token request must send the same
		// redirect value, which SendPostReqAsyncTask does.
		webViewOauth.loadUrl(twitchApi() + "/oauth2/authorize/?response_type=code" +
				"&client_id=" + OAUTH_CLIENT +
				"&redirect_uri=" + OAUTH_REDIRECT_URI +
				"&scope=" + TWITCH_SCOPES);

		// Every later navigation, including the redirect that carries the code, goes through this
		// client.
		webViewOauth.setWebViewClient(new TwitchWebViewClient(getActivity()));

		webSettings.setJavaScriptEnabled(true);
	}

    private class TwitchWebViewClient extends WebViewClient {

        Context context;

        TwitchWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean stopLoading = false;

            if (url.contains("code=")) {
                String[] paths = url.split("code=");
                if (paths.length > 1) {
                    String[] code = paths[1].split("&");

                    SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask(this.context);
                    // The code is the task's only argument, read back as params[0].
                    sendPostReqAsyncTask.execute(code[0]);

                    // Written with commit at the same time as the token request starts; Clear
                    // Settings in TwitchFragment removes it.
                    PreferenceManager.getDefaultSharedPreferences(
                            this.context).edit()
                            .putString("twitch_oauth_code", code[0])
                            .commit();
                }
                stopLoading = true;
            }
            return stopLoading;
        }
    }

    /**
     * Sends the token request on a background thread; onPostExecute then handles the reply on the
     * main thread.
     */
    class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
        Context context;

        SendPostReqAsyncTask(Context context) {
            this.context = context;
        }
        @Override
        protected String doInBackground(String... params) {
            String code = params[0];

            // A new client for each request; the finally block below shuts down its connection
            // manager on every path.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(twitchApi() + "/oauth2/token"); // url is of api
            List<NameValuePair> nameValuePairList = new ArrayList<>();
            nameValuePairList.add(new BasicNameValuePair("client_id", TwitchOAuthFragment.OAUTH_CLIENT));
            nameValuePairList.add(new BasicNameValuePair("client_secret", OAUTH_SECRET));
            nameValuePairList.add(new BasicNameValuePair("grant_type", "authorization_code"));
            nameValuePairList.add(new BasicNameValuePair("redirect_uri", OAUTH_REDIRECT_URI));
            nameValuePairList.add(new BasicNameValuePair("code", code));
            try {
                // Url Encoding the POST parameters
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
                httpPost.setEntity(urlEncodedFormEntity);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String bufferedStrChunk = null;
                    // Reads the whole body and joins lines with no separator, which leaves a JSON
                    // body's meaning unchanged.
                    while((bufferedStrChunk = bufferedReader.readLine()) != null){
                        stringBuilder.append(bufferedStrChunk);
                    }
                    // The finally block still runs after this return and closes the connection.
                    return stringBuilder.toString();
                } catch (ClientProtocolException cpe) {
                    System.out.println("First Exception caz of HttpResponese :" + cpe);
                    cpe.printStackTrace();
                } catch (IOException ioe) {
                    System.out.println("Second Exception caz of HttpResponse :" + ioe);
                    ioe.printStackTrace();
                }
            } catch (UnsupportedEncodingException uee) {
                System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + uee);
                uee.printStackTrace();
            } finally {
                // Closes the connection and the response stream read from it
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only after one of the caught exceptions; onPostExecute treats null as a
            // failed request.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is null when the token request failed
            if (result != null) {
                try {
                    JSONObject rootJObj = new JSONObject(result);
                    // getString throws JSONException when the reply has no "access_token" key, for
                    // example an error reply, so no token is stored; the catch only logs it.
                    String access_token = rootJObj.getString("access_token");
                    PreferenceManager.getDefaultSharedPreferences(
                            this.context).edit()
                            .putString("twitch_access_token", access_token)
                            .commit();

                    if (access_token != null) {
                        GetChannelAsyncTask sendGetReqAsyncTask = new GetChannelAsyncTask(context, null);
                        sendGetReqAsyncTask.execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Pops whether or not the exchange succeeded, unless the user already left. The
            // previous screen then rebuilds its list in onResume.
            if (getActivity() != null)
                getActivity().getFragmentManager().popBackStack();
        }
    }

}
