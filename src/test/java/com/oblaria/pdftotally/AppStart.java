/*
 * The app's start here: Robolectric hosts it. main launches MainActivity the way the launcher
 * opens it and prints what its screen shows, each view's text (or an empty field's hint) from top
 * to bottom. Run with: mvn -q test-compile exec:exec
 */
package com.oblaria.pdftotally;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Screen {
        @Test
        public void launch() {
            MainActivity activity = new AppScreen().activity;
            System.out.println("[" + activity.getTitle() + "]");
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }

        private static void print(View view) {
            if (view instanceof ImageView) System.out.println("(logo)");
            else if (view instanceof Spinner) System.out.println("<" + ((Spinner) view).getSelectedItem() + ">");
            else if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
                System.out.println("[" + ((EditText) view).getHint() + "]");
            } else if (view instanceof TextView) System.out.println(((TextView) view).getText());
            if (view instanceof ViewGroup && !(view instanceof Spinner)) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
            }
        }
    }
}
