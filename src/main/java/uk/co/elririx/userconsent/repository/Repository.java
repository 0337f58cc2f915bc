/*
 * Store that consent code saves users to and deletes refusing users from.
 */
package uk.co.elririx.userconsent.repository;

import uk.co.elririx.userconsent.domain.User;

public interface Repository<U extends User> {
    void deleteUser(U user);
    void saveUser(U user);
}
