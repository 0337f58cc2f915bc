/*
 * Holds a user-defined welding standard whose name and revision are plain strings given at
 * construction, so the Context passed to name and revision is never used.
 */
package com.dalrelor.bdi.weldingstandards;

import android.content.Context;

import com.dalrelor.bdi.interfaces.WeldingStandard;

import java.util.UUID;

public class Custom implements WeldingStandard {

    private final UUID uuid;
    private final String name;
    private final String revision;

    public Custom(UUID uuid, String name, String revision) {

        this.uuid = uuid;
        this.name = name;
        this.revision = revision;
    }

    @Override
    public String name(Context context) {
        return this.name;
    }

    @Override
    public String revision(Context context) {
        return this.revision;
    }

    public UUID uuid() {
        return uuid;
    }

    @Override
    public boolean custom() {
        return true;
    }

    /**
     * Every Custom instance returns 0 here, so id() cannot tell two custom standards apart; uuid()
     * is the per-instance key.
     */
    @Override
    public int id() {
        return 0;
    }
}
