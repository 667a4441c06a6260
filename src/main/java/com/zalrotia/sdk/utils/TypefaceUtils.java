/*
 * Reads the font path from a string resource, loads the font from the assets the first time that
 * path is asked for, and then sets it on each view given.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zalrotia.sdk.LvgApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the fonts kept in the app's assets; the string resource holds the font's asset path.
 */
public class TypefaceUtils {

    /**
     * Keyed by asset path, so each font file is read from the assets once for the life of the
     * process.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    public static void setTypeface(@StringRes int fontPath, TextView... views) {
        Context context = LvgApplication.getContext();
        String path = context.getString(fontPath);
        Typeface typeface = CACHE.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            CACHE.put(path, typeface);
        }
        for (TextView view : views) {
            // Null views are skipped, so views that may be missing can be passed as they are.
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
