/*
 * Reads an image file's EXIF orientation tag and returns the bitmap transformed to match it,
 * paired with a flag saying whether a new bitmap was made. rotateBitmap gets the tag through
 * getExifOrientation, builds a Matrix for the orientation value and applies it with
 * Bitmap.createBitmap. A read failure, out-of-memory, normal orientation or unrecognised value
 * returns the input bitmap unchanged with the flag false.
 */
package uk.co.elririx.dynamicviewbuilder.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class ExifUtil {
    /**
     * rotated is true only when bitmap is a new copy and the caller's input has been recycled.
     */
    public static class RotateBitmapResult {
        public Bitmap bitmap;
        public boolean rotated;

        public RotateBitmapResult(Bitmap bitmap, boolean rotated) {
            this.bitmap = bitmap;
            this.rotated = rotated;
        }
    }

    public static RotateBitmapResult rotateBitmap(final String src, Bitmap bitmap) {
        try {
            // A file with no orientation tag reads as ORIENTATION_NORMAL, so it takes the early
            // return and is not copied.
            int orientation = getExifOrientation(src);

            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                return new RotateBitmapResult(bitmap, false);
            }

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                // A vertical flip is built as a 180° turn followed by a horizontal mirror.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                }
                // Transpose and transverse combine a quarter turn with a horizontal mirror; the
                // mirror is applied after the rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                // Any value outside the eight handled cases, such as ORIENTATION_UNDEFINED, leaves
                // the bitmap as it is.
                default -> {
                    return new RotateBitmapResult(bitmap, false);
                }
            }
            try {
                Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The input is recycled only after the copy succeeds, so on OutOfMemoryError the
                // original is still usable and is returned.
                bitmap.recycle();
                return new RotateBitmapResult(bmRotated, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return new RotateBitmapResult(bitmap, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new RotateBitmapResult(bitmap, false);
        }
    }

    private static int getExifOrientation(final String src) throws IOException {
        ExifInterface exif = new ExifInterface(src);
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
