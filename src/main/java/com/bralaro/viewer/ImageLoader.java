package com.bralaro.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads images into ImageViews off the main thread. Subclasses make the bitmap from the data in
 * processBitmap, at about getImageSize() pixels on the longer side.
 */
public abstract class ImageLoader {

    private final int imageSize;

    public ImageLoader(Context context, int imageSize) {
        this.imageSize = imageSize;
    }

    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    /** Shows the bitmap of data in imageView, unless the view has been given other data since. */
    public void loadImage(final Object data, final ImageView imageView) {
        imageView.setTag(data);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return processBitmap(data);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && data.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /** Decodes the image at the largest power-of-two reduction that still covers reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
