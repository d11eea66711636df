/*
 * Command-line entry point that sets up a size-rolled log file, parses and checks its options with
 * Apache Commons CLI, and then encodes or decodes one value through PropertyDecoder and prints the
 * result. main runs the steps in a fixed order: configureLogging, then parseCommandLine, which
 * fills the shared static Options, then validateCommandArgs, then either the help text or
 * encodeValue or decodeValue. The help output reads the same Options instance, so it only works
 * after parsing has added the options. The exit code is 1 only when parsing or validation fails;
 * an encode or decode failure is logged, prints nothing and still exits with 0.
 */
package com.ralnoro.vfabrictcsvr.decoder;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * This class is the application entry point for starting the encryption and decryption library.  It parses 
 * the command line arguments and calls the appropriate methods within the PropertyDecoder class.
 **/
public class RunDecoder {
    /**
     * Its level is set at run time by configureLogging from a system property.
     */
    private static Logger logger = LogManager.getLogger(RunDecoder.class);

    /**
     * Empty until parseCommandLine adds the options; main's help output reads this same instance.
     */
    private static Options options;
    static {
        options = new Options();
    }

    /**
     * System property, set for example with -D on the java command, read by configureLogging; a
     * missing or unrecognised value leaves the level at INFO.
     */
    private final static String PROPERTY_LOG_LEVEL = "sas.vfabrictcsvr.decoder.log.level";
    /**
     * Resolved against the working directory; with a "/" separator the active file is
     * ../logs/vfabric.decoder.log and rolled files are ../logs/vfabric.decoder.1.log, .2.log and
     * so on.
     */
    private final static String LOG_FILE_NAME = ".." + File.separator + "logs" + File.separator + "vfabric.decoder";
    private final static String LOG_FILE_EXTENSION = ".log";
    /**
     * Parsed by SizeBasedTriggeringPolicy; the active file rolls over once it grows past this
     * size.
     */
    private final static String LOG_FILE_MAX_SIZE = "10 MB";
    /**
     * Highest rollover index for DefaultRolloverStrategy, which starts at 1, so at most ten rolled
     * files are kept beside the active one.
     */
    private final static String LOG_FILE_MAX_COUNT = "10";

    /**
     * This method is the application entry point.
     * @param args the command line arguments to be parsed
     * @return No return value
     **/
    public static void main(String[] args) {

        // Logging is configured first so that the debug line below and any parse failures reach
        // the rolling file.
        configureLogging();
        logger.debug("--- Starting RunDecoder main -----------");

        boolean success = true;
        CommandLine cmdLine = null;
        try {
            // If parsing throws, cmdLine stays null; the success flag keeps the later blocks from
            // dereferencing it.
            cmdLine = parseCommandLine(args);
        } catch (ParseException exc) {
            success = false;
            logger.fatal(exc.getMessage());
        }

        // Validate the command arguments
        if (success) {
            try {
                // Validation runs only after a successful parse, because it needs a non-null
                // cmdLine.
                validateCommandArgs(cmdLine);
            } catch (ParseException exc) {
                success = false;
                logger.fatal(exc.getMessage());
                logger.fatal("Command line argument validation failed");
            }
        }

        if (success) {
            // Help takes precedence: validation skips every check when -h is present, so -h
            // combined with other options only prints the help.
            if (cmdLine.hasOption("h")) {
                String header = String.format("%nEncode or decode values for secure storage in property files.%n%n");
                String footer = String.format("%nCopyright (c) 2021 - 2023 by Example Corp., Sample City, EX 00000");
                HelpFormatter formatter = new HelpFormatter();
                formatter.setLeftPadding(3);
                formatter.setWidth(85);
                // A null comparator keeps the options in the order parseCommandLine added them
                // instead of sorting them.
                formatter.setOptionComparator(null);
                // The final true makes the formatter also print an automatically generated usage
                // line.
                formatter.printHelp("rundecoder", header, options, footer, true);
            } else {
                // Validation has already ensured that exactly one of -e and -d is present, so only
                // one of these two blocks runs.
                if (cmdLine.hasOption("e")) {
                    String result = encodeValue(cmdLine);
                    // An empty result means encoding failed and was already logged, so nothing is
                    // printed.
                    if (result != null && !result.isEmpty()) {
                        System.out.println(result);
                    }
                }
                if (cmdLine.hasOption("d")) {
                    String result = decodeValue(cmdLine);
                    if (result != null && !result.isEmpty()) {
                        System.out.println(result);
                    }
                }
            }
        }

        // Set the exit code.
        System.exit(success ? 0 : 1);
    }

