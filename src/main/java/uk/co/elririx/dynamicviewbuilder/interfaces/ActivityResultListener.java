/*
 * Callback interface that receives an activity result's request code, result code and data Intent.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
