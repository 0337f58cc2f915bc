/*
 * Describes a welding standard by id, a custom flag, and a name and revision resolved through a
 * Context.
 */
package com.dalrelor.bdi.interfaces;

import android.content.Context;

public interface WeldingStandard {
    int id();
    boolean custom();

    String name(Context context);
    String revision(Context context);
}
