/*
 * Lists the saved profile names from ProfileManager and lets the user add, select or edit
 * profiles. setListAdapter rebuilds the list from ProfileManager when the activity is created and
 * after each new profile. Adding a profile asks for a name and refuses a name ProfileManager
 * already holds. It asks for a camera only when Util.getCameras returns more than one entry,
 * stores a profile with fixed defaults, then opens a ProfileFragment for it in the hosting
 * SettingsActivity. Each row has two tap targets: the left part stores the name under "profile" in
 * the default shared preferences, and the settings part opens that profile's editor.
 */
package com.alvito.vplus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.alvito.vplus.R;
import com.alvito.vplus.Util;
import com.alvito.vplus.activity.SettingsActivity;
import com.alvito.vplus.data.Profile;
import com.alvito.vplus.manager.ProfileManager;

public class ProfileListFragment extends ListFragment
{

    private ArrayAdapter<String> mArrayadapter;
    private static final int MENU_ADD_PROFILE = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the Add Profile action never
		// appears.
		setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setListAdapter();
    }

    private void setListAdapter()
    {
        // A new adapter on each call, so the list holds only what ProfileManager returns now and
        // nothing left over from the previous adapter.
        mArrayadapter = new ProfileArrayAdapter(getActivity(),R.layout.profile_list_item, R.id.profile_item_title);
        mArrayadapter.addAll(ProfileManager.get(getActivity()).getProfileNames());
        setListAdapter(mArrayadapter);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
		// Using Menu.FIRST as the id lets onOptionsItemSelected tell this item apart from items
		// the activity adds.
		menu.add	(0,MENU_ADD_PROFILE,0,"Add Profile")
				.setIcon(android.R.drawable.ic_menu_add)
				.setAlphabeticShortcut('a')
				.setShowAsAction(	MenuItem.SHOW_AS_ACTION_IF_ROOM
						|	MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case MENU_ADD_PROFILE:
				onAddProfileClicked();
				break;

			default:
				// Other ids go to the superclass, and its result is returned so unhandled items
				// can reach other handlers.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void onAddProfileClicked() {
		final Context context = this.getActivity();
		// getActivity returns null once the fragment is detached; the click then does nothing.
		if (context != null) {
			final EditText entry = new EditText(context);
			entry.setSingleLine();

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.menu_add_profile);
			dialog.setMessage(R.string.add_profile_name_prompt);
			dialog.setView(entry);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The name is used exactly as typed, empty text included; the only
							// name refused, with a toast, is one ProfileManager already returns a
							// profile for.
							final String name = entry.getText().toString();
							final ProfileManager pm = ProfileManager.get(getActivity());

							/* Check for duplicate profile names */
							if (pm.get(name) == null) {
								final String[] cameras = Util.getCameras();
								// With exactly one camera there is no chooser and camera 0 is
								// used; otherwise the tapped item's index, in the order
								// Util.getCameras returned, becomes the camera id.
								if (cameras.length == 1) {
									addProfile(name, 0);
									// The cast requires the host to be a SettingsActivity; any
									// other host throws ClassCastException here.
									final SettingsActivity activity = (SettingsActivity) getActivity();
									activity.startPreferenceFragment(new ProfileFragment(name), true);
									// Rebuilds the list from ProfileManager, replacing the adapter
									// that addProfile has just appended to.
									setListAdapter();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Choose Camera");
									builder.setItems(cameras, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											addProfile(name, which);
											final SettingsActivity activity = (SettingsActivity) getActivity();
											activity.startPreferenceFragment(new ProfileFragment(name), true);
											setListAdapter();
										}
									});
									builder.create().show();
								}
							} else {
								Toast.makeText(getActivity(), R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog.setNegativeButton(android.R.string.cancel, null);

			dialog.create().show();
		}
	}

	/**
	 * Stores a profile under the given name with fixed defaults: H264 at 640 by 480, 20 frames,
	 * video quality 35, audio on at quality 25, and the chosen camera id. pm.set replaces anything
	 * already stored under that name, so callers check for duplicates first.
	 */
	private void addProfile(String profile, int cameraID) {
		final ProfileManager pm = ProfileManager.get(getActivity());
		Profile defProfile = new Profile();

		defProfile.codecName = "H264";
		defProfile.video_width = 640;
		defProfile.video_height = 480;
		defProfile.video_frames = 20;
		defProfile.video_quality = 35;
		defProfile.audio_enabled = true;
		defProfile.audio_quality = 25;
		defProfile.cameraID = cameraID;
		pm.set(profile, defProfile);
		mArrayadapter.add(profile);
	}

    /**
     * Adds click handlers to the two areas of each row view that ArrayAdapter builds.
     */
    class ProfileArrayAdapter extends ArrayAdapter<String> {
        public ProfileArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses the row and puts the name into
            // R.id.profile_item_title.
            View v = super.getView(position, convertView, parent);
			assert v != null;

            View titleview = v.findViewById(R.id.profile_list_item_left);
            // Handlers are set again on every getView call, so a reused row acts on the position
            // it is now showing.
            titleview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
                {

                    ListAdapter adapter = ProfileListFragment.this.getListAdapter();
                    assert adapter != null;
                    // The name is read from the list adapter at click time, at the position this
                    // row was bound to.
                    String profile = (String) adapter.getItem(position);
					Activity activity = ProfileListFragment.this.getActivity();
					assert activity != null;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					// commit writes synchronously before the toast is shown.
					prefs.edit().putString("profile", profile).commit();
					Toast.makeText(ProfileListFragment.this.getActivity(), "Profile changed to " + profile, Toast.LENGTH_SHORT).show();

                }
            });


            View settingsview = v.findViewById(R.id.quickedit_settings);
            settingsview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ListAdapter adapter = ProfileListFragment.this.getListAdapter();
                    assert adapter != null;
                    String profile = (String) adapter.getItem(position);
                    SettingsActivity activity = (SettingsActivity) ProfileListFragment.this.getActivity();
                    assert activity != null;
                    activity.startPreferenceFragment(new ProfileFragment(profile), true);
                }
            });

			return v;
        }

    }

}
