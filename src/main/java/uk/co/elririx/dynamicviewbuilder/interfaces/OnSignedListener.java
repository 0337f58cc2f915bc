/*
 * Three callbacks, each keyed by item id and view: one when signing starts, one with a Base64
 * string and a bitmap, and one on clear.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.graphics.Bitmap;
import android.view.View;

public interface OnSignedListener {
    void onStartSigning(int id, View view);
    void onSigned(int id, View view, String signatureBase64, Bitmap blurredThumbnail);
    void onClear(int id, View view);
}
