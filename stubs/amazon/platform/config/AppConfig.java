/*
 * Stand-in for Amazon's internal configuration library, which no registry serves.
 * It holds only the members that s3-commons calls, and reads a java.util.Properties
 * file named by the system property "appconfig.file", afresh on each call:
 *   domain=prod            makes isProduction() true
 *   KEY.N.FIELD=TEXT       entry N of findVector(KEY), a Map of FIELD to TEXT
 */
package amazon.platform.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public final class AppConfig {
    /** @return the settings file, or null when none is set or it can't be read */
    private static Properties load() {
        final String file = System.getProperty("appconfig.file");
        if (file == null) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    public static boolean isInitialized() {
        return load() != null;
    }

    public static boolean isProduction() {
        final Properties properties = load();
        return properties != null && "prod".equals(properties.getProperty("domain"));
    }

    /**
     * @return one Map a numbered entry of the key, in ascending order, or null if there are none
     */
    public static Vector<Map<String, String>> findVector(String key) {
        final Properties properties = load();
        if (properties == null) {
            return null;
        }
        final TreeMap<Integer, Map<String, String>> entries = new TreeMap<Integer, Map<String, String>>();
        final String prefix = key + ".";
        for (String name : properties.stringPropertyNames()) {
            final int dot = name.indexOf('.', prefix.length());
            if (!name.startsWith(prefix) || dot < 0) {
                continue;
            }
            final int index;
            try {
                index = Integer.parseInt(name.substring(prefix.length(), dot));
            } catch (NumberFormatException e) {
                continue;
            }
            if (!entries.containsKey(index)) {
                entries.put(index, new HashMap<String, String>());
            }
            entries.get(index).put(name.substring(dot + 1), properties.getProperty(name));
        }
        return entries.isEmpty() ? null : new Vector<Map<String, String>>(entries.values());
    }
}
