/*
 * Supplies the privacy-policy and terms-of-use URLs shown as links in the consent dialog; Default
 * returns fixed strings, so different URLs need another implementation.
 */
package uk.co.elririx.userconsent.network;

public interface UrlProvider {
    String getPrivacyPolicyUrlString();
    String getTermsAndConditionsUrlString();

    class Default implements UrlProvider {
        public Default() {}

        @Override
        public String getPrivacyPolicyUrlString() {
            return "https://www.policyhost.example/content/static/App-and-Website-Privacy-Policy.pdf";
        }

        @Override
        public String getTermsAndConditionsUrlString() {
            return "https://www.policyhost.example/content/static/App-Terms-of-Use.pdf";
        }
    }
}