    /**
     * This method configures the application logging.
     * @return No return value
     **/
    private static void configureLogging() {
        // Default level, kept when the property is absent or holds an unrecognised value.
        Level logLevel = Level.INFO;
        String logLevelProperty = System.getProperty(PROPERTY_LOG_LEVEL);
        if (logLevelProperty != null) {
            // Matching ignores case through toUpperCase; for example "debug" selects DEBUG, while
            // "OFF" matches no case and keeps INFO.
            switch (logLevelProperty.toUpperCase()) {
                case "FATAL":
                    logLevel = Level.FATAL;
                    break;
                case "ERROR":
                    logLevel = Level.ERROR;
                    break;
                case "WARN":
                    logLevel = Level.WARN;
                    break;
                case "INFO":
                    logLevel = Level.INFO;
                    break;
                case "DEBUG":
                    logLevel = Level.DEBUG;
                    break;
                case "TRACE":
                    logLevel = Level.TRACE;
                    break;
                case "ALL":
                    logLevel = Level.ALL;
                    break;
            }
        }

        // Update the log4j configuration

        var lc = (LoggerContext) LogManager.getContext(false);
        Configuration config = lc.getConfiguration();
        // getLoggerConfig returns the closest configured ancestor when this class has no logger
        // configuration of its own, so in that case the level is set on that ancestor, often the
        // root.
        config.getLoggerConfig(RunDecoder.class.getName()).setLevel(logLevel);
        // Each line shows the date, a padded level, the thread, the logger name and the message.
        var layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("%d %-5p (%t) [%c] %m%n").build();
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMin("1")
                .withMax(LOG_FILE_MAX_COUNT).build();
        // With createOnDemand the log file is only created when the first event is written, so a
        // run that logs nothing leaves no file.
        var vfabAppender = RollingFileAppender.newBuilder().setName("vfabric").setLayout(layout)
                .setConfiguration(config).withPolicy(SizeBasedTriggeringPolicy.createPolicy(LOG_FILE_MAX_SIZE))
                .withFileName(LOG_FILE_NAME + LOG_FILE_EXTENSION).withFilePattern(LOG_FILE_NAME + ".%i" + LOG_FILE_EXTENSION)
                .withCreateOnDemand(true).withStrategy(strategy).build(); 
        // The appender is started before it is attached. updateLoggers then makes loggers that
        // already exist pick up the new appender and level.
        vfabAppender.start();
        config.addAppender(vfabAppender);
        lc.getRootLogger().addAppender(vfabAppender);
        lc.updateLoggers();
    }

    /**
     * This method uses the Apache Commons CLI to parse the command arguments.
     * @param args the command line arguments to be parsed
     * @return the parsed command line
     * @throws ParseException if we're unable to parse the command line arguments
     **/
    private static CommandLine parseCommandLine(String[] args) throws ParseException {

        // When debug is enabled, the arguments are echoed to standard output rather than to the
        // log.
        if (logger.isDebugEnabled()) {
            logger.debug(RunDecoder.class + " main: ");
            for (String strValue : args) {
                System.out.println("   >> " + strValue);
            }
        }

        // Add the command-line options
        Options options = RunDecoder.options;
        // The options are added on every call; main calls this once, before the help output needs
        // them.
        options.addOption("e", "encode", false, "ACTION: Encode a plain-text value");
        options.addOption("d", "decode", false, "ACTION: Decode an encoded value");
        options.addOption("h", "help", false, "ACTION: Display this help and usage message");
        options.addOption("c", "config", true, "The predefined encryption configuration to use");
        options.addOption("pw", "password", true, "The password used to encode and/or decode values");
        options.addOption("pwf", "password-file", true, "The file containing the password used to encode and/or decode values");
        options.addOption("v", "value", true, "The value to be encoded or decoded");

        // Parse the commands
        CommandLineParser cmdParser = new DefaultParser();
        CommandLine cmdLine;
        try {
            cmdLine = cmdParser.parse(options, args);
        } catch (ParseException exc) {
            // The original parser message is logged here, and a generic message is rethrown, which
            // main logs as fatal.
            logger.error(exc.getMessage());
            throw new ParseException("Command line parsing failed");
        }

        return cmdLine;
    }

