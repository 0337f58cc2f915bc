/*
 * Describes a built-in welding standard whose name and revision are looked up in string resources
 * through the caller's Context; custom() is false, so it is not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class WIS4_32_08 implements WeldingStandard {

    /**
     * The same name resource is used by WIS4_32_08_2016, so the two show the same name and differ
     * only by revision and id.
     */
    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_wis4_32_08_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_wis4_32_08_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 10, distinct from the 11 used by WIS4_32_08_2016, which shares this name.
     */
    @Override
    public int id() {
        return 10;
    }
}
