/*
 * Describes a built-in welding standard whose name and revision are looked up in string resources
 * through the caller's Context; custom() is false, so it is not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class UKWIRFastWeld implements WeldingStandard {

    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_ukwir_fastweld_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_ukwir_fastweld_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 8, distinct from the other built-in standards and from the 0 that Custom returns.
     */
    @Override
    public int id() {
        return 8;
    }
}
