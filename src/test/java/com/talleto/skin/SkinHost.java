/*
 * Starts the launcher activity once under SkinTestRunner from a plain main method, then prints the
 * application class and an indented tree of the visible views. main removes blank properties, runs
 * only the start test through JUnitCore, prints each failure's trace and exits with a status.
 * print walks the view tree depth first and indents two spaces per level.
 */
package com.talleto.skin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talleto.skin.ui.SoulMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

import me.haowen.soulplanet.view.PlanetView;

/**
 * Starts the app in its host, Robolectric (not part of the test suite): boots SkinApplication,
 * starts the launcher activity and prints what the screen shows. Command: see README.
 */
@RunWith(SkinTestRunner.class)
public class SkinHost {

    public static void main(String[] args) {
        for (String key : new String[]{"skin.server", "skin.device.ip"}) {
            // A property given with an empty value is removed, so the app reads it as unset rather
            // than blank.
            if ("".equals(System.getProperty(key))) {
                System.clearProperty(key);
            }
        }
        // Request.method runs just start, through the class's @RunWith runner, so the Robolectric
        // sandbox is set up as it is for tests.
        Result result = new JUnitCore().run(Request.method(SkinHost.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 0 only when start passed, and 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so its screen is laid out
        // before printing.
        SoulMainActivity activity = Robolectric.buildActivity(SoulMainActivity.class).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // Views without an id print only their class name.
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof PlanetView) {
            line += " " + ((PlanetView) view).getSign() + " " + ((PlanetView) view).getMatch();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
