/*
 * Turns a Base64 string into a Bitmap. Base64.decode throws IllegalArgumentException on malformed
 * input, and BitmapFactory returns null when the bytes are not a decodable image.
 */
package com.obnovio.at_4g_recharge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class GetDaImage {
    public static Bitmap from64(String vStr) {
        byte[] decodeValue = Base64.decode(vStr, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodeValue, 0, decodeValue.length);
    }
}
