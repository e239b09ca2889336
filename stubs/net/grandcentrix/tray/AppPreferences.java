/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry here serves:
 * preferences shared by the app's processes. Every value lives in one properties file in the
 * app's files folder, read again on each access and written on each change, so it survives
 * restarts and is seen by every process.
 */
package net.grandcentrix.tray;

import android.content.Context;

import net.grandcentrix.tray.core.ItemNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AppPreferences {
    private static final Object LOCK = new Object();
    private final File file;

    public AppPreferences(Context context) {
        file = new File(context.getFilesDir(), "tray.properties");
    }

    private Properties load() {
        Properties properties = new Properties();
        synchronized (LOCK) {
            if (!file.exists()) {
                return properties;
            }
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    /**
     * Written to a new file that then replaces the old one, so a reader in another process never
     * sees half a file.
     */
    private void store(Properties properties) {
        file.getParentFile().mkdirs();
        File next = new File(file.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(next)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!next.renameTo(file)) {
            throw new IllegalStateException("cannot replace " + file);
        }
    }

    private void putValue(String key, Object value) {
        synchronized (LOCK) {
            Properties properties = load();
            properties.setProperty(key, String.valueOf(value));
            store(properties);
        }
    }

    private String getValue(String key) throws ItemNotFoundException {
        String value = load().getProperty(key);
        if (value == null) {
            throw new ItemNotFoundException(key);
        }
        return value;
    }

    public void put(String key, int value) {
        putValue(key, value);
    }

    public void put(String key, long value) {
        putValue(key, value);
    }

    public void put(String key, boolean value) {
        putValue(key, value);
    }

    /**
     * A null value is stored here as the text "null", so getString later returns that text; Tray
     * keeps null as a value of its own.
     */
    public void put(String key, String value) {
        putValue(key, value);
    }

    public int getInt(String key) throws ItemNotFoundException {
        return Integer.parseInt(getValue(key));
    }

    public long getLong(String key) throws ItemNotFoundException {
        return Long.parseLong(getValue(key));
    }

    public boolean getBoolean(String key) throws ItemNotFoundException {
        return Boolean.parseBoolean(getValue(key));
    }

    public String getString(String key) throws ItemNotFoundException {
        return getValue(key);
    }

    public boolean contains(String key) {
        return load().containsKey(key);
    }

    public void remove(String key) {
        synchronized (LOCK) {
            Properties properties = load();
            properties.remove(key);
            store(properties);
        }
    }

    public void clear() {
        synchronized (LOCK) {
            store(new Properties());
        }
    }
}
