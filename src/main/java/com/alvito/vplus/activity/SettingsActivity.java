/*
 * Builds the settings headers from R.xml.preference_headers, and isValidFragment lets the platform
 * open only the fragment classes listed in FRAGMENTS.
 */
package com.alvito.vplus.activity;

import android.preference.PreferenceActivity;

import com.alvito.vplus.R;
import com.alvito.vplus.fragment.AlertFragment;
import com.alvito.vplus.fragment.AudioFragment;
import com.alvito.vplus.fragment.ProfileFragment;
import com.alvito.vplus.fragment.ProfileListFragment;
import com.alvito.vplus.fragment.TwitchFragment;
import com.alvito.vplus.fragment.TwitchOAuthFragment;
import com.alvito.vplus.fragment.UIFragment;
import com.alvito.vplus.fragment.VideoFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: one header per section, each opening its fragment.
 */
public class SettingsActivity extends PreferenceActivity
{
	/**
	 * Full class names, because the platform passes the fragment's name string; a header naming a
	 * class left out here is refused.
	 */
	private static final List<String> FRAGMENTS = Arrays.asList(ProfileListFragment.class.getName(),
			ProfileFragment.class.getName(), TwitchFragment.class.getName(), TwitchOAuthFragment.class.getName(),
			VideoFragment.class.getName(), AudioFragment.class.getName(), UIFragment.class.getName(),
			AlertFragment.class.getName());

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		return FRAGMENTS.contains(fragmentName);
	}
}
