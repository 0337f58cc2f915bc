/*
 * Installed by WelderManager.use, which passes itself and its PluginRegister to register.
 */
package uk.co.elririx.cplogin;

import uk.co.elririx.cplogin.managers.PluginRegister;
import uk.co.elririx.cplogin.managers.WelderManager;

public interface Plugin {

    void register(WelderManager welderManager, PluginRegister register);
}
