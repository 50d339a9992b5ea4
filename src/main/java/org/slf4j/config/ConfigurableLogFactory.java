package org.slf4j.config;

import java.util.HashMap;
import java.util.Map;

import prinovan.config.PropertiesWrapper;

/**
 * Hands out one ConfigurableLogger per class. A new logger starts from the default configuration,
 * the JVM's system properties, then takes the configuration it is given.
 */
public class ConfigurableLogFactory {

    private static final PropertiesWrapper defaultConfiguration =
            new PropertiesWrapper(System.getProperties());
    private static final Map<Class<?>, ConfigurableLogger> loggers =
            new HashMap<Class<?>, ConfigurableLogger>();

    public static PropertiesWrapper getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static ConfigurableLogger getClassLogger(Class<?> loggerClass) {
        return getClassLogger(loggerClass, null, new String[0]);
    }

    public static ConfigurableLogger getClassLogger(Class<?> loggerClass, String[] names) {
        return getClassLogger(loggerClass, null, names);
    }

    public static ConfigurableLogger getClassLogger(Class<?> loggerClass, PropertiesWrapper config) {
        return getClassLogger(loggerClass, config, new String[0]);
    }

    /**
     * The names are those of the first registration of the class; a given configuration is
     * applied to the logger whether it is new or not.
     */
    public static synchronized ConfigurableLogger getClassLogger(Class<?> loggerClass,
            PropertiesWrapper config, String[] names) {
        ConfigurableLogger logger = loggers.get(loggerClass);
        if (logger == null) {
            logger = new ConfigurableLogger(loggerClass, names);
            logger.useConfiguration(defaultConfiguration);
            loggers.put(loggerClass, logger);
        }
        if (config != null) {
            logger.useConfiguration(config);
        }
        return logger;
    }
}
