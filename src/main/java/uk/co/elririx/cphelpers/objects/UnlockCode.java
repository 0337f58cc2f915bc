/*
 * Makes and checks zone-specific numeric unlock codes and shows a dialog that asks for one. A
 * six-digit public key is built from three random two-digit parts whose last digit carries the
 * zone, and the private key is derived from products of those parts, so it can be recomputed from
 * the public key alone. requireAccessCode reads or creates the zone's public key in shared
 * preferences and shows it in the dialog title. A correct entry clears the stored key and calls
 * back with true, so the next prompt for that zone gets a new key.
 */
package uk.co.elririx.cphelpers.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;
import java.util.Random;

import uk.co.elririx.cphelpers.AboutScreenHelper;
import uk.co.elririx.cphelpers.R;
import uk.co.elririx.cphelpers.StringHelper;

public class UnlockCode {

    public static int ZONE_WELDER_LOGIN = 1;
    public static int ZONE_WELDER_PASSWORD_RESET = 2;
    public static int ZONE_WELDER_BYPASS = 3;
    public static int ZONE_DIAGNOSTICS = 4;
    public static int ZONE_QUEUE_LIMIT = 5;

    public String PrivateKey;
    public String PublicKey;

    public static UnlockCode getNextUnlockCode(int zone) {
        UnlockCode unlockCode = new UnlockCode();

        Random r = new Random();
        // The zone must be 0 to 9 so each part stays two digits, matching the fixed substrings
        // getPrivateKey reads.
        int k1digit1 = (r.nextInt(8) + 1) * 10 + zone; // tens 10 - 80, plus the zone
        int k1digit2 = r.nextInt(89) + 10; // 10 - 98
        int k1digit3 = (r.nextInt(8) + 1) * 10 + zone; // tens 10 - 80, plus the zone
        unlockCode.PublicKey = String.format(Locale.getDefault(), "%d%d%d", k1digit1, k1digit2, k1digit3);


        // Example: parts 31, 45, 51 give public key "314551"; 31*45=1395, masked to 115, and
        // 31*51=1581, masked to 45; key1 becomes 215 and key2 260, so the private key is "215260".
        int key1 = k1digit1 * k1digit2;
        int key2 = k1digit1 * k1digit3;
        key1 = key1 & 0xFF;
        key2 = key2 & 0xFF;
        key1 += 100;
        // key1 is 100 to 355 and key2 is key1 to key1+255, so each half has three digits and the
        // private key has six.
        key2 = key2 + key1;
        unlockCode.PrivateKey = String.format(Locale.getDefault(), "%d%d", key1, key2);

        Log.v("UnlockCode", String.format("Public Key: %s", unlockCode.PublicKey));

        return unlockCode;
    }

    /**
     * Recomputes the private key from the public key and compares ignoring case, so nothing but
     * the public key needs to be stored.
     */
    public static boolean Verify(String key, String userInput) {
        String out = getPrivateKey(key);
        return userInput.equalsIgnoreCase(out);
    }

    public static String getPrivateKey(String key) {
        // The key must hold at least six digits; shorter or non-numeric text throws.
        int k1digit1 = Integer.parseInt(key.substring(0, 2));
        int k1digit2 = Integer.parseInt(key.substring(2, 4));
        int k1digit3 = Integer.parseInt(key.substring(4, 6));

        // Same arithmetic as getNextUnlockCode, so the stored public key reproduces the private
        // key.
        int key1 = k1digit1 * k1digit2;
        int key2 = k1digit1 * k1digit3;
        key1 = key1 & 0xFF;
        key2 = key2 & 0xFF;
        key1 += 100;
        key2 = key2 + key1;
        String out = String.format("%s%s", key1, key2);
        return out;
    }

    public interface RequireAccessCodeCallback {
        void execute(boolean unlockCodeVerified);
    }

    /**
     * Supplies the support phone number, the preferences file name, and whether to prefill the
     * answer.
     */
    public interface RequireAccessCodeDelegate {
        String supportNumber();

        String getPrefsName();

