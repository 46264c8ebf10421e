package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * The properties a scan was configured with.
 */
public class ScanConfiguration {

    private final Properties properties;

    public ScanConfiguration(Properties properties) {
        // A null argument gives empty properties, so getProperties and getString never meet null.
        this.properties = properties != null ? properties : new Properties();
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns the trimmed value of the key, or the default when it is unset or blank.
     */
    public String getString(String defaultValue, String key) {
        // getProperty also looks in the defaults of the Properties object.
        String value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
