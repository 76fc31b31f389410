/*
 * Builds one lazily created, process-wide configuration that looks keys up in JVM system
 * properties first, then environment variables, then the properties files named in a static
 * location list. Static setters change that list and the context-parameter overrides, and reload()
 * discards the instance so the next lookup rebuilds it from the current list. While building,
 * ${NAME} placeholders in file values are resolved from the environment and missing security
 * credentials are generated. After building, Log4j is reconfigured from logging.config and
 * ServerConfig is reloaded. Every static getter goes through getInstance(), so the first lookup
 * triggers the whole build.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {

    public static final String LIST_DELIMITER = ",";

    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);
    private static AppConfig instance = null;

    /**
     * Default location list, read when no setter has changed it. A null list, set by
     * setConfigFileLocation with no arguments, means no file is read at all, not even this
     * default.
     */
    private static List<String> sourceFileLocations = new ArrayList<>(Arrays.asList("config/application.properties"));

    // To allow override of context params from command line.
    private static Properties contextParamsOverride = new Properties();

    /**
     * Locations starting with this prefix are read only from the classpath, never from the file
     * system.
     */
    private static String CLASSPATH_PREFIX = "classpath:";

    /**
     * Property keys that validateSecurityConfig checks, and fills in when either is missing or
     * empty.
     */
    private static String SECURITY_USER_NAME_PROPERTY_NAME = "security.user.name";
    private static String SECURITY_USER_NAME_DEFAULT_VALUE = "user";
    private static String SECURITY_USER_PASSWORD_PROPERTY_NAME = "security.user.password";

    /**
     * Loads all the sources of configuration information.
     * Under normal circumstances, use the {@link  #getCfg() } method to load the
     * default configurations.
     */
    private CompositeConfiguration configs = new CompositeConfiguration();

    /**
     * The order of the configuration sources added to CompositeConfiguration is deterministic of hierarchy.
     * Configurations are searched in order, so configurations added first have the highest priority.
     */
    private AppConfig() throws ConfigurationException {
        // ENV and all JVM system props
        SystemConfiguration sysConfigs = new SystemConfiguration();
        EnvironmentConfiguration envConfigs = new EnvironmentConfiguration();
        // One PropertiesConfiguration collects every file, so placeholder resolution and the
        // credential check see the values of all files together.
        PropertiesConfiguration propsConfigs = new PropertiesConfiguration();
        configs.addConfiguration(sysConfigs);
        configs.addConfiguration(envConfigs);
        // If sourceFileLocations is not set, don't try to load the configs
        if (sourceFileLocations != null) {
            // Files are read in list order, and prioritizeAndAddFileLocations prepends, so the
            // most recently added location is read first.
            sourceFileLocations.forEach(sourceFileLocation -> addConfigsFromFile(propsConfigs, sourceFileLocation));
            // Placeholders are resolved before the credential check, so a credential whose
            // placeholder resolves to the empty string still counts as missing and gets generated.
            reloadValuesFromEnv(propsConfigs);
            validateSecurityConfig(propsConfigs);
            // Added last, so a system property or environment variable with the same key shadows
            // any file value.
            configs.addConfiguration(propsConfigs); // Files
        }
    }

    /**
     * Resolves ${NAME} and ${NAME:#{default}} in file values from environment variables. With
     * DB_HOST unset, "${DB_HOST:#{localhost}}" becomes "localhost"; a default written as null, in
     * any case, or an unset name with no default, becomes the empty string.
     */
    protected static void reloadValuesFromEnv(PropertiesConfiguration propsConfigs) {
        // Replacements are gathered here and written after the loop, so the configuration does not
        // change while its key iterator is still in use.
        Map<String,String> updProps = new HashMap<>();
        Iterator<String> keys = propsConfigs.getKeys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = propsConfigs.getString(key);

            // Is it in the form of ${ENV_PROPERTY_KEY} ?
            if (value != null && value.contains("${") && value.contains("}")) {
                // Group 1 is the variable name, up to ':' or '}', and group 3 is the optional
                // default inside :#{...}. Only environment variables are consulted here, not
                // system properties.
                Matcher m = Pattern.compile("\\$\\{([^:}]*)(\\:\\#\\{([^}]*)\\})?\\}").matcher(value);

                // Each match is handled in turn, so a value such as "${HOST}:${PORT}" gets both
                // parts replaced. replace() swaps every occurrence of the same placeholder text at
                // once.
                while (m.find()) {
                    // If ":#{}" is present that default value should be read and inserted
                    String envValue = m.group(3) == null || "null".equalsIgnoreCase(m.group(3)) ? "" : m.group(3);
                    value = value.replace(m.group(0), new EnvironmentConfiguration().getString(m.group(1), envValue));
                }

                // A value that contains ${ and } but matches no placeholder is stored back
                // unchanged.
                updProps.put(key,value);
            }
        }

        for (Map.Entry<String,String> p : updProps.entrySet()) {
            propsConfigs.setProperty(p.getKey(), p.getValue());
        }
    }

    /**
     * Merges one file into propsConfigs. A missing file or a read error is logged and skipped, so
     * the build continues with whatever other sources load.
     */
    public static void addConfigsFromFile(PropertiesConfiguration propsConfigs, String sourceFileLocation) {
        try (InputStream resourceAsStream = getFileInputStream(sourceFileLocation)) {
            if (resourceAsStream != null) {
                try (InputStreamReader reader = new InputStreamReader(resourceAsStream)) {
                    propsConfigs.read(reader);
                }
            } else {
                LOG.error("Failed to load configuration file " + sourceFileLocation);
            }
        } catch (IOException | ConfigurationException e) {
            LOG.error("Failed to load configs from file " + sourceFileLocation, e);
        }
    }

    /**
     * tries to read from active directory if absent, then from classpath
     */
    public static InputStream getFileInputStream(String sourceFileLocation) {
        try {
            // Check if the file path starts with "classpath:"
            if (sourceFileLocation.startsWith(CLASSPATH_PREFIX)) {
                // Remove the "classpath:" prefix to get the resource path
                sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation.substring(CLASSPATH_PREFIX.length()));
                // ClassLoader resource names have no leading '/', hence the stripping:
                // "classpath:/config/a.properties" looks up "config/a.properties".
                return AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation);
            }

            // Without the prefix, the file system is tried first and then the classpath.
            // "/config/a.properties" that does not exist on disk falls back to the resource
            // "config/a.properties".
            Path filePath = Path.of(sourceFileLocation);
            if (Files.exists(filePath)) {
                return Files.newInputStream(filePath);
            } else {
                sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation);
                return AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation);
            }
        } catch (Exception e) {
            // Any failure, such as an invalid path, is reported as null, which callers treat the
            // same as a missing file.
            return null;
        }
    }

    private static String removeLeadingFileSeparator(String path) {
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * If not present - generates security username and password, otherwise - returns current value
     */
    private static void validateSecurityConfig(PropertiesConfiguration config) {
        // Only file-based values are checked here, so system properties and environment variables
        // with these keys are not seen. They still win lookups, because those sources come first
        // in the composite.
        String springSecurityUserNameValue = config.getString(SECURITY_USER_NAME_PROPERTY_NAME);
        String springSecurityUserPasswordValue = config.getString(SECURITY_USER_PASSWORD_PROPERTY_NAME);

        if (springSecurityUserNameValue != null && !springSecurityUserNameValue.isEmpty()
                && springSecurityUserPasswordValue != null && !springSecurityUserPasswordValue.isEmpty()) {
            LOG.info("microservice security username and password are available");
        } else {
            LOG.warn("microservice security username and password are NOT available, generating");
            // Both values are replaced even when only one was missing, so a configured name
            // without a password becomes "user".
            springSecurityUserNameValue = SECURITY_USER_NAME_DEFAULT_VALUE;
            springSecurityUserPasswordValue = UUID.randomUUID().toString();
            config.setProperty(SECURITY_USER_NAME_PROPERTY_NAME, springSecurityUserNameValue);
            config.setProperty(SECURITY_USER_PASSWORD_PROPERTY_NAME, springSecurityUserPasswordValue);

            LOG.warn(
                    String.format(
                            "%n" +
                                    "%n" +
                                    "Using generated security credentials " +
                                    "%n" +
                                    "username: %s " +
                                    "%n" +
                                    "password: %s" +
                                    "%n" +
                                    "%n" +
                                    "This generated password is for development use only. " +
                                    "%n" +
                                    "Your security configuration must be updated before running your application in production.%n",
                            springSecurityUserNameValue, springSecurityUserPasswordValue));
        }
    }

    /**
     * Replaces the whole list, including the default file. With no arguments the list becomes
     * null, so the next build uses only system properties and environment variables.
     */
    public static void setConfigFileLocation(String... fileLocations) {
        if (fileLocations == null || fileLocations.length <= 0) {
            sourceFileLocations = null;
            return;
        }

        sourceFileLocations = new ArrayList<>();
        prioritizeAndAddFileLocations(fileLocations);
    }

    /**
     * Keeps the existing locations and puts the new ones in front. Starting from the default list,
     * addConfigFileLocation("a", "b") gives [b, a, config/application.properties].
     */
    public static void addConfigFileLocation(String... fileLocations) {
        if (fileLocations == null || fileLocations.length <= 0) {
            return;
        }
        if (null == sourceFileLocations){
            sourceFileLocations = new ArrayList<>();
        }
        prioritizeAndAddFileLocations(fileLocations);
    }

    private static void prioritizeAndAddFileLocations(String... fileLocations) {
        for (String fileLocation : fileLocations) {
            // Inserting each one at index 0 reverses the given order, so the last argument ends up
            // first.
            sourceFileLocations.add(0, fileLocation);
        }
    }

    /**
     * A repeated key keeps only the latest value. Properties rejects null keys and values with a
     * NullPointerException.
     */
    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.remove(key);
        contextParamsOverride.put(key, value);
    }

    /**
     * Returns the shared object itself, so entries added later are visible to anyone already
     * holding it.
     */
    public static Properties getContextParamsOverride() {
        return contextParamsOverride;
    }

    /**
     * Builds the instance on first use. The field is assigned before getCfg() is called below, so
     * that call returns the new instance instead of building another. If construction throws,
     * instance stays null and the next call tries again.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
                // logging.config from any source chooses the Log4j file, with config/log4j2.xml as
                // the default. Reconfiguration follows so that the new file is picked up.
                System.setProperty("log4j.configurationFile", getCfg().getString("logging.config", "config/log4j2.xml"));
                Configurator.reconfigure();
                Configurator.initialize(AppConfig.class.getClassLoader(), (Configuration) null).reconfigure();
                // ServerConfig reads its values back through this class, so it is reloaded only
                // after the instance exists.
                ServerConfig.reload();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Drops the cached instance and builds a new one at once, picking up location changes and
     * system properties set since the last build.
     */
    public static void reload() {
        instance = null;
        getInstance();
    }

    public CompositeConfiguration getConfigs() {
        return this.configs;
    }

    public static CompositeConfiguration getCfg() {
        return getInstance().getConfigs();
    }

    /**
     * A value that cannot be converted, such as "abc" for an int key, returns the default instead
     * of throwing.
     */
    public static int getInt(String name, int defaultValue) {
        try {
            return getCfg().getInt(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        try {
            return getCfg().getBoolean(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getString(String name) {
        return getCfg().getString(name);
    }

    public static String getString(String name, String defaultValue) {
        return getCfg().getString(name, defaultValue);
    }

    /**
     * A key that is present but empty, for example from a placeholder whose variable is unset,
     * also yields the default.
     */
    public static String getNonEmptyString(String name, String defaultValue) {
        String result = getCfg().getString(name, defaultValue);
        return result.length() == 0 ? defaultValue : result;
    }

}
