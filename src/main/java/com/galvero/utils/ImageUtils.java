package com.galvero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;

import com.galvero.R;

public class ImageUtils {

    private static final float MAX_BLUR_RADIUS = 25f;

    /**
     * Bottom margin that puts a label just above the bottom edge of the card's image, which is
     * drawn at its intrinsic size and centred in the card (as StackFragment lays it out). Before
     * the card is laid out, or without an image, the label sits spacing_small above the card's
     * own bottom.
     */
    public static int calculateMarginBottom(Context context, View card) {
        int spacing = (int) context.getResources().getDimension(R.dimen.spacing_small);
        if (card == null || card.getHeight() == 0) {
            return spacing;
        }
        View image = card.findViewById(R.id.image);
        Drawable drawable = image instanceof ImageView ? ((ImageView) image).getDrawable() : null;
        if (drawable == null || drawable.getIntrinsicHeight() <= 0) {
            return spacing;
        }
        return (card.getHeight() - drawable.getIntrinsicHeight()) / 2 + spacing;
    }

    /**
     * Gaussian blur with RenderScript into a new bitmap of the same size; the source is left
     * untouched. The radius is clamped into (0, 25]. On any failure the source is returned as it is.
     */
    public static Bitmap blurRenderScript(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        RenderScript rs = null;
        try {
            Bitmap input = source.getConfig() == Bitmap.Config.ARGB_8888
                    ? source : source.copy(Bitmap.Config.ARGB_8888, false);
            Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

            rs = RenderScript.create(context);
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setRadius(Math.max(1f, Math.min(MAX_BLUR_RADIUS, radius)));
            blur.setInput(in);
            blur.forEach(out);
            out.copyTo(output);

            in.destroy();
            out.destroy();
            blur.destroy();
            if (input != source) {
                input.recycle();
            }
            return output;
        } catch (Exception | LinkageError e) {
            Logger.error("ImageUtils blurRenderScript: " + e);
            return source;
        } finally {
            if (rs != null) {
                try {
                    rs.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
