/*
 * Tests the handler that parses a service's arguments before any configuration is read. In-process
 * tests call it through ConfigTestBase.start and then inspect AppConfig, ServerConfig and system
 * properties. Tests that need the exit code or the full console output run ExampleService in a
 * child JVM. startPrinting captures System.out for one call and restores it even when the handler
 * throws.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.utils.config.example.ExampleService;

class CommandLineConfigHandlerTest extends ConfigTestBase {

    /**
     * Keeps the real stream so startPrinting can put it back after redirecting.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * printed is reset first and keeps its text when start throws, so a caller can still read the
     * usage output after an exception.
     */
    private String startPrinting(String... args) {
        printed.reset();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            start(args);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void optionsInBothFormsAndUnknownOverridesReachConfiguration() throws Exception {
        String base = file("base.properties", "k=base");
        String legacy = file("legacy.properties", "k=legacy");
        // Mixes --key=value and --key value forms, the legacy spring.config alias, repeated
        // --context.param, values containing = or ?, an empty value and arguments with no known
        // option.
        start("--config.location=" + base, "--spring.config.additional-location", legacy,
                "--server.port", "9100", "--context=ctx", "--context.param", "greeting=hello",
                "--context.param=lang=en", "--pid=42", "--stat.port", "9200", "--logging.config=config/log4j2.xml",
                "--token=YWJj==", "--url=http://h/p?a=b", "--empty=", "stray", "-x");

        // The legacy alias acts as an additional location, so its k overrides the base file.
        assertEquals("legacy", AppConfig.getString("k"));
        assertEquals(9100, ServerConfig.getPort());
        assertEquals("ctx", AppConfig.getString("context"));
        assertEquals("42", System.getProperty("pid"));
        // stat.port is stored under stat_port, with an underscore.
        assertEquals("9200", System.getProperty("stat_port"));
        assertEquals("config/log4j2.xml", System.getProperty("logging.config"));
        // Unknown --key=value options and every --context.param pair end up in the overrides.
        // Values keep any further = signs and query strings, and --empty= gives an empty string.
        assertEquals(Map.of("greeting", "hello", "lang", "en", "token", "YWJj==", "url", "http://h/p?a=b", "empty", ""),
                AppConfig.getContextParamsOverride());
    }

    /** Runs the example service in a child JVM, as its users start it; returns what it printed. */
    private String runExample(int expectedExit, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child loads the same classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExampleService.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout so log lines and printed lines arrive in one string.
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        // The output is passed as the failure message, so a wrong exit code shows what the child
        // printed.
        assertEquals(expectedExit, child.exitValue(), output);
        return output;
    }

    @Test
    void exampleStartLogsGeneratedCredentialsPrintsBannerAndAddress() throws Exception {
        String output = runExample(0, "--server.port", "9000", "--context.param", "greeting=hello");

        assertTrue(output.contains("Using generated security credentials"), output);
        assertTrue(output.contains("app.utils.config") && output.contains("address: http://127.0.0.1:9000"), output);
    }

    @Test
    void helpPrintsUsageWithoutLegacyAliasAndEndsJvmWithZero() throws Exception {
        // --help is expected to print usage and exit with 0 before main prints anything. The usage
        // lists --config.additional-location but not the legacy alias.
        String output = runExample(0, "--help", "--server.port", "9100");

        assertTrue(output.contains("Usage:") && output.contains("--config.additional-location"), output);
        assertFalse(output.contains("spring.config") || output.contains("address:"), output);
    }

    @Test
    void optionMissingItsValuePrintsUsageAndThrows() {
        // --context without a value prints usage and throws a RuntimeException. startPrinting
        // restores System.out before the exception reaches assertThrows.
        assertThrows(RuntimeException.class, () -> startPrinting("--context"));
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Usage:"));
    }

    @Test
    void bannerFileIsPrintedAndMissingOneIsSkipped() throws Exception {
        AppConfig.setConfigFileLocation();
        assertTrue(startPrinting("--banner", file("banner.txt", "== my service ==")).contains("== my service =="));
        // A banner path that does not exist is skipped without error, so nothing with == is
        // printed.
        assertFalse(startPrinting("--banner", dir.resolve("none.txt").toString()).contains("=="));
    }
}
