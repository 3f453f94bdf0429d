/*
 * Static helpers that build a SettingsActivity with Robolectric and act on it as a user would.
 * They tap a section header, find a list row by its title, read its summary, and answer or pick
 * from the latest AlertDialog. Helpers that change what is shown call idle() before returning, and
 * shown() calls it too, so callers read the result only after that step.
 */
package com.alvito.vplus.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alvito.vplus.AppTestBase;
import com.alvito.vplus.R;
import com.alvito.vplus.activity.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the settings screens as a user taps them. */
public abstract class SettingsTestBase extends AppTestBase {
    static SettingsActivity openSettings() {
        // setup() takes the activity through create, start and resume, so its header list is ready
        // to be read.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a section's header and returns the fragment it shows. */
    static Fragment openSection(SettingsActivity settings, String title) {
        ListAdapter headers = settings.getListAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            if (title.equals(((PreferenceActivity.Header) headers.getItem(i)).title.toString())) {
                // The header view is built fresh for the click. If no title matches, nothing is
                // clicked and whatever fragment is already on top is returned; if several match,
                // each is clicked.
                settings.getListView().performItemClick(headers.getView(i, null, settings.getListView()), i, i);
            }
        }
        return shown(settings);
    }

    static Fragment shown(SettingsActivity settings) {
        idle();
        List<Fragment> fragments = settings.getFragmentManager().getFragments();
        // The last fragment held by the manager counts as the one shown; with none, the index is
        // -1 and the call throws.
        return fragments.get(fragments.size() - 1);
    }

    /** The row of a list screen whose title is the given text. */
    static View row(ListFragment fragment, String title) {
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by equals against the title, so this works only for adapters whose
            // items are the title strings. Each call builds a new row view rather than returning
            // one on screen.
            if (title.equals(adapter.getItem(i))) return adapter.getView(i, null, fragment.getListView());
        }
        throw new AssertionError("no row " + title);
    }

    static String summary(ListFragment fragment, String title) {
        return ((TextView) row(fragment, title).findViewById(R.id.summary)).getText().toString();
    }

    static AlertDialog dialog() {
        // With no dialog open this gives null, and the helpers below then fail on it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's text field and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        ok();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void choose(int item) {
        // The item is clicked by its position in the dialog's list, counting from 0.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }
}
