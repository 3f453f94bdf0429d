/*
 * Shows the preferences from R.xml.preferences_ui and listens for changes to the default shared
 * preferences. Every change calls updateSettings.
 */
package com.alvito.vplus.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.alvito.vplus.R;

public class UIFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_ui);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and removed in onDestroy, so the listener stops receiving changes once
		// the fragment is destroyed.
		preferences.registerOnSharedPreferenceChangeListener(this);
		updateSettings(PreferenceManager.getDefaultSharedPreferences(getActivity()));

	}

	/**
	 * Returns false only for null input; it changes no preference and no view.
	 */
	private boolean updateSettings(SharedPreferences sharedPreferences)
	{
		boolean update_done = true;
		
		if (sharedPreferences == null)
			update_done = false;

		return update_done;

	}

	@Override
	public void onDestroy()
	{
		// Unregistered before super.onDestroy, while getActivity still gives the context the
		// preferences are looked up with.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		updateSettings(sharedPreferences);
	}
}
