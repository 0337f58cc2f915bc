/*
 * Looks up the consent dialog's five texts from the library's string resources through the context
 * given at construction. The factory passes the application context, so the strings follow that
 * context's configuration.
 */
package uk.co.elririx.userconsent.ui;

import android.content.Context;

import uk.co.elririx.userconsent.R;

public interface StringProvider {
    String userConsentDialogMessage();
    String userViewPolicyMessage();
    String userAgreeConsent();
    String userDisagreeConsent();
    String userDidNotConsentMessage();

    class Default implements StringProvider {
        /**
         * Kept for the provider's lifetime; only its resources are used.
         */
        private final Context context;

        public Default(Context context) {
            this.context = context;
        }

        @Override
        public String userConsentDialogMessage() {
            return getString(R.string.user_ask_consent_dialog_message);
        }

        @Override
        public String userViewPolicyMessage() {
            return getString(R.string.user_ask_consent_dialog_action_view_policy);
        }

        @Override
        public String userAgreeConsent() {
            return getString(R.string.user_ask_consent_dialog_action_agree);
        }

        @Override
        public String userDisagreeConsent() {
            return getString(R.string.user_ask_consent_dialog_action_disagree);
        }

        @Override
        public String userDidNotConsentMessage() {
            return getString(R.string.user_not_consented);
        }

        /**
         * Every getter goes through here; a missing resource id throws Resources.NotFoundException
         * rather than returning null.
         */
        private String getString(int id) {
            return context.getResources().getString(id);
        }
    }
}
