/*
 * Describes a material by a numeric id and a display name resolved through an Android Context.
 */
package com.dalrelor.bdi.interfaces;

import android.content.Context;

public interface Material {
    int id();
    String name(Context context);
}
