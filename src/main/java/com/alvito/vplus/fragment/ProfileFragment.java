/*
 * Shows and edits one stored streaming profile as a list of eight labelled rows. Each time a row
 * is drawn, its summary is read from ProfileManager using the name held in profileName. Tapping a
 * row opens a dialog, seek bar or checkbox that writes the changed Profile back with
 * ProfileManager.set and then rebuilds the adapter so every summary is redrawn. Camera choices
 * open the camera briefly to read its supported preview sizes. profileName is the only state kept
 * across recreation, through the instance Bundle, and the options menu can delete the profile and
 * leave the screen.
 */
package com.alvito.vplus.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvito.vplus.R;
import com.alvito.vplus.Util;
import com.alvito.vplus.data.Profile;
import com.alvito.vplus.manager.ProfileManager;

import java.util.List;

public class ProfileFragment extends ListFragment {
	/**
	 * Item id given to the delete entry in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_DELETE_PROFILE = 1;
	/**
	 * Key for every ProfileManager lookup in this fragment; the rename dialog replaces it, so
	 * later reads and writes follow the new name.
	 */
	String profileName;
	/**
	 * Replaced with a fresh adapter on every call to setListAdapter().
	 */
	private ArrayAdapter<String> mArrayadapter;

	/**
	 * Items are the row label strings themselves, and getView branches on those labels to pick
	 * both the summary text and the tap behaviour.
	 */
	class ProfileArrayAdapter  extends ArrayAdapter<String> {
		public ProfileArrayAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The base adapter fills R.id.title with the label; this method fills only the
			// summary, the widget area and the click listener.
			View v = super.getView(position, convertView, parent);
			assert v != null;

			final Activity activity = getActivity();
			assert activity != null;
			TextView summaryview = (TextView)v.findViewById(R.id.summary);
			// A recycled row view may still hold the Audio Enabled checkbox.
			((RelativeLayout)v.findViewById(R.id.widget)).removeAllViews();

			// The profile is fetched again for every row drawn, so summaries always show what
			// ProfileManager holds after the last edit.
			Profile profile = ProfileManager.get(getActivity()).get(profileName);

			String preferenceName = getItem(position);

