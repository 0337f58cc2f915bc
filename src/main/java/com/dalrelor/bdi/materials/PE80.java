/*
 * Material implementation that looks up its display name in the app's string resources through the
 * given Context and reports the fixed id 1.
 */
package com.dalrelor.bdi.materials;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.Material;

public class PE80 implements Material {
    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.material_PE80);
    }

    @Override
    public int id() {
        return 1;
    }
}
