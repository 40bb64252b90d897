package com.galvero.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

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
        if (source instanceof Spanned) {
            SpannableString filtered = new SpannableString(kept);
            // Spans are only copied when the kept text is one piece of the source.
            if (kept.length() > 0 && TextUtils.indexOf(source, kept, start, end) >= 0) {
                int from = TextUtils.indexOf(source, kept, start, end);
                TextUtils.copySpansFrom((Spanned) source, from, from + kept.length(), null, filtered, 0);
            }
            return filtered;
        }
        return kept;
    }

    private boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == ' ';
    }

}
