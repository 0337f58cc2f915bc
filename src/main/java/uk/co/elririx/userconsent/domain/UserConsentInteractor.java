/*
 * Decides whether a user still owes consent and records the answer. Granting stamps the current
 * date, flags the record for syncing, saves the user, then hands it to the network interactor,
 * whose callback runs onComplete; refusing deletes the user from the repository.
 */
package uk.co.elririx.userconsent.domain;

import java.util.Date;

import uk.co.elririx.userconsent.network.NetworkInteractor;
import uk.co.elririx.userconsent.repository.Repository;

public interface UserConsentInteractor<U extends User> {
    boolean requiresConsent(U user);
    void setConsentGranted(U user, Runnable onComplete);
    void consentNotGranted(U user);

    class Default<U extends User> implements UserConsentInteractor<U> {
        private final Repository<U> repository;
        private final NetworkInteractor<U> networkInteractor;

        public Default(Repository<U> repository, NetworkInteractor<U> networkInteractor) {
            this.repository = repository;
            this.networkInteractor = networkInteractor;
        }

        @Override
        public boolean requiresConsent(U user) {
            // A null user counts as needing no consent, so the presenter skips the dialog and
            // reports success.
            if (user == null) {
                return false;
            }

            PrivacyPolicyConsent userConsent = user.getPrivacyPolicyUserConsent();
            // Consent counts as given only once a date is set; a record holding just a version
            // still requires consent.
            return (userConsent == null || userConsent.ConsentedDate == null);
        }

        @Override
        public void setConsentGranted(U user, Runnable onComplete) {
            PrivacyPolicyConsent consent = user.getPrivacyPolicyUserConsent();

            if (consent == null) {
                consent = new PrivacyPolicyConsent();
            }

            consent.ConsentedDate = new Date();
            consent.RequiresSyncToJointManager = true;
            user.setPrivacyPolicyUserConsent(consent);
            // Saved before the sync starts, so the stored record keeps the pending-sync flag until
            // the API reports back.
            repository.saveUser(user);

            networkInteractor.syncConsent(user, (syncedUser) -> {
                if (onComplete != null){
                    onComplete.run();
                }
            });
        }

        @Override
        public void consentNotGranted(U user) {
            repository.deleteUser(user);
        }
    }
}
