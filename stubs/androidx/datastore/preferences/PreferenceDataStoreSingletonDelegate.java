/*
 * Stand-in for androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate
 * (datastore-preferences, not served to this build): the `preferencesDataStore` property delegate,
 * keeping the store's file name that its file-path lambda reads.
 */
package androidx.datastore.preferences;

public final class PreferenceDataStoreSingletonDelegate {
    private final String name;

    public PreferenceDataStoreSingletonDelegate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
