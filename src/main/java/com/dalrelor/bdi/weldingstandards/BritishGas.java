/*
 * Describes a built-in welding standard whose name and revision are read from string resources
 * through the caller's Context, so they resolve per locale; custom() returning false marks it as
 * not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class BritishGas implements WeldingStandard {

    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_british_gas_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_british_gas_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 1; the built-in standards in this package each return a different positive id,
     * while Custom always returns 0.
     */
    @Override
    public int id() {
        return 1;
    }
}
