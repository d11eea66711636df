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
 * Class used to decode values from a properties file that have been encoded to provide
 * additional file security. The encrypted value must be decrypted for use by the server.
 */
public class FileDecoder {

    private static Logger logger = LogManager.getLogger(FileDecoder.class);

    /** The one and only command line parser options object used */
    private static Options options = new Options();

    /** Name of the property to set the RunDecoder log level */
    private static final String PROPERTY_LOG_LEVEL = "sas.vfabrictcsvr.decoder.log.level";

    /** Used with the default rolling file appender configured for the log file */
    private static final String LOG_FILE_NAME = ".." + File.separator + "logs" + File.separator +
                                                "vfabric.decoder";

    /** Used with the default rolling file appender configured for the log file */
    private static final String LOG_FILE_EXTENSION = ".log";

    /** Used with the default rolling file appender configured for the log file */
    private static final String LOG_FILE_MAX_SIZE = "10 MB";

    /** Used with the default rolling file appender configured for the log file */
    private static final String LOG_FILE_MAX_COUNT = "10";


    /**
     * Main routine used to run this application. See the options defined in this class for
     * a complete list of the command line arguments that can be provided.
     *
     * @param args - array of command line arguments that were passed in
     */
    public static void main(String[] args) {

        //Configure the rolling file appender used for the log file
        configureLogging();

        logger.debug("--- Starting FileDecoder main -----------");

        boolean success = true;

        //Parse the command line arguments
        CommandLine cmdLine = null;

        try {
            cmdLine = parseCommandLine(args);
        } catch (ParseException exc) {

            success = false;
            logger.fatal(exc.getMessage());
        }

        //Validate and process the requested action
        if (success) {

            try {
                validateCommandArgs(cmdLine);
            } catch (ParseException exc) {

                success = false;
                logger.fatal(exc.getMessage());
                logger.fatal("Command line argument validation failed");
            }
        }

        //Perform the requested action
        if (success) {
            // Help takes priority; if -h is given, -v is ignored even when it is present.
            if (cmdLine.hasOption("h")) {

                //Print the command line help and usage info
                String header = String.format("%nEncode or decode values for secure storage in property files.%n%n");
                String footer = String.format("%nCopyright (c) 2021 - 2023 by Example Corp., Anytown, ZZ 00000");

                HelpFormatter formatter = new HelpFormatter();
                formatter.setLeftPadding(3);
                formatter.setWidth(85);
                formatter.setOptionComparator(null);
                formatter.printHelp("filedecoder", header, options, footer, true);
            } else {

                //Decode the requested value
                String result = decodeValue(cmdLine.getOptionValue("v"));

                // decodeValue returns an empty string on failure, so null and empty are both
                // treated as errors, and the process exits with status 1.
                if (result != null && !result.isEmpty()) {
                    System.out.println(result);
                } else {

                    success = false;
                    logger.error("Unable to retrieve property key argument");
                }
            }
        }

        // The exit code is 1 for a parse or validation failure or a failed decode.
        System.exit((success) ? 0 : 1);
    }

    /**
     * The app server may have been started on the command line using system properties to
     * that request a specific logging level be used. Here we check for those level requests
     * and use the appropriate logging level. If none are specified we default to INFO.
     */
    private static void configureLogging() {
        Level logLevel = Level.INFO;

        String logLevelProperty = System.getProperty(PROPERTY_LOG_LEVEL);

        if (logLevelProperty != null) {

            // Matching ignores case, and any unknown level text leaves the level at INFO.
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

        //Build a pattern layout for log files so that dates and times are handled with roll-over
        final LoggerContext lc = (LoggerContext) LogManager.getContext(false);
        final Configuration config = lc.getConfiguration();
        // The level is set on the logger config named after RunDecoder, not FileDecoder.
        config.getLoggerConfig(RunDecoder.class.getName()).setLevel(logLevel);

        final PatternLayout layout = PatternLayout
            .newBuilder()
            .withConfiguration(config)
            .withPattern("%d %-5p (%t) [%c] %m%n")
            .build();

        // Together with the 10 MB size trigger, this keeps at most ten numbered old log files
        // beside the current one.
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMin("1")
                .withMax(LOG_FILE_MAX_COUNT).build();

        RollingFileAppender vfabAppender = RollingFileAppender
            .newBuilder()
            .setName("vfabric")
            .setLayout(layout)
            .setConfiguration(config)
            .withPolicy(SizeBasedTriggeringPolicy.createPolicy(LOG_FILE_MAX_SIZE))
            .withFileName(LOG_FILE_NAME + LOG_FILE_EXTENSION)
            .withFilePattern(LOG_FILE_NAME + ".%i" + LOG_FILE_EXTENSION)
            .withCreateOnDemand(true)
            .withStrategy(strategy)
            .build();

        // The appender must be started before it is attached, and updateLoggers makes the running
        // loggers pick up the new appender and level.
        vfabAppender.start();

        config.addAppender(vfabAppender);

        lc.getRootLogger().addAppender(vfabAppender);

        lc.updateLoggers();
    }

    /**
     * Parse the command line arguments and return the parsed command line object that is created.
     * If issues are found during the parsing an exception is thrown.
     *
     * @param args - an array of command line argument strings provided to the program
     *
     * @return the parsed command line object
     *
     * @throws ParseException if an error occurs during nominal command parsing
     */
    private static CommandLine parseCommandLine(String[] args) throws ParseException {

        if (logger.isDebugEnabled()) {
            logger.debug(FileDecoder.class + " main: ");

            for (String strValue : args) {
                // The arguments are written to standard output, not to the log, so with debug on
                // they come before the decoded result in the output.
                System.out.println("   >> " + strValue);
            }
        }

        /* ++++++++++++++++++++++++++++++++++++
        Adding options to the parser....
        ++++++++++++++++++++++++++++++++++++ */
        options.addOption("h", "help", false, "ACTION: Display this help and usage message");

        options.addOption("v", "value", true, "The value to be encoded or decoded");

        //Parse the command line arguments
        CommandLineParser cmdParser = new DefaultParser();

        try {
            CommandLine cmdLine = cmdParser.parse(options, args);

            return cmdLine;
        } catch (ParseException exc) {
            logger.error(exc.getMessage());

            // The parser's own message is only logged; callers receive this generic message
            // instead.
            throw new ParseException("Command line parsing failed");
        }
    }

    /**
     * Validate the command line arguments and the provided. An exception is thrown by this routine
     * if anything has been provided that is not valid.
     *
     * @param cmdLine - the command to be validated
     *
     * @throws ParseException if any errors are found in the arguments
     */
    private static void validateCommandArgs(CommandLine cmdLine) throws ParseException {

        // At least one of -h or -v must be present.
        if (!cmdLine.hasOption("h") && !cmdLine.hasOption("v")) {
            throw new ParseException("A value that is to be encoded or decoded is required.");
        }
    }

    /**
     * Decode a property that is specified by its property key or value.
     *
     * @param propertykey - the key for the property to be decoded
     *
     * @return the decoded value for the property or an empty string if errors are encountered
     */
    private static String decodeValue(String propertykey) {
        // The argument may be either a property key or a value; PropertyDecoder resolves it.
        PropertyDecoder propertyDecoder = new PropertyDecoder();

        String decodedValue = "";

        try {
            decodedValue = propertyDecoder.getProperty(propertykey);
        } catch (Exception exc) {
            logger.error(exc);
            logger.error("Failed to decode the value");
        }

        return decodedValue;
    }

}
