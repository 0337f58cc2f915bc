/*
 * Describes a built-in welding standard whose name and revision are looked up in string resources
 * through the caller's Context; custom() is false, so it is not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class ISO21307_SHP implements WeldingStandard {

    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_iso21307_shp_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_iso21307_shp_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 5, between the other ISO21307 variants, which use 4 and 6.
     */
    @Override
    public int id() {
        return 5;
    }
}
