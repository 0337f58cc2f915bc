/*
 * Fixed application identifiers, each held as a UUID string; getUuid parses that string into a
 * java.util.UUID on every call.
 */
package uk.co.elririx.cphelpers.objects;

import java.util.UUID;

public enum AppIds {
    BLUEBOX_APP("00000000-0000-0000-0000-000000000001"),
    BDI_APP("00000000-0000-0000-0000-000000000002"),
    TORQUE_ASSIST("00000000-0000-0000-0000-000000000003");

    private final String id;

    AppIds(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public UUID getUuid() {
        return UUID.fromString(this.id);
    }
}
