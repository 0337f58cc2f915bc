/*
 * Serializable consent record: when given, which version, whether sync is pending.
 */
package uk.co.elririx.userconsent.domain;

import java.io.Serializable;
import java.util.Date;

public class PrivacyPolicyConsent implements Serializable {
    public Date ConsentedDate;
    public String ConsentedVersion;
    public boolean RequiresSyncToJointManager;
}
