/*
 * Builds ARGB_8888 bitmaps from RGBA byte arrays and downsizes bitmaps so that the shorter side
 * equals a limit.
 */
package com.selrolix.mdk.ar.private_;

import android.graphics.Bitmap;

/**
 * Utility functions to manipulate bitmaps.
 */
public abstract class BitmapUtils {

    /**
     * Expects four bytes per pixel in red, green, blue, alpha order, so imageBytes needs at least
     * 4 × width × height entries.
     */
    public static Bitmap fromArgbBytes(byte[] imageBytes, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0, pos = 0; i < argb.length; ++i) {
            int red = imageBytes[pos++] & 0xff;
            int green = imageBytes[pos++] & 0xff;
            int blue = imageBytes[pos++] & 0xff;
            int alpha = imageBytes[pos++] & 0xff;
            argb[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int max) {
        int newWidth = max;
        int newHeight = max;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            if (bitmap.getWidth() < max) return bitmap;
            // For example, 1000×2000 with max 500 gives 500×1000, and the long arithmetic keeps
            // the product from overflowing int.
            newHeight = (int) ((long) bitmap.getHeight() * (long) max / (long) bitmap.getWidth());
        } else {
            if (bitmap.getHeight() < max) return bitmap;
            newWidth = (int) ((long) bitmap.getWidth() * (long) max / (long) bitmap.getHeight());
        }

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // createScaledBitmap returns the source itself when the size is unchanged
        if (newBitmap != bitmap) {
            // Callers must use only the returned bitmap, since the source bitmap is recycled here.
            bitmap.recycle();
        }
        return newBitmap;
    }
}
