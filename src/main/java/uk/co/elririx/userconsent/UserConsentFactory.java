/*
 * Wires the consent feature together: a caller supplies a repository, an API and an application
 * context, and the Default factory builds the chain presenter, dialog interactor, consent
 * interactor, network interactor from them. Each create call builds fresh objects except the
 * repository and API, which are the injected instances and so are shared by everything built. Only
 * the presenter needs an Activity, which goes to its message-box helper.
 */
package uk.co.elririx.userconsent;

import android.app.Activity;
import android.content.Context;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.userconsent.domain.User;
import uk.co.elririx.userconsent.domain.UserConsentInteractor;
import uk.co.elririx.userconsent.network.Api;
import uk.co.elririx.userconsent.network.NetworkInteractor;
import uk.co.elririx.userconsent.network.UrlProvider;
import uk.co.elririx.userconsent.repository.Repository;
import uk.co.elririx.userconsent.ui.DialogInteractor;
import uk.co.elririx.userconsent.ui.DialogPresenter;
import uk.co.elririx.userconsent.ui.StringProvider;

public interface UserConsentFactory<U extends User> {
    Repository<U> createRepository();
    NetworkInteractor<U> createNetworkInteractor();
    Api<U> createApi();
    UrlProvider createUrlProvider();
    UserConsentInteractor<U> createDomainInteractor();
    DialogInteractor<U> createDialogInteractor();
    StringProvider createStringProvider();
    DialogPresenter<U> createDialogPresenter(Activity activity);

    class Default<U extends User> implements UserConsentFactory<U> {
        /**
         * Returned as-is by createRepository and also handed straight to the domain interactor.
         */
        final Repository<U> repository;
        final Api<U> api;
        final Context appContext;

        public Default(Repository<U> repository,
                       Api<U> api,
                       Context appContext) {
            this.repository = repository;
            this.api = api;
            this.appContext = appContext;
        }

        @Override
        public Repository<U> createRepository() {
            return repository;
        }

        @Override
        public NetworkInteractor<U> createNetworkInteractor() {
            // Goes through createApi and createRepository, so a subclass overriding either changes
            // what this interactor talks to.
            return new NetworkInteractor.Default<U>(createApi(),createRepository());
        }

        @Override
        public Api<U> createApi() {
            return api;
        }

        @Override
        public UrlProvider createUrlProvider() {
            return new UrlProvider.Default();
        }

        @Override
        public UserConsentInteractor<U> createDomainInteractor() {
            // Reads the repository field directly, so an overridden createRepository reaches the
            // network interactor built here but not this domain interactor.
            return new UserConsentInteractor.Default<>(repository, createNetworkInteractor());
        }

        @Override
        public DialogInteractor<U> createDialogInteractor() {
            return new DialogInteractor.Default<U>(createUrlProvider(), createStringProvider(), createDomainInteractor());
        }

        @Override
        public StringProvider createStringProvider() {
            return new StringProvider.Default(appContext);
        }

        @Override
        public DialogPresenter<U> createDialogPresenter(Activity activity) {
            // Each call builds a whole new interactor chain down to a new network interactor; only
            // the repository and API are reused.
            return new DialogPresenter.Default<>(createDialogInteractor(), createMessageBoxHelper(activity));
        }

        /**
         * Public and overridable, so a subclass can supply a different helper for the given
         * Activity.
         */
        public MessageBoxHelper createMessageBoxHelper(Activity activity) {
            return new MessageBoxHelper(activity);
        }
    }
}
