/*
 * Bridges the dialog presenter to the consent domain: consent checks, grants and refusals are
 * forwarded unchanged to the consent interactor, while the dialog's text is assembled from the URL
 * provider and string provider into one ConsentMessage.
 */
package uk.co.elririx.userconsent.ui;

import uk.co.elririx.userconsent.domain.User;
import uk.co.elririx.userconsent.domain.UserConsentInteractor;
import uk.co.elririx.userconsent.network.UrlProvider;

public interface DialogInteractor<U extends User> {
    boolean requiresConsent(U user);

    DialogPresenter.ConsentMessage consentMessage(U user);

    /**
     * onComplete runs from the network sync callback, not when the grant is saved locally.
     */
    void consentGranted(U user, Runnable onComplete);

    /**
     * Refusal reaches the repository as a delete of this user.
     */
    void consentNotGranted(U user);


    class Default<U extends User> implements DialogInteractor<U> {

        private final UrlProvider urlProvider;
        private final StringProvider stringProvider;
        private final UserConsentInteractor<U> userConsentInteractor;

        public Default(UrlProvider urlProvider, StringProvider stringProvider,  UserConsentInteractor<U> userConsentInteractor) {
            this.urlProvider = urlProvider;
            this.stringProvider = stringProvider;
            this.userConsentInteractor = userConsentInteractor;
        }

        @Override
        public boolean requiresConsent(U user) {
            return userConsentInteractor.requiresConsent(user);
        }


        @Override
        public void consentGranted(U user, Runnable onComplete) {
            userConsentInteractor.setConsentGranted(user, onComplete);
        }

        @Override
        public void consentNotGranted(U user) {
            userConsentInteractor.consentNotGranted(user);
        }

        @Override
        public DialogPresenter.ConsentMessage consentMessage(U user) {
            // Argument order must match the ConsentMessage constructor exactly, two URLs then five
            // texts; since all seven are strings, a swap still compiles but mislabels the dialog.
            return new DialogPresenter.ConsentMessage(
                    urlProvider.getPrivacyPolicyUrlString(),
                    urlProvider.getTermsAndConditionsUrlString(),
                    stringProvider.userConsentDialogMessage(),
                    stringProvider.userViewPolicyMessage(),
                    stringProvider.userAgreeConsent(),
                    stringProvider.userDisagreeConsent(),
                    stringProvider.userDidNotConsentMessage());
        }
    }
}
