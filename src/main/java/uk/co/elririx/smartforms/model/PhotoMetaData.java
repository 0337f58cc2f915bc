/*
 * Photo metadata whose identity is its UUID reference. It can also match an id given as a UUID
 * string or as a longer string that contains that UUID.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Meta data of a photo, identified by its UUID reference.
 */
public class PhotoMetaData implements Serializable {

    public UUID reference;
    public Date created;
    public Location location;

    @Override
    public int hashCode() {
        // Requires reference to be non-null.
        return reference.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if(o == null) return false;
        if(!(o instanceof PhotoMetaData)) return false;

        PhotoMetaData other = (PhotoMetaData)o;
        // Falls back to identity comparison when either reference is null.
        if(other.reference != null && this.reference != null){ return this.reference.equals(other.reference); }

        return super.equals(o);

    }

    public boolean idIs(UUID id) {
        if(id == null) return false;

        return this.reference.equals(id);

    }

    public boolean idIsLike(String id) {

        if(id == null || id.isEmpty()) return false;

        try {
            UUID uuid = UUID.fromString(id);

            return idIs(uuid);
        }
        catch (IllegalArgumentException ex) {
            // Text that is not a UUID matches when it contains this reference ignoring case, for
            // example a longer string with the UUID embedded.
            return id.toLowerCase().contains(this.reference.toString().toLowerCase());
        }

    }
}
