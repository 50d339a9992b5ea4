package prinovan.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import prinovan.util.Convert;

/**
 * Settings read from Properties within a context. A key is looked up under each context name in
 * turn ("U2MvConnection.host"), then bare ("host"). The context is set by setContext and holds
 * for the thread that set it, so several threads can read through one wrapper at once.
 */
public class PropertiesWrapper {

    private final Properties properties;
    private final ThreadLocal<List<String>> context = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Loads the named properties resource from the class path, else the file of that name.
     */
    public PropertiesWrapper(String resourceName) {
        properties = new Properties();
        try (InputStream in = open(resourceName)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read properties " + resourceName, e);
        }
    }

    public PropertiesWrapper(Properties properties) {
        this.properties = properties;
    }

    private static InputStream open(String resourceName) throws IOException {
        InputStream in = PropertiesWrapper.class.getClassLoader().getResourceAsStream(resourceName);
        return (in != null) ? in : new FileInputStream(resourceName);
    }

    /**
     * Later lookups try the class's name, then each of the names, then the bare key.
     */
    public void setContext(Class<?> contextClass, String[] names) {
        List<String> contextNames = new ArrayList<String>();
        contextNames.add(contextClass.getName());
        contextNames.addAll(Arrays.asList(names));
        context.set(contextNames);
    }

    public void setContext(String[] names) {
        context.set(new ArrayList<String>(Arrays.asList(names)));
    }

    /**
     * @return the value of the key in the current context, or null when it is not set
     */
    public String getValue(String key) {
        for (String name : context.get()) {
            String value = properties.getProperty(name + "." + key);
            if (value != null) {
                return value;
            }
        }
        return properties.getProperty(key);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String value = getValue(key);
        return (value != null) ? value : defaultValue;
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    /**
     * "true" (in any case) and "1" are true; any other value that is set is false.
     */
    public boolean getBool(String key, boolean defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * @throws NumberFormatException when the value that is set is not an integer
     */
    public int getInt(String key, int defaultValue) {
        String value = getValue(key);
        return (value != null) ? Convert.toInt(value.trim()) : defaultValue;
    }
}
