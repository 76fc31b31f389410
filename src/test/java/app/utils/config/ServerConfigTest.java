/*
 * Checks how ServerConfig derives the service address, context paths, management endpoints and TLS
 * setup from AppConfig. Settings come from a properties file passed on the command line, or from
 * system properties followed by AppConfig.reload. Since getMgmtEndpointsToAdd is called right
 * after each System.setProperty, the test relies on ServerConfig reading current values rather
 * than caching them. Port and protocol are also expected to be mirrored into system properties.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServerConfigTest extends ConfigTestBase {

    @Test
    void addressUsesConfiguredSchemeHostAndPortAndIsMirrored() throws Exception {
        // server.protocol is http, but security.require-ssl=true must turn the scheme into https.
        // The key store names a file that does not exist, and the address is still built.
        start("--config.location", file("s.properties",
                "server.protocol=http", "security.require-ssl=true", "server.host=svc.local", "server.port=9443",
                "server.ssl.key-store=" + dir.resolve("none.jks")));

        assertEquals("https://svc.local:9443", ServerConfig.getAddress());
        // The given URL keeps its path and query while its scheme, host and port are replaced by
        // the configured ones.
        assertEquals("https://svc.local:9443/api/x?q=1", ServerConfig.getAddress("http://other:1/api/x?q=1"));
        assertEquals("9443", System.getProperty(ServerConfig.PORT_SYS_PROP_KEY));
        assertEquals("https", System.getProperty(ServerConfig.PROTOCOL_SYS_PROP_KEY));

        // A port that is not a number falls back to 8065, and that fallback is what gets mirrored.
        start("--server.port", "abc");
        assertEquals(8065, ServerConfig.getPort());
        assertEquals("8065", System.getProperty(ServerConfig.PORT_SYS_PROP_KEY));
    }

    @Test
    void contextPathsTrimOneTrailingSlash() throws Exception {
        start("--config.location", file("p.properties",
                "server.port=9000", "server.servlet.context-path=/app/", "management.server.base-path=/manage/"));

        // One trailing slash is dropped from each path, while the endpoints prefix is the address
        // plus the management path with a slash added back.
        assertEquals("/app", ServerConfig.getServletContextPath());
        assertEquals("/manage", ServerConfig.getMgmtContextPath());
        assertEquals("http://127.0.0.1:9000/manage/", ServerConfig.getMgmtEndpointsPrefix());
    }

    @Test
    void managementEndpointsFromExposureInclude() {
        String key = "management.endpoints.web.exposure.include";
        // With no file read, the default exposure list is only health.
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        assertEquals(List.of("health"), ServerConfig.getMgmtEndpointsToAdd());
        // A blank value gives an empty list rather than one empty name.
        System.setProperty(key, " ");
        assertEquals(List.of(), ServerConfig.getMgmtEndpointsToAdd());
        // A * anywhere in the list selects the whole MGMT_ALL_ENDPOINTS list.
        System.setProperty(key, "info,*");
        assertEquals(ServerConfig.MGMT_ALL_ENDPOINTS, ServerConfig.getMgmtEndpointsToAdd());
        // Entries are trimmed, lower-cased and de-duplicated, and since order is not checked the
        // result is compared as a set.
        System.setProperty(key, " Health, info ,health");
        List<String> endpoints = ServerConfig.getMgmtEndpointsToAdd();
        assertEquals(2, endpoints.size());
        assertEquals(Set.of("health", "info"), new HashSet<>(endpoints));
    }

    @Test
    void httpsLoadsTlsParametersFromKeystore() throws Exception {
        Path keystore = dir.resolve("service.p12");
        // keytool from the running JDK makes a one-day RSA key pair in a PKCS12 store, so the test
        // needs no key file of its own.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "svc", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        String https = file("tls.properties", "security.require-ssl=true", "server.ssl.key-store=" + keystore,
                "server.ssl.key-store-password=changeit", "server.ssl.key-store-type=PKCS12",
                "server.ssl.key-store-alias=svc");

        start("--config.location", https);
        // server.ssl.key-store-alias becomes the certificate alias, and key managers are built
        // from the store.
        assertEquals("svc", ServerConfig.getTLSConfig().getCertAlias());
        assertNotNull(ServerConfig.getTLSConfig().getKeyManagers()[0]);

        // After require-ssl is turned off and the configuration reloaded, no TLS config is
        // returned.
        System.setProperty("security.require-ssl", "false");
        AppConfig.reload();
        assertNull(ServerConfig.getTLSConfig());

        // A key store that is no file is looked up on the classpath.
        Path classes = Path.of(ServerConfigTest.class.getResource("/").toURI());
        // Copied under the classes folder, the store is found by its bare name as a classpath
        // resource, because no file by that name exists.
        Files.copy(keystore, classes.resolve("packaged.p12"), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("security.require-ssl", "true");
        System.setProperty("server.ssl.key-store", "packaged.p12");
        AppConfig.reload();
        assertNotNull(ServerConfig.getTLSConfig());
    }
}
