/*
 * Test helper: MainActivity launched the way the launcher opens it, with its views found by hint
 * or label, and the output text awaited while the worker thread answers.
 */
package com.oblaria.pdftotally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class AppScreen {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
            .getPackageManager().getLaunchIntentForPackage("com.oblaria.pdftotally")).setup().get();

    /** The EditText with this hint, or the Button with this label. */
    <V extends TextView> V view(String hintOrLabel) {
        V found = find(activity.findViewById(android.R.id.content), hintOrLabel);
        if (found == null) throw new AssertionError("No view " + hintOrLabel);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <V extends TextView> V find(View view, String hintOrLabel) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (hintOrLabel.equals(String.valueOf(text.getHint())) || hintOrLabel.equals(text.getText().toString())) {
                return (V) text;
            }
        }
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            V found = find(((ViewGroup) view).getChildAt(index), hintOrLabel);
            if (found != null) return found;
        }
        return null;
    }

    AppScreen enter(String hint, String value) {
        view(hint).setText(value);
        return this;
    }

    /** Clicks the button and returns the output once it no longer shows the waiting text. */
    String click(String label) throws InterruptedException {
        view(label).performClick();
        return await();
    }

    /** Answers the document picker or creator that the app started with this file. */
    String choose(File file) throws InterruptedException {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return await();
    }

    private String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (output().equals("Asking Tally...") || output().startsWith("Reading ")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No answer: " + output());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return output();
    }

    /** Selects the voucher type in the spinner that follows the "Voucher entry" heading. */
    AppScreen type(String voucherType) {
        ViewGroup column = column();
        Spinner spinner = (Spinner) column.getChildAt(column.indexOfChild(view("Voucher entry")) + 1);
        spinner.setSelection(Arrays.asList(MainActivity.VOUCHER_TYPES).indexOf(voucherType));
        return this;
    }

    String output() {
        return ((TextView) column().getChildAt(2)).getText().toString();
    }

    private ViewGroup column() {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }
}
