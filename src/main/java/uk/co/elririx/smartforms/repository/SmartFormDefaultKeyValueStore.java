/*
 * Adapts SharedPreferences to a string key-value store: a read of an absent key returns null, and
 * a write goes through apply.
 */
package uk.co.elririx.smartforms.repository;

import android.content.SharedPreferences;

import uk.co.elririx.smartforms.interfaces.ISmartFormKeyValueStore;

public class SmartFormDefaultKeyValueStore implements ISmartFormKeyValueStore {

    private final SharedPreferences userPreferences;

    public SmartFormDefaultKeyValueStore(SharedPreferences userPreferences) {
        this.userPreferences = userPreferences;
    }

    @Override
    public String getValue(String key) {
        // Checking contains first lets an absent key give null whatever default getString would
        // use.
        if (!this.userPreferences.contains(key)) {
            return null;
        }
        return this.userPreferences.getString(key, null);
    }

    @Override
    public void setValue(String key, String value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        this.userPreferences.edit().putString(key, value).apply();
    }
}
