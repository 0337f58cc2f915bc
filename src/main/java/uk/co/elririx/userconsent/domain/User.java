/*
 * A user carrying an optional consent record and a reference.
 */
package uk.co.elririx.userconsent.domain;

public interface User {
    PrivacyPolicyConsent getPrivacyPolicyUserConsent();
    void setPrivacyPolicyUserConsent(PrivacyPolicyConsent consent);
    String getReference();
}
