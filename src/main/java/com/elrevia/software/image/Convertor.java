package com.elrevia.software.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * This class contains several functions for convert and manipulate images.
 */
public final class Convertor {
    /**
     * Convert an NV21 frame to a bitmap rotated by -90 degrees.
     *
     * @param data NV21 image data
     * @param imageWidth width of the frame
     * @param imageHeight height of the frame
     * @return the rotated bitmap, or null if the conversion failed
     */
    public static Bitmap Yuv21ToRGB565(byte[] data, int imageWidth,
                                       int imageHeight) {
        // Any exception below, including a failed decode that leaves raw null, returns null; the
        // caller gets no other error signal.
        ByteArrayOutputStream out = null;
        Bitmap rotated = null;
        Bitmap raw = null;
        try {
            final YuvImage img = new YuvImage(data, ImageFormat.NV21,
                    imageWidth, imageHeight, null);
            out = new ByteArrayOutputStream();
            // The JPEG round trip is what turns NV21 into something BitmapFactory can decode;
            // quality 100 keeps loss low, and the rectangle covers the whole frame.
            img.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 100,
                    out);
            out.close();
            byte[] imageBytes = out.toByteArray();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            raw = BitmapFactory.decodeByteArray(imageBytes, 0,
                    imageBytes.length);

            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // Rotate the image -90 degrees
            matrix.postRotate(-90);

            // Create the bitmap
            rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(),
                    raw.getHeight(), matrix, true);
        } catch (Exception ex) {
            Log.i("img_dev", ex.getMessage(), ex);
            rotated = null;
        } finally {
            // The decoded frame is recycled on every path. The -90 rotation makes createBitmap
            // build a separate bitmap, so the returned one stays usable.
            if (raw != null) {
                raw.recycle();
            }
            raw = null;
        }
        return rotated;
    }
}
