/*
 * Reads and writes key-value settings in the properties file found on the classpath as
 * system.properties, and keeps a static in-memory map of values already seen. Lookups serve the
 * map first and load the whole file only on a miss. Writers update the map and then rewrite the
 * entire file. The map and path are static, shared by every caller, and not locked. Any I/O
 * failure is rethrown as BusinessException carrying only the original message.
 */
package com.lannetra.server.common.mail;

import com.lannetra.server.exception.BusinessException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {
    private static Map<String, String> configMap = new HashMap<>();
    /**
     * Resolved once when the class loads, so the resource must be on the classpath by then.
     */
    private static String filePath = ConfigUtils.class.getClassLoader().getResource("system.properties").getPath();

    public static String getProperty(String key) {
        if (configMap.containsKey(key)) {
            return configMap.get(key);
        } else {
            try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
                Properties props = new Properties();
                props.load(in);
                String value = props.getProperty(key);
                // Missing or empty values are not cached, so every later lookup of such a key
                // reads the file again.
                if (null == value || value.isEmpty()) {
                    return null;
                } else {
                    configMap.put(key, value);
                }
                return value;
            } catch (IOException e) {
                throw new BusinessException(e.getMessage());
            }
        }
    }

    public static void setProperties(Map<String, String> properties) {
        Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
        Map.Entry<String, String> entry = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            Properties props = new Properties();
            props.load(in);
            while (it.hasNext()) {
                entry = it.next();
                // The cache is updated before the file is written, so a failed write leaves the
                // new values cached but not stored.
                if (configMap.containsKey(entry.getKey())) {
                    configMap.replace(entry.getKey(), entry.getValue());
                } else {
                    configMap.put(entry.getKey(), entry.getValue());
                }
                props.setProperty(entry.getKey(), entry.getValue());
            }
            // Writing the loaded set back keeps the keys not being changed, but store replaces any
            // comments the file had.
            FileOutputStream fos = new FileOutputStream(filePath);
            props.store(fos, null);
            fos.close();
        } catch (IOException e) {
            throw new BusinessException(e.getMessage());
        }
    }

    public static void setProperty(String key, String value) {
        try (InputStream in = new FileInputStream(filePath)) {
            Properties props = new Properties();
            props.load(in);
            if (configMap.containsKey(key)) {
                configMap.replace(key, value);
            } else {
                configMap.put(key, value);
            }
            if (props.containsKey(key)) {
                props.setProperty(key, value);
            } else {
                props.put(key, value);
            }

            FileOutputStream fos = new FileOutputStream(filePath);
            props.store(fos, null);
            fos.close();
        } catch (IOException e) {
            throw new BusinessException(e.getMessage());
        }
    }

    public static String getFilePath() {
        return filePath;
    }

    /**
     * Cached values are kept, so keys already read still return their earlier values.
     */
    public static void setFilePath(String filePath) {
        ConfigUtils.filePath = filePath;
    }
}
