/*
 * Shows the audio preference screen loaded from XML and listens to the app's default shared
 * preferences while the fragment lives: it registers when its activity is created and unregisters
 * on destroy.
 */
package com.alvito.vplus.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.alvito.vplus.R;

public class AudioFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_audio);
		
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		// Runs the check once at start, because the listener only fires on later changes.
		updateSettings(PreferenceManager.getDefaultSharedPreferences(getActivity()));
	}

	/**
	 * Returns false only when the preferences are null and true otherwise; it reads no keys.
	 */
	private boolean updateSettings(SharedPreferences sharedPreferences)
    {
    	if (sharedPreferences == null)
    	{
    		return false;
    	}
    	
    	return true;   	
    }

	@Override
	public void onDestroy()
	{
		// Unregisters before super.onDestroy, matching the registration in onActivityCreated so
		// later changes no longer reach this fragment.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences, String key) 
	{
		// Every key change leads to the same check, and the key itself is ignored.
		updateSettings(sharedPreferences);		
	}
}
