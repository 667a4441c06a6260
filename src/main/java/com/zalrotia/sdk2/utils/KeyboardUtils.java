package com.zalrotia.sdk2.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    private static final long SHOW_DELAY_MS = 300;

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard when a view of the screen has the focus (the keyboard can only be up then).
     */
    public static void hideKeyboardIfShown(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the focused view once the screen has laid out.
     */
    public static void showKeyboardWithDelay(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.postDelayed(() -> {
            View view = activity.getCurrentFocus();
            if (view != null) {
                imm(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, SHOW_DELAY_MS);
    }

    private static InputMethodManager imm(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
