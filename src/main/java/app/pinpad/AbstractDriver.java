/*
 * Keeps one saved string per device in a static map shared by every driver instance and backed by
 * the private SharedPreferences file "pinpad". The first constructor call loads the whole file
 * into the map under a lock on the map. After that, getSavedValue reads only the map, and
 * saveValue writes to both the file and the map. Entries are keyed by the subclass's deviceKey().
 */
package app.pinpad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base dos drivers. Guarda em cache os valores salvos, indexados pela chave
 * do device.
 */
public abstract class AbstractDriver implements Driver {
    private static final Map savedValues;
    private static final String STORAGE = "pinpad";
    private static boolean storageLoaded;
    protected final PinPadSettings settings;
    protected Context context;

    static {
        savedValues = new HashMap();
    }

    AbstractDriver(Context context, PinPadSettings settings) {
        this.settings = settings;
        this.context = context;
        synchronized (savedValues) {
            // storageLoaded is set before loading, so only the first instance reads preferences,
            // even when several are built at once.
            if (!storageLoaded) {
                storageLoaded = true;
                initStorage(context);
            }
        }
    }

    protected abstract String deviceKey();

    @Override
    public Driver.SecurityConfig getSecurityConfig() {
        return new Driver.SecurityConfig(Driver.SecurityLevel.ABECS_SUPPORT_2_ENCRYPTED, false);
    }

    @Override
    public String getSavedValue() {
        String deviceKey = deviceKey();
        // A null key means no device has been chosen yet, so nothing is looked up.
        return deviceKey != null ? (String) savedValues.get(deviceKey) : null;
    }

    @Override
    public void saveValue(String data) {
        String key = deviceKey();
        if (key != null) {
            // Saving is skipped entirely while deviceKey() is null. The preference write is
            // asynchronous, but the map is updated at once.
            AbstractDriver.saveToStorage(context, key, data);
            savedValues.put(key, data);
        }
    }

    static void initStorage(Context context) {
        savedValues.putAll(context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).getAll());
    }

    static void saveToStorage(Context context, String key, String data) {
        context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit().putString(key, data).apply();
    }
}
