package com.valnonix.slim.mail.photomanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.valnonix.slim.mail.ui.ImageCanvas;

import java.util.Locale;

/**
 * Draws avatar tiles for senders without a photo: the first letter of the name in white on a
 * colour picked from the address, so one sender always gets the same colour.
 */
public class LetterTileProvider {

    private static final int[] TILE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F
    };
    private static final int DEFAULT_TILE_COLOR = 0xFF90A4AE;
    private static final float LETTER_TO_TILE_RATIO = 0.6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final char[] firstChar = new char[1];

    public LetterTileProvider(Context context) {
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The colour is keyed on address, or on displayName when there is no address. A name that
     * does not start with a letter or digit gives a plain tile without a letter.
     */
    public Bitmap getLetterTile(ImageCanvas.Dimensions dimensions, String displayName, String address) {
        final Bitmap bitmap = Bitmap.createBitmap(dimensions.width, dimensions.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final String key = TextUtils.isEmpty(address) ? displayName : address;
        canvas.drawColor(pickColor(key));

        if (!TextUtils.isEmpty(displayName) && Character.isLetterOrDigit(displayName.charAt(0))) {
            firstChar[0] = displayName.substring(0, 1).toUpperCase(Locale.getDefault()).charAt(0);
            paint.setTextSize(Math.min(dimensions.width, dimensions.height) * LETTER_TO_TILE_RATIO * dimensions.scale);
            paint.getTextBounds(firstChar, 0, 1, bounds);
            // The glyph's own bounds centre it vertically, whatever its ascent and descent.
            canvas.drawText(firstChar, 0, 1, dimensions.width / 2f,
                    dimensions.height / 2f - bounds.exactCenterY(), paint);
        }
        return bitmap;
    }

    private static int pickColor(String key) {
        if (TextUtils.isEmpty(key)) {
            return DEFAULT_TILE_COLOR;
        }
        return TILE_COLORS[Math.abs(key.hashCode() % TILE_COLORS.length)];
    }
}
