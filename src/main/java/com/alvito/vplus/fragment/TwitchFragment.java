/*
 * Shows streaming settings as a short list whose rows depend on whether a token is stored under
 * "twitch_access_token" in the default shared preferences. Without a token the only row is Setup,
 * which opens TwitchOAuthFragment in the hosting PreferenceActivity. With a token, rows show the
 * stream name, stream key and chosen server, plus a row that removes the stored token and code and
 * all WebView cookies. onResume rebuilds the list and, when a token exists, runs
 * GetChannelAsyncTask with this fragment.
 */
package com.alvito.vplus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alvito.vplus.R;

public class TwitchFragment extends ListFragment {
	private ArrayAdapter<String> mArrayadapter;

	/**
	 * Labels offered in the server chooser; the index saved under "twitch_server" picks one of
	 * these for the Server row's summary.
	 */
	public static String[] serverListLocation = {
			"EU: Amsterdam, NL", "EU: Stockholm, SE",
			"US Central: San Antonio, TX",
			"US Central: Dallas, TX", "EU: Frankfurt, Germany",
			"US East: Ashburn, VA (Secondary)", "US East: Ashburn, VA",
			"US East: New York, NY", "US West: Los Angeles, CA (Secondary)",
			"US West: Los Angeles, CA", "EU: London, UK (Secondary)",
			"EU: London, UK", "US East: Miami, FL",
			"US Midwest: Chicago, IL", "Asia: Singapore",
			"US West: San Francisco, CA"};

	/**
	 * Server addresses kept beside the labels above; both arrays have 16 entries.
	 */
	public static String[] serverListAddress = {
			"rtmp://live-ams.twitch.tv/app",
			"rtmp://live-arn.justin.tv/app",
			"rtmp://live-dfw-backup.twitch.tv/app",
			"rtmp://live-dfw.twitch.tv/app",
			"rtmp://live-fra.twitch.tv/app",
			"rtmp://live-iad-backup.twitch.tv/app",
			"rtmp://live-iad.twitch.tv/app",
			"rtmp://live-jfk.twitch.tv/app",
			"rtmp://live-lax-backup.twitch.tv/app",
			"rtmp://live-lax.twitch.tv/app",
			"rtmp://live-lhr-backup.twitch.tv/app",
			"rtmp://live-lhr.twitch.tv/app",
			"rtmp://live-mia.twitch.tv/app",
			"rtmp://live-ord.twitch.tv/app",
			"rtmp://live-sin-backup.twitch.tv/app",
			"rtmp://live.twitch.tv/app"};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}


	@Override
	public void onResume ()
	{
		super.onResume();
		// Rebuilt on every resume, so coming back from TwitchOAuthFragment shows the rows for the
		// new token state.
		setListAdapter();

		String access_token = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("twitch_access_token", null);

		if (access_token != null)
		{
			GetChannelAsyncTask sendGetReqAsyncTask = new GetChannelAsyncTask(getActivity(), this);
			sendGetReqAsyncTask.execute();
		}
	}

	class TwitchArrayAdapter extends ArrayAdapter<String> {
		public TwitchArrayAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			assert v != null;
			final Activity activity = TwitchFragment.this.getActivity();
			assert activity != null;

			TextView summaryview = (TextView) v.findViewById(R.id.summary);
			// The row's label decides both which summary it shows and what a click on it does.
			String preferenceName = getItem(position);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TwitchFragment.this.getActivity());
			String stream_name = prefs.getString("twitch_stream_name", null);
			String stream_key = prefs.getString("twitch_stream_key", null);
			// Defaults to index 0 when no server has been chosen yet.
			int stream_server = prefs.getInt("twitch_server", 0);


			if (!preferenceName.equals("Setup")) {
				if (preferenceName.equals("Stream Name")) {
					// When the name or key is missing, the summary keeps whatever the layout or
					// the reused view already held.
					if (stream_name != null) {
						summaryview.setText(stream_name);
					}
				} else if (preferenceName.equals("Stream Key")) {
					if (stream_key != null) {
						summaryview.setText(stream_key);
					}
				} else if (preferenceName.equals("Server")) {
					// The stored index is used directly as an index into serverListLocation.
					summaryview.setText(serverListLocation[stream_server]);
				} else if (preferenceName.equals("Clear Settings")) {
					//empty
				}
			}

			// Set on the whole row, and set again on each getView call so a reused view acts on
			// its current position.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ListAdapter adapter = TwitchFragment.this.getListAdapter();
					assert adapter != null;
					String preferenceName = (String) adapter.getItem(position);

					if (preferenceName.equals("Setup")) {
						if (activity instanceof PreferenceActivity) {
							PreferenceActivity prefAct = (PreferenceActivity) activity;
							prefAct.startPreferenceFragment(new TwitchOAuthFragment(), true);
						}

						// Rebuilt at once, while no token exists yet, so Setup stays listed until
						// onResume runs after sign-in.
						setListAdapter();

					} else if (preferenceName.equals("Server")) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.available_servers);
						// The dialog's item index is saved unchanged, so it follows the order of
						// serverListLocation.
						builder.setItems(serverListLocation, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index position of the selected item
								PreferenceManager.getDefaultSharedPreferences(TwitchFragment.this.getActivity())
										.edit().putInt("twitch_server", which).commit();

								setListAdapter();
							}
						});
						builder.create().show();

					} else if (preferenceName.equals("Clear Settings")) {
						// Once the token is removed, the rebuild below falls back to the single
						// Setup row.
						PreferenceManager.getDefaultSharedPreferences(TwitchFragment.this.getActivity())
								.edit().remove("twitch_access_token").remove("twitch_oauth_code").commit();

						// CookieSyncManager.createInstance is called before CookieManager is used;
						// clearing all cookies means the next Setup starts without the earlier web
						// session.
						CookieSyncManager.createInstance(getActivity());
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();

						setListAdapter();
					}
				}
			});



			return v;
		}
	}

	/**
	 * Public and named like ListFragment.setListAdapter(ListAdapter), but takes no argument: it
	 * makes a new adapter, fills it according to the token state and installs it, dropping the old
	 * one.
	 */
	public void setListAdapter()
	{
		String access_token = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("twitch_access_token", null);
		mArrayadapter = new TwitchArrayAdapter(this.getActivity(),R.layout.profile_item, R.id.title);


		if (access_token == null) {
			mArrayadapter.add("Setup");
		} else {
			mArrayadapter.add("Stream Name");
			mArrayadapter.add("Stream Key");
			mArrayadapter.add("Server");
			mArrayadapter.add("Clear Settings");
		}


		setListAdapter(mArrayadapter);
	}

}
