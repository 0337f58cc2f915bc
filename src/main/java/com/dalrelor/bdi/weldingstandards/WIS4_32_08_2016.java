/*
 * Describes a built-in welding standard whose name and revision are looked up in string resources
 * through the caller's Context; custom() is false, so it is not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class WIS4_32_08_2016 implements WeldingStandard {

    /**
     * This reads the same name resource as WIS4_32_08, so only the revision below and the id tell
     * the two apart.
     */
    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_wis4_32_08_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_wis4_32_08_2016_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 11, separate from WIS4_32_08's 10 despite the shared name.
     */
    @Override
    public int id() {
        return 11;
    }
}