			if (preferenceName.equals("Name")) {
				summaryview.setText(profileName);
			} else if (preferenceName.equals("Server")) {
				// 0 means a manually entered address, shown as stored; 1 and 2 show fixed service
				// names; any other value shows an empty summary.
				switch (profile.server_type) {
				case 0:
					summaryview.setText(profile.server_address);
					break;
				case 1:
					summaryview.setText("Twitch");
					break;
				case 2:
					summaryview.setText("Justin.tv");
					break;
				default:
					summaryview.setText("");
				}
			} else if (preferenceName.equals("Camera")) {
				// Id 0 shows "Primary", 1 shows "Secondary", and every other id shows "Tertiary".
				if (profile.cameraID == 0)
					summaryview.setText("Primary");
				else if (profile.cameraID == 1)
					summaryview.setText("Secondary");
				else
					summaryview.setText("Tertiary");
			} else if (preferenceName.equals("Resolution")) {
				summaryview.setText(profile.video_width + "x" + profile.video_height);
			} else if (preferenceName.equals(ProfileFragment.VIDEO_QUALITY_COMPRESSION)) {
				summaryview.setText(ProfileFragment.this.getQualityDescription(profile.video_quality));
			} else if (preferenceName.equals("Video Frame Rate")) {
				summaryview.setText("" + profile.video_frames);
			} else if (preferenceName.equals("Audio Enabled")) {
				summaryview.setText(profile.audio_enabled ? "True" : "False");

				RelativeLayout widgetHost = (RelativeLayout)v.findViewById(R.id.widget);

				// A new checkbox is built on each redraw and placed in the widget area cleared
				// above, so only one is present at a time.
				CheckBox checkBox = new CheckBox(activity);
				checkBox.setChecked(profile.audio_enabled);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ProfileManager pm = ProfileManager.get(getActivity());
						Profile profile = pm.get(profileName);
						profile.audio_enabled = isChecked;
						pm.set(profileName, profile);
						// Rebuilding the list redraws the summary so its True/False text matches
						// the new checkbox state.
						setListAdapter();
					}
				});
				widgetHost.addView(checkBox);
			} else if (preferenceName.equals(ProfileFragment.AUDIO_QUALITY_COMPRESSION)) {
				summaryview.setText(ProfileFragment.this.getQualityDescription(profile.audio_quality));
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListAdapter adapter = getListAdapter();
					assert adapter != null;
					// The label is read again from the current adapter by position when the tap
					// happens, not at draw time.
					String preferenceName = (String)adapter.getItem(position);

					if (preferenceName.equals("Name")) {
						final EditText entry = new EditText(activity);
						entry.setSingleLine();
						entry.setText(profileName);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.menu_edit_profile_name);
						builder.setMessage(R.string.edit_profile_name_prompt);
						builder.setView(entry);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String oldName = profileName;
								String newName = entry.getText().toString();
								// Confirming an unchanged name does nothing, so the profile is not
								// deleted and stored again under the same key.
								if (newName.equals(oldName)) return;

								ProfileManager pm = ProfileManager.get(getActivity());
								Profile profile = pm.get(oldName);
								profile.name = newName;
								// The rename goes ahead only when no profile exists under the new
								// name: the old entry is deleted, profileName moves to the new
								// name, and the profile is stored under it. Otherwise a toast is
								// shown and profileName keeps the old name.
								if (pm.get(newName) == null) {
									pm.delete(oldName);
									profileName = newName;
									pm.set(newName, profile);
									setListAdapter();
								} else {
									Toast.makeText(getActivity(), R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.create().show();
					} else if (preferenceName.equals("Server")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Select Server");

						// The index of each choice is the server_type value written in the handler
						// below: 0 for manual entry, 1 for Twitch.
						String[] serverTypes = new String[] {
							ProfileArrayAdapter.this.getContext().getString(R.string.server_manual_entry),
							"Twitch"
						};

						builder.setItems(serverTypes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ProfileManager pm = ProfileManager.get(getActivity());
								final Profile profile = pm.get(profileName);

								switch(which) {
								case 0: {
									final EditText entry = new EditText(activity);
									entry.setSingleLine();
									if (profile.server_type == 0)
										entry.setText(profile.server_address);
									else
										entry.setText("rtmp://");

									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle(R.string.menu_edit_server);
									builder.setMessage(R.string.edit_server_prompt);
									builder.setView(entry);
									builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String newAddress = entry.getText().toString();
											profile.server_type = 0;
											profile.server_address = newAddress;
											pm.set(profileName, profile);
											setListAdapter();
										}
									});
									builder.setNegativeButton(android.R.string.cancel, null);
									builder.create().show();
									break;
								}
								case 1: {
									profile.server_type = 1;
									// A service profile keeps no address of its own.
									profile.server_address = null;
									pm.set(profileName, profile);
									setListAdapter();
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
									String access_token = prefs.getString("twitch_access_token", null);
									// With no Twitch access token in the default shared
									// preferences, and only when hosted by a PreferenceActivity,
									// the Twitch OAuth screen is opened.
									if (access_token == null && activity instanceof PreferenceActivity) {
										PreferenceActivity prefAct = (PreferenceActivity)activity;
										prefAct.startPreferenceFragment(new TwitchOAuthFragment(), true);
									}
									break;
								}
								case 2:
									profile.server_type = 2;
									pm.set(profileName, profile);
									setListAdapter();
									break;
								}
							}
						});
						builder.create().show();
					} else if (preferenceName.equals("Camera")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.choose_camera);
						builder.setItems(Util.getCameras(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProfileManager pm = ProfileManager.get(getActivity());
										Profile profile = pm.get(profileName);

										// reset the resolution setting if the new camera doesn't support it
										if (!supportsResolution(which, profile.video_width, profile.video_height)) {
											profile.video_width = 640;
											profile.video_height = 480;
											Toast.makeText(getActivity(), R.string.resolution_reset_default, Toast.LENGTH_SHORT).show();
										}

										// The resolution check above runs against the new camera
										// index "which" before cameraID is replaced. The list
										// position from Util.getCameras is passed straight to
										// Camera.open as the camera id.
										profile.cameraID = which;
										pm.set(profileName, profile);
										setListAdapter();
									}
								});
						builder.create().show();
					} else if (preferenceName.equals("Resolution")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.available_resolutions);

						// Uses the profile read when the row was drawn, so the list comes from the
						// camera selected at that time.
						String[] resolutions = getResolutions(profile.cameraID);

						builder.setItems(resolutions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The tapped position indexes a freshly read size list from the
								// same camera, so it depends on the camera listing its preview
								// sizes in the same order as when the labels were built.
								Camera.Size size = getResolutionSize(profile.cameraID, which);
								ProfileManager pm = ProfileManager.get(getActivity());
								Profile profile = pm.get(profileName);
								profile.video_width = size.width;
								profile.video_height = size.height;
								pm.set(profileName, profile);
								setListAdapter();
							}
						});
						builder.create().show();
					} else if (preferenceName.equals(ProfileFragment.VIDEO_QUALITY_COMPRESSION)) {
						final SeekBar seek = new SeekBar(activity);
						// The bar runs from 0 to 50, but 0 is never stored; see the clamp on save.
						seek.setMax(50);

						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle(R.string.video_quality);
						dialog.setMessage("");
						dialog.setView(seek);
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int value = seek.getProgress();
								ProfileManager pm = ProfileManager.get(getActivity());
								Profile profile = pm.get(profileName);
								// Clamped to 1..50; for example, progress 0 is stored as 1 and
								// progress 30 as 30.
								profile.video_quality = Math.max(1, Math.min(50, value));
								pm.set(profileName, profile);
								setListAdapter();
							}
						});
						dialog.setNegativeButton(android.R.string.cancel, null);
						// The dialog object is kept so the seek listener can write into its
						// message view; setMessage("") above makes that view exist.
						final Dialog dialogObject = dialog.create();
						seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								TextView summary = (TextView)dialogObject.findViewById(android.R.id.message);
								summary.setText("Quality: " + ProfileFragment.this.getQualityDescription(progress));
							}
							@Override public void onStartTrackingTouch(SeekBar seekBar) {}
							@Override public void onStopTrackingTouch(SeekBar seekBar) {}
						});
						dialogObject.show();
						// Progress is set after show(), so the listener can find the shown
						// dialog's message view and label it with the starting value.
						seek.setProgress(profile.video_quality);
					} else if (preferenceName.equals("Video Frame Rate")) {
						final SeekBar seek = new SeekBar(activity);
						seek.setMax(60);

						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle(R.string.frame_rate_limit);
						dialog.setMessage("");
						dialog.setView(seek);
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int value = seek.getProgress();
								ProfileManager pm = ProfileManager.get(getActivity());
								Profile profile = pm.get(profileName);
								// Same clamp as the label: progress 0 saves 1 fps, and the maximum
								// is 60.
								profile.video_frames = Math.max(1, Math.min(60, value));
								pm.set(profileName, profile);
								setListAdapter();
							}
						});
						dialog.setNegativeButton(android.R.string.cancel, null);
						final Dialog dialogObject = dialog.create();
						seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								TextView summary = (TextView)dialogObject.findViewById(android.R.id.message);
								// Shows the value that will be saved; for example, progress 0
								// reads "1 frames per second".
								summary.setText(Math.max(1, Math.min(60, progress)) + " frames per second");
							}
							@Override public void onStartTrackingTouch(SeekBar seekBar) {}
							@Override public void onStopTrackingTouch(SeekBar seekBar) {}
						});
						dialogObject.show();
						seek.setProgress(profile.video_frames);
					} else if (preferenceName.equals("Audio Enabled")) {
						RelativeLayout widgetHost = (RelativeLayout)v.findViewById(R.id.widget);
						CheckBox checkBox = (CheckBox)widgetHost.getChildAt(0);
						// Toggling the row's checkbox fires its change listener, which saves
						// audio_enabled and rebuilds the list.
						checkBox.toggle();
					} else if (preferenceName.equals(ProfileFragment.AUDIO_QUALITY_COMPRESSION)) {
						final SeekBar seek = new SeekBar(activity);
						seek.setMax(50);

						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle(R.string.audio_quality);
						dialog.setMessage("");
						dialog.setView(seek);
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int value = seek.getProgress();
								ProfileManager pm = ProfileManager.get(getActivity());
								Profile profile = pm.get(profileName);
								// Clamped to 1..50 like video quality, so progress 0 is saved as
								// 1.
								profile.audio_quality = Math.max(1, Math.min(50, value));
								pm.set(profileName, profile);
								setListAdapter();
							}
						});
						dialog.setNegativeButton(android.R.string.cancel, null);
						final Dialog dialogObject = dialog.create();
						seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								TextView summary = (TextView)dialogObject.findViewById(android.R.id.message);
								summary.setText("Quality: " + ProfileFragment.this.getQualityDescription(progress));
							}
							@Override public void onStartTrackingTouch(SeekBar seekBar) {}
							@Override public void onStopTrackingTouch(SeekBar seekBar) {}
						});
						dialogObject.show();
						seek.setProgress(profile.audio_quality);
					}
				}
			});

			return v;
		}
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them;
	 * profileName then comes from the saved Bundle.
	 */
	public ProfileFragment(){}

	public ProfileFragment(String profileName) {
		this.profileName = profileName;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets this fragment add its delete entry to the activity's options menu.
        setHasOptionsMenu(true);

        // Restores the name saved in onSaveInstanceState when the fragment is recreated.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("profileName"))
				profileName = savedInstanceState.getString("profileName");
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// The list is built in onResume, so returning to this screen shows current stored values.
    	setListAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
   		// Saved so the edited profile can still be found after the fragment is recreated.
   		savedInstanceState.putString("profileName", profileName);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	// Restores profileName here as well, using the same "profileName" key written in
    	// onSaveInstanceState.
    	super.onViewStateRestored(savedInstanceState);
    	if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("profileName"))
				profileName = savedInstanceState.getString("profileName");
    	}
    }

    /**
     * The order of add() calls sets the row order. Each label must match the strings compared in
     * getView and its click handler, or the row shows no summary and does nothing when tapped.
     */
    private void setListAdapter() {
		mArrayadapter = new ProfileArrayAdapter(getActivity(), R.layout.profile_item, R.id.title);
		mArrayadapter.add("Name");
		mArrayadapter.add("Server");
		mArrayadapter.add("Camera");
		mArrayadapter.add("Resolution");
		mArrayadapter.add(VIDEO_QUALITY_COMPRESSION);
		mArrayadapter.add("Video Frame Rate");
		mArrayadapter.add("Audio Enabled");
		mArrayadapter.add(AUDIO_QUALITY_COMPRESSION);

		setListAdapter(mArrayadapter);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A single entry with the delete icon, placed in the action bar when there is room, with
		// its text.
		menu.add(0, MENU_DELETE_PROFILE, 0, "Delete Profile")
			.setIcon(android.R.drawable.ic_menu_delete)
			.setAlphabeticShortcut('a')
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the delete id is handled here; any other item goes to the superclass, whose return
		// value is passed on.
		boolean handled = true;

		int itemId = item.getItemId();

		if (itemId == MENU_DELETE_PROFILE)
			onDeleteProfileClicked();
		else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	private void onDeleteProfileClicked() {
		Context context = getActivity();
		// Without an attached activity there is nothing to build the dialog on, so the request is
		// dropped.
		if (context != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.menu_delete_profile);
			dialog.setMessage(R.string.delete_profile_name_prompt);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ProfileManager.get(getActivity()).delete(profileName);
					// After the profile is removed, popping the back stack leaves the screen,
					// since nothing is left to edit.
					getFragmentManager().popBackStack();
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.create().show();
		}
	}

	private String[] getResolutions(int cameraID) {

		// Opens the camera only to read its parameters, and releases it before returning so it can
		// be opened again by the next call.
		Camera camera = Camera.open(cameraID);

		Camera.Parameters currentParams = camera.getParameters();

		List<Camera.Size> supportedPreviewSizes = currentParams.getSupportedPreviewSizes();

		assert supportedPreviewSizes != null;
		// Labels use the same "WxH" form as the Resolution summary, in the order the camera
		// reports them.
		String[] resolutions = new String[supportedPreviewSizes.size()];

		for (int i = 0; i < supportedPreviewSizes.size(); i++) {
			Camera.Size size = supportedPreviewSizes.get(i);
			resolutions[i] = size.width + "x" + size.height;
		}

		camera.release();

		return resolutions;
	}

	private Camera.Size getResolutionSize(int cameraID, int which) {
		Camera camera = Camera.open(cameraID);

		Camera.Parameters currentParams = camera.getParameters();

		List<Camera.Size> supportedPreviewSizes = currentParams.getSupportedPreviewSizes();
		
		// The camera is released before the size list is read, which does not need the open
		// camera.
		camera.release();

		// "which" is the position picked from the list built by getResolutions.
		return supportedPreviewSizes.get(which);
	}

	private boolean supportsResolution(int cameraID, int width, int height) {
		Camera camera = Camera.open(cameraID);

		Camera.Parameters currentParams = camera.getParameters();

		List<Camera.Size> supportedPreviewSizes = currentParams.getSupportedPreviewSizes();

		camera.release();

		// An exact width and height match is needed; for example, 640x480 matches only a reported
		// 640x480 size.
		for (Camera.Size s : supportedPreviewSizes)
			if (s.width == width && s.height == height)
				return true;

		return false;
	}
	
	private String getQualityDescription(int quality) {

		// Out-of-range values are pulled into 1..50 first: 0 becomes 1 and 60 becomes 50.
		int limitedQuality = Math.max(1, Math.min(50, quality));

		String qualityStr;
		
		// quantized and normalized description of quality parameter for displays
		if (limitedQuality <= 5) {
			// Lower numbers mean better quality: 1-5 Best, 6-15 Very Good, 16-25 Good, 26-35 Okay,
			// 36-45 Poor, and 46-50 Worst.
			qualityStr = "Best";
		} else if (limitedQuality <= 5) {
			qualityStr = "Great";
		} else if (limitedQuality <= 15) {
			qualityStr = "Very Good";
		} else if (limitedQuality <= 25) {
			qualityStr = "Good";
		} else if (limitedQuality <= 35) {
			qualityStr = "Okay";
		} else if (limitedQuality <= 45) {
			qualityStr = "Poor";
		} else {
			qualityStr = "Worst";
		}

		// For example, quality 20 gives "Good (20)" and quality 0 gives "Best (1)".
		return qualityStr + " (" + limitedQuality + ")";
	}

	/**
	 * The row label and the key that getView and the click handler compare against; the audio
	 * constant below works the same way.
	 */
	public static final String VIDEO_QUALITY_COMPRESSION = "Video Quality (Compression)";

	public static final String AUDIO_QUALITY_COMPRESSION = "Audio Quality (Compression)";
}
