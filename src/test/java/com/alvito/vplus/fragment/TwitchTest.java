/*
 * Robolectric tests of the Twitch section's sign-in against a local TwitchApiServer. A new server
 * is started for each test and passed to the app through the system property twitch.api. signIn
 * plays the browser: it fetches the authorize URL the web view loaded, takes the redirect that
 * carries a code, and hands that redirect to the web view's client. settle then polls until the
 * app's background requests have saved a preference. The tests cover the stored name and key, the
 * server choice, clearing, a back press mid-request, and refused codes or tokens.
 */
package com.alvito.vplus.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.alvito.vplus.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import twitch.TwitchApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TwitchTest extends SettingsTestBase {
    private TwitchApiServer api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port, which address() then reports.
        api = new TwitchApiServer(0);
        System.setProperty("twitch.api", api.address());
    }

    @After
    public void stopApi() {
        api.stop();
        // Clearing the property keeps one test's server address from reaching the next test.
        System.clearProperty("twitch.api");
    }

    /** The browser's part: opens the sign-in page and hands its redirect to the web view's client. */
    static void signIn(TwitchOAuthFragment oauth, String code) throws Exception {
        WebView webView = oauth.getWebView();
        String redirect = "http://localhost/?code=" + code;
        // A given code skips the server and builds the redirect directly, so a test can send a
        // code the server never issued.
        if (code == null) {
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
            // Redirects are not followed, so the 302 can be checked and its Location read; the
            // target itself is never fetched.
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            redirect = page.getHeaderField("Location");
        }
        // true means the client took over the redirect itself instead of letting the web view load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
    }

    /** Lets the app's background requests finish and their results reach the main thread. */
    static void settle(SettingsActivity settings, String key) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // At most 100 waits of 50 ms, about five seconds. shown() idles on each pass, so results
        // posted to the main thread get delivered. A timeout fails nothing here; the later
        // assertions do.
        for (int i = 0; i < 100 && !(shown(settings) instanceof TwitchFragment && prefs.contains(key)); i++)
            Thread.sleep(50);
    }

    @Test
    public void signInStoresChannelAndClearForgetsIt() throws Exception {
        SettingsActivity settings = openSettings();
        TwitchFragment twitch = (TwitchFragment) openSection(settings, "Twitch");
        // Before sign-in the section holds a single Setup row.
        assertEquals(1, twitch.getListAdapter().getCount());
        row(twitch, "Setup").performClick();
        signIn((TwitchOAuthFragment) shown(settings), null);
        settle(settings, "twitch_stream_key");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The live_ prefix comes from the server's channel reply, so this proves the key came
        // through the whole sign-in chain.
        assertTrue(prefs.getString("twitch_stream_key", "").startsWith("live_"));
        twitch = (TwitchFragment) shown(settings);
        assertEquals(prefs.getString("twitch_stream_name", null), summary(twitch, "Stream Name"));
        assertEquals(prefs.getString("twitch_stream_key", null), summary(twitch, "Stream Key"));

        row(twitch, "Server").performClick();
        // The chosen position is stored as twitch_server, and the summary shows the matching entry
        // of serverListLocation.
        choose(3);
        assertEquals(3, prefs.getInt("twitch_server", 0));
        assertEquals(TwitchFragment.serverListLocation[3], summary(twitch, "Server"));

        // Clearing drops the access token and brings back the Setup row.
        row(twitch, "Clear Settings").performClick();
        assertNull(prefs.getString("twitch_access_token", null));
        assertEquals("Setup", twitch.getListAdapter().getItem(0));
    }

    @Test
    public void backDuringTokenRequestStillStoresChannel() throws Exception {
        SettingsActivity settings = openSettings();
        row((TwitchFragment) openSection(settings, "Twitch"), "Setup").performClick();
        signIn((TwitchOAuthFragment) shown(settings), null);
        // The back key, as Activity.onBackPressed does it (Robolectric's shadow only finishes).
        settings.getFragmentManager().popBackStackImmediate();
        // Even with the sign-in fragment popped, the request already started still saves the
        // stream key.
        settle(settings, "twitch_stream_key");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).contains("twitch_stream_key"));
    }

    @Test
    public void refusedCodeStoresNoToken() throws Exception {
        SettingsActivity settings = openSettings();
        row((TwitchFragment) openSection(settings, "Twitch"), "Setup").performClick();
        signIn((TwitchOAuthFragment) shown(settings), "made-up");
        // settle waits on the code key rather than the stream key, which never appears when the
        // code is refused.
        settle(settings, "twitch_oauth_code");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertNull(prefs.getString("twitch_access_token", null));
        assertEquals("Setup", ((TwitchFragment) shown(settings)).getListAdapter().getItem(0));
    }

    @Test
    public void unknownTokenStoresNoChannel() throws Exception {
        SettingsActivity settings = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // commit writes at once, so the token is there before the section opens. The server never
        // issued this token, so its channel call is answered with 401.
        prefs.edit().putString("twitch_access_token", "made-up").commit();
        openSection(settings, "Twitch");
        // No preference appears on this path, so there is nothing to poll for. A fixed wait and
        // then idle let the refused request finish.
        Thread.sleep(500);
        idle();
        assertNull(prefs.getString("twitch_stream_key", null));
    }
}
