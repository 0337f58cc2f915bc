/*
 * Declares the conversions between a user and its text form: writing one user, reading a user from
 * local or remote text, and reading a collection of remote user profiles.
 */
package uk.co.elririx.cplogin.serializer;

import java.util.Collection;

import uk.co.elririx.cplogin.managers.WelderManager;

public interface WelderSerializer {
    public String serializeWelder(WelderManager.Welder welder);
    public WelderManager.Welder deserializeLocalWelder(String serializedWelder);
    public WelderManager.Welder deserializeRemoteWelder(String serializedWelder);
    public Collection<WelderManager.WelderProfile> deserializeRemoteWelderProfile(String serializedWelder);
}
