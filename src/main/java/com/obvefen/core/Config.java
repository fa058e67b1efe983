package com.obvefen.core;

import java.util.Properties;

/**
 * Where the platform's API server is, from the app's settings.
 */
public class Config {

    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    public String getServerURL() {
        final Properties properties = SMPConfig.getInstance().getAppProperties();
        return properties == null ? null : properties.getProperty("ServerURL");
    }
}
