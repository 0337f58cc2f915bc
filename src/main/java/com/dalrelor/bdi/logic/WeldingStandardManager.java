/*
 * Supplies the list of welding standards: a fixed set of built-in standards plus user-defined
 * Custom ones kept in Preferences. Built-ins are sorted by name and customs by name
 * case-insensitively, and the combined list places every built-in before every custom. Adding and
 * deleting read the whole custom list, change it, and write it all back through
 * setWeldingStandardsCustom.
 */
package com.dalrelor.bdi.logic;

import android.content.Context;
import android.util.Log;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.interfaces.WeldingStandard;
import com.dalrelor.bdi.weldingstandards.BritishGas;
import com.dalrelor.bdi.weldingstandards.Custom;
import com.dalrelor.bdi.weldingstandards.DSINF70_2;
import com.dalrelor.bdi.weldingstandards.DVS22071;
import com.dalrelor.bdi.weldingstandards.ISO21307_DLP;
import com.dalrelor.bdi.weldingstandards.ISO21307_SHP;
import com.dalrelor.bdi.weldingstandards.ISO21307_SLP;
import com.dalrelor.bdi.weldingstandards.UKWIRFastWeld;
import com.dalrelor.bdi.weldingstandards.UNI10520;
import com.dalrelor.bdi.weldingstandards.WIS4_32_08;
import com.dalrelor.bdi.weldingstandards.WIS4_32_08_2016;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WeldingStandardManager {
    private static final String TAG = "WeldingStandardManager";

    private String getLogTAG() {
        return TAG;
    }

    public List<WeldingStandard> getWeldingStandards(Context context) {
        List<WeldingStandard> weldingStandards = getWeldingStandardsBuiltIn(context);
        weldingStandards.addAll(getWeldingStandardsCustom(context));
        // Boolean.compare puts false before true, so built-ins come first. Collections.sort is
        // stable, so each group keeps the name order it was given.
        Collections.sort(weldingStandards, new Comparator<WeldingStandard>() {
            @Override
            public int compare(WeldingStandard weldingStandard, WeldingStandard weldingStandard2) {
                return Boolean.compare(weldingStandard.custom(), weldingStandard2.custom());
            }
        });
        return weldingStandards;
    }

    /**
     * A new mutable ArrayList is built on every call, which lets getWeldingStandards add the
     * custom entries to it.
     */
    public List<WeldingStandard> getWeldingStandardsBuiltIn(final Context context) {
        List<WeldingStandard> weldingStandards = new ArrayList<>();
        weldingStandards.add(new BritishGas());
        weldingStandards.add(new DSINF70_2());
        weldingStandards.add(new DVS22071());
        weldingStandards.add(new ISO21307_DLP());
        weldingStandards.add(new ISO21307_SLP());
        weldingStandards.add(new ISO21307_SHP());
        weldingStandards.add(new UKWIRFastWeld());
        weldingStandards.add(new UNI10520());
        weldingStandards.add(new WIS4_32_08());
        weldingStandards.add(new WIS4_32_08_2016());

        Collections.sort(weldingStandards, new Comparator<WeldingStandard>() {
            @Override
            public int compare(WeldingStandard weldingStandard, WeldingStandard weldingStandard2) {
                return weldingStandard.name(context).compareTo(weldingStandard2.name(context));
            }
        });

        return weldingStandards;
    }

    public List<Custom> getWeldingStandardsCustom(final Context context) {
        List<Custom> weldingStandards = Preferences.getCustomWeldingStandards(context);

        Collections.sort(weldingStandards, new Comparator<Custom>() {
            @Override
            public int compare(Custom weldingStandard, Custom weldingStandard2) {
                // Both names are upper-cased with the UK locale before comparing, so "abc" and
                // "ABD" sort as if they had the same case.
                return weldingStandard.name(context).toUpperCase(Locale.UK).compareTo(weldingStandard2.name(context).toUpperCase(Locale.UK));
            }
        });

        return weldingStandards;
    }

    /**
     * Replaces the stored custom list with the given one and returns that same list.
     */
    public List<Custom> setWeldingStandardsCustom(Context context, List<Custom> weldingStandards) {
        Preferences.setCustomWeldingStandards(context, weldingStandards);
        return weldingStandards;
    }

    /**
     * Skips the add when an equal entry already exists. Equality goes through the private equals,
     * so the uuid must match as well as the name and revision.
     */
    public void addWeldingStandardCustom(Context context, Custom weldingStandardNew) {
        List<Custom> weldingStandards = new ArrayList<>(getWeldingStandardsCustom(context));

        for (Custom weldingStandard : weldingStandards) {
            if (equals(context, weldingStandard, weldingStandardNew)) {
                Log.v(getLogTAG(), "Welding standard already exists. Returning.");
                return;
            }
        }

        weldingStandards.add(weldingStandardNew);
        setWeldingStandardsCustom(context, weldingStandards);
    }

    public void addWeldingStandardCustom(Context context, String name, String revision) {
        // A fresh random UUID is used, so the new entry never matches an existing one in the
        // duplicate check, even when the name and revision are the same.
        addWeldingStandardCustom(context, new Custom(UUID.randomUUID(), name, revision));
    }

    /**
     * Removes the entries that equal the given standard under the private equals, then saves
     * whatever remains.
     */
    public void deleteWeldingStandardCustom(Context context, Custom weldingStandardToDelete) {
        List<Custom> weldingStandards = getWeldingStandardsCustom(context);


        for (int i = 0; i < weldingStandards.size(); i++) {
            if (equals(context, weldingStandards.get(i), weldingStandardToDelete)) {
                weldingStandards.remove(i);
            }
        }


        setWeldingStandardsCustom(context, weldingStandards);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean equals(Context context, Custom welding1, Custom welding2) {
        return welding1.uuid().equals(welding2.uuid())
                && welding1.custom() == welding2.custom()
                && welding1.id() == welding2.id()
                && welding1.name(context).equals(welding2.name(context))
                && welding1.revision(context).equals(welding2.revision(context));
    }

}