        boolean isDebugBuild();
    }

    public static void requireAccessCode(final int zone, Activity activity, RequireAccessCodeDelegate delegate, RequireAccessCodeCallback onVerify) {
        requireAccessCode(R.string.unlockCodeDescription, zone, activity, delegate, onVerify);
    }

    /**
     * descriptionText is a string resource id shown as the dialog message.
     */
    public static void requireAccessCode(final int descriptionText, final int zone, Activity activity, RequireAccessCodeDelegate delegate, RequireAccessCodeCallback onVerify) {
        final RequireAccessCodeCallback onResult = onVerify;
        final RequireAccessCodeDelegate refs = delegate;
        final Activity act = activity;

        // Reuses the zone's stored key, so reopening the dialog shows the same code until one is
        // accepted.
        final String unlockCode = UnlockCode.getZoneUnlockCode(act, delegate.getPrefsName(), zone);
        final EditText accessCode = new EditText(act);
        accessCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        accessCode.setSingleLine();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(act.getResources().getText(R.string.unlockCode) + ": " + unlockCode);
        builder.setMessage(act.getResources().getText(descriptionText));
        builder.setView(accessCode);
        // Not cancelable, so only a correct code closes it; this code only ever calls the callback
        // with true.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Listeners are set in onShow so the buttons don't dismiss the dialog
        builder.setNeutralButton(act.getResources().getText(R.string.contactSupport), null);
        builder.setPositiveButton(act.getResources().getText(R.string.ok), null);

        // Debug builds prefill the correct answer.
        if (delegate.isDebugBuild()) {
            accessCode.setText(UnlockCode.getPrivateKey(unlockCode));
        }

        final AlertDialog dialog = builder.create();

        // Keep the dialog open when a button is clicked
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                AlertDialog dialog = (AlertDialog) dialogInterface;

                // The buttons exist only once the dialog is shown, which is why they are looked up
                // here.
                Button neutralButton = (dialog.getButton(DialogInterface.BUTTON_NEUTRAL));

                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens support without closing the dialog.
                        AboutScreenHelper.phoneSupport(act, refs.supportNumber());
                    }

                });


                Button positiveButton = (dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Clears the previous error before the new check.
                        accessCode.setError(null);

                        if (UnlockCode.Verify(unlockCode, accessCode.getText().toString())) {
                            // Clearing the stored key before the callback makes the next request
                            // for this zone create a fresh key.
                            UnlockCode.useZoneUnlockCode(act, refs.getPrefsName(), zone);
                            onResult.execute(true);
                            dialog.dismiss();
                        } else {
                            accessCode.setError(act.getResources().getText(R.string.invalidUnlockCode));
                            // A wrong code leaves the dialog open with an error on the field.
                            return;
                        }

                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Keys are stored as "ZoneKey_<zone>" in private preferences; an empty value counts as no key.
     */
    static String getZoneUnlockCode(Context ctx, String sharePrefsName, int zone) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(sharePrefsName, Context.MODE_PRIVATE);

        String lastKeyKey = String.format(Locale.ENGLISH, "ZoneKey_%d", zone);
        String lastKey = sharedPref.getString(lastKeyKey, "");

        if (!StringHelper.isNullOrEmpty(lastKey)) {
            return lastKey;
        }

        UnlockCode newUnlockCode = UnlockCode.getNextUnlockCode(zone);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(lastKeyKey, newUnlockCode.PublicKey);
        editor.apply();
        // apply updates the in-memory preferences at once, so this recursive call reads the key
        // just written and returns it.
        return getZoneUnlockCode(ctx, sharePrefsName, zone);
    }

    static void useZoneUnlockCode(Context ctx, String sharePrefsName, int zone) {
        String lastKeyKey = String.format(Locale.ENGLISH, "ZoneKey_%d", zone);
        SharedPreferences sharedPref = ctx.getSharedPreferences(sharePrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes an empty string instead of removing the entry; getZoneUnlockCode treats empty as
        // no key.
        editor.putString(lastKeyKey, "");
        editor.apply();
    }

}
