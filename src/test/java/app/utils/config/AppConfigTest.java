/*
 * Checks how AppConfig merges its sources, with system properties first, then environment
 * variables, then property files named by locations. It also checks placeholder resolution,
 * credential generation and rereading on reload. Each test either starts through the command-line
 * handler or sets a location and calls reload itself. ConfigTestBase puts back system properties,
 * context overrides and the default location after every test. The expected values rely on
 * CFG_TEST_A and CFG_TEST_B being set in the process environment.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AppConfigTest extends ConfigTestBase {

    @Test
    void systemPropertiesBeatEnvironmentBeatFilesAndBadValuesGiveDefaults() throws Exception {
        // CFG_TEST_A=aa is set in the environment by Surefire.
        System.setProperty("layer.sys", "sys");
        // The file also sets layer.sys and CFG_TEST_A, so the first two asserts show a file value
        // losing to a system property and to the environment.
        start("--config.location", file("a.properties",
                "layer.sys=file", "CFG_TEST_A=file", "layer.file=file", "n=abc", "b=maybe", "empty="));

        assertEquals("sys", AppConfig.getString("layer.sys"));
        assertEquals("aa", AppConfig.getString("CFG_TEST_A"));
        assertEquals("file", AppConfig.getString("layer.file", "d"));
        // abc is not an integer, so getInt is expected to return the given default 7 instead of
        // throwing.
        assertEquals(7, AppConfig.getInt("n", 7));
        // maybe is neither true nor false, and the expected true is the default, so the bad value
        // must not be read as false.
        assertTrue(AppConfig.getBoolean("b", true));
        // empty= gives an empty string, which getNonEmptyString treats like a missing key and
        // answers with d.
        assertEquals("d", AppConfig.getNonEmptyString("empty", "d"));
    }

    @Test
    void laterLocationsWinMissingOnesAreSkippedAndNoneReadsNoFile() throws Exception {
        String base = file("base.properties", "k=base", "only.base=1");
        String mid = file("mid.properties", "k=mid");
        String high = file("high.properties", "k=high");
        // The base location comes first and the additional ones follow left to right, each later
        // one overriding earlier ones. The missing file between mid and high must be skipped
        // without an error.
        start("--config.location", base,
                "--config.additional-location", mid + "," + dir.resolve("missing.properties") + "," + high);

        assertEquals("high", AppConfig.getString("k"));
        // A key defined only in a lower file still shows through, so files are merged rather than
        // replaced.
        assertEquals("1", AppConfig.getString("only.base"));

        // With no arguments setConfigFileLocation clears every location, so the reload reads no
        // file.
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        assertNull(AppConfig.getString("k"));
        // With no file read, even security.user.name stays null, so no credentials are generated
        // here.
        assertNull(AppConfig.getString("security.user.name"));
    }

    @Test
    void existingFileWinsOverClasspathUnlessClasspathPrefixed() throws Exception {
        // The same relative name as a file under the working folder and as a classpath resource.
        Path classes = Path.of(AppConfigTest.class.getResource("/").toURI());
        Path asFile = classes.resolve("shadow.properties");
        // name is asFile's path relative to the working folder, so the same string also names
        // classes/name once that is written as a resource.
        String name = Path.of("").toAbsolutePath().relativize(asFile).toString();
        Path asResource = Files.createDirectories(classes.resolve(name).getParent()).resolve("shadow.properties");
        Files.writeString(asResource, "where=classpath");
        Files.writeString(asFile, "where=file");

        // An unprefixed name is read as a file first when that file exists.
        AppConfig.setConfigFileLocation(name);
        AppConfig.reload();
        assertEquals("file", AppConfig.getString("where"));

        // The classpath:/ prefix forces the resource even though the file still exists.
        AppConfig.setConfigFileLocation("classpath:/" + name);
        AppConfig.reload();
        assertEquals("classpath", AppConfig.getString("where"));

        // Once the file is deleted, the same unprefixed name falls back to the classpath resource.
        Files.delete(asFile);
        AppConfig.setConfigFileLocation(name);
        AppConfig.reload();
        assertEquals("classpath", AppConfig.getString("where"));
    }

    @Test
    void placeholdersResolveFromEnvironment() throws Exception {
        // ${VAR:#{default}} gives a literal default when VAR is unset. Both #{NULL} and a
        // placeholder with neither value nor default are expected to give an empty string.
        start("--config.location", file("p.properties",
                "two=${CFG_TEST_A}-${CFG_TEST_B:#{2}}",
                "path=${CFG_TEST_A}/${CFG_TEST_B}",
                "fallback=${CFG_TEST_UNSET:#{localhost}}",
                "none=${CFG_TEST_UNSET:#{NULL}}",
                "unset=${CFG_TEST_UNSET}"));

        // Each placeholder in one value is replaced on its own, with the dash between them kept
        // literally.
        assertEquals("aa-bb", AppConfig.getString("two"));
        assertEquals("aa/bb", AppConfig.getString("path"));
        assertEquals("localhost", AppConfig.getString("fallback"));
        assertEquals("", AppConfig.getString("none"));
        assertEquals("", AppConfig.getString("unset"));
    }

    @Test
    void credentialsAreGeneratedUnlessBothAreSet() throws Exception {
        // Only the name is set, so the pair counts as unset: the name becomes user and a generated
        // password is used.
        start("--config.location", file("c.properties", "security.user.name=admin"));
        String generated = AppConfig.getString("security.user.password");
        assertEquals("user", AppConfig.getString("security.user.name"));
        assertFalse(generated.isEmpty());
        // Every reload draws a new password, so a generated one is not stable across reloads.
        AppConfig.reload();
        assertNotEquals(generated, AppConfig.getString("security.user.password"));

        AppConfig.setConfigFileLocation(file("d.properties",
                "security.user.name=admin", "security.user.password=${CFG_TEST_A}"));
        // With both set, the configured pair is kept and the password placeholder resolves from
        // the environment.
        AppConfig.reload();
        assertEquals("admin", AppConfig.getString("security.user.name"));
        assertEquals("aa", AppConfig.getString("security.user.password"));
    }

    @Test
    void reloadReadsEverySourceAgainAndLogsThroughLoggingConfig() throws Exception {
        Path log = dir.resolve("app.log");
        // This log4j2 setup writes bare messages to app.log, so the test can read what reload
        // logs.
        String xml = file("log4j2.xml",
                "<Configuration><Appenders><File name='F' fileName='" + log + "'><PatternLayout pattern='%m%n'/></File>",
                "</Appenders><Loggers><Root level='info'><AppenderRef ref='F'/></Root></Loggers></Configuration>");
        String props = file("r.properties", "logging.config=" + xml, "k=1");
        AppConfig.setConfigFileLocation(props);
        AppConfig.reload();

        // The file is rewritten and a system property is added after the first reload, so the
        // asserts only pass if reload reads both sources again.
        file("r.properties", "logging.config=" + xml, "k=2");
        System.setProperty("sys.k", "s");
        AppConfig.reload();

        assertEquals("2", AppConfig.getString("k"));
        assertEquals("s", AppConfig.getString("sys.k"));
        // The generated password is expected in the log as "password: " followed by its value,
        // written through the configured appender.
        assertTrue(Files.readString(log).contains("password: " + AppConfig.getString("security.user.password")));
    }
}
