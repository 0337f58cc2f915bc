/*
 * Describes a built-in welding standard whose name and revision come from string resources
 * resolved through the caller's Context; custom() is false, which separates it from user-defined
 * standards.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class DSINF70_2 implements WeldingStandard {

    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_dsinf70_2_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_dsinf70_2_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 2, distinct from the other built-in standards and from the 0 that every Custom
     * returns.
     */
    @Override
    public int id() {
        return 2;
    }
}
