/*
 * Minimal string-to-string store that reads a value by key and writes one.
 */
package uk.co.elririx.smartforms.interfaces;

public interface ISmartFormKeyValueStore {
    String getValue(String key);
    void setValue(String key, String value);
}
