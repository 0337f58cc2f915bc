package uk.co.elririx.dynamicviewbuilder.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;

/**
 * Various bitmap operations - create bitmap from file, scale to match the requested dimensions etc.
 *
 */
public class BitmapHelper {

    private static final String TAG = BitmapHelper.class.getSimpleName();

    /**
     * In debug builds the tag names the calling class, method and line; release builds use the
     * plain class name, so no stack trace is built on each log call.
     */
    private static String getLogTAG() {
        if (BuildConfig.DEBUG) {
            // Index 0 is this method, so index 1 is its caller.
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + '.' + stackTrace[1].getMethodName()+ ":" + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    /**
     * Result of a proportional scale: the possibly rotated bitmap, whether a rotation was applied,
     * the source EXIF for copying to an output file, and the size after scaling.
     */
    static public class CreateScaledBitmapProportional {
        public Bitmap bitmapResult;
        public boolean bitmapRotated;
        public ExifInterface inExif;
        /**
         * Width and height are taken before the EXIF rotation, so for a 90 or 270 degree
         * orientation they are swapped relative to bitmapResult.
         */
        public int dstWidth;
        public int dstHeight;

        public CreateScaledBitmapProportional(Bitmap bitmapResult, boolean bitmapRotated, ExifInterface inExif,
                                       int dstWidth, int dstHeight) {
            this.bitmapResult = bitmapResult;
            this.bitmapRotated = bitmapRotated;
            this.inExif = inExif;
            this.dstWidth = dstWidth;
            this.dstHeight = dstHeight;
        }

        @Override
        public String toString() {
            // Reports only whether the bitmap and EXIF exist, not their contents.
            return "CreateScaledBitmapProportional{" +
                    "bitmapResult exists=" + (bitmapResult!=null) +
                    ", bitmapRotated=" + bitmapRotated +
                    ", inExif=" + (inExif!=null) +
                    ", dstWidth=" + dstWidth +
                    ", dstHeight=" + dstHeight +
                    '}';
        }
    }

    /**
     * @param photoFileName          picture to scale
     * @param targetWidth            (maximum) final width
     * @param targetHeight           (maximum) final height
     * @param useTarget              if false, the picture's own dimensions are used instead of the target ones
     * @return CreateScaledBitmapProportional object if scaling of the bitmap was ok; null otherwise
     */
    static public CreateScaledBitmapProportional createScaledBitmapProportional(final String photoFileName,
                                                                         int targetWidth, int targetHeight,
                                                                         boolean useTarget) {
        // Decodes the file twice: first bounds only to pick a power-of-two sample size, then
        // subsampled pixels, which are fitted inside the target box with the aspect ratio kept and
        // then rotated per EXIF. Returns null when decoding yields nothing, on I/O failure or when
        // memory runs out.
        CreateScaledBitmapProportional createScaledBitmapProportional = null;
        try {
            final InputStream inStream = new FileInputStream(photoFileName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inStream, null, options);
            // The bounds pass has consumed this stream, so the pixel decode opens a fresh one.
            inStream.close();

            ExifInterface inExif = new ExifInterface(photoFileName);

            final int photoWidth = options.outWidth;
            final int photoHeight = options.outHeight;

            int targetW, targetH;
            if (useTarget) {
                targetH = targetHeight;
                targetW = targetWidth;
            } else {
                targetH = photoHeight;
                targetW = photoWidth;
            }
            // Sampling by a power of two cuts memory; the exact size comes from the matrix below.
            // E.g. 4000x3000 to a 1000x750 box gives sample 2, so 2000x1500 is decoded.
            final int scaleFactor = calculateInSampleSize(options, targetW, targetH);
            final InputStream inStream2 = new FileInputStream(photoFileName);
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scaleFactor;
            Bitmap bitmap = BitmapFactory.decodeStream(inStream2, null, decodeOptions);
            inStream2.close();
            // decodeStream returns null for data it cannot decode.
            if (bitmap == null) {
                return null;
            }

            final Matrix m = new Matrix();

            // CENTER keeps the aspect ratio, so both scale entries are equal and one side matches
            // the box. E.g. 2000x1500 into 800x800 gives scale 0.4 and 800x600. A smaller photo is
            // enlarged to fit.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, targetW, targetH),
                    Matrix.ScaleToFit.CENTER);

            final float[] value = new float[9];
            m.getValues(value);

            // value[0] and value[4] hold the horizontal and vertical scale factors
            final int dstWidth = (int) (bitmap.getWidth() * value[Matrix.MSCALE_X]);
            // The int cast truncates, so a side may come out one pixel under the box.
            final int dstHeight = (int) (bitmap.getHeight() * value[Matrix.MSCALE_Y]);

            bitmap = Bitmap.createScaledBitmap(bitmap,
                    dstWidth,
                    dstHeight,
                    true);

            // Rotation runs on the already scaled bitmap and rereads the orientation from the
            // file.
            final ExifUtil.RotateBitmapResult rotate = ExifUtil.rotateBitmap(photoFileName, bitmap);
            createScaledBitmapProportional = new CreateScaledBitmapProportional(rotate.bitmap, rotate.rotated, inExif,
                    dstWidth,
                    dstHeight);
        } catch (IOException e) {
            Log.e(getLogTAG(), e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e(getLogTAG(), e.getMessage(), e);
        }

        return createScaledBitmapProportional;
    }

    /**
     * Given an image file of any size and aspect ratio; compress it and save it to a file of the
     * requested dimensions and type
     *
     * @param inPhotoFile      input photo file name
     * @param outPhotoFile     output photo file name
     * @param targetWidth      maximum width for output photo;
     * @param targetHeight     maximum height for output photo
     * @param useTarget        if false, the input photo's own dimensions are used
     * @param targetFormat     output compression format
     * @param targetCompress   target compression quality (percent)
     * @return true if writing the scaled bitmap was ok; false otherwise
     */
    static public Boolean createScaledBitmapProportional(final String inPhotoFile, String outPhotoFile,
                                                         int targetWidth, int targetHeight,
                                                         boolean useTarget,
                                                         final Bitmap.CompressFormat targetFormat, int targetCompress) {
        // Writes the scaled bitmap to outPhotoFile, then copies selected EXIF tags and sets the
        // new size. Any exception gives false.
        try {
            final CreateScaledBitmapProportional createScaledBitmapProportional = createScaledBitmapProportional(inPhotoFile,
                    targetWidth, targetHeight, useTarget);
            if (createScaledBitmapProportional == null) {
                return false;
            }

            FileOutputStream out = new FileOutputStream(outPhotoFile);
            // Lossless formats such as PNG ignore the quality value.
            createScaledBitmapProportional.bitmapResult.compress(targetFormat, targetCompress, out);
            // The file must be complete and closed before ExifInterface parses it below.
            out.close();

            final ExifInterface outExif = new ExifInterface(outPhotoFile);

            // Must run before the orientation fix below, since copyExif also copies the source
            // orientation.
            copyExif(createScaledBitmapProportional.inExif, outExif);

            // The pixels are already upright, so the source orientation is replaced to stop
            // viewers rotating them again.
            if (createScaledBitmapProportional.bitmapRotated) {
                outExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
            }

            // The sizes of the bitmap as written, after any rotation.
            outExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(createScaledBitmapProportional.bitmapResult.getHeight()));
            outExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(createScaledBitmapProportional.bitmapResult.getWidth()));

            // A failure here is only logged; the method still returns true because the image file
            // is already written.
            try {
                outExif.saveAttributes();
            } catch (NullPointerException e) {
                Log.e(getLogTAG(), "Unable to save exif data.", e);
            }
            return true;
        } catch (Exception e) {
            Log.e(getLogTAG(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copy EXIF data from one object to another
     *
     * @param from EXIF data source
     * @param to   EXIF data target.
     */
    private static void copyExif(final ExifInterface from, final ExifInterface to) {
        // Only tags present in the source are written; absent ones stay unset in the target.
        if (from.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
            to.setAttribute(ExifInterface.TAG_F_NUMBER, (from.getAttribute(ExifInterface.TAG_F_NUMBER)));
        }

        if (from.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
            to.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, from.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
        }

        if (from.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
            to.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, (from.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, (from.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, (from.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)));
        }

        if (from.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
            to.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, (from.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, (from.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, (from.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, ("" + from.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)));
        }

        if (from.getAttribute(ExifInterface.TAG_DATETIME) != null) {
            to.setAttribute(ExifInterface.TAG_DATETIME, (from.getAttribute(ExifInterface.TAG_DATETIME)));
        }

        if (from.getAttribute(ExifInterface.TAG_FLASH) != null) {
            to.setAttribute(ExifInterface.TAG_FLASH, (from.getAttribute(ExifInterface.TAG_FLASH)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_LATITUDE, (from.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (from.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, (from.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
        }

        if (from.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
            to.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (from.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
        }

        if (from.getAttribute(ExifInterface.TAG_MAKE) != null) {
            to.setAttribute(ExifInterface.TAG_MAKE, (from.getAttribute(ExifInterface.TAG_MAKE)));
        }

        if (from.getAttribute(ExifInterface.TAG_MODEL) != null) {
            to.setAttribute(ExifInterface.TAG_MODEL, (from.getAttribute(ExifInterface.TAG_MODEL)));
        }

        // Copied as is; the caller overwrites it when the bitmap was rotated.
        if (from.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
            to.setAttribute(ExifInterface.TAG_ORIENTATION, (from.getAttribute(ExifInterface.TAG_ORIENTATION)));
        }

        if (from.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
            to.setAttribute(ExifInterface.TAG_WHITE_BALANCE, (from.getAttribute(ExifInterface.TAG_WHITE_BALANCE)));
        }
    }

    /**
     * Calculate the sampling factor for a given bitmap options values and desired image dimensions.
     * This doesn't actually decode bitmaps!
     *
     * @param options   current bitmap options
     * @param reqWidth  requested width
     * @param reqHeight requested height
     * @return sample size factor
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Returns 1 when the image already fits the box; otherwise the largest power of two whose
        // halved size still exceeds both requested sides, so the decoded image is never smaller
        // than requested. E.g. 1000x1000 for 100x100: halves 500, 250, 125 exceed 100, 62 does
        // not, giving 8 and a 125x125 decode.
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
