/*
 * Launches with two cameras and prints the visible view tree under main_layout, one line per view,
 * indented two spaces per level, with class, resource entry name and, for buttons, the label. It
 * asserts nothing.
 */
package com.alvito.vplus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvito.vplus.activity.MainActivity;

import org.junit.Test;

/** Starts the app in its host and prints the controls that show; README's start command runs it. */
public class Launcher extends AppTestBase {
    @Test
    public void start() {
        cameras(2);
        MainActivity activity = launch();
        print(activity.findViewById(R.id.main_layout), "");
    }

    static void print(View view, String indent) {
        // A hidden view is skipped together with all its children, visible or not.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with NO_ID print only their class, since they have no resource entry.
        String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + name
                + (view instanceof Button ? " \"" + ((Button) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
