/*
 * Static helpers for the UI layer: comparing two millisecond timestamps by calendar day, turning a
 * byte count into a localized plural size string, weighting text length, rendering a view into a
 * bitmap drawable, dismissing the soft keyboard, and building styled Snackbars. The helpers share
 * no state. The three getSnackBar overloads chain from string resource to text to explicit
 * background, so the default styling is set in one place.
 */
package com.valnonix.slim.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valnonix.slim.R;

public class ViewUtils {

    private static final int UPPER_LEFT_X = 0;
    private static final int UPPER_LEFT_Y = 0;

    /**
     * Throwing here keeps the class usable only through its static methods, even when the
     * constructor is reached by reflection.
     */
    private ViewUtils() {
        throw new IllegalStateException("no instance is allowed!");
    }

    /**
     * Both timestamps go through Time in the default time zone, so two instants a few minutes
     * apart on either side of local midnight count as different days.
     */
    public static boolean isSameDay(long timeL0, long timeL1) {
        Time time0 = new Time();
        Time time1 = new Time();

        time0.set(timeL0);
        time1.set(timeL1);

        int year0 = time0.year;
        int month0 = time0.month;
        int day0 = time0.monthDay;

        int year1 = time1.year;
        int month1 = time1.month;
        int day1 = time1.monthDay;

       return (year0 == year1) && (month0 == month1) && (day0 == day1);
    }

    /**
     * The size is compared against each unit's upper bound in turn and divided with integer
     * division, so fractions are dropped: 1536 bytes gives 1 in the kilobyte plural, and 5,000,000
     * bytes gives 4 megabytes (5,000,000 / 1,048,576 = 4.77).
     */
    public static String formatSize(Context context, long size) {
        Resources resources = context.getResources();
        int id;
        if (size < 1024) {
            id = R.plurals.message_view_file_bytes;
        } else if (size < 1024 * 1024) {
            id = R.plurals.message_view_file_kilobytes;
            size = size / 1024;
        } else if (size < 1024 * 1024 * 1024) {
            id = R.plurals.message_view_file_megabytes;
            size /= (1024 * 1024);
        } else {
            id = R.plurals.message_view_file_gigabytes;
            size /= (1024 * 1024 * 1024);
        }

        // The count is passed twice, once to pick the plural form and once as the format argument;
        // both must be int for getQuantityString.
        return resources.getQuantityString(id, (int)size, (int)size);
    }

    /**
     * Each character outside 0x00–0xFF is replaced by two characters before counting, so "ab"
     * followed by two CJK characters weighs 2 + 4 = 6.
     */
    public static int getWeightedLength(String text) {
        text = text.replaceAll("[^\\x00-\\xff]", "**");
        return text.length();
    }

    public static Drawable convertViewToDrawable(View view) {
        // An UNSPECIFIED spec of size 0 lets the view report its natural size, and laying it out
        // at the origin gives children positions before drawing; a view that measures to zero
        // width or height makes Bitmap.createBitmap throw.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        view.layout(UPPER_LEFT_X, UPPER_LEFT_Y, measuredWidth, measuredHeight);
        Bitmap b = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Shifting by the negative scroll offset keeps scrolled content aligned with the bitmap
        // origin.
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // The drawing cache is copied into a mutable ARGB_8888 bitmap so the returned drawable
        // stays valid after destroyDrawingCache releases the cache.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();
        return new BitmapDrawable(view.getResources(), viewBmp);
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view;
     * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
     */
    public static void hideKeyboard(Activity activity) {
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), inputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Variant for callers that hold a Context and the focused view themselves; a null view is
     * ignored.
     */
    public static void hideKeyboard(Context context, View currentFocusedView) {
        if (currentFocusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), inputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Resolves the string resource, then takes the CharSequence path for the default styling.
     */
    public static Snackbar getSnackBar(View view, @StringRes int messageId, int duration) {
        Resources resources = view.getResources();
        String message = resources.getString(messageId);
        return getSnackBar(view, message, duration);
    }

    public static Snackbar getSnackBar(View view, CharSequence message, int duration) {
        return getSnackBar(view,
            message,
            R.color.setup_primary,
            duration);
    }

    /**
     * The mainColor id is applied as the background resource of the Snackbar's own view, and the
     * action text always uses R.color.accent; the caller still has to call show().
     */
    public static Snackbar getSnackBar(View view, CharSequence message,
                                         @DrawableRes int mainColor, int duration) {

        Resources resources = view.getResources();
        final Snackbar snackbar = Snackbar.make(view, message, duration);

        snackbar.getView().setBackgroundResource(mainColor);
        snackbar.setActionTextColor(resources.getColor(R.color.accent));
        return snackbar;
    }

}
