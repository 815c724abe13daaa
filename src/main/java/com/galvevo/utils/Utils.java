/*
 * Decodes bitmap resources and flips them vertically through the shared yFlipMatrix, so the
 * decoded first row ends up last. getTextureFromBitmapResource returns the flipped bitmap.
 * CreateTextureFromBitmapResource uploads it, then successively halved copies, as mipmap levels 0,
 * 1, 2 and onward of whatever texture is bound to GL_TEXTURE_2D. The caller must therefore bind a
 * texture first, on the thread holding the GL context.
 */
package com.galvevo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

final class Utils {
    /**
     * Built once in the static block below and only read after that.
     */
    private static Matrix yFlipMatrix = new Matrix();

    Utils() {
    }

    static {
        yFlipMatrix.postScale(1.0f, -1.0f);
    }

    public static Bitmap getTextureFromBitmapResource(Context context, int resource) {
        InputStream inputStream = context.getResources().openRawResource(resource);
        try {
            Bitmap b1 = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null for data it cannot decode, and b1.getWidth then throws
            // NullPointerException; the finally block still closes the stream.
            return Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), yFlipMatrix, false);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public static void CreateTextureFromBitmapResource(Context context, int resource, Bitmap bmp) {
        InputStream inputStream = context.getResources().openRawResource(resource);
        try {
            Bitmap b1 = BitmapFactory.decodeStream(inputStream);
            Bitmap secondBitmap = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), yFlipMatrix, false);
            int height = secondBitmap.getHeight();
            int width = secondBitmap.getWidth();
            int i = 0;
            Bitmap thirdBitmap = null;
            // upload each mipmap level, halving (a side stops at 1) until both sides reach 1
            while (height >= 1 || width >= 1) {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, i, secondBitmap, 0);
                // Stops once both sides reach 1, so a 64x16 image gives levels 64x16, 32x8,
                // 16x4, 8x2, 4x1, 2x1 and 1x1, as mipmapping needs.
                if (height == 1 && width == 1) {
                    break;
                }
                i++;
                height = Math.max(1, height / 2);
                width = Math.max(1, width / 2);
                thirdBitmap = Bitmap.createScaledBitmap(secondBitmap, width, height, true);
                // Each level is scaled from the previous one, which is recycled right after.
                secondBitmap.recycle();
                secondBitmap = thirdBitmap;
            }
            // After any halving, thirdBitmap and secondBitmap are one object; a 1x1 image breaks
            // before any halving, so thirdBitmap stays null.
            if (thirdBitmap != null) {
                thirdBitmap.recycle();
            }
            secondBitmap.recycle();
            System.gc();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
