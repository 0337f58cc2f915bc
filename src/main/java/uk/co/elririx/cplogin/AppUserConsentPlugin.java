/*
 * Hands a downloaded or logged-in welder to a consent dialog presenter and keeps the consent
 * inside the welder's own record. create yields a Plugin whose register step builds an instance
 * and puts checkConsent on both hooks. WelderUser adapts a Welder, keeping consent under the
 * PrivacyPolicyUserConsent key of its SerializedOrigin JSON. The factory behind the presenter
 * saves or deletes welder files through WelderManager and reports consent to the server on the
 * executor.
 */
package uk.co.elririx.cplogin;

import android.app.Activity;
import android.net.Uri;

import androidx.core.util.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executor;

import uk.co.elririx.cphelpers.objects.DateSerializerDeserializer;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.userconsent.UserConsentFactory;
import uk.co.elririx.userconsent.domain.PrivacyPolicyConsent;
import uk.co.elririx.userconsent.domain.User;
import uk.co.elririx.userconsent.repository.Repository;

public class AppUserConsentPlugin {

    private final WelderManager welderManager;
    private final Executor executor;

    public static Plugin create(Executor executor) {
        return (welderManager, register) -> {
            AppUserConsentPlugin plugin = new AppUserConsentPlugin(welderManager, executor);
            register.registerOnUserDownloaded(plugin::checkConsent);
            register.registerOnUserLogin(plugin::checkConsent);
        };
    }

    private AppUserConsentPlugin(WelderManager welderManager, Executor executor) {
        this.welderManager = welderManager;
        this.executor = executor;
    }


    /**
     * receiver is passed on unchanged to the presenter, which decides when and with what value the
     * hook's consumer is called.
     */
    public void checkConsent(Activity activity, WelderManager.Welder welder, Consumer<Boolean> receiver) {
        createFactory(activity).createDialogPresenter(activity).showConsentRequiredDialog(toUser(welder), receiver);
    }

    private UserConsentFactory<WelderUser> createFactory(
        Activity activity
    ) {
        return new UserConsentFactory.Default<>(
            new Repository<WelderUser>() {
                @Override
                public void saveUser(WelderUser user) {
                    // Failures to write the welder file are swallowed, so the consent flow carries
                    // on even when saving fails.
                    try {
                        welderManager.SaveWelder(user.welder);
                    }
                    catch (Exception ignore) {
                    }
                }

                @Override
                public void deleteUser(WelderUser user) {
                    try {
                        welderManager.DeleteWelder(user.welder);
                    }
                    catch (Exception ignore) {
                    }

                }
            },
            (user, receiver) -> {
                // Runs off the calling thread; receiver is called after the request either way, so
                // the flow goes on whether or not the server got the consent.
                executor.execute(() -> {
                    try {
                        // Reloads the stored welder by reference; if none matches this is null and
                        // the next line throws into the catch.
                        final WelderManager.Welder welder = welderManager.getWelderByReference(user.getReference());
                        // Escapes the name for the query string, e.g. "A B" becomes "A%20B"; the
                        // reference goes in as is.
                        String welderName = Uri.encode(welder.Name);
                        String queryString = String.format("welder=%s&welderName=%s", welder.Reference, welderName);
                        welderManager.GetRemoteData(welder.Server, "save_user_consent", queryString);

                        receiver.accept(user);
                    } catch (Exception e) {
                        // Just finish off. Not much we can do
                        receiver.accept(user);
                    }
                });
            },
            activity
        );
    }

    private WelderUser toUser(WelderManager.Welder welder) {
        return new WelderUser(welder);
    }

    @SuppressWarnings(value = {"unused", "RedundantSuppression"})
    private static class ContainerForPrivacyPolicyConsent implements Serializable {
        // Field name must match the JSON key setPrivacyPolicyUserConsent writes, so Gson maps that
        // key back here and ignores every other key.
        PrivacyPolicyConsent PrivacyPolicyUserConsent;
    }

    static class WelderUser implements User {

        final WelderManager.Welder welder;
        private final Gson gson;

        WelderUser(WelderManager.Welder welder) {
            this.welder = welder;
            this.gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateDeserializer())
                .registerTypeAdapter(Date.class, new DateSerializerDeserializer.DateSerializer())
                .setPrettyPrinting().create();
        }

        @Override
        public String getReference() {
            return welder.Reference;
        }

        @Override
        public PrivacyPolicyConsent getPrivacyPolicyUserConsent() {
            if (welder.SerializedOrigin == null)
                return null;

            ContainerForPrivacyPolicyConsent containerForPrivacyPolicyConsent =
                this.gson.fromJson(welder.SerializedOrigin, ContainerForPrivacyPolicyConsent.class);
            // Gson yields null for empty JSON input, such as an empty SerializedOrigin.
            if (containerForPrivacyPolicyConsent == null) {
                return null;
            }

            return containerForPrivacyPolicyConsent.PrivacyPolicyUserConsent;
        }

        @Override
        public void setPrivacyPolicyUserConsent(PrivacyPolicyConsent consent) {
            // Starts from the existing JSON so other keys in SerializedOrigin survive; e.g.
            // {"Name":"A"} plus a consent becomes {"Name":"A","PrivacyPolicyUserConsent":{...}}.
            String json = this.welder.SerializedOrigin != null
                ? this.welder.SerializedOrigin
                : "{}";
            JsonObject jsonObject = this.gson.fromJson(json, JsonObject.class);
            if (consent == null) {
                jsonObject.remove("PrivacyPolicyUserConsent");
            } else {
                jsonObject.add("PrivacyPolicyUserConsent", gson.toJsonTree(consent));
            }
            // Only the in-memory welder changes here; the repository's saveUser is what writes it
            // out via SaveWelder.
            this.welder.SerializedOrigin = gson.toJson(jsonObject);
        }
    }
}
