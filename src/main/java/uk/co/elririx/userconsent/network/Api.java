/*
 * Saves a user's consent remotely and reports the resulting user to the consumer.
 */
package uk.co.elririx.userconsent.network;

import androidx.core.util.Consumer;

import uk.co.elririx.userconsent.domain.User;

public interface Api<U extends User> {
    void saveUserConsent(U user, Consumer<U> consumer);
}
