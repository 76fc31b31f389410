/*
 * Parses the command line with Apache Commons CLI and turns it into configuration: file locations
 * for AppConfig, context-parameter overrides, and system properties that AppConfig's system source
 * then sees. A custom parser first splits the arguments into those matching a defined option,
 * which are parsed normally, and the rest. Any --key=value pairs among the rest become context
 * parameters. After all values are applied, AppConfig is reloaded and the banner is printed, so
 * the banner location can itself come from the command line.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineConfigHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CommandLineConfigHandler.class);

    private static final String CONTEXT_PARAM = "context.param";
    private static final String CONTEXT = "context";
    private static final String STAT_PORT = "stat.port";
    private static final String PID = "pid";
    private static final String CONFIG_LOCATION = "config.location";
    private static final String CONFIG_ADDITIONAL_LOCATION = "config.additional-location";
    private static final String SPRING_CONFIG_ADDITIONAL_LOCATION = "spring.config.additional-location";
    private static final String SERVER_PORT = "server.port";
    private static final String LOGGING_CONFIG = "logging.config";
    private static final String BANNER = "banner";

    public static void parseCmdLineAndPrintBanner(String[] args) {

        Option help = Option.builder("h").longOpt("help")
                .desc("print this message").build();
        // Takes two values split on '=', so "--context.param db.user=admin" yields [db.user,
        // admin]. Repeating the option appends another pair.
        Option contextParam = Option.builder().longOpt(CONTEXT_PARAM)
                .desc(String.format("To override a context parameter or a property --%s key=value", CONTEXT_PARAM))
                .numberOfArgs(2)
                .valueSeparator('=')
                .build();
        Option context = Option.builder().longOpt(CONTEXT)
                .desc("To set the context name").hasArg()
                .build();
        Option statPort = Option.builder().longOpt(STAT_PORT)
                .desc("To set statistic port number").hasArg()
                .build();
        Option pid = Option.builder().longOpt(PID)
                .desc("To force pid of the job").hasArg()
                .build();
        // Comma-separated values become separate entries, so "--config.location
        // a.properties,b.properties" gives two locations.
        Option configLoc = Option.builder().longOpt(CONFIG_LOCATION)
                .desc("To set the configuration files to read, separated by ,").hasArgs()
                .valueSeparator(',').build();
        Option configAdditionalLoc = Option.builder().longOpt(CONFIG_ADDITIONAL_LOCATION)
                .desc("To set the additional configuration files to read, separated by ,").hasArgs()
                .valueSeparator(',').build();
        Option configAdditionalLocLegacy = Option.builder().longOpt(SPRING_CONFIG_ADDITIONAL_LOCATION)
                .desc(String.format("Alias for %s. To set the additional configuration files to read, separated by ,", CONFIG_ADDITIONAL_LOCATION))
                .hasArgs().valueSeparator(',').build();
        // Accepts several values, but only the first is used below.
        Option serverPort = Option.builder().longOpt(SERVER_PORT)
                .desc("The port on which the server will listen").hasArgs().build();
        Option loggingConfig = Option.builder().longOpt(LOGGING_CONFIG)
                .desc("Location of the logging configuration file").hasArgs().build();
        Option banner = Option.builder().longOpt(BANNER)
                .desc("To set the location of the banner file").hasArg()
                .build();

        // Options shown by --help. The legacy alias is left out, so it is accepted but never
        // advertised.
        Options helpOptions = new Options();

        helpOptions.addOption(help)
                .addOption(contextParam)
                .addOption(context)
                .addOption(statPort)
                .addOption(pid)
                .addOption(configLoc)
                .addOption(configAdditionalLoc)
                .addOption(serverPort)
                .addOption(loggingConfig)
                .addOption(banner);
        // use --help to only print the copy of options, we don't want the deprecated one.

        // add all above options and new ones
        Options allOptions = new Options();

        for (Option op : helpOptions.getOptions()) {
            allOptions.addOption(op);
        }

        // Parsing uses helpOptions plus the legacy alias.
        allOptions.addOption(configAdditionalLocLegacy);

        // ignore extra undefined parameters for parser
        // Support context and context params override.
        // --...=value parameters (ignore other options) // like microservice dynamic parameters

        List<String> extraArgs = new ArrayList<>();

        // Filters the arguments before delegating, because DefaultParser rejects unknown options.
        // Unknown arguments land in extraArgs, which this anonymous class fills as a side effect
        // of parse.
        CommandLineParser parser = new DefaultParser() {
            @Override
            public CommandLine parse(Options options, String[] arguments) throws ParseException {
                // Null arguments yield an empty command line rather than an error.
                if (null == arguments) {
                    return new CommandLine.Builder().build();
                }

                List<String> knownArgs = new ArrayList<>();

                for (int i = 0; i < arguments.length; i++) {
                    String current = arguments[i];
                    if (current.contains("=")) {
                        // The name part keeps its dashes, and Options.hasOption strips leading
                        // hyphens, so "--server.port=9000" matches and is passed through whole for
                        // DefaultParser to split.
                        String optionName = current.split("=")[0];
                        if (options.hasOption(optionName)) {
                            knownArgs.add(current);
                        } else {
                            // add to extraArgs
                            extraArgs.add(current);
                        }
                    } else if (options.hasOption(current)) {
                        // A known option without '=' also takes the next argument as its value
                        // when it has one. That value is seen again on the next iteration and
                        // lands in extraArgs, where the later loop ignores it unless it starts
                        // with -- and contains '='.
                        knownArgs.add(current);
                        if ((i + 1 < arguments.length) && options.getOption(current).hasArg()) {
                            // add value
                            knownArgs.add(arguments[i + 1]);
                        }
                    } else {
                        // add to extraArgs
                        extraArgs.add(current);
                    }

                }
                return super.parse(options, knownArgs.toArray(new String[0]));
            }
        };

        HelpFormatter helper = new HelpFormatter();
        // helpOptions used otherwise deprecated by spring will be printed
        helper.setSyntaxPrefix("Usage: ");
        try {
            // Parsing also fills extraArgs, so it has to run before the loop over extraArgs
            // further down.
            CommandLine cmd = parser.parse(allOptions, args);

            if (cmd.hasOption(help)) {
                helper.printHelp(" ", helpOptions);
                // None of the steps below run after help is printed, because the JVM exits here.
                killJVM();
            }
            // config.location is applied before the additional locations, which are then
            // prepended: "--config.location a,b --config.additional-location c" gives [c, b, a].
            if (cmd.hasOption(configLoc)) {
                String[] configFiles = cmd.getOptionValues(configLoc);
                AppConfig.setConfigFileLocation(configFiles);
            }
            if (cmd.hasOption(configAdditionalLoc)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                AppConfig.addConfigFileLocation(configFiles);
                // The joined list is also stored as a system property, which AppConfig's system
                // source exposes under the same key.
                System.setProperty("config.additional-location", String.join(",", configFiles));
            }
            // Added here to support the deprecated option as well
            if (cmd.hasOption(configAdditionalLocLegacy)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addConfigFileLocation(configFiles);
                System.setProperty("spring.config.additional-location", String.join(",", configFiles));
            }
            if (cmd.hasOption(serverPort)) {
                // System properties set here reach AppConfig through its system source on the
                // reload below, ahead of any file value.
                System.setProperty("server.port", cmd.getOptionValue(serverPort));
            }
            if (cmd.hasOption(loggingConfig)) {
                System.setProperty("logging.config", cmd.getOptionValue(loggingConfig));
            }
            if (cmd.hasOption(context)) {
                System.setProperty(CONTEXT, cmd.getOptionValue(context));
            }
            if (cmd.hasOption(contextParam)) {
                // Values arrive as [key, value], one pair for each time the option is given.
                String[] contextParamValues = cmd.getOptionValues(contextParam);
                // Steps by two over the flat [key, value, key, value] array.
                for (int i = 0; i < contextParamValues.length; i += 2) {
                    AppConfig.addContextParamProperty(contextParamValues[i], contextParamValues[i + 1]);
                }
            }
            if (cmd.hasOption(banner)) {
                System.setProperty("banner.location", cmd.getOptionValue(banner));
            }
            if (cmd.hasOption(pid)) {
                System.setProperty(PID, cmd.getOptionValue(pid));
            }
            if (cmd.hasOption(statPort)) {
                // Stored under stat_port, with an underscore, not under the option name.
                System.setProperty("stat_port", cmd.getOptionValue(statPort));
            }
            // Support context.param override
            // Support context and context params override.
            // --...=value parameters (ignore other options) // like microservice dynamic parameters
            for (String arg : extraArgs) {
                // Only --key=value pairs count, and anything else left over is ignored. The split
                // limit of 2 keeps any further '=' in the value, so "--db.url=jdbc:x?a=b" gives
                // key db.url and value jdbc:x?a=b.
                if (arg.contains("=") && arg.startsWith("--")) {
                    arg = arg.replaceFirst("--", "");
                    String[] param = arg.split("=", 2);
                    AppConfig.addContextParamProperty(param[0], param[1]);
                }
            }

            // Need to reload to make sure new values are picked up
            AppConfig.reload();
            // Printed after the reload, so a banner location given on the command line is already
            // in the configuration.
            printBanner();

        } catch (ParseException e) {
            // A parse error prints the usage and then fails startup with an unchecked exception.
            helper.printHelp(" ", helpOptions);
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the JVM with status 0.
     */
    static void killJVM() {
        System.exit(0);
    }

    /**
     * Prints the content of the configured banner file to standard output.
     */
    private static void printBanner() {
        // Defaults to config/banner.txt when banner.location is unset or empty. The location goes
        // through the same classpath: prefix and classpath fallback as configuration files.
        String bannerFileLocation =
                AppConfig.getNonEmptyString("banner.location", "config/banner.txt");

        try (InputStream resourceAsStream = AppConfig.getFileInputStream(bannerFileLocation)) {
            if (resourceAsStream != null) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token. An empty file prints nothing.
                try (Scanner scanner = new Scanner(resourceAsStream).useDelimiter("\\A")) {
                    if (scanner.hasNext()) {
                        System.out.println(scanner.next());
                    }
                }
            } else {
                LOG.error("Failed to load banner file " + bannerFileLocation);
            }
        } catch (IOException e) {
            // Read errors are logged and do not stop startup.
            LOG.error("Error while reading banner file {}", e.getMessage());
        }
    }
}
