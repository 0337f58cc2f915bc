/*
 * Describes a built-in welding standard whose name and revision are looked up in string resources
 * through the caller's Context; custom() is false, so it is not user-defined.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

public class ISO21307_DLP implements WeldingStandard{

    @Override
    public String name(Context context) {
        return context.getResources().getString(R.string.welding_standard_iso21307_dlp_name);
    }

    @Override
    public String revision(Context context) {
        return context.getResources().getString(R.string.welding_standard_iso21307_dlp_revision);
    }

    @Override
    public boolean custom() {
        return false;
    }

    /**
     * Fixed id 4; the ISO21307 variants here use 4, 5 and 6, so each can be told apart by id
     * alone.
     */
    @Override
    public int id() {
        return 4;
    }
}
