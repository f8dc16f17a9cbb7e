/*
 * Wraps BitmapFactory so that a whole byte array decodes into a Bitmap in one call, and a null
 * array is tolerated instead of throwing.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

    /** Decodes the bytes into a bitmap; null when there are none or they are not an image. */
    public static Bitmap loadNonPurgeableBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
