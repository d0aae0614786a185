/*
 * Wraps single keys of the application's default shared preferences. Each typed subclass stores
 * its default when it is constructed, replaces a stored value of the wrong type with the default,
 * and falls back to the default when a read meets a value of another type. Listeners are kept as
 * weak references. Adding one registers the entry with the shared preferences, and
 * onSharedPreferenceChanged forwards only changes to the entry's own key, and only to listeners
 * still alive. Every access goes through AppBase.getAppContext, so no entry may be constructed
 * before that context is set.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.lifecycle.AppBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Superclass of preference wrapper classes.
 */
public abstract class PrefEntry implements SharedPreferences.OnSharedPreferenceChangeListener {
    final String key;

    /**
     * A listener can be collected without removing itself, so its owner must hold a strong
     * reference for the callbacks to continue.
     */
    ArrayList<WeakReference<PrefListener>> listeners = new ArrayList<>();
    /** @return whether the stored value equals the default value. */
    public abstract boolean isDefault();

    public PrefEntry(String key) {
        Objects.requireNonNull(key);

        this.key = key;
    }

    /**
     * The shared preferences are fetched anew on each access instead of being cached in the entry.
     */
    static final SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppBase.getAppContext());
    }

    /**
     * Listener for changes of a single preference.
     */
    public interface PrefListener {
        /**
         * Called if a change takes place.
         *
         * @param pref The changed preference.
         */
        void onChanged(PrefEntry pref);
    }

    /**
     * Adds a WeakReferenced listener to this pref.
     */
    public void addListener(PrefListener listener) {
        if (listener == null)
            return;

        // Duplicates are not checked, so adding the same listener twice makes it run twice for
        // each change.
        listeners.add(new WeakReference<>(listener));
        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    public void removeListener(PrefListener listener) {
        Iterator<WeakReference<PrefListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            PrefListener check = iter.next().get();
            // Cleared references are pruned here along with the given listener. Passing null
            // removes only the cleared ones.
            if (check == null || check == listener)
                iter.remove();
        }

        // Once no references remain, the entry stops receiving change callbacks until the next
        // addListener.
        if (listeners.size() <= 0)
            getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every registered entry is told about changes to any key, so each entry filters for its
        // own. A null key never matches, because equals returns false for null.
        if (!this.key.equals(key))
            return;

        for (WeakReference<PrefListener> listenerRef : listeners) {
            PrefListener listener = listenerRef.get();
            if (listener == null)
                continue;

            // Listeners run synchronously inside this callback, in the order they were added.
            listener.onChanged(this);
        }
    }

    static public final class IntPref extends PrefEntry {
        private final int defaultValue;

        public IntPref(String key, int defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
            // Because this is called from the constructor, merely creating an entry already writes
            // to the preferences.
            ensureStored();
        }

        @Override
        public boolean isDefault() {
            // Compares against getValue, so a stored value of another type also counts as default,
            // since that read falls back to the default.
            return defaultValue == getValue();
        }

        public int getValue() {
            try {
                return getPrefs().getInt(key, defaultValue);
            } catch (ClassCastException cce) {
                // A value of another type under this key is logged and the default is returned.
                // The wrong value stays stored until ensureStored runs.
                Log.e("test", IntPref.class.getSimpleName(), cce);
                return defaultValue;
            }
        }

        public void ensureStored() {
            // For example, if elmlastproto holds the string "3", getInt throws, the key is
            // removed, and 0 is written in its place.
            if (!getPrefs().contains(key))
                setValue(defaultValue);
            else {
                try {
                    // throws if the stored value has another type
                    getPrefs().getInt(key, defaultValue);
                } catch (ClassCastException cce) {
                    getPrefs().edit().remove(key).apply();
                    setValue(defaultValue);
                }
            }
        }

        public void setValue(int value) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following getValue already sees the new value.
            getPrefs().edit().putInt(key, value).apply();
        }

        public int get() {
            return getValue();
        }

        public void set(int value) {
            setValue(value);
        }
    }

    /**
     * Follows the same pattern as IntPref, for long values.
     */
    static public final class LongPref extends PrefEntry {
        private final long defaultValue;

        public LongPref(String key, long defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
            ensureStored();
        }

        @Override
        public boolean isDefault() {
            return defaultValue == getValue();
        }

        public long getValue() {
            try {
                return getPrefs().getLong(key, defaultValue);
            } catch (ClassCastException cce) {
                Log.e("test", LongPref.class.getSimpleName(), cce);
                return defaultValue;
            }
        }

        public void ensureStored() {
            if (!getPrefs().contains(key))
                setValue(defaultValue);
            else {
                try {
                    // throws if the stored value has another type
                    getPrefs().getLong(key, defaultValue);
                } catch (ClassCastException cce) {
                    getPrefs().edit().remove(key).apply();
                    setValue(defaultValue);
                }
            }
        }

        public void setValue(long value) {
            getPrefs().edit().putLong(key, value).apply();
        }

        public long get() {
            return getValue();
        }

        public void set(long value) {
            setValue(value);
        }
    }

    static public final class FloatPref extends PrefEntry {
        private final float defaultValue;

        /**
         * The constructor is package-private, so only classes in app.prefs can create float
         * entries.
         */
        FloatPref(String key, float defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
            ensureStored();
        }

        @Override
        public boolean isDefault() {
            // The comparison is exact, so a default of 1.60f matches only that same float, and a
            // stored 1.6000001f does not count as default.
            return defaultValue == getValue();
        }

        public float getValue() {
            try {
                return getPrefs().getFloat(key, defaultValue);
            } catch (ClassCastException cce) {
                Log.e("test", FloatPref.class.getSimpleName(), cce);
                return defaultValue;
            }
        }

        public void ensureStored() {
            if (!getPrefs().contains(key))
                setValue(defaultValue);
            else {
                try {
                    // throws if the stored value has another type
                    getPrefs().getFloat(key, defaultValue);
                } catch (ClassCastException cce) {
                    getPrefs().edit().remove(key).apply();
                    setValue(defaultValue);
                }
            }
        }

        public void setValue(float value) {
            getPrefs().edit().putFloat(key, value).apply();
        }

        public float get() {
            return getValue();
        }

        public void set(float value) {
            setValue(value);
        }
    }

    static public final class StringPref extends PrefEntry {
        private final String defaultValue;

        StringPref(String key, String defaultValue) {
            super(key);

            // A null default is rejected so that isDefault can safely call equals on it.
            Objects.requireNonNull(defaultValue);
            this.defaultValue = defaultValue;
            ensureStored();
        }

        @Override
        public boolean isDefault() {
            return defaultValue.equals(getValue());
        }

        public String getValue() {
            try {
                return getPrefs().getString(key, defaultValue);
            } catch (ClassCastException cce) {
                Log.e("test", StringPref.class.getSimpleName(), cce);
                return defaultValue;
            }
        }

        public void ensureStored() {
            if (!getPrefs().contains(key))
                setValue(defaultValue);
            else {
                try {
                    // throws if the stored value has another type
                    getPrefs().getString(key, defaultValue).equals(defaultValue);
                } catch (ClassCastException cce) {
                    getPrefs().edit().remove(key).apply();
                    setValue(defaultValue);
                }
            }
        }

        public void setValue(String value) {
            // A null value is ignored, and the stored string stays unchanged.
            if (value == null)
                return;

            getPrefs().edit().putString(key, value).apply();
        }

        public String get() {
            return getValue();
        }

        public void set(String value) {
            setValue(value);
        }
    }

    static public final class BoolPref extends PrefEntry {
        private final boolean defaultValue;

        public BoolPref(String key, boolean defaultValue) {
            super(key);

            this.defaultValue = defaultValue;
            ensureStored();
        }

        @Override
        public boolean isDefault() {
            return defaultValue == getValue();
        }

        public boolean getValue() {
            try {
                return getPrefs().getBoolean(key, defaultValue);
            } catch (ClassCastException cce) {
                Log.e("test", BoolPref.class.getSimpleName(), cce);
                return defaultValue;
            }
        }

        /**
         * A boolean key that holds an int, for example after an entry changed its type, is
         * replaced by the default.
         */
        public void ensureStored() {
            if (!getPrefs().contains(key))
                setValue(defaultValue);
            else {
                try {
                    // throws if the stored value has another type
                    getPrefs().getBoolean(key, defaultValue);
                } catch (ClassCastException cce) {
                    getPrefs().edit().remove(key).apply();
                    setValue(defaultValue);
                }
            }
        }

        public void setValue(boolean value) {
            getPrefs().edit().putBoolean(key, value).apply();
        }

        public boolean get() {
            return getValue();
        }

        /**
         * isEnabled, get and getValue all read the same stored boolean.
         */
        public boolean isEnabled() {
            return getValue();
        }

        public void set(boolean value) {
            setValue(value);
        }
    }
}
