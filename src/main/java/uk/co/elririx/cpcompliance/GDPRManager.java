package uk.co.elririx.cpcompliance;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the GDPR notice: once, before anything else, until it is accepted, and on demand as a
 * view-only list of the policies.
 */
public class GDPRManager {

    /**
     * The preference file that holds the accepted flag. It is the file name LoginLauncher passes
     * to showGDPRDialog, so the flag GDPRFragment writes is the one read here.
     */
    public static final String PREF_NAME = "CPSMARTT_PREFS";
    private static final String PREF_KEY_IS_FIRST_OPEN = "isFirstOpen";

    /**
     * Runs onAccepted at once when the notice was accepted before. Otherwise shows the notice over
     * the activity's content, and GDPRFragment runs onAccepted when it is accepted. Called on every
     * start, so a notice already shown is not added again.
     */
    public static void showGDPRDialog(AppCompatActivity activity, String prefsName, Runnable onAccepted) {
        if (!activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(PREF_KEY_IS_FIRST_OPEN, true)) {
            onAccepted.run();
            return;
        }
        if (activity.getSupportFragmentManager().findFragmentByTag(GDPRFragment.TAG) != null) {
            return;
        }

        // GDPRFragment.onAccepted enables the content again.
        activity.findViewById(android.R.id.content).setEnabled(false);
        GDPRFragment fragment = GDPRFragment.newInstance();
        fragment.setCallback(onAccepted);
        fragment.setShowBackPressHandling(true);
        show(activity, fragment);
    }

    /**
     * Shows the notice for reading only: Back closes it and OK runs no callback.
     */
    public static void showPolicies(AppCompatActivity activity) {
        GDPRFragment fragment = GDPRFragment.newInstance();
        fragment.setShowBackPressHandling(false);
        show(activity, fragment);
    }

    private static void show(AppCompatActivity activity, GDPRFragment fragment) {
        // On the back stack, because GDPRFragment.onAccepted pops it.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, GDPRFragment.TAG)
                .addToBackStack(GDPRFragment.TAG)
                .commit();
    }
}
