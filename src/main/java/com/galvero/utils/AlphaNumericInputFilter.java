package com.galvero.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through letters, digits and spaces, so a display name such as "José Pérez 2" can be typed.
 * Every other character is dropped.
 */
public class AlphaNumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // Null keeps the inserted text, and the keyboard's spans on it, as it is.
        if (!changed) {
            return null;
        }
        return kept;
    }

    private boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == ' ';
    }

}
