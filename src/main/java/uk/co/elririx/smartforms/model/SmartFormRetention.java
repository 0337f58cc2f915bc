/*
 * A retained value with an expiry; it counts as expired once ValidTo is strictly before the given
 * time, or before now.
 */
package uk.co.elririx.smartforms.model;

import java.util.Date;

import org.joda.time.DateTime;

public class SmartFormRetention {
    public Date ValidTo;
    public Object Value;
    public String Reference;

    public boolean hasExpired(DateTime now) {
        return new DateTime(ValidTo).isBefore(now);
    }

    public boolean hasExpired() {
        return hasExpired(DateTime.now());
    }
}
