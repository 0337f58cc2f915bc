package com.dalrelor.bdi.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper
{
    private static final String TAG = BitmapHelper.class.getSimpleName();
    private static String getLogTAG() { return TAG; }

    /**
     * Create new version of the specified scaled bitmap, with width and height proportional to
     * the original.
     *
     * @param source Path of original file
     * @param target Path where the resized version will be saved
     * @param maxWidth Maximum width of scaled bitmap
     * @param maxHeight Maximum height of scaled bitmap
     * @param format Bitmap format for scaled file
     * @param quality Quality of scaled file
     * @return true if bitmap was scaled successfully, otherwise false.
     */
    public static Boolean createScaledBitmapProportional(
            String source,
            String target,
            int maxWidth,
            int maxHeight,
            Bitmap.CompressFormat format,
            int quality)
    {
        try
        {
            InputStream inputStream = new FileInputStream(source);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels, so the stream must
            // be reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // The source Exif is read here so it can be copied onto the output, because compress
            // writes the image without it.
            ExifInterface origExif = new ExifInterface(source);

            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;

            inputStream = new FileInputStream(source);
            options = new BitmapFactory.Options();
            // maxWidth and maxHeight must be non-zero, since they divide here. The decoder rounds
            // this down to a power of two and treats values below 1 as 1. Example: 4000x3000 into
            // 800x800 gives max(5, 3) = 5, decoded at 4, so 1000x750.
            options.inSampleSize = Math.max(srcWidth / maxWidth, srcHeight / maxHeight);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // A source that does not decode as an image gives null.
            if (bitmap == null)
                return false;

            Matrix sizeMatrix = new Matrix();
            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF maxRect = new RectF(0, 0, maxWidth, maxHeight);
            // CENTER keeps the aspect ratio by scaling with the smaller ratio: 1000x750 into
            // 800x800 scales by 0.8 to 800x600. Smaller images are scaled up to fit.
            sizeMatrix.setRectToRect(bitmapRect, maxRect, Matrix.ScaleToFit.CENTER);

            float[] sizeValues = new float[9];
            sizeMatrix.getValues(sizeValues);

            int thumbWidth = (int) (bitmap.getWidth() * sizeValues[Matrix.MSCALE_X]);
            int thumbHeight = (int) (bitmap.getHeight() * sizeValues[Matrix.MSCALE_Y]);
            Bitmap thumbImage = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

            try
            {
                FileOutputStream thumbStream = new FileOutputStream(target);
                thumbImage.compress(format, quality, thumbStream);
                thumbStream.close();

                // The Exif is opened on the file just written, so this must follow the close;
                // saveAttributes then rewrites the target.
                ExifInterface thumbExif = new ExifInterface(target);
                // Add original exif data to output
                copyExif(origExif, thumbExif);
                // Regenerate some tags as they don't get copied from the orig image
                thumbExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(thumbHeight));
                thumbExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(thumbWidth));
                thumbExif.saveAttributes();

                return true;
            }
            catch (Exception e)
            {
                // A failure while writing or tagging the output returns false, and a partly
                // written target may remain.
                Log.e(getLogTAG(), e.getMessage(), e);
            }
        }
        catch (IOException e)
        {
            Log.e(getLogTAG(), e.getMessage(), e);
        }

        return false;
    }


    public static byte[] bitmapToByteArray(Bitmap bitmap, final Bitmap.CompressFormat format, final int quality)
    {
        final ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bitmapStream);
        return bitmapStream.toByteArray();
    }


    /**
     * Copies only the listed tags, and only those present in the source; absent tags leave the
     * target untouched. Nothing is saved here, so the caller must call saveAttributes.
     */
    public static void copyExif(ExifInterface oldExif, ExifInterface newExif)
    {
        final String[] attributes = new String[] {
            ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE,
        };

        for(String attribute : attributes)
        {
            if (oldExif.getAttribute(attribute) != null)
                newExif.setAttribute(attribute, oldExif.getAttribute(attribute));
        }
    }


    /**
     * Decodes at a power-of-two reduction that keeps both sides at least reqWidth by reqHeight.
     */
    public static Bitmap createThumbnail(String thumbPath, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(thumbPath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: 4000x3000 with reqWidth = reqHeight = 500 halves to 2000x1500 and doubles the sample size
        // to 4, then stops because 500 is not above 500; the image decodes at 1000x750.
        if (height > reqHeight || width > reqWidth)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }
}
