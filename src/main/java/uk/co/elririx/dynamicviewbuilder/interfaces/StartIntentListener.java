/*
 * Callback that receives a created Intent together with its request code.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.content.Intent;

public interface StartIntentListener {
    public void onIntentCreated(int requestCode, Intent intent);
}