    /**
     * This method uses the Apache Commons CLI to validate the values parsed from the command arguments.
     * @param cmdLine the parsed command line arguments to be validated
     * @return No return value
     * @throws ParseException if the validation fails
     **/
    private static void validateCommandArgs(CommandLine cmdLine)
            throws ParseException {

        // Everything is skipped when help is requested. Otherwise the checks run in order and the
        // first failure throws; for example "-e -d" without -c fails on the single-action rule
        // before the configuration check.
        if (!cmdLine.hasOption("h")) {
            if (cmdLine.hasOption("e") || cmdLine.hasOption("d")) {
                // The action has been specified.
            } else {
                throw new ParseException("An action argument of either encode or decode is required");
            }

            if (cmdLine.hasOption("e") && cmdLine.hasOption("d")) {
                throw new ParseException("Only one action argument of either encode or decode is allowed");
            }

            if (cmdLine.hasOption("c")) {
                // The encryption configuration is specified.
            } else {
                throw new ParseException("An encryption configuration name argument is required");
            }

            if (cmdLine.hasOption("pw") || cmdLine.hasOption("pwf")) {
                // A password method has been specified.
            } else {
                throw new ParseException("A password argument of either a password or password file is required");
            }

            // -pw and -pwf are mutually exclusive, so at most one of the two password branches in
            // encodeValue and decodeValue runs.
            if (cmdLine.hasOption("pw") && cmdLine.hasOption("pwf")) {
                throw new ParseException("Only one password argument of either a password or a password file is allowed");
            } else if (cmdLine.hasOption("pwf")) {
                File pwFile = new File(cmdLine.getOptionValue("pwf"));
                // The password file must exist and must not be a directory. Whether it can be read
                // is not checked here; a read failure surfaces later, in encodeValue or
                // decodeValue.
                if (pwFile.exists() && !pwFile.isDirectory()) {
                    // The password file exists.
                } else {
                    throw new ParseException("The password file does not exist: " + cmdLine.getOptionValue("pwf"));
                }
            }

            if (cmdLine.hasOption("v")) {
                // A value has been specified.
            } else {
                throw new ParseException("A value that is to be encoded or decoded is required.");
            }
        }
    }

    /**
     * This method encodes a value based on a given encryption configuration and the password.
     * @param cmdLine the parsed command line arguments
     * @return the encoded value
     **/
    private static String encodeValue(CommandLine cmdLine) {
        // Encode the value
        PropertyDecoder propertyDecoder = new PropertyDecoder();
        // Stays empty if encoding fails, which main treats as nothing to print.
        String encodedValue = "";

        if (cmdLine.hasOption("pw")) {
            try {
                // This three-argument form receives the password directly from the command line.
                encodedValue = propertyDecoder.encodeProperty(cmdLine.getOptionValue("c"), cmdLine.getOptionValue("pw"), cmdLine.getOptionValue("v"));
            } catch (Exception exc) {
                logger.error(exc);
                logger.error("Failed to encode the value");
            }
        }
        if (cmdLine.hasOption("pwf")) {
            boolean success = true;
            File pwFile = new File(cmdLine.getOptionValue("pwf"));
            try {
                // The password is loaded into this PropertyDecoder instance. The two-argument
                // encodeProperty call below receives no password, so this load must come first on
                // the same instance.
                propertyDecoder.loadEncryptionPassword(pwFile);
            } catch (Exception exc) {
                logger.error(exc);
                logger.error("Failed to open and read the password file " + pwFile.getPath());
                success = false;
            }

            // Skipped when loading the password failed, so the empty result is returned.
            if (success) {
                try {
                    encodedValue = propertyDecoder.encodeProperty(cmdLine.getOptionValue("c"), cmdLine.getOptionValue("v"));
                } catch (Exception exc) {
                    logger.error(exc);
                    logger.error("Failed to encode the value");
                }
            }
        }

        return encodedValue;
    }

    /**
     * This method decodes a value based on a given encryption configuration and the password.
     * @param cmdLine the parsed command line arguments
     * @return the decoded value
     **/
    private static String decodeValue(CommandLine cmdLine) {
        // Decode the value
        PropertyDecoder propertyDecoder = new PropertyDecoder();
        // Stays empty if decoding fails, which main treats as nothing to print.
        String decodedValue = "";

        if (cmdLine.hasOption("pw")) {
            try {
                // This three-argument form receives the password directly from the command line.
                decodedValue = propertyDecoder.decodeProperty(cmdLine.getOptionValue("c"), cmdLine.getOptionValue("pw"), cmdLine.getOptionValue("v"));
            } catch (Exception exc) {
                logger.error(exc);
                logger.error("Failed to decode the value");
            }
        }
        if (cmdLine.hasOption("pwf")) {
            boolean success = true;
            File pwFile = new File(cmdLine.getOptionValue("pwf"));
            try {
                // The password is loaded into this instance before the two-argument decodeProperty
                // call, which receives no password of its own.
                propertyDecoder.loadEncryptionPassword(pwFile);
            } catch (Exception exc) {
                logger.error(exc);
                logger.error("Failed to open and read the password file " +  pwFile.getPath());
                success = false;
            }

            // Skipped when reading the password file failed, so the empty result is returned.
            if (success) {
                try {
                    decodedValue = propertyDecoder.decodeProperty(cmdLine.getOptionValue("c"), cmdLine.getOptionValue("v"));
                } catch (Exception exc) {
                    logger.error(exc);
                    logger.error("Failed to decode the value");
                }
            }
        }

        return decodedValue;
    }

}
