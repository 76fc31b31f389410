package app.utils.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppConfig is a static singleton over system properties: each test starts from the same state and
 * puts back what it or the handler changed.
 */
abstract class ConfigTestBase {

    @TempDir
    Path dir;

    private final Properties savedSystemProperties = (Properties) System.getProperties().clone();

    @AfterEach
    void restoreStaticState() {
        System.getProperties().clear();
        System.getProperties().putAll(savedSystemProperties);
        AppConfig.getContextParamsOverride().clear();
        AppConfig.setConfigFileLocation("config/application.properties");
    }

    /** Writes a file into the test's folder and returns its path. */
    String file(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    /** Starts the way a service's main does. */
    static void start(String... args) {
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(args);
    }
}
