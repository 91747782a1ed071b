/*
 * Stateless helpers the widgets share: the text of a match time and a bitmap cut to rounded
 * corners.
 */
package com.elrovan.qiumiwu.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats match times and draws the rounded images of the widgets.
 */
public class DateFormatter {

    /**
     * Formats a time in milliseconds with the given pattern, in the device's time zone.
     */
    public String format(long time, String pattern) {
        // A new SimpleDateFormat per call avoids sharing one across threads, as the class isn't
        // thread-safe; locale and zone are read at each call.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Draws the bitmap into a width x height bitmap whose corners are rounded by radius.
     */
    public Bitmap roundCorners(Bitmap source, int width, int height, int radius) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle drawn first is an opaque mask on the transparent bitmap; SRC_IN
        // then keeps source pixels only inside it, leaving the corners clear. Drawing the source
        // first would leave nothing.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched to width x height; its aspect ratio is not kept.
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        return output;
    }
}
