/*
 * Holds one handler for each of two hooks, user downloaded and user login, which WelderManager
 * hands to each plugin's register call and exposes through getters.
 */
package uk.co.elririx.cplogin.managers;

import uk.co.elririx.cplogin.ui.ActivityAddUser;
import uk.co.elririx.cplogin.ui.ActivityLogin;

public class PluginRegister {

    /**
     * Defaults pass true straight to the consumer; each register call replaces the handler, so
     * only the last plugin's survives.
     */
    private ActivityAddUser.OnUserDownloadedPlugin onUserDownloadedPlugin = ((activity, welder, consumer) -> consumer.accept(true));
    private ActivityLogin.OnUserLogin onUserLogin = ((activity, welder, consumer) -> consumer.accept(true));

    public void registerOnUserDownloaded(ActivityAddUser.OnUserDownloadedPlugin onUserDownloadedPlugin) {
        this.onUserDownloadedPlugin = onUserDownloadedPlugin;
    }

    public void registerOnUserLogin(ActivityLogin.OnUserLogin onUserLogin) {
        this.onUserLogin = onUserLogin;
    }

    public ActivityAddUser.OnUserDownloadedPlugin getOnUserDownloadedPlugin() {
        return onUserDownloadedPlugin;
    }

    public ActivityLogin.OnUserLogin getOnUserLoginPlugin() {
        return onUserLogin;
    }
}
