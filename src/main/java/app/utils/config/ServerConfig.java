package app.utils.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.http.HttpScheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives server protocol, host, port and paths from AppConfig, mirrors them into system
 * properties, and holds TLS parameters when serving https.
 */
public class ServerConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConfig.class);

    public static final String PROTOCOL_SYS_PROP_KEY = "microservice.server.protocol";
    public static final String HOST_SYS_PROP_KEY = "microservice.server.host";
    public static final String PORT_SYS_PROP_KEY = "microservice.server.port";
    public static final String SERVLET_CONTEXT_PATH_SYS_PROP_KEY = "microservice.server.servlet.context-path";

    public static final String DEFAULT_PROTOCOL = "http";
    public static final String DEFAULT_HOST = "127.0.0.1";

    public static final int DEFAULT_PORT = 8065;
    public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/";

    // constants associated with addressing endpoints in monitoring and management
    public static final String MGMT_JOLOKIA_ENDPOINT = "jolokia";
    public static final String MGMT_PROMETHEUS_ENDPOINT = "prometheus";
    public static final String MGMT_HEALTH_ENDPOINT = "health";
    public static final String MGMT_CAMEL_HEALTH_ENDPOINT = "ready";
    public static final String MGMT_INFO_ENDPOINT = "info";
    public static final String MGMT_SHUTDOWN_ENDPOINT = "shutdown";
    // endpoints exposed when the wildcard "*" is configured
    public static final List<String> MGMT_ALL_ENDPOINTS =
            List.of(MGMT_JOLOKIA_ENDPOINT, MGMT_PROMETHEUS_ENDPOINT, MGMT_HEALTH_ENDPOINT, MGMT_INFO_ENDPOINT, MGMT_SHUTDOWN_ENDPOINT);

    public static final String DEFAULT_MGMT_BASE_PATH = "/";

    /**
     * Set by reload(); null when the protocol was not https at that time.
     */
    private static TLSServerParameters tlsConfig;

    public static TLSServerParameters getTLSConfig() {
        return ServerConfig.tlsConfig;
    }

    /**
     * Invoked by AppConfig.getInstance() after each rebuild. A failed TLS load is only logged, so
     * startup proceeds.
     */
    public static void reload() {
        setSystemProperties();
        // Case-insensitive, so "HTTPS" also loads TLS.
        if (HttpScheme.HTTPS.toString().equalsIgnoreCase(getProtocol())) {
            try {
                tlsConfig = loadTLSConfig();
            } catch (IOException | GeneralSecurityException e) {
                LOG.error(String.format("Loading SSL/TLS from %s resulted in exception, startup errors may occur",
                        AppConfig.getString("server.ssl.key-store", "config/servicestore.jks")), e);
            }
        } else {
            tlsConfig = null;
        }
    }

    /**
     * There are multiple packages that require to know server parameters like
     * protocol, host, port, etc. This information is available and maintained in one spot (the
     * properties file) but other packages may need to know these settings and they
     * do not have access to the logic that loads the properties and makes them
     * available.
     * <p>
     * Since we may need these values before ServerConfig is instantiated
     * (the [re]load() method is invoked), we need these system values set and available
     * not just when ServerConfig is constructed.
     */
    private static void setSystemProperties() {
        // The stored values have defaults applied, so an unset port appears as "8065".
        System.setProperty(PROTOCOL_SYS_PROP_KEY, getProtocol());
        System.setProperty(HOST_SYS_PROP_KEY, getHost());
        System.setProperty(PORT_SYS_PROP_KEY, Integer.toString(getPort()));
        System.setProperty(SERVLET_CONTEXT_PATH_SYS_PROP_KEY, getServletContextPath());
    }

    private static TLSServerParametersConfig loadTLSConfig() throws IOException, GeneralSecurityException {
        TLSServerParametersType tlsServerParameters = new TLSServerParametersType();
        // Set the alias in the parameters
        tlsServerParameters.setCertAlias(AppConfig.getString("server.ssl.key-store-alias"));
        // Create a client authentication object and set it in the parameters
        ClientAuthentication cau = new ClientAuthentication();
        // Client certificates are neither required nor requested.
        cau.setRequired(false);
        cau.setWant(false);
        tlsServerParameters.setClientAuthentication(cau);
        // Create the KeyManagersType object and configure it with the server keystore.
        KeyManagersType kmt = new KeyManagersType();
        kmt.setKeyStore(getKeystore());
        kmt.setKeyPassword(AppConfig.getString("server.ssl.key-store-password"));
        tlsServerParameters.setKeyManagers(kmt);

        return new TLSServerParametersConfig(tlsServerParameters);
    }

    private static KeyStoreType getKeystore() {
        // Create a new key store.
        KeyStoreType kst = new KeyStoreType();

        // Set the various properties required.
        String source = AppConfig.getString("server.ssl.key-store", "config/servicestore.jks");

        // If the source file is on the file system
        // (like when used EXTERNALLY),
        // then set the file before the other parms.
        if (Files.exists(Path.of(source))) {
            // An existing file path wins; otherwise the same string is used as a classpath
            // resource name.
            kst.setFile(source);
        } else {
            // If it is not, then set it as a resource stream
            // (like when it is packaged with the code and not EXTERNALLY)
            kst.setResource(source);
        }
        kst.setPassword(AppConfig.getString("server.ssl.key-store-password"));
        kst.setType(AppConfig.getString("server.ssl.key-store-type"));

        // Return the new keystore
        return kst;
    }

    /**
     * getProtocol method returns "https" when SSL is required.
     * Otherwise the configured protocol is returned, "http" if not configured.
     */
    public static String getProtocol() {
        // security.require-ssl=true forces "https" whatever server.protocol says.
        return AppConfig.getBoolean("security.require-ssl", false) ? "https" : AppConfig.getNonEmptyString("server.protocol", DEFAULT_PROTOCOL);
    }

    /**
     * getHost method returns server host name.
     * Host is set to loop back IP address (127.0.0.1) if not configured.
     */
    public static String getHost() {
        return AppConfig.getNonEmptyString("server.host", DEFAULT_HOST);
    }

    /**
     * getPort method returns port on which server will run.
     * Port is set to 8065 if not configured.
     */
    public static int getPort() {
        int result = AppConfig.getInt("server.port", -1);
        // Unset, negative or non-numeric values give 8065; 0 is kept.
        return result <= -1 ? DEFAULT_PORT : result;
    }

    /**
     * getAddress method returns server address string in the format &lt;protocol&gt;://&lt;host&gt;:&lt;port&gt;.
     */
    public static String getAddress() {
        return String.format("%s://%s:%s", getProtocol(), getHost(), getPort());
    }

    /**
     * Returns the address assigned to the endpoint parameter
     *
     * @param endpointFromContextFile the endpoint to lookup
     * @return the server context endpoint
     */
    public static String getAddress(String endpointFromContextFile) throws URISyntaxException {
        return getURI(endpointFromContextFile).toString();
    }

    /**
     * Returns the URI to send web calls to
     *
     * @param endpointFromContextFile the endpoint to lookup
     * @return the URI object
     */
    public static URI getURI(String endpointFromContextFile) throws URISyntaxException {
        // take the address sent in and break it down into components
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(getProtocol());
        uriBuilder.setHost(getHost());
        uriBuilder.setPort(getPort());

        return uriBuilder.build();
    }

    public static String getServletContextPath() {
        String result = AppConfig.getNonEmptyString("server.servlet.context-path", DEFAULT_SERVLET_CONTEXT_PATH);
        // One trailing slash is trimmed unless the path is just "/": "/app/" gives "/app".
        return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * getMgmtContextPath method returns management base path in this microservice config file - does not point to mgmt address
     */
    public static String getMgmtContextPath() {
        String result = AppConfig.getNonEmptyString("management.server.base-path", DEFAULT_MGMT_BASE_PATH);
        // Same trimming as the servlet context path.
        return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * Gets the address of the Management APIs along with any optional base-path appended at the end.
     *
     * @return A string of the endpoint prefix
     */
    public static String getMgmtEndpointsPrefix() {
        // getAddress() has no trailing '/', so the management path is appended and a trailing '/'
        // is added unless the path already ends with one
        String mgmtPath = getMgmtContextPath();
        if (mgmtPath.endsWith("/")) {
            return String.format("%s%s", getAddress(), mgmtPath);
        } else {
            return String.format("%s%s/", getAddress(), mgmtPath);
        }
    }


    /**
     * Key absent: only health. Present but blank: none. Any "*" entry: MGMT_ALL_ENDPOINTS, which
     * leaves out "ready". Otherwise names are lowercased and deduplicated without keeping order: "
     * Health, info ,health" gives health and info. Names are not checked against the known
     * endpoints.
     */
    public static List<String> getMgmtEndpointsToAdd() {
        String stringValue = AppConfig.getString("management.endpoints.web.exposure.include", null);
        if (null == stringValue) {
            return List.of(MGMT_HEALTH_ENDPOINT);
        }
        // strip white spaces for parsing out of string
        stringValue = stringValue.replaceAll("\\s+","");
        //if settings are present, but string value is empty
        if ("".equals(stringValue)) {
            return List.of();
        }

        // set each comma delimited endpoint to the list
        Set<String> endpointsToAdd = new HashSet<>();
        for (String endpoint : stringValue.split(",")) {
            if ("*".equals(endpoint)) {
                return MGMT_ALL_ENDPOINTS;
            } else {
                endpointsToAdd.add(endpoint.toLowerCase());
            }
        }

        // return copy of HashSet as immutable list for thread safe
        return List.copyOf(endpointsToAdd);
    }
}
