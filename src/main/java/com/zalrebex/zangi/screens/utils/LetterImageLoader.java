/*
 * Draws square avatar bitmaps holding one or two initials in a palette color. The constructor
 * reads the background color, the tile-color array and, depending on isConfirm, full-size or
 * thumbnail font and tile dimensions. Every create method draws with the same Canvas, TextPaint,
 * bounds Rect and letter buffer, so one instance must not draw from two threads at once.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrebex.zangi.managers.startup.StartupTasks;
import com.pcglobalco.bingotelapp.R;

public class LetterImageLoader {
    /**
     * Static, so each new instance overwrites it for all instances, while pickColor pairs it with
     * this instance's own tileColors.
     */
    private static int colorCount;
    private final int fontSize;
    private final int tileSize;
    private final TextPaint textPaint = new TextPaint();
    private final int backgroundColor;
    private final TypedArray tileColors;
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    /**
     * Shared between calls; slot 1 is written and drawn only when a second initial exists.
     */
    private final char[] letterBuffer = new char[2];
    private final Bitmap defaultAvatar;

    @SuppressWarnings("deprecation")
    public LetterImageLoader(Context context, boolean isConfirm) {
        final Resources res = context.getResources();
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        backgroundColor = res.getColor(R.color.avatar_icon_background_color);
        tileColors = res.obtainTypedArray(R.array.letter_tile_colors);
        colorCount = tileColors.length();
        if (isConfirm) {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        } else {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }
        defaultAvatar = StartupTasks.decodeResource(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * An empty first name draws a space, and an empty second name draws a single letter; null
     * names throw. For example, "anna", "bell" and id 7 draw "AB" in pickColor(7).
     */
    public Bitmap createTwoLetterBitmap(String displayName, String secondDisplayName, long id) {
        String c = !displayName.isEmpty() ? displayName : " ";
        char firstChar = c.charAt(0);
        final char secondChar;
        if (secondDisplayName.length() > 0) {
            secondChar = secondDisplayName.charAt(0);
        } else {
            secondChar = 0;
        }
        int width = tileSize;
        int height = tileSize;
        // RGB_565 has no alpha, so the background fill is fully opaque.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final Canvas c2 = canvas;
        c2.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
                Paint.ANTI_ALIAS_FLAG));
        c2.setBitmap(bitmap);
        c2.drawColor(backgroundColor);
        int color = pickColor(id);
        textPaint.setColor(color);
        if (isAsciiLetterOrDigit(firstChar)) {
            letterBuffer[0] = Character.toUpperCase(firstChar);
            if (secondChar > '\0') {
                letterBuffer[1] = Character.toUpperCase(secondChar);
            }
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            // The y value is the text baseline: the center plus half the first letter's bounds
            // height. With a 100 px tile and 40 px bounds, the baseline is at 70, which roughly
            // centers the letter.
            c2.drawText(letterBuffer, 0, secondChar > '\0' ? 2 : 1, width / 2, (width / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        } else {
            letterBuffer[0] = Character.toUpperCase(firstChar);
            if (secondChar > '\0') {
                letterBuffer[1] = Character.toUpperCase(secondChar);
            }
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            c2.drawText(letterBuffer, 0, secondChar > '\0' ? 2 : 1, width / 2, (width / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        }

        return bitmap;
    }

    /**
     * Draws the first two characters in upper case on a square whose side is textSize, using the
     * instance's fontSize. An empty name returns null.
     */
    public Bitmap createNameBitmap(String displayName, long id, int textSize) {
        final Bitmap bitmap = Bitmap.createBitmap(textSize, textSize, Bitmap.Config.RGB_565);
        String c = "";
        if (displayName.length() > 1) {
            c = displayName.substring(0, 2).toUpperCase();
        } else if (displayName.length() == 1) {
            c = displayName.substring(0, 1).toUpperCase();
        }

        final Canvas c2 = canvas;
        c2.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
                Paint.ANTI_ALIAS_FLAG));
        c2.setBitmap(bitmap);
        if (id == -1) {
            // Math.random() is below 1, so its long value is 0, and an id of -1 maps to palette
            // index 0.
            id = Double.valueOf(Math.random()).longValue();
        }

        c2.drawColor(backgroundColor);
        int color = pickColor(id);
        textPaint.setColor(color);
        if (TextUtils.isEmpty(c)) {
            return null;
        }
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(c, 0, 1, textBounds);
        c2.drawText(c, 0, c.length(), textSize / 2, (textSize / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        return bitmap;
    }

    /**
     * Like createNameBitmap, but the characters keep their case, the side is size, and the font is
     * textSize.
     */
    public Bitmap createNameBitmapWithSize(String displayName, long id, int textSize, int size) {
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        String c = "";
        if (displayName.length() > 1) {
            c = displayName.substring(0, 2);
        } else if (displayName.length() == 1) {
            c = displayName.substring(0, 1);
        }

        final Canvas c2 = canvas;
        c2.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
                Paint.ANTI_ALIAS_FLAG));
        c2.setBitmap(bitmap);
        if (id == -1) {
            id = Double.valueOf(Math.random()).longValue();
        }

        c2.drawColor(backgroundColor);
        int color = pickColor(id);
        textPaint.setColor(color);
        if (TextUtils.isEmpty(c)) {
            return null;
        }
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(c, 0, 1, textBounds);
        c2.drawText(c, 0, c.length(), size / 2, (size / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        return bitmap;
    }

    /**
     * Draws one letter over colorID; the text color is whatever textPaint kept from the previous
     * create call.
     */
    public Bitmap createLetterBitmapWithColor(String displayName, int colorID, int size) {
        String c = TextUtils.isEmpty(displayName) ? " " : displayName;
        char firstChar = c.charAt(0);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        final Canvas c2 = canvas;
        c2.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,
                Paint.ANTI_ALIAS_FLAG));
        c2.setBitmap(bitmap);
        int color = colorID;
        c2.drawColor(color);
        textPaint.setAntiAlias(true);
        if (isAsciiLetterOrDigit(firstChar)) {
            letterBuffer[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            c2.drawText(letterBuffer, 0, 1, size / 2, (size / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        } else {
            letterBuffer[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            c2.drawText(letterBuffer, 0, 1, size / 2, (size / 2) + ((textBounds.bottom - textBounds.top) / 2), textPaint);
        }

        return bitmap;
    }

    // Picks a tile color from the configured palette by key
    public int pickColor(long keyNumber) {
        // For example, key 13 with 8 colors gives index 5; a zero colorCount makes the long
        // remainder throw ArithmeticException.
        int index = (int) (keyNumber % colorCount);

        return tileColors.getColor(index, Color.BLACK);
    }

    /**
     * ASCII only, so accented or non-Latin letters return false.
     */
    private static boolean isAsciiLetterOrDigit(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }
}
