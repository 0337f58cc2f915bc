/*
 * Welder permission flags. There is one flag, ADMINISTRATOR, with code 1. NONE and ALL_OPTS are
 * shared EnumSets for the empty and full sets of flags.
 */
package com.dalrelor.bdi.objects;

import java.util.EnumSet;

public enum WelderFeatures {
    ADMINISTRATOR (1);

    public static final EnumSet<WelderFeatures> NONE = EnumSet.noneOf(WelderFeatures.class);
    public static final EnumSet<WelderFeatures> ALL_OPTS = EnumSet.allOf(WelderFeatures.class);

    public int value;
    WelderFeatures(int value) {
        this.value = value;
    }
}
