/*
 * Moves an EditText's cursor to the end of its current text.
 */
package com.zalrotia.sdk2.utils;

import android.widget.EditText;

public class LvgViewUtils {

    public static void cursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }
}
