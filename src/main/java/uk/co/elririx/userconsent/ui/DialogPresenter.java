/*
 * Shows the consent dialog when a user needs one and reports the outcome through a Boolean
 * callback: true when no consent is needed or after a grant has synced, false after a refusal. The
 * message is built as HTML linking the policy and terms, rendered to a Spanned, and its TextView
 * is switched to link movement after showing. Refusing first shows a notice and deletes the user
 * only inside that notice's callback.
 */
package uk.co.elririx.userconsent.ui;

import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.util.Consumer;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.userconsent.domain.User;

public interface DialogPresenter<U extends User> {
    void showConsentRequiredDialog(U user, Consumer<Boolean> completed);

    /**
     * Immutable bundle of the dialog's two URLs and five texts, built by the dialog interactor.
     */
    final class ConsentMessage {
        final String privacyUrl;
        final String termsUrl;
        final String userConsentDialogMessage;
        final String userViewPolicyMessage;
        final String userAgreeString;
        final String userDisagreeString;
        final String userNotConsentedMessage;

        public ConsentMessage(String privacyUrl, String termsUrl, String userConsentDialogMessage, String userViewPolicyMessage, String userAgreeString, String userDisagreeString, String userNotConsentedMessage) {
            this.privacyUrl = privacyUrl;
            this.termsUrl = termsUrl;
            this.userConsentDialogMessage = userConsentDialogMessage;
            this.userViewPolicyMessage = userViewPolicyMessage;
            this.userAgreeString = userAgreeString;
            this.userDisagreeString = userDisagreeString;
            this.userNotConsentedMessage = userNotConsentedMessage;
        }
    }

    class Default<U extends User> implements DialogPresenter<U> {

        private final DialogInteractor<U> dialogInteractor;
        private final MessageBoxHelper messageBoxHelper;

        public Default(DialogInteractor<U> dialogInteractor, MessageBoxHelper messageBoxHelper) {
            this.dialogInteractor = dialogInteractor;
            this.messageBoxHelper = messageBoxHelper;
        }

        @Override
        public void showConsentRequiredDialog(U user, Consumer<Boolean> completed) {
            // Skipping the dialog still reports true, so callers treat no consent needed the same
            // as a grant.
            if (!dialogInteractor.requiresConsent(user)) {
                if (completed != null) completed.accept(true);
                return;
            }

            ConsentMessage consentMessage = dialogInteractor.consentMessage(user);
            Spanned dialogMessage = createDialogMessage(consentMessage);

            // Empty message; the text is supplied below through setMessage.
            AlertDialog alertDialog = messageBoxHelper.createMessageBox(        "", null, null )
                    .setPositiveButton(consentMessage.userAgreeString, (dialogInterface, i) -> {
                        // completed fires from the sync callback, so it waits for the remote save
                        // whenever the record is flagged.
                        dialogInteractor.consentGranted(user, () -> {
                            if (completed != null) completed.accept(true);
                        });
                    })
                    .setNegativeButton(consentMessage.userDisagreeString, (dialogInterface, i) -> {
                        // Deleting the user and reporting false happen inside this callback, so
                        // they depend on when the helper invokes it.
                        messageBoxHelper.showMessageBox(consentMessage.userNotConsentedMessage, (result) -> {
                            dialogInteractor.consentNotGranted(user);
                            if (completed != null) completed.accept(false);
                        });
                    })
                    .setMessage(dialogMessage)
                    .create();
            // Shown before the lookup below, because the dialog's message view is only created
            // once it is shown.
            alertDialog.show();
            // Makes the policy and terms links in the message clickable
            ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        private Spanned createDialogMessage(ConsentMessage consentMessage) {

            String privacyUrl = consentMessage.privacyUrl;
            String termsOfUseUrl = consentMessage.termsUrl;
            // Example: message M, policy URL P, label L and terms URL T give M<br/><br/><a
            // href='P'>L</a><p></p><a href='T'>View Terms of Use</a>, with the values inserted as
            // they are.
            String viewPolicyHtmlString = String.format("%s<br/><br/><a href='%s'>%s</a><p></p><a href='%s'>%s</a>",
                    consentMessage.userConsentDialogMessage,
                    privacyUrl,
                    consentMessage.userViewPolicyMessage,
                    termsOfUseUrl, "View Terms of Use");

            // This overload needs API level 24.
            return Html.fromHtml(viewPolicyHtmlString, Html.FROM_HTML_MODE_LEGACY);
        }
    }
}
