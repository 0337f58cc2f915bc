/*
 * Pushes consent to the API only when the record is flagged for syncing; on success it clears the
 * flag, saves the user and passes it on, otherwise it passes the user straight through unchanged.
 */
package uk.co.elririx.userconsent.network;

import androidx.core.util.Consumer;

import uk.co.elririx.userconsent.domain.PrivacyPolicyConsent;
import uk.co.elririx.userconsent.domain.User;
import uk.co.elririx.userconsent.repository.Repository;

public interface NetworkInteractor<U extends User> {
    void syncConsent(U user, Consumer<U> consumer);

    class Default<U extends User> implements NetworkInteractor<U> {

        private final Api<U> api;
        private final Repository<U> repository;

        public Default(Api<U> api, Repository<U> repository) {
            this.api = api;
            this.repository = repository;
        }

        @Override
        public void syncConsent(U user, Consumer<U> consumer) {
            PrivacyPolicyConsent userConsent = user.getPrivacyPolicyUserConsent();
            if (userConsent != null && userConsent.RequiresSyncToJointManager) {
                api.saveUserConsent(user, (sameUser) -> {
                    // The captured record is cleared and re-attached to the user the API returned,
                    // which need not be the same object as the one sent.
                    userConsent.RequiresSyncToJointManager = false;
                    sameUser.setPrivacyPolicyUserConsent(userConsent);
                    repository.saveUser(sameUser);
                    consumer.accept(sameUser);
                });
            } else consumer.accept(user);
        }
    }
}
