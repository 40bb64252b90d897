package com.galvero.utils.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvero.utils.Logger;

import java.util.HashMap;

/**
 * TextView in the app's Gotham face: GOTHAM-BOLD for android:textStyle="bold", GOTHAM-LIGHT
 * otherwise.
 */
public class CustomFontTextView extends AppCompatTextView {

    static final String FONT_LIGHT = "fonts/GOTHAM-LIGHT.TTF";
    static final String FONT_BOLD = "fonts/GOTHAM-BOLD.TTF";

    /**
     * Each asset font is loaded once: every createFromAsset call allocates a new typeface.
     */
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public CustomFontTextView(Context context) {
        super(context);
        applyFont(this, context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(this, context);
    }

    /**
     * Picks the face from the style the view was given. A missing font file keeps the system face.
     */
    static void applyFont(TextView view, Context context) {
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        boolean bold = current != null && current.isBold();
        Typeface typeface = getTypeface(context, bold ? FONT_BOLD : FONT_LIGHT);
        if (typeface != null) {
            // The italic part of the style, if any, is kept as a synthetic slant.
            int style = current != null ? current.getStyle() & Typeface.ITALIC : Typeface.NORMAL;
            view.setTypeface(typeface, style);
        }
    }

    static Typeface getTypeface(Context context, String path) {
        synchronized (sTypefaces) {
            if (!sTypefaces.containsKey(path)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
                } catch (RuntimeException e) {
                    Logger.error("CustomFont: cannot load " + path + " " + e.getMessage());
                }
                sTypefaces.put(path, typeface);
            }
            return sTypefaces.get(path);
        }
    }

}
