package app.utils.config.example;

import app.utils.config.AppConfig;
import app.utils.config.CommandLineConfigHandler;
import app.utils.config.ServerConfig;

/**
 * Starts the way a service does: hands its arguments to the library, then prints the settings that
 * the service would serve with.
 */
public class ExampleService {

    public static void main(String[] args) {
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(args);

        System.out.println("address: " + ServerConfig.getAddress());
        System.out.println("servlet context path: " + ServerConfig.getServletContextPath());
        System.out.println("management endpoints prefix: " + ServerConfig.getMgmtEndpointsPrefix());
        System.out.println("management endpoints: " + ServerConfig.getMgmtEndpointsToAdd());
        System.out.println("TLS configured: " + (ServerConfig.getTLSConfig() != null));
        System.out.println("context parameter overrides: " + AppConfig.getContextParamsOverride());
    }
}
